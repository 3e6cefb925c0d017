/*
 * Returns the distinct user rows for one organisation id, picking the join by type. Any type other
 * than bm, gw or js is treated as a user id.
 */
package mivovan.ict.dx.org;

import java.util.ArrayList;
import java.util.List;

import mivovan.ict.base.org.Org;
import mivovan.ict.util.BaseUtil;

/**
 * 按组织代码取用户（含手机号 sj）：bm 部门及其下级部门、gw 岗位、js 角色、yh 用户
 */
public class dx_Org_pub extends BaseUtil {

	public List getYhInfoList(String id, String type) {
		String select = "select distinct y.* from t_org_yh y ";
		if (type.equals("bm")) {
			List<Object> args = new ArrayList<Object>();
			StringBuffer marks = new StringBuffer("?");
			args.add(id);
			String children = new Org().getChildrenByBmid(id);
			// For bm, the department itself plus every descendant from Org each get one
			// placeholder. An empty descendant string adds no extra placeholders.
			for (String child : children.equals("") ? new String[0] : children.split(",")) {
				marks.append(",?");
				args.add(child);
			}
			return getJtN().queryForList(select + "join t_org_tree t on t.lxid=y.yhid and t.lx_dm='204' and t.zt_dm=1"
					+ " where t.sjbmid in(" + marks + ")", args.toArray());
		} else if (type.equals("gw")) {
			return getJtN().queryForList(select + "join t_org_gw_yh g on g.yhid=y.yhid where g.gwid=?", id);
		} else if (type.equals("js")) {
			return getJtN().queryForList(select + "join t_org_js_yh j on j.yhid=y.yhid where j.jsid=?", id);
		}
		// type must not be null, because equals is called on it before any branch is taken.
		return getJtN().queryForList(select + "where y.yhid=?", id);
	}
}
