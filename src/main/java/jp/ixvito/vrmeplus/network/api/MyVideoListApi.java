/*
 * Calls the "my_video" endpoint and turns its JSON reply into MyVideoData rows for the owned-video
 * list. The constructor runs the shared network setup and caches four localized labels that
 * getRemainDay uses to phrase a remaining-time string. start sends the paging, ordering and
 * category parameters from a ReqMyVideoList. getData then reads the reply, records the total
 * count, and marks each row as downloaded using both the caller's vv_idx list and the local media
 * database.
 */
package jp.ixvito.vrmeplus.network.api;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import jp.ixvito.vrmeplus.MediaFileDB;
import jp.ixvito.vrmeplus.activity.BaseActivity;
import jp.ixvito.vrmeplus.adapter.MyVideoData;
import jp.ixvito.vrmeplus.common.LangIdx;
import jp.ixvito.vrmeplus.common.MLog;
import jp.ixvito.vrmeplus.common.Util;
import jp.ixvito.vrmeplus.network.BaseObj;
import jp.ixvito.vrmeplus.network.NetworkCommonData;
import jp.ixvito.vrmeplus.network.ParamData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the "my_video" endpoint and builds the owned-video rows, marking each as downloaded or
 * not.
 */
public class MyVideoListApi extends NetworkCommonData {
    /**
     * Stays -1 until a reply is parsed; getData overwrites it on every call, so it holds the total
     * from the latest page.
     */
    public int mTotalCnt = -1;
    public static final String VIDEO_LIST = "buy_list";
    public static final String FAVORITE_VIDEO = "heart_list";
    public static final String CUSTOM_VIDEO = "freepass";

    public static final String ALL_ENABLE = "3";
    public static final String STREAMING_ENABLE = "1";
    public static final String DOWNLOAD_ENABLE = "2";
    /**
     * These four labels are read once in the constructor, so a language change after construction
     * is not reflected in getRemainDay.
     */
    private String remainDate;
    private String days;
    private String minute;
    private String hour;

//**************************************
// public
//**************************************
	public MyVideoListApi(BaseActivity act) {
		// Runs before the mAct reads below.
		super.init(act,"my_video");

        remainDate = mAct.mLang.get(LangIdx.remain_day);
        days = mAct.mLang.get(LangIdx.day);
        minute = mAct.mLang.get(LangIdx.minute);
        hour = mAct.mLang.get(LangIdx.hour);
	}

    public ReqMyVideoList getReqMyVideoList(){
        return new ReqMyVideoList();
    }

    /**
     * Every request field is sent, even when empty, since ReqMyVideoList defaults each one to "".
     * setProgress is applied before super.start sends the request.
     */
    public void start(ReqMyVideoList req, boolean bProgress){
        ArrayList<ParamData> data = new ArrayList<>();
        data.add(new ParamData("vm_idx", req.vm_idx));
        data.add(new ParamData("orderby", req.orderby));
        data.add(new ParamData("limit", req.limit));
        data.add(new ParamData("offset", req.offset));
        data.add(new ParamData("cate_code", req.cate_code));
        setProgress(bProgress);
        super.start(data, req);
    }

    // Request
    public class ReqMyVideoList extends BaseObj {
        public String vm_idx = "";
        public String orderby = "";
        public String limit = "";
        public String offset = "";
        public String cate_code = "";
    }

    /**
     * downloadData holds vv_idx values and must not be null, because its size is read at once. If
     * any row lacks a key, the JSONException stops parsing, and the rows built before it are still
     * returned.
     */
    public ArrayList<MyVideoData> getData(JSONObject jobj, ArrayList<String> downloadData){
        ArrayList<MyVideoData> list = new ArrayList<>();
        if(jobj == null){
        	return list;
        }
		
		try {
		    mTotalCnt = Integer.parseInt(jobj.getString("total_cnt"));
		    MLog.d("NetworkCommonData", "mTotalCnt : " + mTotalCnt);
		    JSONArray jsonArray = jobj.getJSONArray("data");

		    int jsonSize = jsonArray.length();
		    int downSize = downloadData.size();
		    MediaFileDB mediaDb = MediaFileDB.getInstance(mAct);
		    // Declared outside the loop and replaced by each row's own database query.
		    ArrayList<String> vf_finishedArr;
		    for(int i=0; i<jsonSize ; i++) {
		        MyVideoData e = new MyVideoData();
		        JSONObject jObj = jsonArray.getJSONObject(i);
		        e.vv_idx = jObj.getString("vv_idx");
		        e.vf_idx = jObj.getString("vf_idx");
		        e.cl_regdate = jObj.getString("cl_regdate");
		        e.heart = jObj.getString("heart");
		        e.vf_time = jObj.getString("vf_time");
		        e.vf_cnt = jObj.getString("vf_cnt");
		        e.vv_title  = jObj.getString("vv_title");
		        e.vv_thumb = jObj.getString("vv_thumb");
		        e.vv_size = jObj.getString("vv_size");
		        e.vf_size = jObj.getString("vf_size");
                e.cl_type = jObj.getString("cl_type");
                e.drm_yn = jObj.getString("drm_yn");
                e.buyok = jObj.getString("buyok");

                // Skips formatting for null, empty, "0" and the literal text "null"; for example
                // "0" yields "0 bytes", while a positive byte count goes through
                // Util.getByteSizeToString.
                if((e.vv_size != null) && (!e.vv_size.equals(""))  && !e.vv_size.equals("0") && !e.vv_size.equals("null")) {
                    e.stringSize = Util.getByteSizeToString(Float.valueOf(e.vv_size));
                }else{
                    e.stringSize = "0 bytes";
                }

                // A linear scan; the first vv_idx match marks the row and ends the scan.
                for(int j=0;j<downSize;j++){
                    if( downloadData.get(j).equals(e.vv_idx)){
                        e.downState = MyVideoData.DL_Disabled;
                        break;
                    }
                }

                // The database is queried only for rows not already matched. After this, downState
                // 1 means queued for download or having any finished file.
                if(e.downState != MyVideoData.DL_Disabled){
                    // One database query per unmatched row, keyed by the video id rather than the
                    // file id.
                    vf_finishedArr = mediaDb.select_vf_idx_list(e.vv_idx);
                    int finishedSize = vf_finishedArr.size();
                    if( finishedSize > 0){
                        e.downState = MyVideoData.DL_Disabled;
                    }
                }

                list.add(e);
		    } // for
		}catch (JSONException je) {
			MLog.d("NetworkCommonData", "JSONException : " + je);
		}
		return list;
	}

    /** 남은 기한 표시 */
    private String getRemainDay(String date){

        // Expects text shaped like "YYYY-MM-DD hh:mm:ss": the third "-" part gives the day from
        // its first two characters, and the rest is split on ":" with the hour trimmed of its
        // leading space.
        String[] temp = date.split("-");
        int year = Integer.parseInt(temp[0]);
        int month = Integer.parseInt(temp[1]);
        int day = Integer.parseInt(temp[2].substring(0,2));
        String tempTime = temp[2].substring(2);
        temp = tempTime.split(":");

        int hourOfDay = Integer.parseInt(temp[0].trim());
        int minuteOfHour = Integer.parseInt(temp[1]);
        int second = Integer.parseInt(temp[2]);

        Calendar cal = Calendar.getInstance();
        // Calendar months start at zero, hence month - 1; the time is taken in the device's
        // default time zone.
        cal.set(year, month - 1, day, hourOfDay, minuteOfHour, second);
        long difference = cal.getTimeInMillis() - System.currentTimeMillis();

        // Values truncate toward zero. For example, 30 hours left shows 1 day, 90 minutes gives
        // diffHour 1 and shows 90 minutes, and 5 hours shows 5 hours. A past deadline gives a
        // negative difference, which falls into the minutes branch.
        long diffHour = TimeUnit.MILLISECONDS.toHours(difference);
        String result;
        if(diffHour >= 24){
            long diffDay = TimeUnit.MILLISECONDS.toDays(difference);
            result = remainDate + " " + diffDay + days;
        }else if(diffHour <= 1){
            long diffMinute = TimeUnit.MILLISECONDS.toMinutes(difference);
            result = remainDate + " " + diffMinute + minute;
        }else{
            result = remainDate + " " + diffHour + hour;
        }

        return result;
    }
}
