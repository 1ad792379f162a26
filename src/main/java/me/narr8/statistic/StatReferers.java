/*
 * Numeric referrer codes that tell which screen or popup an action came from. They are meant to
 * travel alongside the StatActions codes. The values run mostly upward from 1, and POPUP_BANK
 * shares the value 14 with EPISODE. REFERER_ID is the text key under which a referrer code is
 * stored.
 */
package me.narr8.statistic;

/**
 * Class for describing all actions referrers in Narr8
 */
public class StatReferers {

	/**
	 * Boxed Integer constants like StatActions, so compare them with equals.
	 */
	public static final Integer APP_START = 1;
	public static final Integer CATALOG = 2;
	public static final Integer BANNERS = 3;
	public static final Integer MY_SERIES = 4;
	public static final Integer POPUP_SERIAL = 5;
	public static final Integer POPUP_SERIAL_BAR = 6;
	public static final Integer POPUP_EPISODE = 7;
	public static final Integer POPUP_ABOUT = 8;
	public static final Integer POPUP_LOGIN = 9;
	public static final Integer POPUP_REGISTER = 10;
	public static final Integer POPUP_PROFILE = 11;
	public static final Integer POPUP_PROFILE_EDIT = 12;
	public static final Integer POPUP_SUPPORT = 13;
	public static final Integer EPISODE = 14;
	public static final Integer EPISODE_SETTINGS = 15;
	public static final Integer EPISODE_CONTENTS = 16;
	public static final Integer EPISODE_SOCIAL = 17;
	public static final Integer POPUP_RATE = 18;
	public static final Integer GAME = 19;
	public static final Integer FORUM = 22;
	public static final Integer COLLECTIONS= 23;
	public static final Integer POPUP_BANK = 14;
	public static final Integer POPUP_PACKAGE = 29;




	/**
	 * Key string for passing a referrer code, for example as an Intent extra name. It is static
	 * but not final.
	 */
	public static String REFERER_ID = "referer_id";


}
