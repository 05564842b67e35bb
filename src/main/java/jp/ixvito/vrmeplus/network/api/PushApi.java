/*
 * Reads or updates the server-side push-notification setting through the "comm" endpoint, from
 * either a Service or an activity. start picks the flag, gathers the app version, a URL-encoded
 * push token (or a random value when no token exists), the stored vm_idx and, for updates, the Y/N
 * status. getData then takes the reply, saving pushStatus only for reads and, for both reads and
 * updates, the event and guide flags in public fields.
 */
package jp.ixvito.vrmeplus.network.api;

import android.app.Service;
import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import jp.ixvito.vrmeplus.activity.BaseActivity;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.common.MLog;
import jp.ixvito.vrmeplus.common.Util;
import jp.ixvito.vrmeplus.network.BaseObj;
import jp.ixvito.vrmeplus.network.NetworkCommonData;
import jp.ixvito.vrmeplus.network.ParamData;

import org.json.JSONException;
import org.json.JSONObject;

public class PushApi extends NetworkCommonData{
    /**
     * Empty until a read reply is parsed, and reset to empty when parsing fails.
     */
    private String mPushStatus = "";
    /**
     * These three start as null and are set only by getData.
     */
    public String event_url;
    public String event_yn;
    public String guide_yn;

    public PushApi(Service service) {
        super.init(service, "comm");
    }
    public PushApi(BaseActivity act) {
        super.init(act, "comm");
    }

    public void start(boolean isSet, boolean bPush, boolean bProgress){
        ReqPush req = new ReqPush();
        if( isSet )
            req.flag = "setPushStatus";
        else
            req.flag = "getPushStatus";

        // The service's context is preferred; if neither is present, null is passed to
        // getVersionName.
        Context context =null;
        if( mService != null){
            context = mService.getApplicationContext();
        }else if( mAct != null){
            context = mAct.getApplicationContext();
        }
        req.version = Util.getVersionName(context);
        // The token can be null when none has been issued yet, in which case a random value goes
        // in its place.
        req.deviceToken = FirebaseInstanceId.getInstance().getToken();
        try {
            if( req.deviceToken != null )
                req.deviceToken = URLEncoder.encode(req.deviceToken,"UTF-8");
            else
                req.deviceToken = Util.getRandom();
        } catch (UnsupportedEncodingException e) {
            MLog.d("NetworkCommonData", "UnsupportedEncodingException : " + e.toString());
            req.deviceToken = Util.getRandom();
        }
        MLog.d("NetworkCommonData", "req.deviceToken set");

        // pushStatus is filled and sent only for update requests.
        if( isSet ){
            if( bPush )
                req.pushStatus = "Y";
            else
                req.pushStatus = "N";
        }

        ArrayList<ParamData> data = new ArrayList<>();
        data.add(new ParamData("flag", req.flag));
        data.add(new ParamData("version", req.version));
        data.add(new ParamData("deviceToken", req.deviceToken));
        req.vm_idx = App.getPref().getString("vm_idx");
        data.add(new ParamData("vm_idx", req.vm_idx));
        if( isSet )
            data.add(new ParamData("pushStatus", req.pushStatus));

        setProgress(bProgress);
        super.start(data, req);
    }

    public class ReqPush extends BaseObj{
        public String flag= "";
        public String version= "";
        public String deviceToken= "";
        public String pushStatus = "";
        public String vm_idx = "";
    }

    /**
     * isSet must match the value passed to start, since only a read reply is expected to carry
     * pushStatus. On a missing key, the fields read before the failure keep their new values.
     */
    public void getData(JSONObject jobj, boolean isSet) {
        if( jobj == null) {
            return;
        }

        try {
            if( !isSet )
                mPushStatus = jobj.getString("pushStatus");

            event_yn = jobj.getString("event_yn");
            event_url = jobj.getString("event_url");
            guide_yn = jobj.getString("guide_yn");

        } catch (JSONException je) {
            MLog.d("NetworkCommonData", "JSONException : " + je);
            mPushStatus = "";
            App.setNotice("");

        }
    }

    public String getPushStatus(){
        return mPushStatus;
    }
}
