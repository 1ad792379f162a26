/*
 * Holds message templates per language code, keyed by the MESSAGE_ constants, and resolves them
 * against the default locale's language with English as the fallback.
 */
package com.elravo.market.versionsdk;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Locale;

public class LocalizedStrings {
	private static HashMap<String, SparseArray<String>> messages = new HashMap<String, SparseArray<String>>();
	static {
		SparseArray<String> englishStr = new SparseArray<String>();
		englishStr.put(1, 	"A new version %VERSION% is available for %GAME%. Download and install it? " +
				    		"All previous user data will be saved.");
		englishStr.put(2, 	"Updating %GAME% to version %VERSION%");
		englishStr.put(3, 	"Updating");
		englishStr.put(4, 	"An error occured while downloading update");
		
		messages.put(Locale.ENGLISH.getLanguage(), englishStr);
		
		SparseArray<String> russianStr = new SparseArray<String>();
		russianStr.put(1, 	"Новая версия %VERSION% доступна для игры %GAME%. Скачать и установить ее? " +
							"Все пользовательские данные будут сохранены.");
		russianStr.put(2, 	"Обновление игры %GAME% до версии %VERSION%");
		russianStr.put(3, 	"Обновление");
		russianStr.put(4, 	"Произошла ошибка при загрузке обновлений");
		
		messages.put("ru", russianStr);
	}
	
	private LocalizedStrings() {}
	
	public static final int MESSAGE_UPDATE_AVAILABLE = 1;
	public static final int MESSAGE_DOWNLOAD_UPDATE  = 2;
	public static final int MESSAGE_DOWNLOAD_TITLE   = 3;
	public static final int MESSAGE_DOWNLOAD_FAILED  = 4;
	
	/**
	 * Lookup order is the current language's entry, then the English entry, then an empty string.
	 * For example, code 2 under "ru" gives the Russian template, under "de" the English one, and
	 * code 9 gives "". The locale is read on every call, so a locale change takes effect at once.
	 */
	static public String get(int code) {
		String resultStr;
		
		final String currentLocaleLanguage = Locale.getDefault().getLanguage();
		
		if (messages.containsKey(currentLocaleLanguage)) {
			final SparseArray<String> tmp = messages.get(currentLocaleLanguage);
			resultStr = tmp.get(code, messages.get(Locale.ENGLISH.getLanguage()).get(code, ""));
		} else {
			resultStr = messages.get(Locale.ENGLISH.getLanguage()).get(code, "");
		}
		
		return resultStr;
	}
}
