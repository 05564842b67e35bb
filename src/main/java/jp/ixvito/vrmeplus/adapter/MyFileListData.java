/*
 * Plain row model for MyFileListAdapter: strings default to empty, the download button starts
 * visible and enabled, and downloading or disable grey it out.
 */
package jp.ixvito.vrmeplus.adapter;

public class MyFileListData
{
	public String vv_idx = "";
	public String vf_idx = "";
	public String vv_title = "";
	public String vf_title = "";
	public String vf_name = "";
	public String vf_size = "";
	public String vf_thumb = "";
	public String drm_yn = "";
	public String cl_type = "";
	public String buyok = "";
	public String vf_cnt = "";
	public boolean dl_btn_visible = true;
	public boolean downloading = false;
	public boolean disable = false;
}
