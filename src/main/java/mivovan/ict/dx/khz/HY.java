/*
 * Keeps an industry tree in T_DX_CUSTOMER_HY, where each row's GUID is its parent's GUID, "_", its
 * own id and the "h" suffix, so a LIKE prefix match on GUID selects a whole subtree. Insert, edit
 * and delete write the table and report through a JspJsonData result map. The list methods read
 * the table and restrict users other than "admin" to the subtrees named by their comma-separated
 * qxz value in t_org_yh_sjqx (qx_dm=2). A failed qxz lookup is treated as "0", meaning no
 * restriction. Paged lists are built as PageBean queries with named parameters and run by
 * Db.getPageData.
 */
package mivovan.ict.dx.khz;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mivovan.ict.bean.PageBean;
import mivovan.ict.util.BaseUtil;
import mivovan.ict.util.Db;
import mivovan.ict.util.JspJsonData;
import mivovan.ict.util.LogItem;

/**
 * 行业
 */
public class HY extends BaseUtil{
	/**
	 * 行业前缀
	 */
	private final String hy_prx="h";
	/**
	 * Replaced at the start of each method that returns a Map, so it holds only the latest call's
	 * result.
	 */
	JspJsonData jjd;
	LogItem logItem = new LogItem();
	public HY(){
		// Uses the runtime class, so a subclass is logged under its own name.
		logItem.setClassName(this.getClass().getName());
	}
	/**
	 * 添加
	 * @param map
	 * @return
	 */
	public Map hyInsert(Map map){
		// Expects the keys yhid, sjid (the parent id, "0" for top level), mc and bz; on success
		// the extend "hyid" carries the new id.
		jjd=new JspJsonData();
		int count=0;
		try {
			// Only users other than "admin" are checked; when the qxz lookup throws, hyid becomes
			// "0" and both checks below are skipped.
			if(!map.get("yhid").toString().equals("admin")){//判断增加的行业是否有权限
			String hyid = "";
			try {
				hyid = getJtN().queryForObject("SELECT qxz FROM t_org_yh_sjqx WHERE YHID=? and qx_dm=2 ", new Object[]{map.get("yhid")},String.class);
			} catch (Exception e) {
				hyid = "0";
			}
			if (!hyid.equals("0")) {//判断增加的行业是否权限下的行业
				// A restricted user may not create a top-level industry.
				if (map.get("sjid").toString().equals("0")) {
					jjd.setResult(false, "您不能创建权限范围外的行业！");
					return jjd.getData();
				}
			}
			// FIND_IN_SET picks each permitted row P, and the LIKE holds when the parent is P or
			// lies beneath it; e.g. qxz "3,9", P GUID "3h", parent GUID "3h_12h" counts 1, so the
			// insert goes ahead.
			if (!hyid.equals("0") && getJtN().queryForInt("SELECT COUNT(1) FROM T_DX_CUSTOMER_HY C,T_DX_CUSTOMER_HY P WHERE C.HYID=? AND FIND_IN_SET(P.HYID,?)>0 AND C.GUID LIKE CONCAT(P.GUID,'%')",
					new Object[]{map.get("sjid"),hyid})==0) {
				jjd.setResult(false, "您不能创建权限范围外的行业！");
					return jjd.getData();
				}
			}
			//判断行业名称重复
			if(getJtN().queryForInt("SELECT COUNT(1) FROM t_dx_customer_hy WHERE MC=? AND SJID=?",
					new Object[]{map.get("mc").toString().trim(),map.get("sjid")})>0){
				jjd.setResult(false, "地市名称重复");
				return jjd.getData();
			}
			//获取最大id
			int id=0;
			// The new id is MAX(hyid)+1, or 1 for an empty table; existing ids 1, 2 and 5 give 6.
			if(getJtN().queryForInt(" select count(1) from t_dx_customer_hy ")>0){
				id = getJtN().queryForInt("select MAX(hyid)+1 from t_dx_customer_hy ");
			}else{
				id=1;
			}
			String hy_id=String.valueOf(id);
			String guid=hy_id;
			// Id 6 at top level gives "6h"; under a parent with GUID "3h_4h" it gives "3h_4h_6h".
			// An unknown sjid makes queryForObject throw, which ends in the failure result below.
			if(!map.get("sjid").toString().equals("0")){
				guid=getJtN().queryForObject("SELECT GUID FROM T_DX_CUSTOMER_HY WHERE HYID=?",new Object[]{map.get("sjid")},String.class)+"_"+guid+hy_prx;
			}else{
				guid=guid+hy_prx;
			}
			// New rows get XH 1 and ZT_DM 1, the status that every list query filters on.
			count=getJtN().update("INSERT INTO T_DX_CUSTOMER_HY(HYID,SJID,GUID,MC,CREATOR,XH,ZT_DM,BZ,CREATETIME)VALUES(?,?,?,?,?,1,1,?,?)",
					new Object[]{hy_id,map.get("sjid"),guid,map.get("mc").toString().trim(),map.get("yhid"),map.get("bz"),new Date()});
			if(count>0){
				jjd.setResult(true, "添加成功");
			}else{
				jjd.setResult(false, "添加失败！");
			}
			jjd.setExtend("hyid", hy_id);
		} catch (Exception e) {
			jjd.setResult(false, "添加失败！");
			e.printStackTrace();
		}
		return jjd.getData();
	}
	/**
	 * 编辑
	 * @param map
	 * @return
	 */
	public Map hyEdit(Map map){
		// Expects hyid, mc, bz and _sjid, the parent id under the alias that getHYDetail returns;
		// only MC and BZ change, so the parent and GUID stay fixed.
		jjd=new JspJsonData();
		int count=0;
		try {
			//判断行业名称是否重复
			if(getJtN().queryForInt("SELECT COUNT(1) FROM T_DX_CUSTOMER_HY WHERE MC=? AND SJID=? AND HYID<>?",
					new Object[]{map.get("mc").toString().trim(),map.get("_sjid"),map.get("hyid")})>0){
				jjd.setResult(false, "行业名称重复");
				return jjd.getData();
			}
			count=getJtN().update("UPDATE T_DX_CUSTOMER_HY SET MC=?,BZ=? WHERE HYID=?",
					new Object[]{map.get("mc").toString().trim(),map.get("bz"),map.get("hyid")});
			// A count of 0 means no row has that hyid.
			if(count>0){
				jjd.setResult(true, "修改成功");
			}else{
				jjd.setResult(false, "修改失败！");
			}
		} catch (Exception e) {
			jjd.setResult(false, "修改失败！");
			e.printStackTrace();
		}
		// The hyid is echoed back even when the edit failed.
		jjd.setExtend("hyid", map.get("hyid"));
		return jjd.getData();
	}
	/**
	 * 删除
	 * @param map
	 * @return
	 */
	public Map hyDel(Map map){
		jjd=new JspJsonData();
		// hy_hyid joins ids with "~"; "4~7~9" becomes three ids and the placeholder list "?,?,?".
		String hyids=map.get("hy_hyid").toString().replace("~", ",");
		// 每个ID一个占位符
		String[] ids=hyids.split(",");
		StringBuilder marks=new StringBuilder();
		for (int i = 0; i < ids.length; i++) {
			if (i > 0) {
				marks.append(",");
			}
			marks.append("?");
		}
		//判断下面是否有子行业
		if(getJtN().queryForInt("SELECT COUNT(1) FROM T_DX_CUSTOMER_HY WHERE SJID IN("+marks+")",ids)>0){
		jjd.setResult(false, "删除失败，有行业下的信息不为空，不能删除！");
	}else{
		int count = getJtN().update("DELETE FROM T_DX_CUSTOMER_HY WHERE HYID IN("+marks+")",ids);
		// Success needs at least one deleted row per id given, so an id with no row yields a
		// failure result.
		if(count>= hyids.split(",").length){
			jjd.setResult(true, "删除成功！");
		}else{
			jjd.setResult(false, "删除失败！");
		}
	}
	return jjd.getData();
}
	/**
	 * 行业列表
	 * @param _map
	 * @return
	 */
	public List<Map> getMyHy(Map _map){
		List<Map> list=null;
		// "admin" sees every active row ordered by HYID; a user without a qxz row also gets every
		// active row.
		if ("admin".equals(_map.get("yhid"))) {
			list=getJtN().queryForList("SELECT HYID,MC,SJID FROM T_DX_CUSTOMER_HY WHERE ZT_DM=1 ORDER BY HYID");
		}else{// 非超级管理员(包括管理员)
			String hyid = "";
			try {
				hyid = getJtN().queryForObject("SELECT qxz FROM t_org_yh_sjqx WHERE YHID=? and qx_dm=2 ",
						new Object[]{_map.get("yhid")},String.class);
			} catch (Exception e) {
				hyid = "0";
			}
			if (!hyid.equals("0")) {
				// qxz is placed into the IN list as text, so it must be a comma-separated list of
				// ids.
				List<Map> list_guid = getJtN().queryForList("SELECT GUID FROM T_DX_CUSTOMER_HY WHERE HYID IN ("+hyid+")");
				String sqltemp = "";
				for (int i = 0; i < list_guid.size(); i++) {
					if (i > 0) {
						sqltemp += " OR ";
					}
					Map map_guid = list_guid.get(i);
					// One prefix condition per permitted GUID, e.g. "GUID LIKE'3h%' OR GUID
					// LIKE'9h%'".
					sqltemp += "GUID LIKE'" + map_guid.get("GUID") + "%'";
				}
				String sql = "";
				// When none of the qxz ids exists, the filter is dropped and all active rows are
				// returned.
				if (!sqltemp.equals("")) {
					sql = "AND (" + sqltemp + ") ";
				}
				// Ordering by GUID places each child after its parent.
				list = getJtN().queryForList("SELECT HYID,MC,SJID FROM T_DX_CUSTOMER_HY WHERE ZT_DM=1 " + sql + " ORDER BY GUID");
				return list;
			} else {// 未配置行业权限
				list=getJtN().queryForList("SELECT HYID,MC,SJID FROM T_DX_CUSTOMER_HY WHERE ZT_DM=1 ORDER BY HYID");
			}
		}
		return list;
	}
	/**
	 * Like getMyHy, but it also returns GUID and always orders by GUID. For "admin" and
	 * unrestricted users it inserts a first entry with the lower-case keys hyid "0" and mc "所有行业".
	 */
	public List<Map> getMyHYSel(Map _map){
		List<Map> list=null;
		if ("admin".equals(_map.get("yhid"))) {
			list=getJtN().queryForList("SELECT HYID,MC,SJID,GUID FROM T_DX_CUSTOMER_HY WHERE ZT_DM=1 ORDER BY GUID");
			Map map=new HashMap<String,String>();
			map.put("hyid","0");
			map.put("mc","所有行业");
			list.add(0, map);
		}else{// 非超级管理员(包括管理员)
			String hyid = "";
			try {
				hyid = getJtN().queryForObject("SELECT qxz FROM t_org_yh_sjqx WHERE YHID=? and qx_dm=2 ",
						new Object[]{_map.get("yhid")},String.class);
			} catch (Exception e) {
				hyid = "0";
			}
			if (!hyid.equals("0")) {
				List<Map> list_guid = getJtN().queryForList("SELECT GUID FROM T_DX_CUSTOMER_HY WHERE HYID IN ("+hyid+")");
				String sqltemp = "";
				for (int i = 0; i < list_guid.size(); i++) {
					if (i > 0) {
						sqltemp += " OR ";
					}
					Map map_guid = list_guid.get(i);
					sqltemp += "GUID LIKE'" + map_guid.get("GUID") + "%'";
				}
				String sql = "";
				if (!sqltemp.equals("")) {
					sql = "AND (" + sqltemp + ") ";
				}
				list = getJtN().queryForList("SELECT HYID,MC,SJID,GUID FROM T_DX_CUSTOMER_HY WHERE ZT_DM=1 " + sql + " ORDER BY GUID");
				return list;
			} else {// 未配置行业权限
				list=getJtN().queryForList("SELECT HYID,MC,SJID,GUID FROM T_DX_CUSTOMER_HY WHERE ZT_DM=1 ORDER BY GUID");
				Map map=new HashMap<String,String>();
				map.put("hyid","0");
				map.put("mc","所有行业");
				list.add(0, map);
			}
		}
		return list;
	}
	
	
	public Map getHyList(Map _map) {
		jjd=new JspJsonData();
		try {
			PageBean page = new PageBean();
			// Pages run 10 rows at a time starting from page_goto; the join with T_ORG_YH swaps
			// the creator id for the user's XM.
			page.setPageGoto((String)_map.get("page_goto"));
			page.setPageSize("10");
		
			StringBuffer sql = new StringBuffer("SELECT D.HYID,D.MC,D.CREATETIME,Y.XM AS CREATOR,D.BZ FROM T_DX_CUSTOMER_HY D,T_ORG_YH Y WHERE D.ZT_DM=1 AND Y.YHID=D.CREATOR ");
			StringBuffer sqlcount = new StringBuffer("SELECT COUNT(1)  FROM T_DX_CUSTOMER_HY D,T_ORG_YH Y WHERE D.ZT_DM=1 AND Y.YHID=D.CREATOR ");
			if (!"admin".equals(_map.get("yhid"))) {//非超级管理员(包括管理员)
				String hyid = "";
				try {
					hyid = getJtN().queryForObject("SELECT qxz FROM t_org_yh_sjqx WHERE YHID=? and qx_dm=2 ",
							new Object[]{_map.get("yhid")},String.class);
				} catch (Exception e) {
					hyid = "0";
				}
				if(!hyid.equals("0")){
					// qxz is stored in the caller's map so setNamedParameters can bind :qxz.
					// EXISTS keeps a row whose GUID begins with the GUID of any permitted row.
					_map.put("qxz", hyid);
					sql.append(" AND EXISTS(SELECT 1 FROM T_DX_CUSTOMER_HY P WHERE FIND_IN_SET(P.HYID,:qxz)>0 AND D.GUID LIKE CONCAT(P.GUID,'%'))");
					sqlcount.append(" AND EXISTS(SELECT 1 FROM T_DX_CUSTOMER_HY P WHERE FIND_IN_SET(P.HYID,:qxz)>0 AND D.GUID LIKE CONCAT(P.GUID,'%'))");
				}
			}
			page.setSql(sql.toString());
			page.setCountSql(sqlcount.toString());
			page.setNamedParameters(_map);
		
			List _list = Db.getPageData(page);
			jjd.setGrid("table_list", _list, page);
		} catch (Exception e) {
			// Errors are only printed, and the result then has no grid.
			e.printStackTrace();
		}
		return jjd.getData();
	}
	/**
	 * 根据上级行业ID获取下级行业
	 * @param _map
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Map getHYBySJID(Map _map) {
		jjd=new JspJsonData();
		try {
			// hyid is the parent whose children are listed; "0" means top level.
			String hyid = _map.get("hyid").toString();
			PageBean page = new PageBean();
			page.setPageGoto((String)_map.get("page_goto"));
			page.setPageSize("10");
		
			StringBuffer sql = new StringBuffer("SELECT D.HYID,D.MC,D.CREATETIME,Y.XM AS CREATOR,D.BZ FROM T_DX_CUSTOMER_HY D,T_ORG_YH Y WHERE D.ZT_DM=1 AND Y.YHID=D.CREATOR AND D.SJID=:hyid");
			StringBuffer sqlcount = new StringBuffer("SELECT COUNT(1) FROM T_DX_CUSTOMER_HY D,T_ORG_YH Y WHERE D.ZT_DM=1 AND Y.YHID=D.CREATOR AND D.SJID=:hyid");
			if (!"admin".equals(_map.get("yhid"))) {//非超级管理员(包括管理员)
				String _hyid = "";
				try {
					_hyid = getJtN().queryForObject("SELECT qxz FROM t_org_yh_sjqx WHERE  YHID=? and qx_dm=2 ", 
							new Object[]{_map.get("yhid")},String.class);
				} catch (Exception e) {
					_hyid = "0";
				}
				if(!_hyid.equals("0")){//已配置行业权限
					// For a restricted user at top level, the permitted rows themselves are
					// listed, because their own parents need not be "0".
					if(hyid.equals("0")){//上级编码为0
						_map.put("qxz", _hyid);
						sql = new StringBuffer("SELECT D.HYID,D.MC,D.CREATETIME,Y.XM AS CREATOR,D.BZ FROM T_DX_CUSTOMER_HY D,T_ORG_YH Y WHERE D.ZT_DM=1 AND Y.YHID=D.CREATOR AND FIND_IN_SET(D.HYID,:qxz)>0");
						sqlcount = new StringBuffer("SELECT COUNT(1) FROM T_DX_CUSTOMER_HY D,T_ORG_YH Y WHERE D.ZT_DM=1 AND Y.YHID=D.CREATOR AND FIND_IN_SET(D.HYID,:qxz)>0");
					}
				}
			}
			// ORDER BY is added only to the row query, since the count needs none.
			page.setSql(sql.toString()+" ORDER BY D.HYID");
			page.setCountSql(sqlcount.toString());
			page.setNamedParameters(_map);
		
			List _list = Db.getPageData(page);
			jjd.setGrid("table_list", _list, page);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jjd.getData();
	}
	
	
	/**
	 * 获取行业明细
	 * @param hyid
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Map getHYDetail(String hyid) {
		jjd=new JspJsonData();
		// SJID is renamed _SJID to match the key that hyEdit reads; if no row exists, queryForMap
		// throws to the caller.
		Map map = getJtN().queryForMap("SELECT HYID,SJID AS _SJID,MC,CREATETIME,BZ FROM T_DX_CUSTOMER_HY WHERE HYID=?",new Object[]{hyid});
		jjd.setForm(map);
		return jjd.getData();
	}
	/**
	 * 查询用户权限范围内的行业，list行业
	 * @param _map
	 * @return
	 */
	public List<Map> getMyHY_LB(Map _map){
		List<Map> list = new ArrayList<Map>();
		String yhid_cx="";
		try {
			// Prefers org_yhid, the user being viewed. When it is absent, toString throws and the
			// caller's own yhid is used.
			yhid_cx=_map.get("org_yhid").toString();//点击用户时
		} catch (Exception e) {
			yhid_cx=_map.get("yhid").toString();
		}
		
		// An empty user id yields only the placeholder entry with upper-case keys HYID and MC.
		if(yhid_cx.equals("")){
			Map map=new HashMap<String,String>();
			map.put("HYID","0");
			map.put("MC","所有行业");
			list.add(map);
			return list;
		}
		
		String hyid = "";
		try {
			hyid = getJtN().queryForObject("SELECT qxz FROM t_org_yh_sjqx WHERE YHID=? and qx_dm=2 ",
					new Object[]{yhid_cx},String.class);
		} catch (Exception e) {
			hyid = "0";
		}
		if (!hyid.equals("0")) {
			List<Map> list_guid = getJtN().queryForList("SELECT GUID FROM T_DX_CUSTOMER_HY WHERE HYID IN ("+hyid+")");
			String sqltemp = "";
			for (int i = 0; i < list_guid.size(); i++) {
				if (i > 0) {
					sqltemp += " OR ";
				}
				Map map_guid = list_guid.get(i);
				sqltemp += "GUID LIKE'" + map_guid.get("GUID") + "%'";
			}
			String sql = "";
			if (!sqltemp.equals("")) {
				sql = "AND (" + sqltemp + ") ";
			}
			list = getJtN().queryForList("SELECT HYID,MC,SJID,GUID FROM T_DX_CUSTOMER_HY WHERE ZT_DM=1 " + sql + " ORDER BY GUID");
			return list;
		} else {
			Map map=new HashMap<String,String>();
			map.put("HYID","0");
			map.put("MC","所有行业");
			list.add(map);
			return list;
		}
	}
	/**
	 * 以代码(DM)形式查询用户权限范围内的行业
	 * @param _map
	 * @return
	 */
	public List<Map> getMyHYSelDM(Map _map){
		// Same as getMyHYSel, except HYID is returned as DM and the placeholder uses the keys DM
		// and MC.
		List<Map> list=null;
		if ("admin".equals(_map.get("yhid"))) {
			list=getJtN().queryForList("SELECT HYID AS DM,MC,SJID,GUID FROM T_DX_CUSTOMER_HY WHERE ZT_DM=1 ORDER BY GUID");
			Map map=new HashMap<String,String>();
			map.put("DM","0");
			map.put("MC","所有行业");
			list.add(0, map);
		}else{// 非超级管理员(包括管理员)
			String hyid = "";
			try {
				hyid = getJtN().queryForObject("SELECT qxz FROM t_org_yh_sjqx WHERE YHID=? and qx_dm=2 ",
						new Object[]{_map.get("yhid")},String.class);
			} catch (Exception e) {
				hyid = "0";
			}
			if (!hyid.equals("0")) {
				List<Map> list_guid = getJtN().queryForList("SELECT GUID FROM T_DX_CUSTOMER_HY WHERE HYID IN ("+hyid+")");
				String sqltemp = "";
				for (int i = 0; i < list_guid.size(); i++) {
					if (i > 0) {
						sqltemp += " OR ";
					}
					Map map_guid = list_guid.get(i);
					sqltemp += "GUID LIKE'" + map_guid.get("GUID") + "%'";
				}
				String sql = "";
				if (!sqltemp.equals("")) {
					sql = "AND (" + sqltemp + ") ";
				}
				list = getJtN().queryForList("SELECT HYID AS DM,MC,SJID,GUID FROM T_DX_CUSTOMER_HY WHERE ZT_DM=1 " + sql + " ORDER BY GUID");
				return list;
			} else {// 未配置行业权限
				list=getJtN().queryForList("SELECT HYID AS DM,MC,SJID,GUID FROM T_DX_CUSTOMER_HY WHERE ZT_DM=1 ORDER BY GUID");
				Map map=new HashMap<String,String>();
				map.put("DM","0");
				map.put("MC","所有行业");
				list.add(0, map);
			}
		}
		return list;
	}
}
