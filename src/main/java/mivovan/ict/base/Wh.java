/*
 * Works out a mobile number's carrier from its first three digits, using three prefix tables, and
 * combines that with a blacklist lookup to decide whether an SMS may be sent. A second method
 * copies one system setting into a map the caller supplies.
 */
package mivovan.ict.base;

import java.util.HashMap;
import java.util.Map;

import mivovan.ict.util.BaseUtil;
import mivovan.ict.util.SysPara;

/**
 * 号码与系统维护项检查
 */
public class Wh extends BaseUtil {
	private static final String[] UNI = { "130", "131", "132", "145", "146", "155", "156", "166", "167", "171", "175", "176", "185", "186", "196" };
	private static final String[] MOB = { "134", "135", "136", "137", "138", "139", "147", "148", "150", "151", "152", "157", "158", "159", "165", "172", "178", "182", "183", "184", "187", "188", "195", "197", "198" };
	private static final String[] TEL = { "133", "149", "153", "162", "173", "174", "177", "180", "181", "189", "190", "191", "193", "199" };

	/**
	 * 按号段判断手机号的运营商：company 0 联通、1 移动、2 电信；
	 * ifsend 为 1 表示可发送，号段不明或号码在黑名单 t_dx_blacklist 中为 0
	 */
	public Map checkSmsSendPhone(String phone) {
		Map map = new HashMap();
		String company = "";
		// Only 11 digits starting with 1 are checked against the tables; anything else, including
		// null, leaves company empty.
		if (phone != null && phone.matches("1\\d{10}")) {
			String prefix = phone.substring(0, 3);
			company = in(prefix, UNI) ? "0" : in(prefix, MOB) ? "1" : in(prefix, TEL) ? "2" : "";
		}
		// The blacklist query runs only for a known prefix, so an unrecognised number costs no
		// database call and is refused anyway.
		boolean black = !company.equals("")
				&& getJtN().queryForInt("select count(1) from t_dx_blacklist where phone=?", new Object[] { phone }) > 0;
		map.put("company", company);
		map.put("ifsend", company.equals("") || black ? "0" : "1");
		return map;
	}

	private static boolean in(String prefix, String[] prefixes) {
		for (String p : prefixes) {
			if (p.equals(prefix)) {
				return true;
			}
		}
		return false;
	}

	/** 将系统维护项 key 的设置值放入 map 返回 */
	public Map checkSysWh(String key, Map map) {
		map.put(key, SysPara.getValue(key));
		return map;
	}
}
