/*
 * Responds to Firebase token refreshes by starting a PushApi exchange, but only when
 * READ_PHONE_STATE is granted. Responses come back through getNetworkData: for "comm" replies to a
 * getPushStatus request, the data is parsed, and when the status is "Y" PushApi is started again
 * with different flags. onDestroy stops the PushApi network thread.
 */
package jp.ixvito.vrmeplus;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.google.firebase.iid.FirebaseInstanceIdService;

import jp.ixvito.vrmeplus.network.BaseObj;
import jp.ixvito.vrmeplus.network.NetworkCommonData;
import jp.ixvito.vrmeplus.network.api.PushApi;

import org.json.JSONObject;

public class VRMEPlusFcmInstanceIdService extends FirebaseInstanceIdService implements NetworkCommonData.NetworkInterface {
    private PushApi mPushApi;

    @Override
    public void onCreate() {
        super.onCreate();
        mPushApi = new PushApi(this);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onTokenRefresh() {
        // checkSelfPermission needs API 23, hence RequiresApi(M). Without the permission, no
        // request is made.
        int permission = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            mPushApi.start(false, false, false);
        }
    }

    @Override
    public void getNetworkData(JSONObject jData, String apiName, BaseObj obj, String code, String message) {
        if ("comm".equals(apiName)) {
            // Responses without data are ignored.
            if (jData == null) {
                return;
            }
            // Assumes every "comm" response carries a PushApi.ReqPush as its object.
            PushApi.ReqPush reqPush = (PushApi.ReqPush)obj;

            if (reqPush.flag.equals("getPushStatus")) {
                mPushApi.getData(jData, false);
                String status = mPushApi.getPushStatus();
                // Any status other than "Y", including null, leaves the second start undone.
                if ("Y".equals(status)) {
                    mPushApi.start(true, true, false);
                }
            }
        }
    }

    @Override
    public void onDestroy() {

        if (mPushApi != null) {
            mPushApi.stopNetworkThread();
        }

        super.onDestroy();
    }

}
