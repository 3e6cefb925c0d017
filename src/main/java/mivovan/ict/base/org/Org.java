/*
 * Treats only the literal user id admin as an administrator. Collects a department's descendants
 * breadth-first, with one query per tree level.
 */
package mivovan.ict.base.org;

import java.util.List;

import mivovan.ict.util.BaseUtil;

/**
 * 组织机构：管理员判断与下级部门
 */
public class Org extends BaseUtil {

	public boolean isAdmin(String yhid) {
		return "admin".equals(yhid);
	}

	/** 部门 bmid 的全部下级部门 id（不含自身），以逗号连接，没有下级时为空串 */
	public String getChildrenByBmid(String bmid) {
		StringBuffer children = new StringBuffer();
		List<String> level = getJtN().queryForList("select lxid from t_org_tree where lx_dm='201' and zt_dm=1 and sjbmid=?", String.class, bmid);
		while (!level.isEmpty()) {
			StringBuffer marks = new StringBuffer();
			for (String id : level) {
				children.append(children.length() > 0 ? "," : "").append(id);
				marks.append(marks.length() > 0 ? ",?" : "?");
			}
			// Next level: the children of every id found at this level, bound with one placeholder
			// per id. The loop ends when a level returns no rows.
			level = getJtN().queryForList("select lxid from t_org_tree where lx_dm='201' and zt_dm=1 and sjbmid in(" + marks + ")", String.class, level.toArray());
		}
		return children.toString();
	}
}
