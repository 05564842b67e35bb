/*
 * Sends file details to the "drmcheck" endpoint after URL-encoding the file title, and keeps the
 * unencoded titles on the request object. The response only reports success by being non-null.
 */
package jp.ixvito.vrmeplus.network.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import jp.ixvito.vrmeplus.activity.BaseActivity;
import jp.ixvito.vrmeplus.network.BaseObj;
import jp.ixvito.vrmeplus.network.NetworkCommonData;
import jp.ixvito.vrmeplus.network.ParamData;

import org.json.JSONObject;

public class DrmCheckApi extends NetworkCommonData{
    public class ReqDrmCheck extends BaseObj{
        public String vm_idx = "";
        public String vf_title = "";
        public String vf_size = "";
        public String vf_idx = "";
        public String vv_title = "";
        public boolean vr_player = false;
        public String path = "";

        // 인코딩 전 원본 제목
        public String title_vv_title = "";
        public String title_vf_title = "";
    }

    public ReqDrmCheck getReqDrmCheck() {
        return new ReqDrmCheck();
    }

    public DrmCheckApi(BaseActivity act) {
        super.init(act, "drmcheck");
    }

    public void start(ReqDrmCheck reqData) {
        ArrayList<ParamData> arrParams = new ArrayList<ParamData>();
        // vm_idx comes from the request object here, not from preferences.
        arrParams.add(new ParamData("vm_idx", reqData.vm_idx));

        // Copies are taken before vf_title is overwritten, so title_vf_title holds the readable
        // text. Calling start twice on one object would copy and re-encode the already encoded
        // title.
        reqData.title_vv_title = reqData.vv_title;
        reqData.title_vf_title = reqData.vf_title;

        try {
            reqData.vf_title = URLEncoder.encode(reqData.vf_title, "UTF-8");
        }
        catch (UnsupportedEncodingException e) { }

        arrParams.add(new ParamData("vf_title", reqData.vf_title));
        arrParams.add(new ParamData("vf_size", reqData.vf_size));
        arrParams.add(new ParamData("vf_idx", reqData.vf_idx));

        super.setProgress(true);
        super.start(arrParams, reqData);
    }

    public boolean getData(JSONObject res)
    {
        // The response body is not parsed; any non-null response counts as true.
        if(res == null) {
            return false;
        }

        return true;
    }
}
