/*
 * Static helpers for the scheduler. They format dates as yyyyMMdd, check that a string is a real
 * date in that pattern, and read the local host's address and name, logging and falling back when
 * the lookup fails.
 */
package cn.talreren.batch.schedule;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduleUtil {
	private static final Logger logger = LoggerFactory.getLogger(ScheduleUtil.class);

	private static final String DATE_PATTERN = "yyyyMMdd";

	public static String getDateString(Date date) {
		return transferDataToString(date, DATE_PATTERN);
	}

	public static String transferDataToString(Date date, String pattern) {
		// Builds a fresh SimpleDateFormat on each call, because that class keeps mutable parse
		// state and is not thread-safe.
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * 只有真实存在的 yyyyMMdd 日期返回 true，如 20130230、201301010 返回 false
	 */
	public static boolean chkDatePattern(String date) {
		// The regex rejects null and anything that isn't exactly eight digits before any parsing,
		// so 201301010 never reaches the parser.
		if (date == null || !date.matches("\\d{8}")) {
			return false;
		}
		SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
		// Parsing is strict here; a lenient parser would roll 20130230 over to 20130302 and accept
		// it.
		format.setLenient(false);
		try {
			format.parse(date);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}

	public static String getLocalIP() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			logger.warn("获取本机IP失败", e);
			return "127.0.0.1";
		}
	}

	public static String getLocalHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			logger.warn("获取本机名失败", e);
			return "localhost";
		}
	}
}
