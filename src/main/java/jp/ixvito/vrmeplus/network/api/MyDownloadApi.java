/*
 * Requests the download file list for one video from the "my_filelist;download" endpoint, from
 * either an activity or a Service, and turns each data entry into a DownloadData. The total count
 * from the first response is kept on the instance across later calls.
 */
package jp.ixvito.vrmeplus.network.api;

import android.app.Service;

import java.util.ArrayList;

import jp.ixvito.vrmeplus.activity.BaseActivity;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.common.MLog;
import jp.ixvito.vrmeplus.download.DownloadData;
import jp.ixvito.vrmeplus.network.BaseObj;
import jp.ixvito.vrmeplus.network.NetworkCommonData;
import jp.ixvito.vrmeplus.network.ParamData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyDownloadApi extends NetworkCommonData{

    public MyDownloadApi(Service service)
    {
        super.init(service, "my_filelist;download");
    }

    public MyDownloadApi(BaseActivity act){
        super.init(act, "my_filelist;download");
    }

    // 첫 응답의 totalCnt, 받기 전에는 -1
    public int mTotalCnt = -1;

    public class ReqMyDownload extends BaseObj{
        public String vv_idx = "";
        public String vf_idx = "";
    }

    public ReqMyDownload getReqMyDownload(){
        return new ReqMyDownload();
    }

    public void start(ReqMyDownload reqData, boolean show){
        ArrayList<ParamData> arrParams = new ArrayList<ParamData>();
        String vm_idx = App.getPref().getString("vm_idx");

        arrParams.add(new ParamData("vm_idx", vm_idx));
        arrParams.add(new ParamData("vv_idx", reqData.vv_idx));
        // Each request also carries a fixed vrAgent value of "AND".
        arrParams.add(new ParamData("vrAgent", "AND"));

        // The caller's show flag goes straight to setProgress, so a Service caller can pass false.
        super.setProgress(show);
        super.start(arrParams, reqData);
    }

    public ArrayList<DownloadData> getData(JSONObject res)
    {
        // A null response returns an empty list, never null.
        ArrayList<DownloadData> dataArray = new ArrayList<DownloadData>();
        if(res == null) {
            return dataArray;
        }
        try
        {
            // totalCnt is parsed only while mTotalCnt is -1, so later responses on the same
            // instance keep the first count. A non-numeric totalCnt throws a NumberFormatException
            // out of getData, since only JSONException is caught.
            if(mTotalCnt == -1) {
                mTotalCnt = Integer.parseInt(res.getString("totalCnt"));
            }

            JSONArray jsonArray = res.getJSONArray("data");
            // A bad entry stops the loop through the catch, and the entries added before it are
            // still returned.
            for(int i = 0, cnt = jsonArray.length(); i < cnt; ++i) {
                DownloadData downloadData = new DownloadData();
                JSONObject subObj = jsonArray.getJSONObject(i);
                downloadData.vv_idx = subObj.getString("vv_idx");
                downloadData.vf_idx = subObj.getString("vf_idx");
                downloadData.vv_title = subObj.getString("vv_title");
                downloadData.vf_title = subObj.getString("vf_title");
                downloadData.vf_name = subObj.getString("vf_name");
                downloadData.vf_size = subObj.getString("vf_size");
                downloadData.vf_thumb = subObj.getString("vf_thumb");
                downloadData.vf_cnt = subObj.getString("vf_cnt");
                dataArray.add(downloadData);
            }
        }
        catch(JSONException e) {
            MLog.d("NetworkCommonData", "JSONException : " + e);
        }

        return dataArray;
    }
}
