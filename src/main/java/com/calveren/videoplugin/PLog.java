package com.calveren.videoplugin;

import android.util.Log;

public class PLog
{
    public static boolean displayLog;

    public static void d(String tag, String msg)
    {
        if (displayLog)
            Log.d(tag, msg);
    }

    public static void w(String tag, String msg)
    {
        if (displayLog)
            Log.w(tag, msg);
    }

    public static void e(String tag, String msg)
    {
        if (displayLog)
            Log.e(tag, msg);
    }
}
