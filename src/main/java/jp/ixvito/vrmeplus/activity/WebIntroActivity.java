/*
 * Handles a view-intent link that opens the app: it checks a hash in the link's query, reads the
 * link type and login values, then either hands off to LoadingActivity or runs a chain of network
 * calls. The chain goes language, app version, permission checks and login check, and ends in a VR
 * dialog that starts Unity playback or in a lookup of the user's download list. Each API reply
 * comes back through getNetworkData, so link values are kept in fields between calls. A receiver
 * registered in init later picks the download screen, the inbox screen or a new download, and
 * onPause finishes the activity unless a permission request or the write-settings screen is
 * pending.
 */
package jp.ixvito.vrmeplus.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import jp.ixvito.vrmeplus.DownloadDB;
import jp.ixvito.vrmeplus.MediaFileDB;
import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.common.Const;
import jp.ixvito.vrmeplus.common.MLog;
import jp.ixvito.vrmeplus.common.StorageService;
import jp.ixvito.vrmeplus.common.Util;
import jp.ixvito.vrmeplus.custom.VrIntroDialog;
import jp.ixvito.vrmeplus.download.DownloadData;
import jp.ixvito.vrmeplus.download.DownloadService;
import jp.ixvito.vrmeplus.network.BaseObj;
import jp.ixvito.vrmeplus.network.NetworkCommonData;
import jp.ixvito.vrmeplus.network.api.AppVerApi;
import jp.ixvito.vrmeplus.network.api.BuyActionApi;
import jp.ixvito.vrmeplus.network.api.LanguageApi;
import jp.ixvito.vrmeplus.network.api.LoginCheckApi;
import jp.ixvito.vrmeplus.network.api.MyDownloadApi;
import jp.zenbevio.UnityCommon;

import org.json.JSONObject;

// 웹 링크(ACTION_VIEW)로 실행되는 진입 화면
public class WebIntroActivity extends BaseActivity implements NetworkCommonData.NetworkInterface
{
    /**
     * Set while the system write-settings screen is open; onPause then keeps the activity alive,
     * and onResume uses it to resume the flow once the permission is granted.
     */
    private boolean mSettingState = false;
    /**
     * Set while a runtime permission request is showing, so onPause does not finish the activity
     * behind the system dialog; cleared in onRequestPermissionsResult.
     */
    private boolean mPermissionState = false;
    /**
     * Values of the link's "type" parameter: "1" goes straight to LoadingActivity, "2" leads to
     * Unity playback and "3" leads to a download; the same strings are compared against the
     * login-check request type in appStart.
     */
    private final static String APP_INTRO = "1";
    private final static String APP_UNITY = "2";
    private final static String APP_DOWNLOAD = "3";
    private LanguageApi mLanguageApi;
    private AppVerApi mAppVerApi;
    private BuyActionApi mBuyActionApi;
    private MyDownloadApi mMyDownloadApi;
    private LoginCheckApi mLoginCheckApi;
    private WebIntroActivityReceiver mWebIntroActivityReceiver;
    /**
     * Link parameters saved by loginCheck and languageApiCheck and read later by the asynchronous
     * callbacks, the VR dialog and webIntroDownload.
     */
    private String mActivityType, vm_idx, saveIdValue2, ecVal, vf_cnt, vv_title2,
            vv_idx, vf_idx, drm_yn, sampleyn, mIntroType;
    /**
     * Filled from the my-download reply and sent to DownloadService by webIntroDownload when the
     * video is neither downloading nor stored.
     */
    private ArrayList<DownloadData> mDownloadDataList;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init()
    {
        // Full-screen loading layout shown while the network chain runs.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_loading);

        // DownloadService is started before anything else so it can receive the
        // "jp.ixvito.vrmeplus.DownloadService" broadcast sent later by webIntroDownload.
        Intent intent = new Intent(this, DownloadService.class);
        startService(intent);

        mWebIntroActivityReceiver = new WebIntroActivityReceiver();
        // Receiver must be registered before the flow starts, since other components signal back
        // through this action; it is unregistered in onDestroy.
        registerReceiver(mWebIntroActivityReceiver, new IntentFilter("jp.ixvito.vrmeplus.WebIntroActivity"));
        initActivityFinishReceiver();

        setProcess();
    }

    /**
     * Reads the launching intent and runs the checks in order; keyCheck and typeCheck already show
     * the error and finish on failure, so returning here is enough. Any intent that is not
     * ACTION_VIEW just closes the activity.
     */
    private void setProcess()
    {
        Intent intent = getIntent();
        if (intent != null)
        {
            String action = intent.getAction();

            if (Intent.ACTION_VIEW.equals(action))
            {
                Uri uri = intent.getData();

                if(keyCheck(uri) != true)
                    return;

                if(typeCheck(uri) != true)
                    return;

                // loginCheck always runs, even for type "1", because it also writes or clears the
                // saved login values and reads drm_yn and sampleyn.
                boolean sso_yn = loginCheck(uri);

                if(APP_INTRO.equals(mActivityType))
                    goLoadingActivity();
                else
                {
                    // For types other than "1", a link without complete single sign-on values is
                    // rejected before any network call.
                    if(sso_yn == true)
                    {
                        languageApiCheck(uri);
                    }
                    else
                        webIntroErrorMsg();
                }
            }
            else finish();
        }
        else finish();
    }

    /**
     * Accepts the link only when vMd equals the MD5 of a fixed prefix followed by vSt; a missing
     * vSt or vMd fails the same way as a wrong hash, shows the error and finishes.
     */
    private boolean keyCheck(Uri uri)
    {
        String changeVal = "vrme2017";
        String vSt = uri.getQueryParameter("vSt");
        String vMd = uri.getQueryParameter("vMd");

        if(vSt == null || vMd == null || !vMd.equals(Util.getMD5(changeVal+vSt)))
        {
            webIntroErrorMsg();
            return false;
        }

        return true;

    }

    private boolean typeCheck(Uri uri)
    {
        mActivityType = uri.getQueryParameter("type");


        // An empty or missing type is rejected here; a non-empty unknown type passes and is
        // rejected later by languageApiCheck because neither branch sets sendCheck.
        if(mActivityType == null || mActivityType.equals(""))
        {
            webIntroErrorMsg();
            return false;
        }

        return true;

    }

    /**
     * Returns true only when sso is exactly "Y" and vm_idx, the decoded saveIdValue2 and ecVal are
     * all non-empty; those three are then stored as the saved login, otherwise the saved login is
     * cleared.
     */
    private boolean loginCheck(Uri uri)
    {
        boolean loginServiceYN = false;

        vm_idx = uri.getQueryParameter("vm_idx");
        saveIdValue2 = uri.getQueryParameter("saveIdValue2");

        if(saveIdValue2 != null && !(saveIdValue2.equals("")))
        {
            try
            {
                // The value is URL-decoded a second time on top of Uri's own decoding; if decoding
                // fails it becomes empty, which makes the single sign-on check fail.
                saveIdValue2 = URLDecoder.decode(saveIdValue2,"utf-8");
            }
            catch (UnsupportedEncodingException e)
            {
                saveIdValue2 = "";
            }
        }

        ecVal = uri.getQueryParameter("ecVal");

        String sso_yn = uri.getQueryParameter("sso");

        if("Y".equals(sso_yn))
        {
            if((vm_idx != null && !vm_idx.equals(""))&&(saveIdValue2 != null && !saveIdValue2.equals(""))&&(ecVal != null && !ecVal.equals("")))
            {
                loginServiceYN = true;
                mPref.setString("vm_idx",vm_idx);
                mPref.setString("saveIdValue",saveIdValue2);
                mPref.setString("login_pw",ecVal);
            }
            else
            {
                loginServiceYN = false;
                mPref.setString("vm_idx","");
                mPref.setString("saveIdValue","");
                mPref.setString("login_pw","");
            }
        }
        else
        {
            loginServiceYN = false;
            mPref.setString("vm_idx","");
            mPref.setString("saveIdValue","");
            mPref.setString("login_pw","");
        }

        // Whatever the result, auto-login and saved-ID settings are switched off, so a link login
        // is never kept as a persistent one.
        mPref.setBoolean("login_maintain",false);
        mPref.setString("autoLoginYN","N");
        mPref.setString("saveIdYN","N");


        // The comparison is case-sensitive, so both flags end as exactly "Y" or "N": "Y" stays
        // "Y", while "y", "" or null become "N".
        drm_yn = uri.getQueryParameter("drm_yn");
        if(drm_yn == null || drm_yn.equals("") || !(drm_yn.equals("Y")))
            drm_yn = "N";

        sampleyn = uri.getQueryParameter("sampleyn");
        if(sampleyn == null || sampleyn.equals("") || !(sampleyn.equals("Y")))
            sampleyn = "N";
        else
            sampleyn = "Y";

        return loginServiceYN;
    }

    /**
     * The "web_intro" extra tells LoadingActivity it was started from a link; this activity
     * finishes right after handing off.
     */
    private void goLoadingActivity()
    {
        Intent intent = new Intent(this, LoadingActivity.class);
        intent.putExtra("web_intro",true);
        startActivity(intent);
        finish();
    }


    /**
     * Used for every failure path; it always ends by finishing the activity.
     */
    private void webIntroErrorMsg()
    {
        // With no loaded language strings, getData is called with a null reply so message 126 can
        // still be read from saved or bundled text before the toast.
        if(mLang.getList().size() == 0)
        {
            // 언어 API 전이면 저장된(없으면 asset) 문구로
            mLanguageApi = new LanguageApi(this);
            LanguageApi.ReqLanguage req = mLanguageApi.getReqLanguage();
            req.lang = Util.getLanguageType(this);
            mLanguageApi.getData(null, req);
        }

        showToast(mLang.get(126));
        finish();
    }

    /**
     * Reads the content values and checks that the ones needed by the link type are present: type
     * "2" needs vf_cnt, vv_title2, vv_idx, vf_idx and vm_idx; type "3" needs only vv_idx and
     * vm_idx. Any other type, or a missing value, ends in the error message.
     */
    private void languageApiCheck(Uri uri)
    {
        boolean sendCheck = false;
        vf_cnt = uri.getQueryParameter("vf_cnt");
        vv_title2 = uri.getQueryParameter("vv_title2");

        if(vv_title2 != null && !vv_title2.equals(""))
        {
            try {
                vv_title2 = URLDecoder.decode(vv_title2,"utf-8");
            } catch (UnsupportedEncodingException e) {
                vv_title2 = "";
            }
        }

        vv_idx = uri.getQueryParameter("vv_idx");
        vf_idx = uri.getQueryParameter("vf_idx");

        // Removes every "://" from vv_idx, for example "://123" becomes "123", before the
        // emptiness check below.
        if(vv_idx != null && vv_idx.contains("://"))
            vv_idx = vv_idx.replace("://", "");

        if(APP_UNITY.equals(mActivityType) &&
                (vf_cnt!=null && !vf_cnt.equals("")) &&
                (vv_title2!=null && !vv_title2.equals("")) &&
                (vv_idx!=null && !vv_idx.equals("")) &&
                (vf_idx!=null && !vf_idx.equals(""))&&
                (vm_idx!=null && !vm_idx.equals("")))
            sendCheck = true;
        else if(APP_DOWNLOAD.equals(mActivityType) &&
                (vv_idx!=null && !vv_idx.equals("")) &&
                (vm_idx!=null && !vm_idx.equals("")))
            sendCheck = true;

        if(sendCheck)
            startLanguageApi();
        else
            webIntroErrorMsg();

    }


    /**
     * Last step of the startup chain: starts the login check with "1" for a Unity link and "2" for
     * a download link; its reply comes back through getNetworkData as "login_check".
     */
    private void startActivity()
    {
        mLoginCheckApi = new LoginCheckApi(this);

        if(APP_UNITY.equals(mActivityType))
            mLoginCheckApi.start("1");
        else if(APP_DOWNLOAD.equals(mActivityType))
            mLoginCheckApi.start("2");
    }

    /**
     * Non-cancelable dialog offering VR playback; vf_cnt, vv_title2, vv_idx, vf_idx and sampleyn
     * were checked as non-empty in languageApiCheck before this dialog can be reached.
     */
    private void showVrDlg()
    {
        WebIntroActivity act = this;

        VrIntroDialog dlg = new VrIntroDialog(this);
        dlg.getDlg().setCancelable(false);

        dlg.getBtnVr().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dlg.dismiss();

                // StorageService is started only if not already running, checked by its full class
                // name under the package.
                if(!Util.isServiceRunningCheck(act,getPackageName()+ ".common.StorageService"))
                {
                    Intent storageIntent = new Intent(act, StorageService.class);
                    startService(storageIntent);
                }

                boolean vf_cnt_yn = false;
                // More than one file selects mode 1 in the Unity call, so vf_cnt "3" gives 1 and
                // "1" gives 0.
                if(Integer.valueOf(vf_cnt) > 1)
                    vf_cnt_yn = true;

                UnityCommon common = new UnityCommon(act);
                common.nativeVRBig(vf_cnt_yn ? 1 : 0,vv_title2,vv_idx,vf_idx,Const.VIDEO_LIST,sampleyn);
                act.finish();

            }
        });

        dlg.getBtnClose().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dlg.dismiss();

                // Closing stops the download service started in init and broadcasts finish
                // requests to other screens and the storage screen.
                Intent intent = new Intent(act, DownloadService.class);
                stopService(intent);

                Intent finishIntent = new Intent("jp.ixvito.vrmeplus.ActivityFinish");
                finishIntent.putExtra("finish_state", true);
                sendBroadcast(finishIntent);

                Intent myStorageFinishIntent = new Intent("jp.ixvito.vrmeplus.MyStorageActivity");
                myStorageFinishIntent.putExtra("mystorage_finish", true);
                sendBroadcast(myStorageFinishIntent);

                // Also closes the Unity activity if one is currently open.
                if(UnityPlayer.currentActivity != null)
                    UnityPlayer.currentActivity.finish();
            }
        });
        dlg.show();
    }


    /**
     * Single callback for every API started here; the reply is routed by API name, and names not
     * listed are ignored.
     */
    @Override
    public void getNetworkData(JSONObject json, String apiName, BaseObj obj, String code, String message)
    {
        if("language".equals(apiName))
            setLanguageApi(json, obj);
        else if("appver".equals(apiName))
            setAppVerApi(json);
        else if("login_check".equals(apiName))
            setLoginCheckApi(json, obj);
        else if("my_filelist;download".equals(apiName))
            setMyDownloadApi(json);
    }

    /**
     * Stores the language reply, then starts the app-version check as the next step of the chain.
     */
    private void setLanguageApi(JSONObject json, BaseObj base)
    {
        mLanguageApi.getData(json, base);
        mAppVerApi = new AppVerApi(this);
        mAppVerApi.start();
    }

    /**
     * An empty or missing version string skips the update prompt; otherwise a newer store version
     * shows the update dialog, and in every other case the flow moves on to the permission checks
     * on API 23 and up, or straight to the login check below that.
     */
    private void setAppVerApi(JSONObject object)
    {
        String newVersion = mAppVerApi.getData(object);

        if(newVersion != null && !newVersion.equals(""))
        {
            if(Util.isNewVersion(this, newVersion))
                goVersionPopup();
            else
            {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)	// API 23
                    checkPermission();
                else
                    startActivity();
            }
        }
        else
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)	// API 23
                checkPermission();
            else
                startActivity();
        }
    }

    /**
     * mIntroType comes from the request object, not the reply. A null reply clears the saved login
     * and auto-login values, but appStart still runs.
     */
    private void setLoginCheckApi(JSONObject object, BaseObj obj)
    {
        mIntroType = ((LoginCheckApi.ReqLoginCheck) obj).type;

        if(object == null)
        {
            mPref.setBoolean("login_maintain",false);
            mPref.setString("autoLoginYN","N");
            mPref.setString("login_pw","");
            mPref.setString("vm_idx","");
        }

        appStart();
    }

    /**
     * A request type of "1" (sent for a Unity link) opens the VR dialog and "2" (sent for a
     * download link) starts the download lookup; any other value does nothing.
     */
    private void appStart()
    {
        if(APP_INTRO.equals(mIntroType))
        {
            showVrDlg();
        }
        else if(APP_UNITY.equals(mIntroType))
        {
            startDownload();
        }
    }

    /**
     * A non-empty list broadcasts finish requests to the other screens, the first one flagged with
     * download_intro; an empty list shows the error and finishes.
     */
    private void setMyDownloadApi(JSONObject json)
    {
        mDownloadDataList = mMyDownloadApi.getData(json);


        if(mDownloadDataList.size() > 0)
        {

            Intent finishIntent = new Intent("jp.ixvito.vrmeplus.ActivityFinish");
            finishIntent.putExtra("finish_state", true);
            finishIntent.putExtra("download_intro",true);
            sendBroadcast(finishIntent);

            Intent myStorageFinishIntent = new Intent("jp.ixvito.vrmeplus.MyStorageActivity");
            myStorageFinishIntent.putExtra("mystorage_finish", true);
            sendBroadcast(myStorageFinishIntent);
        }
        else
        {
            webIntroErrorMsg();
        }
    }

    /**
     * Builds a one-item download list from the purchase reply and sends the same finish broadcasts
     * as setMyDownloadApi; a null reply shows the error.
     */
    private void setBuyActionApi(JSONObject json)
    {
        BuyActionApi.RespBuyAction resp = mBuyActionApi.getData(json);

        if(resp != null)
        {
            DownloadData downloadData = new DownloadData();

            downloadData.vv_idx = resp.vv_idx;
            downloadData.vv_title = resp.vv_title;
            downloadData.vm_idx = resp.vm_idx;
            downloadData.vf_idx = resp.vf_idx;
            downloadData.vf_url = resp.vf_url;
            downloadData.vf_size = resp.vf_size;
            downloadData.vf_title = resp.vf_title;
            downloadData.vf_thumb = resp.vf_thumb;

            mDownloadDataList = new ArrayList<>();
            mDownloadDataList.add(downloadData);

            Intent finishIntent = new Intent("jp.ixvito.vrmeplus.ActivityFinish");
            finishIntent.putExtra("finish_state", true);
            finishIntent.putExtra("download_intro",true);
            sendBroadcast(finishIntent);

            Intent myStorageFinishIntent = new Intent("jp.ixvito.vrmeplus.MyStorageActivity");
            myStorageFinishIntent.putExtra("mystorage_finish", true);
            sendBroadcast(myStorageFinishIntent);
        }
        else
        {
            webIntroErrorMsg();
        }


    }

    /**
     * Asks the server for the user's files of video vv_idx; the reply arrives as
     * "my_filelist;download".
     */
    private void startDownload()
    {
        mMyDownloadApi = new MyDownloadApi(this);

        MyDownloadApi.ReqMyDownload req = mMyDownloadApi.getReqMyDownload();

        req.vv_idx = vv_idx;


        mMyDownloadApi.start(req,true);
    }



    //미디어에 있는지 체크
    private boolean mediaFileExist(String vv_idx)
    {
        // True when the local media database has at least one file entry for the video.
        return MediaFileDB.getInstance(this).select_vf_idx_list(vv_idx).size() > 0;
    }

    private boolean downloadExist(String vv_idx)
    {
        // True when the download database already holds at least one file entry for the video.
        return DownloadDB.getInstance(this).select_vf_idx_list(vv_idx).size() > 0;
    }

    /**
     * Non-cancelable update prompt: the positive button finishes and opens the store page, the
     * negative one continues with the permission check or login check.
     */
    private void goVersionPopup()
    {
        new AlertDialog.Builder(this)
                .setTitle(mLang.get(85))
                .setMessage(mLang.get(114))
                .setCancelable(false)
                .setPositiveButton(mLang.get(50), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        finish();
                        goMarket();
                    }
                })
                .setNegativeButton(mLang.get(101), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)	// API 23
                            checkPermission();
                        else
                            startActivity();
                    }
                }).create().show();
    }

    private void goMarket()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Store link built from this app's own package name.
        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
        startActivity(intent);
    }

    /**
     * Requests permissions one stage at a time: storage first, then phone state, then system write
     * settings, and only then the login check. Each granted result comes back through
     * permissionPopup, which calls this again to reach the next stage.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void checkPermission()
    {
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            mPermissionState = true;
            requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_REQUEST_STORAGE);
        }
        else
        {

            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            {
                mPermissionState = true;
                requestPermissions(new String[] {Manifest.permission.READ_PHONE_STATE},MY_PERMISSION_READ_PHONE_STATE);
            }
            else
            {
                if(!Settings.System.canWrite(this))
                {
                    MLog.d(TAG, "Settings.System.canWrite(this)");

                    // The write-settings screen is a separate activity, so the flag keeps onPause
                    // from finishing and lets settingPage continue once the user returns.
                    mSettingState = true;

                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                else
                    startActivity();
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Only API 23 and up can have a pending write-settings request.
        if(!(Build.VERSION.SDK_INT < Build.VERSION_CODES.M))
            settingPage();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void settingPage()
    {
        // Nothing happens until the write-settings screen was opened and the user actually granted
        // it; if still not granted, the flag stays set and the next resume checks again.
        if(mSettingState)
        {
            if(Settings.System.canWrite(this))
            {
                mSettingState = false;
                startActivity();
            }
        }
    }

    /**
     * An empty grantResults array counts as granted, so checkPermission runs again. If any result
     * is denied, a dialog offers the app's settings page, and both buttons and any dismissal
     * finish the activity.
     */
    public void permissionPopup(int[] grantResults, String msg)
    {
        boolean grantResult = true;

        for(int i : grantResults)
        {
            if (i != PackageManager.PERMISSION_GRANTED)
            {
                grantResult = false;

                break;
            }
        }

        if(grantResult)
        {
            checkPermission();
        }
        else
        {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(mLang.get(85))
                    .setMessage(msg)
                    .setPositiveButton(mLang.get(50), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            finish();
                            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            i.setData(Uri.parse("package:"+"jp.ixvito.vrmeplus"));
                            startActivity(i);
                        }
                    })
                    .setNegativeButton(mLang.get(101), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            finish();
                        }
                    }).create();

            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });

            alertDialog.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Cleared first, so the next pause can finish the activity unless checkPermission starts
        // another request; unknown request codes are ignored.
        mPermissionState = false;
        switch (requestCode)
        {
            case MY_PERMISSION_REQUEST_STORAGE:

                permissionPopup(grantResults,mLang.get(115));

                break;

            case MY_PERMISSION_READ_PHONE_STATE:

                permissionPopup(grantResults,mLang.get(116));

                break;

        }
    }


    /**
     * First network call of the chain; its reply reaches setLanguageApi through getNetworkData.
     */
    private void startLanguageApi()
    {
        mLanguageApi = new LanguageApi(this);

        LanguageApi.ReqLanguage req = mLanguageApi.getReqLanguage();
        req.lang = Util.getLanguageType(this);

        mLanguageApi.start(req);
    }

    @Override
    protected void onDestroy()
    {
        // Stops the network thread of every API that was created, so no reply arrives after the
        // activity is gone.
        if(mAppVerApi != null)
            mAppVerApi.stopNetworkThread();

        if(mLoginCheckApi != null)
            mLoginCheckApi.stopNetworkThread();

        if(mLanguageApi != null)
            mLanguageApi.stopNetworkThread();

        if(mBuyActionApi != null)
            mBuyActionApi.stopNetworkThread();

        if(mMyDownloadApi != null)
            mMyDownloadApi.stopNetworkThread();

        if(mWebIntroActivityReceiver != null)
        {
            unregisterReceiver(mWebIntroActivityReceiver);
            mWebIntroActivityReceiver = null;
        }

        destroyActivityFinishReceiver();
        super.onDestroy();
    }

    /**
     * Reacts to broadcasts on the "jp.ixvito.vrmeplus.WebIntroActivity" action; the extras are
     * checked in a fixed order and only the first true one is acted on.
     */
    public class WebIntroActivityReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean dlActivity = intent.getBooleanExtra("dl_act_start",false);
            boolean mediaActivity = intent.getBooleanExtra("media_act_start",false);
            boolean webIntroDownload = intent.getBooleanExtra("web_intro_download",false);

            if(dlActivity)
            {
                dlActStart();
            }
            else if(mediaActivity)
            {
                mediaActStart();
            }
            else if(webIntroDownload)
            {
                webIntroDownload();
            }
        }
    }

    private void dlActStart()
    {
        commonStartActivity(DownloadActivity.class);
        finish();
    }

    private void mediaActStart()
    {
        commonStartActivity(InboxActivity.class);
        finish();
    }

    /**
     * The download database is checked first and the media database only when the video is not
     * downloading; a hit opens the matching screen and finishes. Otherwise the list from the
     * my-download reply is sent to DownloadService to be inserted and started.
     */
    private void webIntroDownload()
    {
        boolean downloadState = downloadExist(vv_idx);
        boolean mediaFileState = false;

        if(downloadState)
            mediaFileState = true;

        if(!downloadState)
            mediaFileState = mediaFileExist(vv_idx);


        if(downloadState)
        {
            //다운로드 리스트에 있다면
            //다운로드 액티비티로 가면 되겠네.
            commonStartActivity(DownloadActivity.class);
            finish();
        }
        else if(mediaFileState)
        {
            //미디어 액티비티로 이동
            commonStartActivity(InboxActivity.class);
            finish();
        }
        else
        {
            Intent intent = new Intent("jp.ixvito.vrmeplus.DownloadService");
            intent.putExtra("dlDataList", mDownloadDataList);
            intent.putExtra("insert_list", true);
            intent.putExtra("start_activity", true);
            sendBroadcast(intent);
        }

        // In every case StorageService is started if it is not already running.
        if(!Util.isServiceRunningCheck(this,getPackageName()+ ".common.StorageService"))
        {
            Intent storageIntent = new Intent(this, StorageService.class);
            startService(storageIntent);
        }
    }

    /**
     * Shared launcher for the download and inbox screens; callers finish this activity themselves.
     */
    private void commonStartActivity(Class<?> activity)
    {
        Intent intent = new Intent(this,activity);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);//이미 떠 있으면 해당 액티비티를 앞으로 가져온다.
        startActivity(intent);
    }

    @Override
    protected void onPause()
    {
        // 권한 요청 창과 설정 화면에서는 돌아와야 하므로 끝내지 않는다
        if(!mPermissionState && !mSettingState)
            finish();

        super.onPause();
    }
}
