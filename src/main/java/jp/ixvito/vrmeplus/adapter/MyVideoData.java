/*
 * Holds one video entry's fields as strings defaulting to empty, plus a more flag and a download
 * state. downState starts at 0, equal to DL_Activation, the first of the three DL_ codes.
 */
package jp.ixvito.vrmeplus.adapter;

public class MyVideoData
{
	public static final int DL_Activation  = 0; // 可能
	public static final int DL_Disabled    = 1; // 不可
	public static final int DL_Delete      = 2; // 削除

	public String vv_idx = "";
	public String vf_idx = "";
	public String cl_regdate = "";
	public String heart = "";
	public String vf_time = "";
	public String vf_cnt = "";
	public String vv_title = "";
	public String vv_thumb = "";
	public String vv_size = "";
	public String vf_size = "";
	public String cl_type = "";
	public String drm_yn = "";
	public String buyok = "";
	public String vm_idx = "";
	public String stringSize = "";
	public String remainDay = "";
	public int downState = 0;
	public boolean more = false;
}
