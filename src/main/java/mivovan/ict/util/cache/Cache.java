/*
 * Looks up one column of a user's t_org_yh row by column name, querying the database on every
 * call.
 */
package mivovan.ict.util.cache;

import java.util.List;
import java.util.Map;

import mivovan.ict.util.Db;

/**
 * 用户信息：取 t_org_yh 中该用户的一列，用户不存在时为 null
 */
public class Cache {
	public static Object getUserInfo(String yhid, String key) {
		List<Map> list = Db.getJtN().queryForList("select * from t_org_yh where yhid=?", yhid);
		return list.isEmpty() ? null : list.get(0).get(key);
	}
}
