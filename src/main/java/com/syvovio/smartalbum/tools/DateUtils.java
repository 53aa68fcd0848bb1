/*
 * Formats a millisecond timestamp as local time text, using the default locale and time zone.
 */
package com.syvovio.smartalbum.tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具类
 */
public class DateUtils {

	private static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm";

	/**
	 * 时间戳转日期字符串
	 * 
	 * @param timestamp
	 *            毫秒
	 * @param format
	 *            格式，为null时用"yyyy-MM-dd HH:mm"
	 */
	public static String timestampToDate(long timestamp, String format) {
		// A new formatter is made per call, so no formatter instance is shared between threads.
		SimpleDateFormat sdf = new SimpleDateFormat(format == null ? DEFAULT_FORMAT : format,
				Locale.getDefault());
		return sdf.format(new Date(timestamp));
	}
}
