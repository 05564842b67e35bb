/*
 * Sends the saved login id, user index and password from preferences to the "login_check"
 * endpoint. Both start variants share one builder that tags the request with a type.
 */
package jp.ixvito.vrmeplus.network.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import jp.ixvito.vrmeplus.activity.BaseActivity;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.common.PreferenceManager;
import jp.ixvito.vrmeplus.network.BaseObj;
import jp.ixvito.vrmeplus.network.NetworkCommonData;
import jp.ixvito.vrmeplus.network.ParamData;

public class LoginCheckApi extends NetworkCommonData{

    public static final String UNITY = "1";
    public static final String DOWNLOAD = "2";

    public class ReqLoginCheck extends BaseObj
    {
        public String saveIdValue = "";
        public String vm_idx = "";
        public String e_password = "";
        public String type = "";
    }

    public LoginCheckApi(BaseActivity act){
        super.init(act, "login_check");
    }

    /**
     * type is stored only on reqData, which goes to super.start along with the parameters; it is
     * not a request parameter itself.
     */
    private void commonStart(String type) {
        PreferenceManager pref = App.getPref();
        ReqLoginCheck reqData = new ReqLoginCheck();
        reqData.saveIdValue = pref.getString("saveIdValue");

        try {
            // Only the saved id is URL-encoded; if encoding failed, the raw value would stay.
            reqData.saveIdValue = URLEncoder.encode(reqData.saveIdValue, "UTF-8");
        }
        catch (UnsupportedEncodingException e) { }

        reqData.vm_idx = pref.getString("vm_idx");
        // The password stored under "login_pw" is sent unchanged as e_password.
        reqData.e_password = pref.getString("login_pw");
        reqData.type = type;

        ArrayList<ParamData> arrParams = new ArrayList<ParamData>();
        arrParams.add(new ParamData("saveIdValue", reqData.saveIdValue));
        arrParams.add(new ParamData("vm_idx", reqData.vm_idx));
        arrParams.add(new ParamData("e_password", reqData.e_password));

        super.setProgress(true);
        super.start(arrParams, reqData);
    }

    public void start(String type) {
        commonStart(type);
    }

    public void start() {
        // The no-argument form tags the request with an empty type.
        commonStart("");
    }

}
