/*
 * Groups static helpers the app calls from many places: typed settings read and written through
 * the private preferences of ExActivity.lastActivity, URLs that carry a language parameter, small
 * text and date formatting, view tweaks, UTF-8 text file reading and writing, and MD5 digests.
 * Every settings call goes through getSharedPrefereces, so an activity must have been recorded
 * before any of them runs. The file helpers log failures and return empty, partial or null results
 * instead of throwing. Each of them closes the streams it opens, and the reading helpers also
 * close a stream passed in.
 */
package me.narr8.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewTreeObserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import me.narr8.android.dev.R;
import me.narr8.extended.classes.ExActivity;
import me.narr8.models.Episode;
import me.narr8.models.Serial;
import me.narr8.statistic.Narr8StatUtils;

/**
 * App-wide helpers: settings kept in the "appSettings" preferences of the current activity, URL,
 * text, view and file helpers.
 */
public class Utils {
	/**
	 * Log tag shared by every error the file and digest helpers report.
	 */
	private static final String TAG = "NARR8";

	/**
	 * Progress of a long job running on a worker thread (download, MD5 check, unpack, video frames).
	 */
	public interface IProgressState {
		void onProgress(int percent);

		void onStateComplete(boolean state, Exception e);
	}

	//////////////////////// settings ////////////////////////

	public static SharedPreferences getSharedPrefereces() {
		// Dereferences ExActivity.lastActivity on each call, so a null there throws
		// NullPointerException.
		return ExActivity.lastActivity.getSharedPreferences(PreferenceManager.APP_SETTINGS, Context.MODE_PRIVATE);
	}

	public static SharedPreferences.Editor getSharedPreferecesEditor() {
		// Each call returns a new editor, and its changes are stored only when the caller commits
		// or applies it.
		return getSharedPrefereces().edit();
	}

	/** A flag that was never set reads as false. */
	public static boolean getSettingByKey(String key) {
		// Passes a Boolean default, so the generic overload takes its getBoolean branch.
		return getSettingByKey(key, false);
	}

	/**
	 * Reads the value with the type of the default: Boolean, Integer, Long, Float or String.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getSettingByKey(String key, T def) {
		SharedPreferences pref = getSharedPrefereces();
		Object value;
		// The runtime type of the default picks the getter, so the key must hold that same type,
		// because the preferences getters throw ClassCastException on a mismatch. Any other
		// default type, or null, reads a String, with def.toString() as the default.
		if (def instanceof Boolean)
			value = pref.getBoolean(key, (Boolean) def);
		else if (def instanceof Integer)
			value = pref.getInt(key, (Integer) def);
		else if (def instanceof Long)
			value = pref.getLong(key, (Long) def);
		else if (def instanceof Float)
			value = pref.getFloat(key, (Float) def);
		else
			value = pref.getString(key, def == null ? null : def.toString());
		// The cast is unchecked and erased, so a wrong type only shows where the caller uses the
		// result.
		return (T) value;
	}

	/** Stores the value with its own type; null removes the key. */
	public static <T> void setSettingByKey(String key, T value) {
		SharedPreferences.Editor editor = getSharedPreferecesEditor();
		// Mirrors the getter's branches. A type outside them is stored as its toString text and
		// must be read back with a String default.
		if (value == null)
			editor.remove(key);
		else if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean) value);
		else if (value instanceof Integer)
			editor.putInt(key, (Integer) value);
		else if (value instanceof Long)
			editor.putLong(key, (Long) value);
		else if (value instanceof Float)
			editor.putFloat(key, (Float) value);
		else
			editor.putString(key, value.toString());
		// commit writes synchronously before returning, and its success flag is not checked.
		editor.commit();
	}

	public static String getSettingStringByKey(String key) {
		// A missing key reads as an empty string, not null.
		return getSettingStringByKey(key, "");
	}

	public static String getSettingStringByKey(String key, String def) {
		return getSharedPrefereces().getString(key, def);
	}

	public static void setSettingStringByKey(String key, String value) {
		getSharedPreferecesEditor().putString(key, value).commit();
	}

	public static void removeSettingByKey(String key) {
		getSharedPreferecesEditor().remove(key).commit();
	}

	//////////////////////// urls ////////////////////////

	/** Adds "lang=<app language>" unless the URL already names a language. */
	public static String completeUrlWithLangValue(String url) {
		return completeUrlWithLang(url, ExActivity.getAppLang());
	}

	/** Adds a "lang=%s" placeholder, for String.format later, unless the URL already has one. */
	public static String completeUrlWithLangFormat(String url) {
		return completeUrlWithLang(url, "%s");
	}

	private static String completeUrlWithLang(String url, String lang) {
		// A URL containing the text lang= anywhere is returned unchanged, and null passes through.
		if (url == null || url.contains("lang="))
			return url;
		return url + (url.contains("?") ? "&" : "?") + "lang=" + lang;
	}

	public static String urlEncode(String value) {
		try {
			// null encodes as an empty string, and spaces become + as in form encoding, so "a b"
			// gives "a+b".
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (Exception e) {
			// On failure the raw value is returned without encoding.
			return value;
		}
	}

	public static String getShareLink() {
		// The site root gets the app language, while the episode and serial links are appended to
		// the host as they are.
		return completeUrlWithLangValue(Constants.HOST);
	}

	public static String getShareLink(Episode episode) {
		return Constants.HOST + episode.getShareLink();
	}

	public static String getShareLink(Serial serial) {
		return Constants.HOST + serial.getShareLink();
	}

	//////////////////////// text ////////////////////////

	public static String capitalize(String s) {
		// null and empty input both give an empty string, so callers never get null back.
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		// Only the first character changes: "abc" gives "Abc", and the rest of the string is left
		// as it is.
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	/** A server time in seconds as a local date and time. */
	public static String getDate(long seconds) {
		// Seconds are turned into milliseconds for Date. The default time zone applies, so 0 shows
		// as 01.01.1970 00:00 only where that zone is UTC.
		return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(seconds * 1000L));
	}

	/** A daily bonus key, "yyyy-mm-dd", as a date. */
	public static java.sql.Date getBonusDate(String key) {
		// valueOf throws IllegalArgumentException for text that is not in yyyy-mm-dd form.
		return java.sql.Date.valueOf(key);
	}

	//////////////////////// views ////////////////////////

	/**
	 * Tiled bitmap backgrounds can lose their repeat mode when the drawable is shared; a mutated
	 * copy gets it set again.
	 */
	public static void fixBackgroundRepeat(View view) {
		if (view == null)
			return;
		Drawable bg = view.getBackground();
		if (bg instanceof BitmapDrawable) {
			// mutate gives this drawable its own state, so the tile mode set here changes only
			// this view's background and not other drawables loaded from the same resource.
			BitmapDrawable bmp = (BitmapDrawable) bg.mutate();
			bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}
	}

	public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
		view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
	}

	/** Lets the parent pass touches within extra pixels around child to the child. */
	public static void expandTouchArea(final View parent, final View child, final int extra) {
		// Posted so it runs after the pending layout pass, when the child's hit rect holds real
		// bounds.
		parent.post(new Runnable() {
			@Override
			public void run() {
				Rect rect = new Rect();
				// The hit rect is in the parent's coordinates, so child must be a direct child of
				// parent.
				child.getHitRect(rect);
				// A negative inset grows the rect: a hit rect of (0,0,40,40) with extra 10 becomes
				// (-10,-10,50,50).
				rect.inset(-extra, -extra);
				// A parent holds one touch delegate, so a later call on the same parent replaces
				// this one.
				parent.setTouchDelegate(new TouchDelegate(rect, child));
			}
		});
	}

	/** Hides every social share button of the view, for targets without social networks. */
	public static void removeSocials(View view) {
		int[] ids = {R.id.btn_ep_like_fb, R.id.btn_ep_like_vk, R.id.btn_ep_like_tw, R.id.btn_ep_like_gplus,
				R.id.btn_shareFb, R.id.ep_like_vk_sep, R.id.ep_like_gplus_sep};
		for (int id : ids) {
			View v = view.findViewById(id);
			// Ids missing from this layout are skipped, so the same list works for every screen.
			if (v != null)
				v.setVisibility(View.GONE);
		}
	}

	public static double getScreenInches(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Pixels divided by dots per inch give inches per side. For example, 1080 by 1920 pixels
		// at 480 dpi gives 2.25 and 4, a diagonal of about 4.59.
		double x = dm.widthPixels / (double) dm.xdpi;
		double y = dm.heightPixels / (double) dm.ydpi;
		return Math.sqrt(x * x + y * y);
	}

	//////////////////////// files ////////////////////////

	/** The file's text lines, trimmed; an unreadable file gives the lines read so far. */
	public static ArrayList<String> readLinesFromFile(File file) {
		try {
			// A file that can't be opened ends here with an empty list. Read errors are handled
			// inside the stream overload, which returns the lines read so far.
			return readLinesFromFile(new FileInputStream(file));
		} catch (Exception e) {
			Log.e(TAG, "Error: ", e);
			return new ArrayList<String>();
		}
	}

	public static ArrayList<String> readLinesFromFile(InputStream in) {
		ArrayList<String> lines = new ArrayList<String>();
		BufferedReader reader = null;
		try {
			// Decoded as UTF-8 whatever the platform default is.
			reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			// Each line is trimmed, so indentation and trailing spaces are lost.
			while ((line = reader.readLine()) != null)
				lines.add(line.trim());
		} catch (Exception e) {
			Log.e(TAG, "Error: ", e);
		} finally {
			// Closing the reader also closes in. If the reader was never built, the raw stream is
			// closed instead, so the stream passed in is always closed here.
			close(reader != null ? reader : in);
		}
		return lines;
	}

	/** The whole text of the stream, lines joined with "\n". */
	public static String readAllLinesFromFile(InputStream in) {
		StringBuilder text = new StringBuilder();
		// Every trimmed line gets a trailing newline, the last one included, and an empty stream
		// gives an empty string.
		for (String line : readLinesFromFile(in))
			text.append(line).append('\n');
		return text.toString();
	}

	/** The first line of the file, or null when it is empty or unreadable. */
	public static String readFromFile(File file) {
		ArrayList<String> lines = readLinesFromFile(file);
		// Reads the whole file to return only its first line, trimmed.
		return lines.isEmpty() ? null : lines.get(0);
	}

	/** Replaces the file's content with the text. */
	public static void writeTofile(File file, String text) {
		Writer out = null;
		try {
			// false opens the file for overwriting, so earlier content is truncated rather than
			// appended to.
			out = new OutputStreamWriter(new FileOutputStream(file, false), "UTF-8");
			// null writes an empty file.
			out.write(text == null ? "" : text);
		} catch (Exception e) {
			// Failures are only logged, so the caller can't tell that nothing, or only part, was
			// written.
			Log.e(TAG, "Error: ", e);
		} finally {
			close(out);
		}
	}

	public static void writeLinesToFile(File file, String[] lines) {
		StringBuilder text = new StringBuilder();
		// Every line ends with a newline, and a null element is written as the text null.
		for (String line : lines)
			text.append(line).append('\n');
		writeTofile(file, text.toString());
	}

	private static void close(java.io.Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (Exception e) {
			// Close failures are logged and swallowed, so a finally block that calls this never
			// throws.
			Log.e(TAG, "Error: ", e);
		}
	}

	//////////////////////// md5 ////////////////////////

	/**
	 * Lowercase hex MD5 of the file, two digits per byte; null when it can't be read.
	 */
	public static String MD5forFile(String path) {
		InputStream in = null;
		try {
			// The digest is obtained first, so an unavailable algorithm fails before the file is
			// opened.
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(path);
			// Reads in 8 KB chunks, so large files are hashed without loading them whole.
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1)
				digest.update(buffer, 0, read);
			StringBuilder hex = new StringBuilder();
			// b & 0xff turns the signed byte into 0..255, so a byte of -1 prints as ff and not as
			// a sign-extended value. The 16 digest bytes give 32 characters.
			for (byte b : digest.digest())
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			Log.e(TAG, "Error: ", e);
			return null;
		} finally {
			// Runs on success and failure alike, so the file stream never stays open.
			close(in);
		}
	}

	public static String MD5forString(String s) {
		return Narr8StatUtils.md5(s);
	}
}
