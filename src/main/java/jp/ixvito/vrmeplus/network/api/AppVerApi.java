/*
 * Calls the "appver" endpoint with no parameters and an empty BaseObj, then pulls the version
 * string out of the data object of the response.
 */
package jp.ixvito.vrmeplus.network.api;

import java.util.ArrayList;

import jp.ixvito.vrmeplus.activity.BaseActivity;
import jp.ixvito.vrmeplus.common.MLog;
import jp.ixvito.vrmeplus.network.BaseObj;
import jp.ixvito.vrmeplus.network.NetworkCommonData;

import org.json.JSONException;
import org.json.JSONObject;

public class AppVerApi extends NetworkCommonData{

    public AppVerApi(BaseActivity act){
        super.init(act, "appver");
    }

    public void start(){
        super.setProgress(true);
        super.start(new ArrayList<>(), new BaseObj());
    }

    public String getData(JSONObject res)
    {
        // An empty string means either no response or a JSON error; the returned value does not
        // say which.
        if(res == null) {
            return "";
        }
        String version = "";
        try
        {
            JSONObject object = res.getJSONObject("data");
            version = object.getString("version");
        }
        catch(JSONException e) {
            MLog.d("NetworkCommonData", "JSONException : " + e);
        }

        return version;
    }

}
