package jp.ixvito.vrmeplus.network.api;

import java.util.ArrayList;

import jp.ixvito.vrmeplus.DownloadDB;
import jp.ixvito.vrmeplus.MediaFileDB;
import jp.ixvito.vrmeplus.activity.BaseActivity;
import jp.ixvito.vrmeplus.adapter.MyFileListData;
import jp.ixvito.vrmeplus.common.MLog;
import jp.ixvito.vrmeplus.network.BaseObj;
import jp.ixvito.vrmeplus.network.NetworkCommonData;
import jp.ixvito.vrmeplus.network.ParamData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the "my_filelist" endpoint for one video and turns each returned file into a row with
 * flags for the download button and the disabled state.
 */
public class MyFileListApi extends NetworkCommonData {
    /**
     * Stays -1 until the first response is parsed. It is filled only once, so later calls keep the
     * first totalCnt.
     */
    public int mTotalCnt = -1;

//**************************************
// public
//**************************************
	public MyFileListApi(BaseActivity act) {
		super.init(act,"my_filelist");
	}

    public ReqMyFileList getReqMyFileList(){
        return new ReqMyFileList();
    }

    public void start(ReqMyFileList req, boolean bProgress){
        ArrayList<ParamData> data = new ArrayList<>();
        data.add(new ParamData("vm_idx", req.vm_idx));
        data.add(new ParamData("vv_idx", req.vv_idx));
        data.add(new ParamData("vrAgent", "AND"));
        setProgress(bProgress);
        super.start(data, req);
    }

    // Request
    public class ReqMyFileList extends BaseObj {
        public String vm_idx = "";
        public String vv_idx = "";
    }

    /**
     * baseObj must be a ReqMyFileList, or the cast throws ClassCastException. A null jobj gives an
     * empty list. On a JSONException the rows added so far are returned.
     */
    public ArrayList<MyFileListData> getData(JSONObject jobj, BaseObj baseObj){
        ArrayList<MyFileListData> list = new ArrayList<>();
        if( jobj == null ) {
		    return list;
		}
		
		try {
			if( mTotalCnt == -1 )
				mTotalCnt = Integer.parseInt(jobj.getString("totalCnt"));
		    JSONArray jsonArray = jobj.getJSONArray("data");
		    int jsonSize = jsonArray.length();

		    int downSize = 0;
		    int finishedSize = 0;
		    DownloadDB downloadDb = DownloadDB.getInstance(mAct);
		    MediaFileDB mediaDb = MediaFileDB.getInstance(mAct);
            ReqMyFileList reqMyFileList = (ReqMyFileList)baseObj;
		    ArrayList<String> vf_downloadArr = downloadDb.select_vf_idx_list(reqMyFileList.vv_idx);
		    downSize = vf_downloadArr.size();
		    ArrayList<String> vf_finishedArr = mediaDb.select_vf_idx_list(reqMyFileList.vv_idx);
		    finishedSize = vf_finishedArr.size();

		    for (int i = 0; i < jsonSize; i++) {
		    	MyFileListData e = new MyFileListData();
		        JSONObject jObj = jsonArray.getJSONObject(i);
		        e.vv_idx = jObj.getString("vv_idx");
		        e.vf_idx = jObj.getString("vf_idx");
		        e.vv_title  = jObj.getString("vv_title");
		        e.vf_title  = jObj.getString("vf_title");
		        e.vf_name  = jObj.getString("vf_name");
		        e.vf_size = jObj.getString("vf_size");
		        e.vf_thumb = jObj.getString("vf_thumb");
                e.drm_yn = jObj.getString("drm_yn");
                e.cl_type = jObj.getString("cl_type");
                e.buyok = jObj.getString("buyok");
                e.vf_cnt = jObj.getString("vf_cnt");

		        // If the list count equals the finished count, every row is visible and disabled.
		        // Later steps can still change visible and disabled, so keep this order.
		        if( jsonSize == finishedSize ){
		            e.dl_btn_visible = true;
		            e.disable = true;
		        }else if( jsonSize ==  downSize){
		            e.dl_btn_visible = false;
		        }

		        // Applies only when some files, but not all, are queued. The row shows the
		        // button unless its vf_idx is already queued. For example, with 5 files and 2
		        // queued, 3 rows show it.
		        if( (downSize != 0) && (jsonSize>downSize) ) {
		            e.dl_btn_visible = true;
		            for(int j=0;j<downSize;j++){
		                if( vf_downloadArr.get(j).equals(e.vf_idx)){
		                    e.dl_btn_visible = false;
		                    break;
		                }
		            }
		        }
		        // A partly finished list marks the matching rows visible and disabled, overriding
		        // the download check above.
		        if( (finishedSize != 0) && (jsonSize>finishedSize) ) {
		            for(int j=0;j<finishedSize;j++){
		                if( vf_finishedArr.get(j).equals(e.vf_idx)){
		                    e.dl_btn_visible = true;
		                    e.disable = true;
		                    break;
		                }
		            }
		        }
		        // If something is finished but nothing is queued, every row not disabled shows
		        // the button.
		        if( (finishedSize>=1) && (downSize == 0) && !e.disable){
		            e.dl_btn_visible = true;
		        }
		        list.add(e);
		    } // for
		}catch (JSONException je) {
			MLog.d("NetworkCommonData", "JSONException : " + je);
		}
		return list;
	}
}
