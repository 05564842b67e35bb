/*
 * Names the integer keys passed to LanguageManager.get to fetch localized text. Each value is
 * compared against LangObj.idx by a linear search, and no two names share a value, so each name
 * selects one entry. A value with no loaded entry gives an empty string rather than an error. The
 * numbers are not sequential and follow no order of the names.
 */
package jp.ixvito.vrmeplus.common;

public interface LangIdx
{
	/**
	 * VideoListAdapter uses ok and cancel as the button labels of its mobile-data confirm dialog.
	 */
	public static final int ok = 50;
	public static final int setting = 41;
	public static final int login_info = 42;
	public static final int locker = 13;

	public static final int my_page = 5;
	public static final int phone_video = 4;
	public static final int my_video = 6;
	public static final int select_video = 8;
	public static final int my_storage = 9;
	public static final int my_storage_loading_wait = 104;
	public static final int network_not_connect_msg = 105;
	public static final int gyro_check = 106;
	public static final int login_maintain = 108;
	public static final int login = 109;
	public static final int login_check = 110;
	public static final int login_complete = 111;
	public static final int login_fail = 112;
	public static final int logout_complete = 113;
	public static final int update_check = 114;
	public static final int read_phone_permission_check = 116;
	public static final int finish_check = 117;
	public static final int day = 119;
	public static final int minute = 120;
	public static final int hour = 121;
	public static final int tutorial = 122;
	public static final int loading_fail = 126;

	public static final int download = 134;
	public static final int no_download_list = 99;
	public static final int download_list_add = 144;
	public static final int heart_video_add = 142;
	public static final int heart_video_delete = 143;
	public static final int delete_complete = 145;
	public static final int today_no_show = 140;
	public static final int look = 147;
	public static final int genre = 161;

	public static final int close = 146;
	public static final int etc = 79;
	public static final int back = 92;
    public static final int version = 83;

	public static final int no_list = 14;
	public static final int cancel = 101;
	public static final int content_buy = 64;
	/**
	 * The title of that same mobile-data confirm dialog.
	 */
	public static final int alert = 85;
	/**
	 * VideoListAdapter joins data_network_use_1 and data_network_use_2 with a single space to form
	 * one dialog message.
	 */
	public static final int data_network_use_1 = 57;
	public static final int data_network_use_2 = 58;
	public static final int file_delete = 59;
	public static final int memory_full = 150;

	public static final int video_list = 151;
	public static final int custom_video = 152;
	public static final int favorite = 153;
	public static final int streaming_2d = 154;
	public static final int streaming_3d = 155;
	public static final int default_info = 156;
	public static final int number = 157;

	public static final int release_date = 158;
	public static final int actor = 159;
	public static final int play_time = 160;
	public static final int detail_page = 163;
	public static final int sample_image = 162;
	public static final int push_setting = 95;
	public static final int push_setting_detail = 96;
	public static final int network_use_noti = 93;
	public static final int network_use_noti_detail = 94;

	public static final int information_use = 82;
	public static final int noti = 84;
	public static final int preferences = 80;
	public static final int storage_permission_check = 115;

	public static final int vr_popup_1 = 123;
	public static final int vr_popup_2 = 124;
	public static final int vr_popup_3 = 125;

	public static final int vr_start = 91;
	public static final int use_storage = 97;

	public static final int remain_day = 118;
	public static final int day_sort = 86;
	public static final int name_sort = 87;
	public static final int size_sort = 88;

	public static final int vr_intro_1 = 164;
	public static final int vr_intro_2 = 165;
	public static final int vr_intro_3 = 166;
}
