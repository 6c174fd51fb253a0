/*
 * Serves the four SDK functions to ActionScript and, on dispose, records how long the context
 * lived. dispose saves the session's counts first, then adds an online-time entry and saves the
 * list. After that it sends both kinds of statistics and tears down the upgrade manager.
 */
package com.qihoo.paysdk.flash.extension;

import android.content.Context;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.garvotor.insdk.matrix.UpgradeManager;
import com.garvotor.insdk.state.StateConst;
import com.garvotor.insdk.state.StateParamHelper;
import com.garvotor.insdk.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the ActionScript function names, the event codes without "status_", to the SDK functions.
 * When the app ends, it saves and sends the usage statistics and the game's online time.
 */
public class SdkExtensionContext extends FREContext {

    /**
     * Set when the context is constructed; dispose subtracts it from the current time to get the
     * online time.
     */
    private final long mCreateTime = System.currentTimeMillis();

    @Override
    public Map<String, FREFunction> getFunctions() {
        // A new map and new function objects are built on every call.
        Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
        functions.put("pay", new SdkPayFunction());
        functions.put("quit", new SdkQuitFunction());
        functions.put("realNameRegister", new SdkRealNameRegisterFunction());
        functions.put("setting", new SdkSettingFunction());
        return functions;
    }

    @Override
    public void dispose() {
        // Needs the activity that the runtime set on the context; the application context taken
        // from it outlives the activity.
        Context context = getActivity().getApplicationContext();
        StateParamHelper helper = StateParamHelper.getInstance(context, null);
        // The counts are saved before the online-time entry is added, so that entry goes only to
        // the list, as the module=96-0 entries in StatisticsTest show.
        helper.saveStateInfo(context);
        helper.addStateParam(StateConst.STAT_GAME_ONLINE_TIME,
                Utils.Millis2Minute(System.currentTimeMillis() - mCreateTime));
        helper.saveStateInfoList(context);
        Utils.sendState(context);
        Utils.sendGameOnlineState(context);
        UpgradeManager.destroy();
    }
}
