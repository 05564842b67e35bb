/*
 * Fetches the detail record for one video for the logged-in user from "my_detail". Each scalar
 * field of the data object in the response is copied into RespMyDetail, and its thumb_data array
 * becomes a list of DetailThumb entries.
 */
package jp.ixvito.vrmeplus.network.api;

import java.util.ArrayList;

import jp.ixvito.vrmeplus.activity.BaseActivity;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.common.MLog;
import jp.ixvito.vrmeplus.network.BaseObj;
import jp.ixvito.vrmeplus.network.NetworkCommonData;
import jp.ixvito.vrmeplus.network.ParamData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyDetailApi extends NetworkCommonData{

    public static final String DOWNLOAD_ENABLE = "2";
    public static final String STREAMING_EN = "1";
    public static final String ALL_EN = "3";

    public class ReqMyDetail extends BaseObj{
        /**
         * Unlike the other fields, vv_idx has no "" default, so it stays null unless the caller
         * sets it before start.
         */
        public String vv_idx;
    }

    public ReqMyDetail getReqMyDetail(){
        return new ReqMyDetail();
    }

    public class DetailThumb {
        public String thumb_idx = "";
        public String thumb_title = "";
        public String thumb_url = "";
    }

    public class RespMyDetail
    {
        public String vv_idx = "";
        public String vf_idx = "";
        public String vv_title = "";
        public String vf_title = "";
        public String heart = "";
        public String vv_content = "";
        public String vf_size = "";
        public String vf_thumb = "";
        public String vv_thumb = "";
        public String thumb_data = "";
        public String thumb_cnt = "";
        public String vv_releasedate = "";
        public String vv_genre = "";
        public String vf_code = "";
        public String drm_yn = "";
        public String cl_type = "";
        public String buyok = "";
        public String vf_time = "";
        public String vv_actors = "";
        public String vf_cnt = "";
        /**
         * Stays null if parsing stops before the thumbnail array is reached, so it needs a null
         * check even when respData itself is non-null.
         */
        public ArrayList<DetailThumb> detailThumbList = null;
    }

    public MyDetailApi(BaseActivity act){
        super.init(act, "my_detail");
    }

    public void start(ReqMyDetail reqData){
        String vm_idx = App.getPref().getString("vm_idx");

        ArrayList<ParamData> arrParams = new ArrayList<ParamData>();
        arrParams.add(new ParamData("vm_idx", vm_idx));
        arrParams.add(new ParamData("vv_idx", reqData.vv_idx));

        super.setProgress(true);
        super.start(arrParams, reqData);
    }

    public RespMyDetail getData(JSONObject res)
    {
        // A null response returns null; a parse error returns a partly filled object instead.
        if(res == null) {
            return null;
        }
        RespMyDetail respData = new RespMyDetail();
        try
        {
            JSONObject object = res.getJSONObject("data");
            // Fields are read in order, so a missing key leaves that field and all later ones,
            // including detailThumbList, at their defaults. For example, a missing buyok leaves
            // vf_time, vv_actors and vf_cnt at "" and the list null.
            respData.vv_idx = object.getString("vv_idx");
            respData.vf_idx = object.getString("vf_idx");
            respData.vv_title = object.getString("vv_title");
            respData.vf_title = object.getString("vf_title");
            respData.heart = object.getString("heart");
            respData.vv_content = object.getString("vv_content");
            respData.vv_thumb = object.getString("vv_thumb");
            respData.vf_thumb = object.getString("vf_thumb");
            // The same thumb_data key is read here as text and again below as an array for
            // detailThumbList.
            respData.thumb_data = object.getString("thumb_data");
            respData.thumb_cnt = object.getString("thumb_cnt");
            respData.vv_releasedate = object.getString("vv_releasedate");
            respData.vv_genre = object.getString("vv_genre");
            respData.vf_code = object.getString("vf_code");
            respData.drm_yn = object.getString("drm_yn");
            respData.cl_type = object.getString("cl_type");
            respData.buyok = object.getString("buyok");
            respData.vf_time = object.getString("vf_time");
            respData.vv_actors = object.getString("vv_actors");
            respData.vf_cnt = object.getString("vf_cnt");

            // The list is created before the array is read, so a missing or non-array thumb_data
            // gives an empty list rather than null.
            respData.detailThumbList = new ArrayList<DetailThumb>();
            JSONArray thumbDataArray = object.getJSONArray("thumb_data");
            int cnt = thumbDataArray.length();
            // An entry missing any of its three keys ends the loop through the catch, and the
            // thumbnails added before it are kept.
            for(int i = 0; i < cnt; ++i)
            {
                JSONObject thumbDataObj = thumbDataArray.getJSONObject(i);
                DetailThumb detailThumb = new DetailThumb();
                detailThumb.thumb_idx = thumbDataObj.getString("thumb_idx");
                detailThumb.thumb_title = thumbDataObj.getString("thumb_title");
                detailThumb.thumb_url = thumbDataObj.getString("thumb_url");
                respData.detailThumbList.add(detailThumb);
            }

        }
        catch(JSONException e) {
            MLog.d("NetworkCommonData", "JSONException : " + e);
        }

        return respData;
    }
}
