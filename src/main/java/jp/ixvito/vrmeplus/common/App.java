/*
 * Creates the shared preference and language singletons in onCreate and exposes them through
 * static getters, along with a notice string and a menu index. The getters return null until
 * onCreate has run.
 */
package jp.ixvito.vrmeplus.common;

import android.app.Application;

public class App extends Application
{
    private static final String TAG = "VRMEPlus_APP";
    private static PreferenceManager mPref;
    private static LanguageManager mLang;
    private static String mNotice = "";

    public static int mMenuIndex = -1;

    @Override
    public void onCreate()
    {
        super.onCreate();
        MLog.d(TAG, "VRMEPlus App onCreate");
        initialize();
    }

    private void initialize()
    {
        // The null checks keep an existing instance if initialize runs again.
        if (mPref == null)
        {
            mPref = PreferenceManager.getInstance(this, Const.PREF_VRMEPlus);
        }

        if (mLang == null)
        {
            mLang = LanguageManager.getInstance();
        }
    }

    public static PreferenceManager getPref()
    {
        return mPref;
    }

    public static LanguageManager getLang()
    {
        return mLang;
    }

    public static String getNotice()
    {
        return mNotice;
    }

    public static void setNotice(String notice)
    {
        mNotice = notice;
    }
}
