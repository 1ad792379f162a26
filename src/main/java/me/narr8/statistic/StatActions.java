/*
 * Numeric action codes for Narr8 usage statistics, held as public Integer constants. Four helper
 * methods pick between a full-episode code and its preview counterpart by asking the episode
 * whether it is a preview. Because the constants are boxed Integer objects, compare them with
 * equals rather than ==. Boxed instances are only reliably shared for small values, and these
 * codes lie well above that range.
 */
package me.narr8.statistic;

import me.narr8.models.Episode;

/**
 * Class for describing all user actions in Narr8
 */
public class StatActions {
	/**
	 * Codes climb by one from 1001 up to 1051. Each value is distinct, so a logged number maps
	 * back to exactly one action.
	 */
	public static final Integer APP_START = 1001;
	public static final Integer TAB_FEATURED = 1002;
	public static final Integer POPUP_ABOUT = 1003;
	public static final Integer TAB_MYSERIES = 1004;
	public static final Integer POPUP_SERIAL = 1005;
	public static final Integer SERIAL_UNSUBSCRIBE = 1006;
	public static final Integer SERIAL_SUBSCRIBE = 1007;
	public static final Integer SERIAL_VIDEO = 1008;
	public static final Integer SERIAL_VOTE = 1009;
	public static final Integer SERIAL_START_READING = 1010;
	public static final Integer POPUP_EPISODE = 1011;
	public static final Integer EPISODE_DELETE = 1012;
	public static final Integer EPISODE_PREVIEW = 1013;
	public static final Integer EPISODE_VOTE = 1014;
	public static final Integer EPISODE_DOWNLOAD = 1015;
	public static final Integer EPISODE_PLAY = 1016;
	public static final Integer EPISODE_SOUND_OFF = 1017;
	public static final Integer EPISODE_SOUND_ON = 1018;
	public static final Integer EPISODE_LANGUAGE = 1019;
	public static final Integer EPISODE_TO_SCENE = 1020;
	public static final Integer EPISODE_BACK_TO_PLATFORM = 1021;
	public static final Integer EPISODE_READ_SCENE = 1022;
	public static final Integer EPISODE_READ_LAST = 1023;
	public static final Integer POPUP_AUTH = 1024;
	public static final Integer AUTH_COMMON = 1025;
	public static final Integer AUTH_SOCIAL = 1026;
	public static final Integer POPUP_REGISTER = 1027;
	public static final Integer REGISTER_COMMON = 1028;
	public static final Integer REGISTER_SOCIAL = 1029;
	public static final Integer POPUP_RATE = 1030;
	public static final Integer POPUP_RATE_DO = 1031;
	public static final Integer POPUP_RATE_LATER = 1032;
	public static final Integer POPUP_RATE_NO = 1033;
	public static final Integer NETWORKS_WIFI_ONLY = 1034;
	public static final Integer NETWORKS_ANY = 1035;
	public static final Integer REFRESH_ALL = 1036;
	public static final Integer EPISODE_FROM_LAST = 1037;
	public static final Integer EPISODE_FROM_FIRST = 1038;
	public static final Integer REFRESH_TUT = 1039;
	public static final Integer SOCIAL_ADD = 1040;
	public static final Integer POPUP_SUPPORT = 1041;
	public static final Integer POPUP_SUPPORT_SEND = 1042;
	public static final Integer POPUP_PROFILE_EDIT = 1043;
	public static final Integer POPUP_PROFILE_EDIT_AVATAR = 1044;
	public static final Integer POPUP_PROFILE_EDIT_OTHER = 1045;
	public static final Integer INVITE_FRIENDS = 1046;
	public static final Integer INSTALL_GAME = 1047;
	public static final Integer POPUP_GAME = 1048;
	public static final Integer TAB_FORUM = 1049;
	public static final Integer POPUP_BANK = 1050;
	public static final Integer POPUP_SETTINGS = 1051;
	/**
	 * Numbering jumps from 1051 to 1065 here. The purchase-flow codes 1065–1071 follow in order:
	 * attempt, cancel, complete, client and server validation results.
	 */
	public static final Integer NARRS_PURCHASE_ATTEMPT = 1065;
	public static final Integer NARRS_PURCHASE_CANCELED = 1066;
	public static final Integer NARRS_PURCHASE_COMPLETED = 1067;
	public static final Integer NARRS_PURCHASE_FAILED = 1068;
	public static final Integer NARRS_PURCHASE_CLIENT_VALIDATION_FAILED = 1069;
	public static final Integer NARRS_PURCHASE_SERVER_VALIDATION = 1070;
	public static final Integer NARRS_PURCHASE_SERVER_VALIDATION_FAILED = 1071;
	public static final Integer TAB_CATALOG = 1072;
	public static final Integer TAB_MY_USERS_STORIES = 1073;
	public static final Integer TAB_FRIENDS = 1074;
	/**
	 * Preview counterparts of EPISODE_DOWNLOAD, EPISODE_PLAY, EPISODE_READ_SCENE and
	 * EPISODE_READ_LAST (1015, 1016, 1022, 1023). The *_ID methods below choose between each pair.
	 */
	public static final Integer EPISODE_PREVIEW_DOWNLOAD = 1081;
	public static final Integer EPISODE_PREVIEW_PLAY = 1082;
	public static final Integer EPISODE_PREVIEW_READ_SCENE = 1083;
	public static final Integer EPISODE_PREVIEW_READ_LAST = 1084;
	public static final Integer POPUP_PACKAGE = 1088;

	


	/**
	 * ActionID for log click on episode
	 */
	public static Integer EPISODE_DOWNLOAD_ID(Episode episode){
		// For a preview episode this yields 1081, otherwise 1015. Each helper below follows the
		// same pattern with its own pair, and all of them dereference episode directly.
		return episode.isEpisodePreview() ? EPISODE_PREVIEW_DOWNLOAD : EPISODE_DOWNLOAD;
	}

	/**
	 * ActionID for log play episode
	 */
	public static Integer EPISODE_PLAY_ID(Episode episode){
		return episode.isEpisodePreview() ? EPISODE_PREVIEW_PLAY : EPISODE_PLAY;
	}

	/**
	 * ActionID for log read to scene
	 */
	public static Integer EPISODE_READ_SCENE_ID(Episode episode){
		return episode.isEpisodePreview() ? EPISODE_PREVIEW_READ_SCENE : EPISODE_READ_SCENE;
	}

	/**
	 * ActionID for log read last chapter
	 */
	public static Integer EPISODE_READ_LAST_ID(Episode episode){
		return episode.isEpisodePreview() ? EPISODE_PREVIEW_READ_LAST : EPISODE_READ_LAST;
	}

	/**
	 * Its value, -1, lies outside the positive code range used above. Unlike the others it is not
	 * final, so any code can reassign it.
	 */
	public static Integer EPISODE_READ_FAKE = -1;
	
}
