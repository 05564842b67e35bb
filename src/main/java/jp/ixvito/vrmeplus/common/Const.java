/*
 * Holds constants shared across the app: the preference file name and its keys, screen ids,
 * progress message codes, the download folder, download state strings and broadcast action names.
 * VideoListAdapter passes VIDEO_LIST to the detail screen and the Unity calls. It also reads
 * pref_network_use_noti to decide whether to show the mobile-data prompt.
 */
package jp.ixvito.vrmeplus.common;

public interface Const
{
    public static final String PREF_VRMEPlus = "PREF_VRMEPlus";

    String pref_autoLoginYN = "autoLoginYN";
    String pref_saveIdYN = "saveIdYN";
    String pref_saveIdValue = "saveIdValue";
    String pref_login_pw = "login_pw";
    String pref_event_day = "event_day";
    String pref_vm_idx = "vm_idx";
    String pref_login_maintain = "login_maintain";
    String pref_network_use_noti = "network_use_noti";
    String pref_info_start = "info_start";

	/**
	 * Screen ids run from 0 to 9, one per screen, and serve as list-type values.
	 */
	int LOGIN = 0;
	int MY_STORAGE = 1;
	int VIDEO_LIST = 2;
	int CUSTOM_VIDEO = 3;
	int FAVORITE = 4;
	int DOWNLOAD = 5;
	int INBOX = 6;
	int PREFERENCES = 7;
	int INFORMATION_USE = 8;
	int CONTENTS_DETAIL = 9;

	int RESULT_LOGIN = 0;

	/**
	 * The two progress codes differ so a receiver can tell show from hide.
	 */
	int SEND_SHOW_PROGRESS = 1;
	int SEND_HIDE_PROGRESS = 2;

	String DOWNLOAD_PATH = "/DRM_contents";

    String DL_PROGRESS = "dl_progress";
    String DL_IDLE = "dl_idle";
    String DL_PAUSE = "dl_pause";

    public static final String PACKAGE_NAME = "jp.ixvito.vrmeplus";
    /**
     * Each action name is the package name plus a suffix; for example VIDEO_LIST_ACTIVITY_RECEIVER
     * is jp.ixvito.vrmeplus.VideoListActivity.
     */
    public static final String ACTIVITY_FINISH_RECEIVER = PACKAGE_NAME + ".ActivityFinish";

	public static final String MYSTORAGE_ACTIVITY_RECEIVER = PACKAGE_NAME + ".MyStorageActivity";
	public static final String VIDEO_LIST_ACTIVITY_RECEIVER = PACKAGE_NAME + ".VideoListActivity";
	public static final String CUSTOM_VIDEO_ACTIVITY_RECEIVER = PACKAGE_NAME + ".CustomVideoActivity";
	public static final String FAVORITE_ACTIVITY_RECEIVER = PACKAGE_NAME + ".FavoriteActivity";
	public static final String DOWNLOAD_ACTIVITY_RECEIVER = PACKAGE_NAME + ".DownloadActivity";
	public static final String INBOX_ACTIVITY_RECEIVER = PACKAGE_NAME + ".InboxActivity";
	public static final String CONTENTS_DETAIL_ACTIVITY_RECEIVER = PACKAGE_NAME + ".ContentsDetailActivity";
    public static final String DOWNLOAD_SERVICE_RECEIVER = PACKAGE_NAME + ".DownloadService";
    public static final String WEB_INTRO_ACTIVITY_RECEIVER = PACKAGE_NAME + ".WebIntroActivity";

	public static final String STORAGE_SERVICE_RECEIVER = PACKAGE_NAME + ".StorageService";
}
