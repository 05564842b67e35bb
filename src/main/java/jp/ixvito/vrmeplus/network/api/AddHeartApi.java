/*
 * Sends the logged-in user's index and a video index to the "add_heart" endpoint, then reads back
 * a single heart value from the data object of the response.
 */
package jp.ixvito.vrmeplus.network.api;

import java.util.ArrayList;

import jp.ixvito.vrmeplus.activity.BaseActivity;
import jp.ixvito.vrmeplus.adapter.MyVideoData;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.common.MLog;
import jp.ixvito.vrmeplus.network.BaseObj;
import jp.ixvito.vrmeplus.network.NetworkCommonData;
import jp.ixvito.vrmeplus.network.ParamData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 좋아요 추가 API
 */
public class AddHeartApi extends NetworkCommonData{

    /**
     * Only vv_idx becomes a request parameter. heartState and myVideoData travel inside the object
     * handed to super.start and are not sent.
     */
    public class ReqAddHeart extends BaseObj{
        public String vv_idx = "";
        public boolean heartState = false;
        public MyVideoData myVideoData = null;
    }

    public ReqAddHeart getReqAddHeart(){
        return new ReqAddHeart();
    }

    public AddHeartApi(BaseActivity act){
        super.init(act, "add_heart");
    }

    public void start(ReqAddHeart reqData){
        // The user index is read from preferences under "vm_idx", not taken from reqData.
        String vm_idx = App.getPref().getString("vm_idx");

        ArrayList<ParamData> arrParams = new ArrayList<ParamData>();
        arrParams.add(new ParamData("vm_idx", vm_idx));
        arrParams.add(new ParamData("vv_idx", reqData.vv_idx));

        super.setProgress(true);
        super.start(arrParams, reqData);
    }

    public String getData(JSONObject res)
    {
        // Returns "" both for a null response and, through the catch, when data or its heart key
        // is missing, so callers cannot tell the two apart.
        if(res == null) {
            return "";
        }
        String heart = "";
        try
        {
            JSONObject object = res.getJSONObject("data");
            heart = object.getString("heart");
        }
        catch(JSONException e) {
            MLog.d("NetworkCommonData", "JSONException : " + e);
        }

        return heart;
    }
}
