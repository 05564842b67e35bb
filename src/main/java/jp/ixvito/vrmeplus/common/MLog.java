/*
 * Wraps android.util.Log so that every level is written only while the static displayLog flag is
 * true.
 */
package jp.ixvito.vrmeplus.common;

import android.util.Log;

public class MLog
{
    /**
     * The flag defaults to false, so nothing is logged until some code sets it to true.
     */
    public static boolean displayLog;

    public static void i(String tag, String msg)
    {
        if (displayLog)
            Log.i(tag, msg);
    }

    public static void w(String tag, String msg)
    {
        if (displayLog)
            Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Exception tr)
    {
        if (displayLog)
            Log.w(tag, msg, tr);
    }

    public static void w(String tag, String msg, Throwable tr)
    {
        if (displayLog)
            Log.w(tag, msg, tr);
    }

    public static void d(String tag, String msg)
    {
        if (displayLog)
            Log.d(tag, msg);
    }

    public static void e(String tag, String msg)
    {
        if (displayLog)
            Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr)
    {
        if (displayLog)
            Log.e(tag, msg, tr);
    }

    public static void v(String tag, String msg)
    {
        if (displayLog)
            Log.v(tag, msg);
    }
}
