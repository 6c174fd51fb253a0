/*
 * Decides whether the plugin package, a "pro" jar plus a resource zip, should be upgraded, then
 * downloads it, checks it by MD5 and unpacks it into per-version folders in internal storage.
 * checkUpgrade either shows a prompt saved earlier or asks the server; dealUpgradeInfo then saves
 * a new prompt for a later call or starts upgrade on a background thread. A finished upgrade only
 * writes "upgrade" keys in shared preferences, and loadUpgradePackage on a later start promotes
 * them to "current" keys if the file timestamps still match. loadCurrentPackage falls back to the
 * jar bundled in assets, and static fields shared by all callers hold the cached version, request
 * flag, dialog, HTTP wrapper and retry counts.
 */
package com.garvotor.insdk.matrix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.garvotor.insdk.interfaces.HttpCallback;
import com.garvotor.insdk.state.StateConst;
import com.garvotor.insdk.state.StateParamHelper;
import com.garvotor.insdk.utils.Config;
import com.garvotor.insdk.utils.LogUtil;
import com.garvotor.insdk.utils.PreferenceKeys;
import com.garvotor.insdk.utils.GarvoTorMd5Util;
import com.garvotor.insdk.utils.RSA;
import com.garvotor.insdk.utils.Utils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeManager {

	private final static String TAG = "Matrix.UpgradeManager";

	/**
	 * Value of the server's "prompt" field that asks for a user dialog; any other value leads to a
	 * silent upgrade.
	 */
	private static String UPDATE_TIP_TYPE_SHOWTIP = "showtip";

	/**
	 * Retry limit per URL in doDownload: the count starts at 0 and grows after each failed
	 * download, so a URL gets three download attempts before the callback runs without the file.
	 */
	private static int mDownRetryTime = 3;
	
	/**
	 * Number of newest version folders that rollDownloadFiles keeps under the external download
	 * base.
	 */
	private static int DOWNLOAD_CACHE_SIZE = 3; 

	/**
	 * Compared case-insensitively with the first seven characters of each name in the databases
	 * folder; names shorter than seven characters never match.
	 */
	private static final String WEBVIEW_DB_PREFIX = "webview";

	/**
	 * Cached current version code; 0 means not read yet, so getVersion loads it from preferences
	 * on first use, and setCurrentPackage overwrites it.
	 */
	private static int mSdkVersionCode = 0;

	/**
	 * Only chooses which success flag install and the download callback report; the prompt paths
	 * set it false and the silent path sets it true.
	 */
	private static boolean mIsSilenceUpgrade = true;

	/**
	 * Set by getInfoFromServer so a second check does nothing while a request is in flight;
	 * cleared by either callback or by an exception while building the request.
	 */
	private static boolean mIsUpgrading = false;

	/**
	 * Kept so checkUpgrade does not open a second dialog while one is already showing.
	 */
	private static AlertDialog mUpgradeDialog = null;

	/**
	 * Created lazily by getHttpClient and shared by the update request and all downloads; destroy
	 * releases it.
	 */
	private static HttpWrapper mHttpWrapper = null;

	/**
	 * Failed attempts per download URL; the entry is removed on success, on giving up, and on an
	 * exception.
	 */
	private static Hashtable<String, Integer> mDownRetry = new Hashtable<String, Integer>();

	/**
	 * A saved prompt is shown at most once because it is deleted right after the dialog opens;
	 * when the dialog opens, the dialog's buttons or cancel call caller.onFinished, otherwise it
	 * is called here. In the server branch the caller is finished at once without waiting for the
	 * response, so a prompt from that response only appears on a later checkUpgrade.
	 */
	public static void checkUpgrade(final Activity context, boolean isLandScape, IDispatcherCallback caller) {
		final UpgradeTipInfo upgradeTipInfo = UpgradeTipInfo.get(context);
		if (upgradeTipInfo != null) {
			// A saved prompt is dropped when the bundled default package versions differ from the
			// recorded ones.
			if (upgradeTipInfo.isValidate(context)) {
				// If the activity is finishing or a dialog is showing, the prompt is not deleted
				// and stays in preferences for the next call.
				if (!context.isFinishing()
						&& (mUpgradeDialog == null || !mUpgradeDialog.isShowing())) {
					mIsSilenceUpgrade = false;
					showUpgradeDialog(context, upgradeTipInfo.upgradeVerCode,
							upgradeTipInfo.upgradeVerName, upgradeTipInfo.data,
							isLandScape, caller);
					upgradeTipInfo.delete(context);
				} else if (caller != null) {
					caller.onFinished(null);
				}
			} else {
				upgradeTipInfo.delete(context);

				if (caller != null) {
					caller.onFinished(null);
				}
			}
		} else {
			getInfoFromServer(context, new HttpCallback() {
				public void onLoad(JSONObject data) {
					// The flag is cleared only after dealUpgradeInfo returns, so a check that
					// starts meanwhile sends no request.
					dealUpgradeInfo(context, data);
					mIsUpgrading = false;
				}

				public void onError(String errorMessage) {
					mIsUpgrading = false;
				}
			});
			
			if (caller != null) {
				caller.onFinished(null);
			}
		}
	}

	/**
	 * Returns true only when a positive upgrade code differing from the current one was recorded
	 * with a name and isValidUpgradePackage still accepts its files; the upgrade's jar and
	 * resource timestamps then become the current ones. A failed check removes all upgrade keys so
	 * the same package is not tried again; a missing name leaves them in place.
	 */
	public static boolean loadUpgradePackage(Context context) {
		int upgradeSdkVersionCode = 0;
		String upgradeSdkVersionName = null;
		
		SharedPreferences prefs = context.getSharedPreferences(
				PreferenceKeys.SDK_PREF_FILE, Context.MODE_PRIVATE);
		upgradeSdkVersionCode = prefs.getInt(PreferenceKeys.UPGRADE_SDK_VERSION_CODE, 0);
		upgradeSdkVersionName = prefs.getString(PreferenceKeys.UPGRADE_SDK_VERSION_NAME, null);

		if (upgradeSdkVersionCode > 0
				&& upgradeSdkVersionCode != getVersion(context)) {
			if (upgradeSdkVersionName != null) {
				if (isValidUpgradePackage(context, upgradeSdkVersionCode)) {
					setCurrentPackage(context, upgradeSdkVersionCode,
							upgradeSdkVersionName,
							prefs.getLong(PreferenceKeys.UPGRADE_PRO_LASTMODIFY, -1),
							prefs.getLong(PreferenceKeys.UPGRADE_RES_LASTMODIFY, -1));
					// After switching versions the cache, WebView database files and other version
					// folders are cleared, so nothing left by the previous version is reused.
					clearSdkCache(context);
					return true;
				} else {
					SharedPreferences.Editor editPrefs = prefs.edit();
					editPrefs.remove(PreferenceKeys.UPGRADE_SDK_VERSION_CODE);
					editPrefs.remove(PreferenceKeys.UPGRADE_SDK_VERSION_NAME);
					editPrefs.remove(PreferenceKeys.UPGRADE_RES_LASTMODIFY);
					editPrefs.remove(PreferenceKeys.UPGRADE_PRO_LASTMODIFY);
					editPrefs.commit();
				}
			}
		}

		return false;
	}

	/**
	 * When the recorded current package fails validation, the bundled jar is copied from assets
	 * into the bundled version's folder and recorded as current with a resource timestamp of -1,
	 * which isValidCurrentPackage never checks for that version. If the copy fails, preferences
	 * are left unchanged.
	 */
	public static void loadCurrentPackage(Context context) {
		// isValidCurrentPackage also records new default versions when they changed, so the first
		// call after the defaults change always reinstalls the bundled jar.
		if (!isValidCurrentPackage(context, getVersion(context))) {
			File currentSdkDir = new File(PathConstant
			.getProInternalStorageVerBase(
							context, SDKVersion.PLUGIN_PRO_VERSION_CODE));
			if (!currentSdkDir.exists()) {
				currentSdkDir.mkdirs();
			}
			File proFile = new File(PathConstant
					.getProInternalStorageJarPath(context,
							SDKVersion.PLUGIN_PRO_VERSION_CODE));
			// The old jar is removed first, so the copy writes a new file whose timestamp is the
			// one recorded below.
			if (proFile.exists()) {
				proFile.delete();
			}
			try {
				if (!Utils.copyFile(context.getAssets().open(
						PathConstant.PRO_PACKAGE_FILENAME), proFile)) {
					return;
				}
			} catch (Exception e) {
				return;
			}
			setCurrentPackage(context, SDKVersion.PLUGIN_PRO_VERSION_CODE,
					SDKVersion.PLUGIN_PRO_VERSION_NAME, proFile.lastModified(), -1);
			clearSdkCache(context);
		}
	}

	/**
	 * Without a stored current code this is the bundled plugin version; the value stays cached
	 * until setCurrentPackage changes it.
	 */
	public static int getVersion(Context context) {
		if (0 == mSdkVersionCode) {
			mSdkVersionCode = context.getSharedPreferences(PreferenceKeys.SDK_PREF_FILE, Context.MODE_PRIVATE)
					.getInt(PreferenceKeys.CURRENT_SDK_VERSION_CODE, SDKVersion.PLUGIN_PRO_VERSION_CODE);
		}
		return mSdkVersionCode;
	}
	
	/**
	 * Follows getVersion, so after setCurrentPackage it points into the new version's folder.
	 */
	public static String getJarPath(Context context) {
		return PathConstant.getProInternalStorageJarPath(context,
				getVersion(context));
	}

	/**
	 * Retry counts are reset so a later download session starts every URL from zero.
	 */
	public static void destroy() {
		if (null != mHttpWrapper) {
			mHttpWrapper.onDestroy();
		}
		mDownRetry.clear();
	}

	/**
	 * Builds a mobileInfo JSON with the app key, a device id (the IMEI, or the Wi-Fi MAC when the
	 * IMEI is empty) encrypted by the RSA helper, screen size, product, API level, the built-in
	 * version, and a one-element "outs" array describing the current pro package. It is posted as
	 * the single form field "mobileInfo". If a request is already in flight it returns and the
	 * callback is never called.
	 */
	@SuppressWarnings("deprecation")
	private static void getInfoFromServer(Context context,
			HttpCallback callback) {
		try {
			if (mIsUpgrading) {
				return;
			}
			mIsUpgrading = true;
			JSONObject mobileInfo = new JSONObject();
			mobileInfo.put("appkey", Matrix.getAppKey(context));
			String imei = Utils.getIMEI(context);
			if (TextUtils.isEmpty(imei)) {
				imei = Utils.getWifiMac(context);
			}
			mobileInfo.put("ver", "1");
			mobileInfo.put("imei", RSA.getInstance().getEncryptChars(imei));
			mobileInfo.put("screen", Config.SCREEN_WIDTH + ","
					+ Config.SCREEN_HEIGHT);
			mobileInfo.put("product", Build.PRODUCT);
			mobileInfo.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
			JSONObject in = new JSONObject();
			in.put("version_name", SDKVersion.BUILDIN_VERSION_NAME);
			in.put("version_code", String.valueOf(SDKVersion.BUILDIN_VERSION_CODE));
			mobileInfo.put("in", in);
			JSONArray outs = new JSONArray();
			JSONObject pro = new JSONObject();
			pro.put("version_name",
					context.getSharedPreferences(PreferenceKeys.SDK_PREF_FILE, Context.MODE_PRIVATE)
							.getString(PreferenceKeys.CURRENT_SDK_VERSION_NAME,
									SDKVersion.PLUGIN_PRO_VERSION_NAME));
			// Reports the version actually in use, which may be an earlier upgrade rather than the
			// bundled one.
			pro.put("version_code", String.valueOf(getVersion(context)));
			pro.put("project", "pro");
			outs.put(0, pro);
			mobileInfo.put("outs", outs);
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("mobileInfo", mobileInfo
					.toString()));
			getHttpClient(context).post(
					"https://openapi.example/qomsdk/{api}.json".replace("{api}", "update"), params,
					callback);
		} catch (Exception e) {
			mIsUpgrading = false;
			e.printStackTrace();
		}
	}

	/**
	 * Expects {"update", "projects": {"pro": {"update", "version_code", "version_name", "prompt",
	 * "addresses", "size", "feature"}}}; a missing key throws JSONException, which is logged and
	 * ends processing. An offer is used only when its code is positive and differs from the
	 * current version.
	 */
	private static void dealUpgradeInfo(Context context, JSONObject data) {
		try {
			if (data != null && !"no".equals(data.getString("update"))) {
				JSONObject projects = data.getJSONObject("projects");
				if (projects != null) {
					JSONObject pro = projects.getJSONObject("pro");
					if (pro != null && !"no".equals(pro.getString("update"))) {
						int upgradeVerCode = pro.getInt("version_code");
						String upgradeVerName = pro.getString("version_name");
						String prompt = pro.getString("prompt");
						if (upgradeVerCode > 0
								&& upgradeVerCode != getVersion(context)
								&& upgradeVerName != null) {
							if (UPDATE_TIP_TYPE_SHOWTIP.equals(prompt)) {
								StateParamHelper.getInstance(context,
										null).addStateParam(StateConst.UPGRADE_COMMAND_FLAG);
								
								SharedPreferences prefs = context.getSharedPreferences(PreferenceKeys.SDK_PREF_FILE, Context.MODE_PRIVATE);
								int ignoreVerCode = prefs.getInt(
										PreferenceKeys.IGNORE_PRO_VERCODE, 0);
								boolean ignoreUpgrade = prefs.getBoolean(
										PreferenceKeys.IGNORE_PRO_UPGRADE, false);
								mIsSilenceUpgrade = false;
								// Trace: the user ticked "don't remind" for this exact version. If
								// they pressed "later", ignoreUpgrade is true and nothing happens;
								// if they pressed "upgrade in background", it is false and the
								// upgrade starts with no dialog. Any other version is saved as a
								// prompt for the next checkUpgrade.
								if (upgradeVerCode == ignoreVerCode) {
									if (!ignoreUpgrade) {
										upgrade(context, upgradeVerCode,
												upgradeVerName, pro);
									}
								} else {
									UpgradeTipInfo upgradeTipInfo = new UpgradeTipInfo();
									upgradeTipInfo.upgradeVerCode = upgradeVerCode;
									upgradeTipInfo.upgradeVerName = upgradeVerName;
									upgradeTipInfo.data = pro;
									upgradeTipInfo.save(context);
								}
							} else {
								// Any prompt value other than showtip downloads and installs
								// without asking.
								mIsSilenceUpgrade = true;
								StateParamHelper.getInstance(context,
										null).addStateParam(StateConst.UPGRADE_SILENCE_COMMAND_FLAG);
								upgrade(context, upgradeVerCode, upgradeVerName,
										pro);
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on a new thread. It first checks whether matching files already sit on external storage
	 * from an earlier download; if so install copies them in, otherwise download fetches them.
	 */
	private static void upgrade(final Context context, final int upgradeVerCode,
			final String upgradeVerName, final JSONObject data) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				FileValidInfo upgradeValidInfo = checkLocalFileValid(context,
						upgradeVerCode, getMd5Map(data), true);
				if (upgradeValidInfo.isValidate()) {
					install(context, upgradeVerCode, upgradeVerName, getMd5Map(data));
				} else {
					download(context, upgradeValidInfo, upgradeVerCode,
							upgradeVerName, data);
				}
			}
		}).start();
	}
	
	/**
	 * The server's "size" is in KB and is multiplied by ONE_KB; if it is missing the size stays 0,
	 * so the free-space check is made for 0 bytes. Any existing folder for this version is deleted
	 * before downloading so partial files from an earlier attempt are not mixed in.
	 */
	private static void download(final Context context, final FileValidInfo upgradeValidInfo,
			final int upgradeVerCode, final String upgradeVerName, final JSONObject data) {
		long size = 0;
		try {
			size = data.getLong("size") * Utils.ONE_KB;
		} catch (Exception e) {
		}
		final boolean isExternalStorage = isExternalStorage(context, size, upgradeVerCode);		
		String downloadBase;
		if (isExternalStorage) {
			downloadBase = PathConstant.getProExternalStorageVerBase(upgradeVerCode);			
		} else {
			downloadBase = PathConstant.getProInternalStorageVerBase(context,
					upgradeVerCode);
		}		
		File downloadDir = new File(downloadBase);
		if (downloadDir.exists()) {
			Utils.deleteDir(downloadDir);
		}	
		final String downloadPath = downloadBase;
		// doDownload runs this once per address, after success or after giving up. When the count
		// equals the number of files flagged by upgradeValidInfo, both files are checked again.
		// Example: jar and zip were both flagged, so size is 2; the first run sets taskCount to 1,
		// the second to 2 and starts the final check.
		Runnable downloadCallback = new Runnable() {
			int taskCount = 0;
			public void run() {
				taskCount ++;
				if (upgradeValidInfo.getDownFiles().size() == taskCount) {					
					FileValidInfo upgradeValidInfo = checkLocalFileValid(context,
							upgradeVerCode, getMd5Map(data), isExternalStorage);
					if (upgradeValidInfo.isValidate()) {
						// External files must still be copied into internal storage, where install
						// checks them again, and then older external version folders are trimmed;
						// internal files are already in place and only need unzipping.
						if (isExternalStorage) {
							install(context, upgradeVerCode, upgradeVerName, getMd5Map(data));
							rollDownloadFiles();
						} else {
							if (extract(context, upgradeVerCode, false)) {
								long resLastModify = new File(PathConstant
										.getProInternalStorageResDirPath(context,
												upgradeVerCode)).lastModified();
								long proLastModify = new File(PathConstant
										.getProInternalStorageJarPath(context,
												upgradeVerCode)).lastModified();
								// The jar timestamp is read after unzipping only touched the
								// resource folder, so both values match the files that
								// isValidUpgradePackage will check later.
								setUpgradeTag(context, upgradeVerCode, upgradeVerName, resLastModify, proLastModify);
								StateParamHelper.getInstance(context, null).addStateParam(mIsSilenceUpgrade ? StateConst.UPGRADE_SILENCE_SUCCESS_FLAG : StateConst.UPGRADE_SUCCESS_FLAG);
							} else {
								// A failed unzip or check removes the whole download folder, so
								// the next upgrade starts from nothing.
								Utils.deleteDir(new File(downloadPath));
							}	
						}
					} else {
						Utils.deleteDir(new File(downloadPath));
					}
				}
			}
		};	    
	    try {
			// Names are lowercased so they line up with the keys built by getMd5Map; an exception
			// in the loop stops any remaining downloads without running the callback.
			JSONArray address = data.getJSONArray("addresses");				
			for (int i = 0; i < address.length(); i ++) {
				String url = address.getJSONObject(i).getString("url");
				String md5 = address.getJSONObject(i).getString("md5");
				String fname = address.getJSONObject(i).getString("name").toLowerCase();
				doDownload(context, url, downloadBase, fname, md5, downloadCallback);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Maps each lowercased file name to its expected MD5; a later entry with the same name
	 * overwrites an earlier one. A missing or empty array gives an empty map, and a malformed
	 * entry keeps whatever was read before it.
	 */
	private static Map<String, String> getMd5Map(JSONObject data) {
		Map<String, String> md5Map = new HashMap<String, String>();
		try {
			JSONArray address = data.getJSONArray("addresses");
			if (address == null || address.length() == 0) {
				return md5Map;
			}
			String md5 = null;
			String name = null;
			for (int i = 0; i < address.length(); i ++) {
				md5 = address.getJSONObject(i).getString("md5");
				name = address.getJSONObject(i).getString("name").toLowerCase();
				md5Map.put(name, md5);
			}
		} catch (Exception e) {
		}
		return md5Map;
	}

	/**
	 * A partial selection sort moves the newest folders, by lastModified, into the first
	 * DOWNLOAD_CACHE_SIZE slots and deletes the rest. Example: times 10, 50, 30, 40, 20 become 50,
	 * 40, 30, 10, 20, so the folders stamped 10 and 20 are deleted.
	 */
	private static void rollDownloadFiles() {
		File downloadDir = new File(PathConstant.getProExternalStorageBase());
		File packageDirs[] = downloadDir.listFiles();		
		int length = packageDirs.length;	
		if (length > DOWNLOAD_CACHE_SIZE) {
			int i, j;
			for (i = 0; i < DOWNLOAD_CACHE_SIZE; i ++) {
				for (j = i + 1; j < length; j ++) {
					if (packageDirs[i].lastModified() < packageDirs[j].lastModified()) {
						File temp = packageDirs[i];
						packageDirs[i] = packageDirs[j];
						packageDirs[j] = temp;
					}
				}
			}	
			for (i = DOWNLOAD_CACHE_SIZE; i < length; i ++) {				
				Utils.deleteDir(packageDirs[i]);
			}
		}
	}

	/**
	 * True only when external storage is mounted and has room for size bytes.
	 */
	private static boolean isExternalStorage(Context context, long size,
			int versionCode) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())
				&& Utils.externalStoragehaveSpace(size)) {
			return true;
		}

		return false;
	}

	/**
	 * Copies only the jar from external storage and unzips resources straight from the external
	 * zip; any failure deletes the internal version folder.
	 */
	private static void install(Context context, int upgradeVerCode,
			String upgradeVerName) {
		// 安装包
		File upgradeSdkDir = new File(PathConstant
				.getProInternalStorageBase(context) + upgradeVerCode);
		if (!upgradeSdkDir.exists()) {
			upgradeSdkDir.mkdirs();
		}
		File targetPro = new File(PathConstant.getProInternalStorageJarPath(
				context, upgradeVerCode));
		if (targetPro.exists()) {
			targetPro.delete();
		}
		if (!Utils.copyFile(
				new File(PathConstant.getProExternalStorageJarPath(upgradeVerCode)), targetPro)) {
			Utils.deleteDir(upgradeSdkDir);
			return;
		} else {
			// The jar timestamp is taken before extract so the recorded value belongs to the
			// copied jar.
			long proLastModify = targetPro.lastModified();
			if (extract(context, upgradeVerCode, true)) {
				long resLastModify = new File(PathConstant
						.getProInternalStorageResDirPath(context,
								upgradeVerCode)).lastModified();
				setUpgradeTag(context, upgradeVerCode, upgradeVerName, resLastModify, proLastModify);				
				StateParamHelper.getInstance(context, null).addStateParam(mIsSilenceUpgrade ? StateConst.UPGRADE_SILENCE_SUCCESS_FLAG : StateConst.UPGRADE_SUCCESS_FLAG);
			} else {
				Utils.deleteDir(upgradeSdkDir);
			}
		}
	}
	
	/**
	 * Copies jar and zip from external to internal storage, then checks the internal copies
	 * against md5Map so a file damaged by the copy is caught. Any failed copy, check or unzip
	 * deletes the whole internal version folder and records nothing.
	 */
	private static void install(Context context, int upgradeVerCode,
			String upgradeVerName, Map<String, String> md5Map) {
		// 安装包
		File upgradeSdkDir = new File(PathConstant
				.getProInternalStorageBase(context) + upgradeVerCode);
		if (!upgradeSdkDir.exists()) {
			upgradeSdkDir.mkdirs();
		}
		File targetPro = new File(PathConstant.getProInternalStorageJarPath(
				context, upgradeVerCode));
		if (targetPro.exists()) {
			targetPro.delete();
		}
		File targetResZip = new File(PathConstant.getProInternalStorageResPath(
				context, upgradeVerCode));
		if (targetResZip.exists()) {
			targetResZip.delete();
		}
		// The zip path may lie in a subfolder of the version folder, which must exist before the
		// copy.
		File resZipDir = targetResZip.getParentFile();
		if (resZipDir != null && !resZipDir.exists()) {
			resZipDir.mkdirs();
		}
		if (!Utils.copyFile(
				new File(PathConstant.getProExternalStorageJarPath(upgradeVerCode)), targetPro)
				|| !Utils.copyFile(
						new File(PathConstant.getProExternalStorageResPath(upgradeVerCode)), targetResZip)
				|| !checkLocalFileValid(context, upgradeVerCode, md5Map, false).isValidate()) {
			Utils.deleteDir(upgradeSdkDir);
			return;
		}
		// The resource folder timestamp is read only after unzipping, because unzipping changes
		// it.
		long proLastModify = targetPro.lastModified();
		if (extract(context, upgradeVerCode, false)) {
			long resLastModify = new File(PathConstant
					.getProInternalStorageResDirPath(context,
							upgradeVerCode)).lastModified();
			setUpgradeTag(context, upgradeVerCode, upgradeVerName, resLastModify, proLastModify);
			StateParamHelper.getInstance(context, null).addStateParam(mIsSilenceUpgrade ? StateConst.UPGRADE_SILENCE_SUCCESS_FLAG : StateConst.UPGRADE_SUCCESS_FLAG);
		} else {
			Utils.deleteDir(upgradeSdkDir);
		}
	}

	/**
	 * Empties or creates the resource folder first so files from an earlier unzip do not survive,
	 * then unzips from the external or internal zip; returns the unzip result.
	 */
	private static boolean extract(Context context, int upgradeVerCode, boolean isExternalStorage) {
		// 解zip包
		String targetResPath = PathConstant.getProInternalStorageResDirPath(
				context, upgradeVerCode);
		File targetRes = new File(targetResPath);
		if (targetRes.exists()) {
			Utils.cleanDir(targetRes);
		} else {
			targetRes.mkdirs();
		}
		return Utils.unzip(isExternalStorage ? PathConstant.getProExternalStorageResPath(upgradeVerCode)
				: PathConstant.getProInternalStorageResPath(
						context, upgradeVerCode), targetResPath);
	}
	
	/**
	 * Records a finished but inactive upgrade; loadUpgradePackage reads these keys at a later
	 * start, and the two timestamps are the fingerprint isValidUpgradePackage compares.
	 */
	private static void setUpgradeTag(Context context, int upgradeVerCode, String upgradeVerName, long resLastModify, long proLastModify) {
		SharedPreferences.Editor editPrefs = context.getSharedPreferences(PreferenceKeys.SDK_PREF_FILE, Context.MODE_PRIVATE).edit();
		editPrefs.putInt(PreferenceKeys.UPGRADE_SDK_VERSION_CODE,
				upgradeVerCode);
		editPrefs.putString(PreferenceKeys.UPGRADE_SDK_VERSION_NAME,
				upgradeVerName);
		editPrefs.putLong(PreferenceKeys.UPGRADE_RES_LASTMODIFY,
				resLastModify);
		editPrefs.putLong(PreferenceKeys.UPGRADE_PRO_LASTMODIFY,
				proLastModify);
		editPrefs.commit();
	}

	/**
	 * Always false once the bundled defaults have changed, so an upgrade made for older defaults
	 * is dropped. Otherwise both jar and resource folder must exist with timestamps equal to those
	 * recorded, so any later change to either one rejects the package.
	 */
	private static boolean isValidUpgradePackage(Context context,
			int upgradeVerCode) {
		boolean isValidVersionCode = false;
		if (isDefaultPackageChange(context)) {
			isValidVersionCode = false;
		} else {
			SharedPreferences prefs = context.getSharedPreferences(
					PreferenceKeys.SDK_PREF_FILE, Context.MODE_PRIVATE);
			long proLastModify = prefs.getLong(PreferenceKeys.UPGRADE_PRO_LASTMODIFY, -1);
			long resLastModify = prefs.getLong(PreferenceKeys.UPGRADE_RES_LASTMODIFY, -1);
			File pro = new File(PathConstant
					.getProInternalStorageJarPath(context, upgradeVerCode));
			File res = new File(PathConstant
					.getProInternalStorageResDirPath(context, upgradeVerCode));
			if (pro.exists() && res.exists()) {
				if (proLastModify == pro.lastModified()
						&& resLastModify == res.lastModified()) {
					isValidVersionCode = true;
				}
			}
		}
		return isValidVersionCode;
	}

	/**
	 * When the defaults changed, the new default versions are recorded and false is returned, so
	 * only the first call after a change fails this way. The bundled version checks only its jar,
	 * matching the -1 resource timestamp loadCurrentPackage stores.
	 */
	private static boolean isValidCurrentPackage(Context context,
			int versionCode) {
		boolean isValidVersionCode = false;
		SharedPreferences prefs = context.getSharedPreferences(
				PreferenceKeys.SDK_PREF_FILE, Context.MODE_PRIVATE);
		if (isDefaultPackageChange(context)) {
			SharedPreferences.Editor editPrefs = prefs.edit();
			editPrefs.putInt(PreferenceKeys.DEFAULT_PRO_PACKAGE_VERSION, SDKVersion.PLUGIN_PRO_VERSION_CODE);
			editPrefs
					.putInt(
							PreferenceKeys.DEFAULT_BUILDIN_PACKAGE_VERSION,
							SDKVersion.BUILDIN_VERSION_CODE);
			editPrefs.commit();
			isValidVersionCode = false;
		} else {
			long proLastModify = prefs.getLong(PreferenceKeys.CURRENT_PRO_LASTMODIFY, -1);
			long resLastModify = prefs.getLong(PreferenceKeys.CURRENT_RES_LASTMODIFY, -1);
			File pro = new File(PathConstant
					.getProInternalStorageJarPath(context, versionCode));
			File res = new File(PathConstant
					.getProInternalStorageResDirPath(context, versionCode));
			if (pro.exists() && proLastModify == pro.lastModified()) {
				if (versionCode == SDKVersion.PLUGIN_PRO_VERSION_CODE) {
					isValidVersionCode = true;
				} else {
					if (res.exists() && resLastModify == res.lastModified()) {
						isValidVersionCode = true;
					}
				}
			}
		}
		return isValidVersionCode;
	}

	/**
	 * Updates the cached field as well, so getVersion and getJarPath see the new version at once
	 * without rereading preferences.
	 */
	private static void setCurrentPackage(Context context, int versionCode,
			String versionName, long proLastModify, long resLastModify) {
		mSdkVersionCode = versionCode;
		SharedPreferences.Editor editPrefs = context.getSharedPreferences(
				PreferenceKeys.SDK_PREF_FILE, Context.MODE_PRIVATE).edit();
		editPrefs.putInt(PreferenceKeys.CURRENT_SDK_VERSION_CODE, mSdkVersionCode);
		editPrefs.putString(PreferenceKeys.CURRENT_SDK_VERSION_NAME, versionName);
		editPrefs.putLong(PreferenceKeys.CURRENT_PRO_LASTMODIFY, proLastModify);
		editPrefs.putLong(PreferenceKeys.CURRENT_RES_LASTMODIFY, resLastModify);
		editPrefs.commit();
	}

	private static void clearSdkCache(Context context) {
		// Read before the thread starts so the filter compares against the version current at this
		// call.
		final String currentSdkVersion = String.valueOf(getVersion(context));

		File cacheDir = new File(PathConstant.getProCacheBase(context));
		if (cacheDir.exists()) {
			Utils.deleteDir(cacheDir);
		}
		// The databases folder is looked up as a sibling of the cache base.
		File dbDir = new File(cacheDir.getParent() + File.separator
				+ "databases");
		if (dbDir.exists()) {
			deleteWebViewDb(dbDir);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The filter matches only the folder named after the current version, such as "7"
				// when the current code is 7.
				Utils.cleanDir(new File(PathConstant
						.getProInternalStorageBase(context)), new FileFilter() {

					@Override
					public boolean accept(File file) {
						return file != null && file.isDirectory()
								&& file.getName().equals(currentSdkVersion);
					}
				});
			}
		}).start();
	}

	/**
	 * Created once with the first caller's context and reused for all later requests.
	 */
	private static HttpWrapper getHttpClient(Context context) {
		if (null == mHttpWrapper) {
			mHttpWrapper = new HttpWrapper(context);
		}
		return mHttpWrapper;
	}

	/**
	 * Calls itself after each failed attempt until the count reaches mDownRetryTime. An exception
	 * removes the count and still runs the callback, so counting goes on and the final MD5 check
	 * decides whether the files are usable.
	 */
	private static void doDownload(final Context context, final String url,
			final String filePath, final String fileName, final String md5,
			final Runnable callback) {
		try {
			if (!mDownRetry.containsKey(url)) {
				mDownRetry.put(url, 0);
			}
			if (mDownRetry.get(url) >= mDownRetryTime) {
				mDownRetry.remove(url);
				callback.run();
			} else {
				LogUtil.i(TAG, url);
				boolean isDownloadSuccess = getHttpClient(context).download(url, filePath, fileName);
				if (isDownloadSuccess) {
					mDownRetry.remove(url);
					callback.run();
				} else {
					Integer retryTimes = mDownRetry.get(url);
					if (retryTimes != null) {
						mDownRetry.put(url, (retryTimes + 1));
						doDownload(context, url, filePath, fileName, md5, callback);
					}
				}					
			}
		} catch (Exception e) {
			LogUtil.e(TAG + ".down", e.toString());
			mDownRetry.remove(url);
			callback.run();
		}
	}
	
	/**
	 * If either file is missing, has no expected MD5 in the map, or has a different MD5, both
	 * names are added as files to download; otherwise none are added.
	 */
	private static FileValidInfo checkLocalFileValid(Context context,
			int versionCode, Map<String, String> md5Map, boolean isExternalStorage) {
		FileValidInfo result = new FileValidInfo();
		String proMd5 = md5Map.get(PathConstant.PRO_PACKAGE_FILENAME);
		String resMd5 = md5Map.get(PathConstant.PRO_PACKAGE_RES_FILENAME);
		
		String proPath;
		if (isExternalStorage) {
			proPath = PathConstant.getProExternalStorageJarPath(versionCode);
		} else {
			proPath = PathConstant.getProInternalStorageJarPath(context, versionCode);
		}
		
		String resPath;
		if (isExternalStorage) {
			resPath = PathConstant.getProExternalStorageResPath(versionCode);
		} else {
			resPath = PathConstant.getProInternalStorageResPath(context, versionCode);
		}
		
		File proFile = new File(proPath);
		File resFile = new File(resPath);
		if (!proFile.exists() || !resFile.exists() || proMd5 == null
				|| !proMd5.equals(GarvoTorMd5Util.getFileMD5(proPath))
				|| resMd5 == null
				|| !resMd5.equals(GarvoTorMd5Util.getFileMD5(resPath))) {
			result.addDownFile(PathConstant.PRO_PACKAGE_FILENAME);
			result.addDownFile(PathConstant.PRO_PACKAGE_RES_FILENAME);
		}
		return result;
	}

	/**
	 * Builds the dialog in code: a title with the app label, package size and a note that the
	 * upgrade takes effect on the next start, then the "feature" lines in a scroll view and a
	 * "don't remind again" checkbox. The positive button means "later" and the negative one means
	 * "upgrade in background"; both buttons and cancel finish the caller.
	 */
	@SuppressWarnings("deprecation")
	private static void showUpgradeDialog(final Activity context, final int upgradeVerCode,
			final String upgradeVerName, final JSONObject data,
			boolean isLandScape, final IDispatcherCallback caller) {

		int vTitlePadding = Utils.dip2px(context, 6.0f);
		LinearLayout titleView = new LinearLayout(context);
		LinearLayout.LayoutParams vtLp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		titleView.setLayoutParams(vtLp);
		titleView.setGravity(Gravity.CENTER_HORIZONTAL);
		titleView.setOrientation(LinearLayout.VERTICAL);
		titleView.setPadding(0, vTitlePadding, 0, vTitlePadding);

		// The label comes from the app's own package info; any lookup failure is ignored.
		String appName = null;
		try {
				PackageInfo pi = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);
				appName = pi.applicationInfo.loadLabel(
						context.getPackageManager()).toString();
		} catch (Exception e) {
		}

		TextView titleAppInfo = new TextView(context);
		LinearLayout.LayoutParams tailp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleAppInfo.setLayoutParams(tailp);
		titleAppInfo.setText("《" + appName + "》升级提示");
		titleAppInfo.setSingleLine();
		titleAppInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
		titleAppInfo.setTextColor(context.getResources().getColor(
				android.R.color.primary_text_dark));
		titleView.addView(titleAppInfo);

		// "size" is in KB and converted to bytes for the readable text; it stays 0 if missing.
		long size = 0;
		try {
			size = data.getLong("size") * Utils.ONE_KB;
		} catch (Exception e) {
		}
		TextView titleUpgradeSize = new TextView(context);
		titleUpgradeSize.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		titleUpgradeSize.setText("升级包大小(" + Utils.parseReadableSize(size) + ")");
		titleUpgradeSize.setSingleLine();
		titleUpgradeSize.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
		titleUpgradeSize.setTextColor(context.getResources().getColor(
				android.R.color.secondary_text_dark));
		titleView.addView(titleUpgradeSize);

		TextView titleUpgradeNotice = new TextView(context);
		titleUpgradeNotice.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		titleUpgradeNotice.setText("(下次启动应用时生效)");
		titleUpgradeNotice.setSingleLine();
		titleUpgradeNotice.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
		titleUpgradeNotice.setTextColor(context.getResources().getColor(
				android.R.color.secondary_text_dark));
		titleView.addView(titleUpgradeNotice);

		LinearLayout contentView = new LinearLayout(context);
		// In landscape the content fills the dialog's height; in portrait it wraps its content.
		if (isLandScape) {
			int flwidth = LayoutParams.FILL_PARENT;
			int flheight = LayoutParams.FILL_PARENT;
			LinearLayout.LayoutParams frlp = new LinearLayout.LayoutParams(
					flwidth, flheight);
			contentView.setLayoutParams(frlp);
		} else {
			int flwidth = LayoutParams.FILL_PARENT;
			int flheight = LayoutParams.WRAP_CONTENT;
			LinearLayout.LayoutParams frlp = new LinearLayout.LayoutParams(
					flwidth, flheight);
			contentView.setLayoutParams(frlp);
		}
		contentView.setOrientation(LinearLayout.VERTICAL);

		ScrollView scrollView = new ScrollView(context);
		int flwidth = LayoutParams.FILL_PARENT;
		int flheight = LayoutParams.WRAP_CONTENT;

		// Each feature line is followed by a newline; a missing array leaves the notes empty.
		StringBuilder note = new StringBuilder();
		JSONArray feature;
		try {
			feature = data.getJSONArray("feature");
			int length = feature.length();
			for (int i = 0; i < length; i++) {
				note.append(feature.getString(i));
				note.append("\n");
			}
		} catch (Exception e) {
		}

		int hPadding = Utils.dip2px(context, 15);
		int vPadding = Utils.dip2px(context, 10);
		int lineSpace = Utils.dip2px(context, 3);
		contentView.setPadding(hPadding, vPadding, hPadding, 0);
		LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(
				flwidth, flheight);
		// Weight 1 gives the scroll view the leftover height, so the checkbox after it keeps its
		// own space.
		scrollViewParams.weight = 1;
		TextView releaseNote = new TextView(context);
		releaseNote.setText(note.toString());
		releaseNote.setLineSpacing(lineSpace, 1.0f);
		releaseNote.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17.0f);
		releaseNote.setTextColor(context.getResources().getColor(
				android.R.color.secondary_text_dark));
		scrollView.addView(releaseNote);

		final CheckBox ignoreCheckBox = new CheckBox(context);
		ignoreCheckBox.setText("不再提示本次升级");
		ignoreCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17.0f);
		ignoreCheckBox.setTextColor(context.getResources().getColor(
				android.R.color.secondary_text_dark));
		ignoreCheckBox.setDuplicateParentStateEnabled(true);
		contentView.addView(scrollView, scrollViewParams);
		contentView.addView(ignoreCheckBox);

		AlertDialog.Builder build = new AlertDialog.Builder(context);
		build.setCustomTitle(titleView);
		build.setView(contentView);
		build.setPositiveButton("下次再说", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Ticking the box with "later" records the version with ignoreUpgrade true, so
				// dealUpgradeInfo skips this version from then on.
				if (ignoreCheckBox.isChecked()) {
					setIgnoreVersionCode(context, upgradeVerCode, true);
					StateParamHelper.getInstance(
							context, null).addStateParam(StateConst.UPGRADE_IGNORE_FLAG);
				}
				if (caller != null) {
					caller.onFinished(null);
				}
				StateParamHelper.getInstance(context,
						null).addStateParam(StateConst.UPGRADE_LATER_FLAG);
			}
		});
		build.setNegativeButton("后台升级", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (ignoreCheckBox.isChecked()) {
					// Ticking the box here records ignoreUpgrade false, so a later offer of this
					// version upgrades silently without a dialog.
					setIgnoreVersionCode(context, upgradeVerCode, false);
					StateParamHelper.getInstance(
							context, null).addStateParam(StateConst.UPGRADE_IGNORE_FLAG);
				}
				upgrade(context, upgradeVerCode, upgradeVerName, data);
				if (caller != null) {
					caller.onFinished(null);
				}
				StateParamHelper.getInstance(context,
						null).addStateParam(StateConst.UPGRADE_CONFIRM_FLAG);
			}
		});
		build.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (caller != null) {
					caller.onFinished(null);
				}
			}
		});
		build.setCancelable(true);
		// Kept in the static field so checkUpgrade can tell that a dialog is still showing.
		mUpgradeDialog = build.create();
		mUpgradeDialog.show();
		StateParamHelper.getInstance(context,
				null).addStateParam(StateConst.UPGRADE_SHOW_DIALOG_FLAG);
	}

	/**
	 * Writes the pair that dealUpgradeInfo compares with the next offered version code.
	 */
	private static void setIgnoreVersionCode(Context context,
			int upgradeVerCode, boolean ignoreUpgrade) {
		SharedPreferences.Editor editPrefs = context.getSharedPreferences(
				PreferenceKeys.SDK_PREF_FILE, Context.MODE_PRIVATE).edit();
		editPrefs.putInt(PreferenceKeys.IGNORE_PRO_VERCODE, upgradeVerCode);
		editPrefs.putBoolean(PreferenceKeys.IGNORE_PRO_UPGRADE, ignoreUpgrade);
		editPrefs.commit();
	}

	/**
	 * Deletes plain files whose first seven letters match the prefix, ignoring case. Example:
	 * "WebView.db" and "webviewCache.db" are deleted, "web.db" is too short to match, and
	 * subfolders are kept.
	 */
	private static void deleteWebViewDb(File dbDir) {
		String[] dirs = dbDir.list();
		boolean dbDel;
		for (String dbName : dirs) {
			if (WEBVIEW_DB_PREFIX.regionMatches(true, 0, dbName, 0, 7)) {
				File tmpDb = new File(dbDir, dbName);
				if (!tmpDb.isDirectory()) {
					dbDel = tmpDb.delete();
					LogUtil.d(TAG, "db file delete success?" + dbDel);
				}
			}
		}
	}

	/**
	 * True unless both recorded default versions equal the bundled constants; missing keys read as
	 * 0, so on first run it is true unless the constants are 0.
	 */
	private static boolean isDefaultPackageChange(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				PreferenceKeys.SDK_PREF_FILE, Context.MODE_PRIVATE);
		int defaultProVer = prefs.getInt(PreferenceKeys.DEFAULT_PRO_PACKAGE_VERSION, 0);
		int defaultBuildInVer = prefs.getInt(PreferenceKeys.DEFAULT_BUILDIN_PACKAGE_VERSION, 0);
		return !(defaultProVer == SDKVersion.PLUGIN_PRO_VERSION_CODE && defaultBuildInVer == SDKVersion.BUILDIN_VERSION_CODE);
	}

	/**
	 * Holds a prompt between the server response that created it and the next checkUpgrade, saved
	 * under three preference keys.
	 */
	private static class UpgradeTipInfo {
		public int upgradeVerCode;
		public String upgradeVerName;
		public JSONObject data;

		public void save(Context context) {
			SharedPreferences.Editor editPrefs = context.getSharedPreferences(
					PreferenceKeys.SDK_PREF_FILE, Context.MODE_PRIVATE).edit();
			editPrefs.putInt(PreferenceKeys.UPGRADE_TIP_VERSION_CODE, upgradeVerCode);
			editPrefs.putString(PreferenceKeys.UPGRADE_TIP_VERSION_NAME, upgradeVerName);
			editPrefs.putString(PreferenceKeys.UPGRADE_TIP_DATA, data.toString());
			editPrefs.commit();
		}

		/**
		 * Returns null unless the code is positive, the name exists and the stored JSON parses, so
		 * a partial save is treated as no prompt.
		 */
		public static UpgradeTipInfo get(Context context) {
			SharedPreferences prefs = context.getSharedPreferences(
					PreferenceKeys.SDK_PREF_FILE, Context.MODE_PRIVATE);
			int versionCode = prefs.getInt(PreferenceKeys.UPGRADE_TIP_VERSION_CODE, 0);
			String versionName = prefs.getString(PreferenceKeys.UPGRADE_TIP_VERSION_NAME,
					null);
			String jsonString = prefs.getString(PreferenceKeys.UPGRADE_TIP_DATA, null);
			JSONObject data = null;
			if (jsonString != null) {
				try {
					data = new JSONObject(jsonString);
				} catch (Exception e) {
				}
			}

			UpgradeTipInfo upgradeTipInfo = null;
			if (versionCode > 0 && versionName != null && data != null) {
				upgradeTipInfo = new UpgradeTipInfo();
				upgradeTipInfo.upgradeVerCode = versionCode;
				upgradeTipInfo.upgradeVerName = versionName;
				upgradeTipInfo.data = data;
			}
			return upgradeTipInfo;
		}

		public void delete(Context context) {
			SharedPreferences.Editor editPrefs = context.getSharedPreferences(
					PreferenceKeys.SDK_PREF_FILE, Context.MODE_PRIVATE).edit();
			editPrefs.remove(PreferenceKeys.UPGRADE_TIP_VERSION_CODE);
			editPrefs.remove(PreferenceKeys.UPGRADE_TIP_VERSION_NAME);
			editPrefs.remove(PreferenceKeys.UPGRADE_TIP_DATA);
			editPrefs.commit();
		}

		/**
		 * A prompt stays valid only while the bundled default package versions are unchanged.
		 */
		public boolean isValidate(Context context) {
			return !isDefaultPackageChange(context);
		}
	}

}
