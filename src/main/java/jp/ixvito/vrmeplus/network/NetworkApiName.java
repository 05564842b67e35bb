/*
 * Names of the server APIs; NetworkCommonData appends the name to the base URL and passes it back
 * with each result.
 */
package jp.ixvito.vrmeplus.network;

public class NetworkApiName {

    // API Name
    public static final String drmcheck         = "drmcheck";
    public static final String my_video         = "my_video";
    public static final String my_detail        = "my_detail";
    public static final String my_filelist      = "my_filelist";
    /**
     * my_download shares the my_filelist endpoint: initCommon cuts it at ';', so the URL uses
     * my_filelist while the result still reports my_filelist;download.
     */
    public static final String my_download      = my_filelist+";download";
    public static final String add_heart        = "add_heart";
    public static final String login_check      = "login_check";
    public static final String language         = "language";
    public static final String appver           = "appver";
    public static final String comm             = "comm";
    public static final String buy_action       = "buy_action";

}
