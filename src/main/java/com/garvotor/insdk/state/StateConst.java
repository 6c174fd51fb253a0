/*
 * Holds the string codes and query parameter names shared by the statistics code in this package.
 * Each event code ends in PAY_STATE_SPLIT_FLAGE_0, so appending a number gives one module entry,
 * such as "96-" with 5 giving "96-5". Entries are joined with PAY_STATE_SPLIT_FLAGE_1.
 * StateParamHelper counts codes or adds code-plus-value entries, builds the base query from the
 * name constants, and stores both for the upload tasks to send.
 */
package com.garvotor.insdk.state;

public class StateConst
{

    /**
     * readOldStateMap splits each stored entry on this character. It takes the part before it as
     * the code and the part after it as the count, so no code may contain a second "-".
     */
    public static final String PAY_STATE_SPLIT_FLAGE_0         = "-";                 // '-':数秒标识和统计数据用的
    
    /**
     * Stored raw. String.split needs it escaped as "\\|" because it is a regex metacharacter, and
     * in the sent URL it appears encoded as "%7C".
     */
    public static final String PAY_STATE_SPLIT_FLAGE_1         = "|";                 // '|':模块统计之间用的

    /**
     * Passed to StateParamHelper.addStateParam by reLoadSdkFail, so it is counted, not listed.
     */
    public static final String RELOAD_SDK_FAIL_FLAG            = "55-";               // SDK重复加载失败

    public static final String PAY_STATE_ZFB_TAB_FLAG          = "11-";               // 支付宝支付方式入口标识

    public static final String PAY_STATE_ZFB_PLUGIN_FLAG       = "12-";               // 非快捷版本支付统计中需要用户安装或升级支付插件

    public static final String PAY_STATE_ZFB_GOPAY_FLAG        = "13-";               // 支付宝支付

    public static final String PAY_STATE_ZFB_EXPLAIN_FLAG      = "14-";               // 支付宝说明页

    public static final String PAY_STATE_360BI_TAB_FLAG        = "15-";               // 360币支付方式入口标识

    public static final String PAY_STATE_360BI_GOPAY_FLAG      = "16-";               // 360币支付

    public static final String PAY_STATE_360BI_EXPLAIN_FLAG    = "17-";               // 360币说明页

    public static final String PAY_STATE_360CARD_TAB_FLAG      = "18-";               // 360卡支付方式入口标识

    public static final String PAY_STATE_360CARD_GOPAY_FLAG    = "19-";               // 360卡支付

    public static final String PAY_STATE_360CARD_EXPLAIN_FLAG  = "20-";               // 360卡说明页

    public static final String PAY_STATE_360CARD_CONTINUE_PAY_FLAG = "21-";           // 继续支付

    public static final String PAY_STATE_360CARD_BACK_GAME_FLAG= "22-";               // 返回游戏

    public static final String PAY_STATE_SZX_CARD_TAG_FLAG= "23-";                    // 神州行卡标识

    public static final String PAY_STATE_SZX_CARD_GOPAY_FLAG= "24-";                  // 神州行卡支付

    public static final String PAY_STATE_SZX_CARD_EXPLAIN_FLAG= "25-";                // 神州行卡说明页

    public static final String PAY_STATE_SZX_CARD_CONTINUE_PAY_FLAG= "26-";           // 继续支付

    public static final String PAY_STATE_SZX_CARD_BACK_GAME_FLAG= "27-";              // 神州行返回游戏

    public static final String PAY_STATE_LT_CARD_TAG_FLAG      = "28-";               // 联通卡支付标识

    public static final String PAY_STATE_LT_CARD_GOPAY_FLAG    = "29-";               // 联通卡支付

    public static final String PAY_STATE_LT_CARD_EXPLAIN_FLAG  = "30-";               // 联通卡说明页

    public static final String PAY_STATE_LT_CARD_CONTINUE_PAY_FLAG = "31-";           // 继续支付

    public static final String PAY_STATE_LT_CARD_BACK_GAME_FLAG= "32-";               // 联通返回游戏

    public static final String PAY_STATE_DX_CARD_TAG_FLAG      = "33-";               // 电信卡支付标识

    public static final String PAY_STATE_DX_CARD_GOPAY_FLAG    = "34-";               // 电信卡支付

    public static final String PAY_STATE_DX_CARD_EXPLAIN_FLAG  = "35-";               // 电信卡说明页

    public static final String PAY_STATE_DX_CARD_CONTINUE_PAY_FLAG = "36-";           // 继续支付

    public static final String PAY_STATE_DX_CARD_BACK_GAME_FLAG= "37-";               // 电信返回游戏

    public static final String PAY_STATE_J_CARD_TAG_FLAG       = "38-";               // 其它卡支付标记

    public static final String PAY_STATE_J_CARD_GOPAY_FLAG     = "39-";               // 其它卡支付

    public static final String PAY_STATE_J_CARD_EXPLAIN_FLAG   = "40-";               // 其它卡说明页

    public static final String PAY_STATE_J_CARD_CONTINUE_PAY_FLAG = "41-";            // 继续支付

    public static final String PAY_STATE_J_CARD_BACK_GAME_FLAG = "42-";               // 其它卡返回游戏

    /**
     * StateParamHelper merges counts in a TreeMap keyed by these strings, so the leading zero here
     * and in "09-" sets their order: "09-" sorts before "10-" and "11-".
     */
    public static final String PAY_STATE_PAY_RECORD_FLAG       = "10-";               // 支付记录界面

    public static final String PAY_STATE_INTO_PAY_FLAG         = "09-";               // 进入SDK支付的标识

    public static final String STAT_GAME_ONLINE_TIME           = "96-";               // 游戏在线时长统计

    /**
     * Counted by StateParamHelper.loadSdkFail.
     */
    public static final String LOAD_SDK_FAIL_FLAG              = "54-";               // SDK加载失败

    /**
     * Three-digit codes still end in "-" and sort as strings, so "201-" comes before "54-" in the
     * merged count output.
     */
    public static final String UPGRADE_COMMAND_FLAG            = "203-";              // 请求升级检测

    public static final String UPGRADE_SILENCE_COMMAND_FLAG    = "201-";              // 请求后台升级

    public static final String UPGRADE_SILENCE_SUCCESS_FLAG    = "202-";              // 后台升级成功

    public static final String UPGRADE_SHOW_DIALOG_FLAG        = "204-";              // 显示升级提示

    public static final String UPGRADE_LATER_FLAG              = "205-";              // 稍后提醒

    public static final String UPGRADE_CONFIRM_FLAG            = "206-";              // 立即执行升级

    public static final String UPGRADE_IGNORE_FLAG             = "207-";              // 忽略此版本

    public static final String UPGRADE_SUCCESS_FLAG            = "208-";              // 升级成功

    public final static int    NET_TYPE_WIFI                   = 1;

    public final static int    NET_TYPE_3GWAP                  = 2;

    public final static int    NET_TYPE_3GNET                  = 3;

    public final static int    NET_TYPE_2GWAP                  = 4;

    public final static int    NET_TYPE_2GNET                  = 5;

    /**
     * StateParamHelper.baseParam writes each name as "name=value", in the order appkey, mid, uid,
     * followed by the app and system names below.
     */
    public static final String APP_KEY                         = "appkey";

    public static final String MID                             = "mid";

    public static final String UID                             = "uid";

    // 应用相关的参数
    public static final String SDK_VERSION_NAME                = "SdkVersion";

    /**
     * Sent with the value returned by Matrix.getChannel.
     */
    public static final String DCHANNEL                        = "DChannel";

    // 系统相关的参数
    public static final String ANDROID_MODEL                   = "AndroidModel";        // 机型

    public static final String ANDROID_VERSION                 = "SysVersion";          // 系统版本

    /**
     * Sent with the Settings.Secure ANDROID_ID, read on each baseParam call; a null read is sent
     * as an empty value.
     */
    public static final String ANDROID_ID                      = "AndroidID";

    /**
     * Sent as width "x" height, such as "720x1280", measured once when the helper is created.
     */
    public static final String SCREEN_SIZE                     = "Screensize";          // 屏幕尺寸

    /**
     * Sent as the decimal text of the int that Utils.getNetType returns.
     */
    public static final String NET_TYPE                        = "NetType";
}
