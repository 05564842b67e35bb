/*
 * Asks the "buy_action" endpoint about one file for the logged-in user, from either an activity or
 * a Service, and maps the data object of the response onto RespBuyAction. Only vm_idx, vf_idx and
 * type are sent as parameters. The other request fields (state, start_activity, unityState,
 * vf_cnt) are handed to super.start with the request and stay on the caller's side.
 */
package jp.ixvito.vrmeplus.network.api;

import android.app.Service;

import java.util.ArrayList;

import jp.ixvito.vrmeplus.activity.BaseActivity;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.common.MLog;
import jp.ixvito.vrmeplus.network.BaseObj;
import jp.ixvito.vrmeplus.network.NetworkCommonData;
import jp.ixvito.vrmeplus.network.ParamData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 구매 버튼 API<br>
 * 옵션<br>
 * 1. vf_idx : 구매 or 재생 하려는 홈비디오 파일 IDX<br>
 * 2. type : 작업 구분 타입</br>
 * 3. state : 그외 액티비티에서 작업해야하는 구분타입</br>
 * 4. start_activity : 엑티비티 실행 여부
 * start 시 파라미터<br>
 * 1. 사용자 IDX</br>
 * 2. 홈비디오 파일 IDX</br>
 * 3. 작업 구분 타입</br>
 */
public class BuyActionApi extends NetworkCommonData{

    /**
     * VR 플레이어 재생
     */
    public static final int VR_PLAY = 0;
    /**
     * VR 플레이어 재생(시리즈 물)
     */
    public static final int VR_PLAY_SERIES = 1;
    /**
     * 일반 플레이어 재생
     */
    public static final int NORMAL_PLAY = 2;
    /**
     * 다운로드
     */
    public static final int DOWNLOAD = 3;

    //타입 스트리밍
    public static final String STREAMING_TYPE = "1";
    //타입 다운로드
    public static final String DOWNLOAD_TYPE = "2";

    /**
     * state defaults to -1, which matches none of the four play/download constants above.
     */
    public class ReqBuyAction extends BaseObj
    {
        public String vf_idx = "";
        public String type = ""; //포함되서 넘어 갈 변수( 어떤 작업을 해야하는지 알려 주기 위함 )
        public int state = -1; //작업 구분 상태
        public boolean start_activity = false;
        public boolean unityState = false;
        public String vf_cnt = "";
    }

    public ReqBuyAction getReqBuyAction(){
        return new ReqBuyAction();
    }

    /**
     * Every field defaults to "", so a partly parsed response still holds no null strings.
     */
    public class RespBuyAction
    {
        public String vv_idx = "";
        public String vf_idx = "";
        public String vm_idx = "";
        public String vv_title = "";
        public String vf_title = "";
        public String vf_name = "";
        public String vf_size = "";
        public String vf_url = "";
        public String vf_url_2d = "";
        public String vf_url_3d = "";
        public String vf_ext = "";
        public String drm_yn = "";
        public String vf_thumb = "";
        public String vf_cnt = "";
        public String vf_title_2d = "";
    }

    public BuyActionApi(BaseActivity act){
        super.init(act, "buy_action");
    }

    /**
     * Lets a Service run the same request without an activity; init receives the Service instead.
     */
    public BuyActionApi(Service service){
        super.init(service, "buy_action");
    }

    public void start(ReqBuyAction reqData, boolean bDialog){
        ArrayList<ParamData> arrParams = new ArrayList<ParamData>();

        String vm_idx = App.getPref().getString("vm_idx");

        arrParams.add(new ParamData("vm_idx", vm_idx));
        arrParams.add(new ParamData("vf_idx", reqData.vf_idx));
        arrParams.add(new ParamData("type", reqData.type));

        // The caller's flag goes straight to setProgress, unlike the APIs here that always pass
        // true.
        super.setProgress(bDialog);
        super.start(arrParams, reqData);
    }

    public RespBuyAction getData(JSONObject res)
    {
        if(res == null) {
            return null;
        }
        // Keys are read one after another, so a missing key throws and leaves that field and every
        // later one at "". For example, with no vf_title_2d the earlier fields are filled while
        // vf_url_2d and vf_url_3d stay empty. A null response returns null rather than an empty
        // object.
        RespBuyAction respData = new RespBuyAction();
        try
        {
            JSONObject object = res.getJSONObject("data");
            respData.vv_idx = object.getString("vv_idx");
            respData.vv_title = object.getString("vv_title");
            respData.vf_title = object.getString("vf_title");
            respData.vf_name = object.getString("vf_name");
            respData.vm_idx = object.getString("vm_idx");
            respData.vf_idx = object.getString("vf_idx");
            respData.vf_url = object.getString("vf_url");
            respData.vf_size = object.getString("vf_size");
            respData.vf_ext = object.getString("vf_ext");
            respData.drm_yn = object.getString("drm_yn");
            respData.vf_thumb = object.getString("vf_thumb");
            respData.vf_cnt = object.getString("vf_cnt");
            respData.vf_title_2d = object.getString("vf_title_2d");
            respData.vf_url_2d = object.getString("vf_url_2d");
            respData.vf_url_3d = object.getString("vf_url_3d");
        }
        catch(JSONException e) {
            MLog.d("NetworkCommonData", "JSONException : " + e);
        }

        return respData;
    }

}
