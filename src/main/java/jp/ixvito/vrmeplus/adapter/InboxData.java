/*
 * Holds one stored inbox video as public string fields, each starting as an empty string.
 * InboxAdapter shows its titles, thumbnail, size and duration, and acts on file_path, drm_yn and
 * vf_idx.
 */
package jp.ixvito.vrmeplus.adapter;

public class InboxData {

    public String vv_idx = "";
    public String vv_title = "";

    public String vm_idx = "";
    public String vf_idx = "";

    public String vf_url = "";
    public String vf_thumb = "";
    public String vf_size = "";
    public String vf_title = "";
    public String vf_name = "";
    public String file_path = "";
    public String duration = "";
    public String media_id = "";

    public String drm_yn = "";
    public String vf_ext = "";
    public String vf_cnt = "";

    public String stringSize = "";
}
