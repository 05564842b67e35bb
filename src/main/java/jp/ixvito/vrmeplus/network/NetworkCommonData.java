/*
 * Builds a GET request for one server API, queues it on a worker thread and delivers the parsed
 * reply on the thread that created this object. init, with an activity or a service, must run
 * first: it sets the URL and starts a new NetworkThread. start then appends the common parameters,
 * signs the request with an MD5 of the key and timestamp, and queues it. The worker hands the
 * filled BaseObj to mNetworkHandler, which reads the JSON code and msg and calls setUiData on
 * success or showErrorMsg otherwise. Results go to the BaseItem in the BaseObj if set, else the
 * activity, else the service.
 */
package jp.ixvito.vrmeplus.network;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import jp.ixvito.vrmeplus.activity.BaseActivity;
import jp.ixvito.vrmeplus.common.MLog;
import jp.ixvito.vrmeplus.common.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkCommonData {

    /**
     * The vrmeplus.api.url system property replaces the base URL when set; otherwise the default
     * is used.
     */
    public static final String COMMON_URL = System.getProperty("vrmeplus.api.url", "http://www.service.example/new_unity/"); // 接続先ベースURL
    /**
     * Value of the reply's code field that counts as success.
     */
    public static final String SUCCESS = "000";

    public static final String KEY = "YOUR_API_KEY";

    public static final String TAG = "NetworkCommonData";

    protected BaseActivity mAct = null;
    protected Service mService = null;
    /**
     * True for activity callers and false for service callers; setProgress can change it before
     * start.
     */
    protected boolean mProgress = false; // ProgressView 表示可否
    private NetworkThread mNetworkThread = null;
    protected String mCommonUrl; // 接続先URL（ベースURL+API名）
    private String mApiName;

    // Activity
    public void init(BaseActivity baseAct, String apiName) {
        mAct = baseAct;
        mService = null;

        mProgress = true;

        initCommon(apiName);
    }

    // Service
    public void init(Service service, String apiName) {
        mAct = null;
        mService = service;

        mProgress = false;

        initCommon(apiName);
    }

    // my_downloadの場合は";"より前の部分をAPI名としてURLに使う
    private void initCommon(String apiName) {
        mApiName = apiName;
        // Example: my_filelist;download becomes <base>my_filelist, while mApiName keeps the full
        // name for the result.
        mCommonUrl = COMMON_URL + (apiName.equals(NetworkApiName.my_download) ? apiName.split(";")[0] : apiName);
        // Each init call starts another worker thread.
        mNetworkThread = new NetworkThread();
    }

    @SuppressLint("HandlerLeak")
    public Handler mNetworkHandler = new Handler() {
        public void handleMessage(Message msg) {

            // The progress view is hidden before the finishing check, so it is hidden even when
            // the result is dropped.
            if (mAct != null) {
                mAct.hideProgress();
            }

            // A reply for an activity that is finishing is dropped; service callers are not
            // affected by this check.
            if (mAct != null && mAct.isFinishing() && mService == null ) {
                return;
            }

            BaseObj obj = (BaseObj) msg.obj;
            String resString = obj.getResponseText();
            String apiName = obj.getApiName();

            JSONObject jobj = null;
            String code = "";
            String message = "";

            // API 通信時に発生しうるエラー
            // * サーバダウン
            // * DNSエラー
            // * パーミッションエラー
            // etc...
            if (resString == null || resString.length() == 0) {
                // A null or empty response is reported as no server connection, with empty code
                // and message.
                showErrorMsg(obj, apiName, true, code, message);
                return;
            }

            // If msg is missing, code has already been read, so a 000 reply still reaches
            // setUiData with an empty message; unparsable text leaves jobj null and code empty,
            // which goes to showErrorMsg.
            try {
                jobj = new JSONObject(resString); // stringで返ってくるJSONを変換
                code = jobj.getString("code");
                message = jobj.getString("msg");

                if (SUCCESS.equals(code)) {
                    setUiData(jobj, obj, apiName, code, message);
                } else {
                    showErrorMsg(obj, apiName, false, code, message);
                }
            } catch (JSONException je) {
                MLog.d(TAG, "JSONException:" + je.toString());

                if (SUCCESS.equals(code)) {
                    setUiData(jobj, obj, apiName, code, "");
                } else {
                    showErrorMsg(obj, apiName, false, code, "");
                }
            }

        }
    };

    /**
     * urlだけ編集したいときに便利
     * @param params
     */
    public String getUrl(ArrayList<ParamData> params) {
        // Also shows the progress view, so calling getUrl alone shows it too.
        String targetURL = setParameter(mCommonUrl, params);
        showProgress();

        return targetURL;
    }

    /**
     * 共通パラメータを付加してリクエストをキューに追加する。
     * 結果はmNetworkHandler経由で返る。
     * @param params
     * @param obj
     */
    public void start(ArrayList<ParamData> params, BaseObj obj) {
        // レスポンス受信時にどのAPIかを判別できるようapiNameをセット
        obj.setApiName(mApiName);

        // 現在日時(UTC)のUnixTimeスタンプ（秒）
        String unixTime = getUnixTimeStamp();
        // vMd is the MD5 of KEY followed by the timestamp, and vSt carries that same timestamp.
        String verificationCode = Util.getMD5(KEY + unixTime);
		
		// Pads a 31- or 30-character digest to 32 with leading zeros; other lengths pass
		// unchanged.
		if (verificationCode.length() == 31) {
			verificationCode = "0"+verificationCode;
		} else if (verificationCode.length() == 30) {
			verificationCode = "00"+verificationCode;
		}

        Context context = null;
        if (mAct != null) {
            context = mAct.getApplicationContext();
        } else if (mService != null) {
            context = mService.getApplicationContext();
        }
        String lang = Util.getLanguageType(context);
		
		// ====== common param ======
        // UNITY、Androidネイティブは、必ずvrAgentタグにAND（大文字）でセット
        params.add(new ParamData("vrAgent", "AND"));
        // The caller's list is changed in place. After the caller's own parameters it gains
        // vrAgent, device_id where used, lang, vMd and vSt, in that order.
        setDeviceId(params);
        params.add(new ParamData("lang", lang));
        params.add(new ParamData("vMd", verificationCode));
        params.add(new ParamData("vSt", unixTime));

        String targetURL = getUrl(params);
        MLog.d(TAG, "URL : " + targetURL);
        // Returns at once; the reply arrives later through mNetworkHandler.
        mNetworkThread.addQueue(mNetworkThread.getNetworkData(targetURL, mNetworkHandler, obj));
    }
	
	// 現在日時(UTC+0)のUnixTimeスタンプを返す
    private String getUnixTimeStamp() {
        // Epoch milliseconds do not depend on the time zone, so the UTC calendar yields the same
        // seconds as any other.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		long unixTime = TimeUnit.MILLISECONDS.toSeconds(cal.getTimeInMillis());
		String timeString = String.valueOf(unixTime);
		return timeString;
	}

    // language, appver以外のAPIではdevice_idをパラメータに付加
    private void setDeviceId(ArrayList<ParamData> params) {
        // Compares literal names equal to NetworkApiName.language and NetworkApiName.appver.
        boolean isCommon = "language".equals(mApiName) || "appver".equals(mApiName);

        if (!isCommon) {
            String mobileKey = getMobileKey();

            String encodedKey = "";
            try {
                // UTF-8 is a charset every Java platform supports, so this catch is not expected
                // to run.
                encodedKey = URLEncoder.encode(mobileKey, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                MLog.d(TAG, "UnsupportedEncodingException : " + e.toString());
            }

            // 末尾の改行(%0A)を除去
            String lastStr = encodedKey.substring(encodedKey.length() - 3, encodedKey.length());
            if ("%0A".equals(lastStr)) {
                encodedKey = encodedKey.substring(0, encodedKey.length() - 3);
            }

            params.add(new ParamData("device_id", encodedKey));
        }
    }

    protected String getMobileKey() {
        String mobileKey = "";
        // A service takes precedence over an activity.
        if (mService != null) {
            mobileKey = Util.getMobileKey(mService.getApplicationContext());
        } else {
            mobileKey = Util.getMobileKey(mAct.getApplicationContext());
        }
        return mobileKey;
    }

    // ProgressDialogの表示可否を設定する
    public void setProgress(boolean progress) {
        mProgress = progress;
    }

    private void showProgress() {
        if (mProgress) {
            if (mAct != null) {
                mAct.showProgress();
            }
        }
    }

    /**
     * パラメータリストからクエリパラメータ付きのURL文字列を作る
     * @param baseUrl
     * @param params
     * @return
     */
    public String setParameter(String baseUrl, ArrayList<ParamData> params) {
        // With no parameters, no '?' is added.
        if (params.size() == 0) {
            return baseUrl;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(baseUrl);
        sb.append("?");
        for (ParamData param : params) {
            sb.append(param.getKey());
            sb.append("=");
            sb.append(param.getValue());
            sb.append("&");
        }

        // Cuts the trailing '&': [a=1, b=2] gives base?a=1&b=2. Values are appended as given, with
        // no encoding here.
        String targetURL = sb.subSequence(0, sb.lastIndexOf("&")).toString();
        MLog.d(TAG, "targetURL = "+targetURL);
        return targetURL;
    }

    /**
     * 結果の通知先を決める
     * 1. BaseItem がセットされていれば BaseItem
     * 2. なければ Activity（Activity がなければ Service）
     */
    public void setUiData(JSONObject jData, BaseObj obj,
                          String apiName, String code, String message) {
        // Later checks override earlier ones, so a BaseItem wins over the activity and the
        // activity over the service. Each target must implement NetworkInterface, or the cast
        // throws ClassCastException.
        NetworkInterface intfc = null;

        if (mAct != null) {
            intfc = (NetworkInterface) mAct;
        } else if (mService != null) {
            intfc = (NetworkInterface) mService;
        }

        BaseItem item = obj.getBaseItem();
        if (item != null) {
            intfc = (NetworkInterface) item;
        }

        // Nothing is delivered when no target is set.
        if (intfc != null) {
            intfc.getNetworkData(jData, apiName, obj, code, message);
        }
    }

    public interface NetworkInterface {
        void getNetworkData(JSONObject jData, String apiName, BaseObj obj,
                            String code, String message);
    }

    /**
     * Needs init first, since the thread is created there.
     */
    public void stopNetworkThread() {
        mNetworkThread.stopThread();
    }

    public void showErrorMsg(BaseObj obj, String apiName, boolean noConnectServer,
                             String code, String message) {
        if (noConnectServer) {
            MLog.d(TAG, "##### server no connect #####");
        } else {
            MLog.d(TAG, "message = " + message);
        }

        // Error results reach the same callback with jData null, so receivers must check it before
        // reading.
        setUiData(null, obj, apiName, code, message);
    }
}
