// Stand-in for the maker's framework (cn.talreren.common.util), which no registry serves.
package cn.talreren.common.util;

import java.util.Date;

public class DateUtil {

	public static Date afterSeconds(Date date, int seconds) {
		return new Date(date.getTime() + seconds * 1000L);
	}
}
