/*
 * Reads single settings from t_sys_para by key, turning a null value into the empty string.
 */
package mivovan.ict.util;

/**
 * 系统参数，取自参数表 t_sys_para；参数不存在时抛出异常
 */
public class SysPara {
	public static String getValue(String key) {
		String value = Db.getJtN().queryForObject("select para_value from t_sys_para where para_key=?", String.class, key);
		return value == null ? "" : value;
	}

	public static String getDbType() {
		return getValue("db_type");
	}
}
