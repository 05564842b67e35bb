package com.calveren.videoplugin;

import jp.ixvito.vrmeplus.common.MLog;

/**
 * The plug-in's log, written through the app's MLog (one switch for all logging).
 */
public class PLog
{
    public static void d(String tag, String msg)
    {
        MLog.d(tag, msg);
    }

    public static void w(String tag, String msg)
    {
        MLog.w(tag, msg);
    }

    public static void e(String tag, String msg)
    {
        MLog.e(tag, msg);
    }
}
