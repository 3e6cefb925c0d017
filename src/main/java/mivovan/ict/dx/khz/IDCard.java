/*
 * Checks an ID number in three stages, format, birth date, and for 18-character numbers a weighted
 * checksum. It returns "0" on success or the message for the first stage that fails.
 */
package mivovan.ict.dx.khz;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 居民身份证号码校验
 */
public class IDCard {
	private static final int[] WEIGHT = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	private static final String CHECK = "10X98765432";

	/**
	 * 校验 15 位或 18 位身份证号：数字、出生日期与 18 位的校验码
	 * @return 有效时为 "0"，否则为错误说明
	 */
	public static String IDCardValidate(String id) {
		if (id == null || !(id.matches("\\d{15}") || id.matches("\\d{17}[\\dXx]"))) {
			return "身份证号码应为15位数字或18位（末位可为X）";
		}
		// A 15-digit number holds a six-digit date, so 19 is put in front of it. An 18-character
		// number holds eight date digits at positions 6 to 13.
		String birth = id.length() == 15 ? "19" + id.substring(6, 12) : id.substring(6, 14);
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		// Strict parsing rejects dates such as month 13 or February 30 instead of rolling them
		// into the next month.
		df.setLenient(false);
		try {
			Date date = df.parse(birth);
			if (date.after(new Date()) || birth.compareTo("18000101") < 0) {
				return "身份证号码的出生日期不在有效范围内";
			}
		} catch (ParseException e) {
			return "身份证号码的出生日期无效";
		}
		if (id.length() == 18) {
			int sum = 0;
			for (int i = 0; i < 17; i++) {
				sum += (id.charAt(i) - '0') * WEIGHT[i];
			}
			// The weighted digit sum modulo 11 picks the expected last character from CHECK. A
			// lowercase x is upper-cased before the comparison, so it is accepted.
			if (CHECK.charAt(sum % 11) != Character.toUpperCase(id.charAt(17))) {
				return "身份证号码的校验码不正确";
			}
		}
		return "0";
	}
}
