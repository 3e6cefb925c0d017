/*
 * Keeps a tree of region rows in T_DX_CUSTOMER_DS and serves insert, edit, delete, paged lists and
 * tree lists for it, returning maps or lists. Each row's GUID is its ancestors' GUID path plus its
 * own id, so a subtree is every row whose GUID starts with a given GUID. Non-admin scope comes
 * from QXZ in T_ORG_YH_SJQX with QX_DM=1. A value of "0", or a failed lookup, means unrestricted;
 * otherwise QXZ is a comma-separated list of region ids, and the user sees those regions'
 * subtrees. Methods returning jjd.getData() replace the shared jjd field first, so concurrent
 * calls on one instance would share it.
 */
package mivovan.ict.dx.khz;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mivovan.ict.bean.PageBean;
import mivovan.ict.dx.unit.SysData;
import mivovan.ict.util.BaseUtil;
import mivovan.ict.util.Db;
import mivovan.ict.util.JspJsonData;
import mivovan.ict.util.LogItem;

public class DS extends BaseUtil{
	
	/**
	 * Suffix added after each id in a GUID. A root with id 12 gets "12d"; child 15 gets "12d" +
	 * "_" + "15" + "d" = "12d_15d". The suffix keeps the prefix "12d%" from matching a GUID such
	 * as "120d".
	 */
	private final String ds_prx = "d";
	
	/**
	 * Result holder whose getData() map is what most methods return; each such method assigns a
	 * new one.
	 */
	JspJsonData jjd;
	
	LogItem logItem = new LogItem();
	public DS() {
		logItem.setClassName(getClass().getName());
	}
	
	/**
	 * 地市添加
	 * @param map{yhid,sjid,_dsid,mc,bz}
	 * @return
	 */
	public Map dsInsert(Map map){
		jjd = new JspJsonData();
		int count = 0;
		try{
			// Only non-admin callers pass through the two scope checks; "admin" skips both.
			if(!map.get("yhid").toString().equals("admin")){
				//查询操作人员的地市权限
				String dsid = "";
				try{
					dsid = getJtN().queryForObject("SELECT QXZ FROM T_ORG_YH_SJQX WHERE YHID=? AND QX_DM=1", new Object[]{map.get("yhid")},String.class);
				}catch(Exception e){
					// Any failure of the lookup, such as no scope row, is treated as unrestricted.
					dsid = "0";
				}
				//有地市权限的操作人员不能在根节点下创建
				if(!dsid.equals("0") && map.get("sjid").toString().equals("0")){
					jjd.setResult(false, "您不能创建权限范围外的地市！");return jjd.getData();
				}
				
				// The parent must lie inside a permitted subtree, meaning its GUID starts with a
				// permitted region's GUID. With QXZ "12,30", parent 15 with GUID "12d_15d" matches
				// "12d" and passes.
				if(!dsid.equals("0") && getJtN().queryForInt("SELECT COUNT(1) FROM T_DX_CUSTOMER_DS C,T_DX_CUSTOMER_DS P WHERE C.DSID=? AND FIND_IN_SET(P.DSID,?)>0 AND C.GUID LIKE CONCAT(P.GUID,'%')",new Object[]{map.get("sjid"),dsid})==0){
					jjd.setResult(false, "您不能创建权限范围外的地市！");return jjd.getData();
				}
			}

			// Names must be unique among siblings; the name is trimmed both here and when stored.
			if(getJtN().queryForInt("SELECT COUNT(1) FROM T_DX_CUSTOMER_DS WHERE MC=? AND SJID=?",new Object[]{map.get("mc").toString().trim(),map.get("sjid")})>0){
				jjd.setResult(false, "地市名称重复");
				return jjd.getData();
			}
			
			String ds_id = (new SysData()).getNextId("ds_id")+"";
			String guid = ds_id;
			if(!map.get("sjid").toString().equals("0")){
				// Reads the parent's GUID; if the parent row is missing this throws and the catch
				// below reports "添加失败！".
				String guid_s = getJtN().queryForObject("SELECT GUID FROM T_DX_CUSTOMER_DS WHERE DSID=?",new Object[]{map.get("sjid")},String.class);
				guid = guid_s + "_" + guid + ds_prx;
			}else{
				guid+=ds_prx;
			}
			
			// XH and ZT_DM are fixed at 1; ZT_DM=1 is the filter every listing here uses, so the
			// new row shows at once.
			count =  getJtN().update("INSERT INTO T_DX_CUSTOMER_DS(DSID,SJID,GUID,MC,CREATOR,XH,ZT_DM,BZ,CREATETIME)VALUES(?,?,?,?,?,1,1,?,?)",new Object[]{ds_id,map.get("sjid"),guid,map.get("mc").toString().trim(),map.get("yhid"),map.get("bz"),new Date()});
			if(count>0){
				jjd.setResult(true, "添加成功");
			}else{
				jjd.setResult(false, "添加失败！");
			}
			
			// The new id is returned even when the insert reported zero rows.
			jjd.setExtend("dsid", ds_id);
		}catch(Exception e)
		{
			jjd.setResult(false, "添加失败！");
			e.printStackTrace();
		}
		return jjd.getData();
	}

	/**
	 * 地市修改
	 * @param map
	 * @return
	 */
	public Map dsEdit(Map map)
	{
		jjd = new JspJsonData();
		
		int count = 0;
		try
		{
			// The duplicate check skips the row being edited and takes the parent from "_sjid",
			// the key getDSDetail returns as _SJID. Only MC and BZ are updated, so the parent and
			// GUID stay as they were.
			if(getJtN().queryForInt("SELECT COUNT(1) FROM T_DX_CUSTOMER_DS WHERE MC=? AND SJID=? AND DSID<>?",new Object[]{map.get("mc").toString().trim(),map.get("_sjid"),map.get("dsid")})>0){
				jjd.setResult(false, "地市名称重复");
				return jjd.getData();
			}
			count =  getJtN().update("UPDATE T_DX_CUSTOMER_DS SET MC=?,BZ=? WHERE DSID=?",new Object[]{map.get("mc").toString().trim(),map.get("bz"),map.get("dsid")});
			if(count>0){
				jjd.setResult(true, "修改成功");
			}else{
				jjd.setResult(false, "修改失败！");
			}
		}catch(Exception e)
		{
			jjd.setResult(false, "修改失败！");
			e.printStackTrace();
		}

		// The id is echoed back whether or not the update succeeded.
		jjd.setExtend("dsid", map.get("dsid"));
		
		return jjd.getData();
	}
	
	/**
	 * 删除地市，判断该地市下是否有下级地市，有则不能删除，并提示用户。
	 * @param map{ds_dsid(要删除的地市ID，多个用~分隔)}
	 * @return
	 */
	public Map dsDel(Map map)
	{
		jjd = new JspJsonData();
		
		// Ids may be joined by "~" or ","; for example "3~7" becomes ["3","7"] and the
		// placeholders become "?,?".
		String dsids = map.get("ds_dsid").toString().replace("~", ",");
		String[] ids = dsids.split(",");
		//每个地市ID一个占位符
		StringBuilder marks = new StringBuilder();
		for(int i=0;i<ids.length;i++){
			marks.append(i>0?",?":"?");
		}
		
		// The whole batch is refused if any listed id is the parent of some row, including another
		// row in the same batch.
		if(getJtN().queryForInt("SELECT COUNT(1) FROM T_DX_CUSTOMER_DS WHERE SJID IN("+marks+")",(Object[])ids)>0){
			jjd.setResult(false, "删除失败，有地市下的信息不为空，不能删除！");
		}else{
			int count = getJtN().update("DELETE FROM T_DX_CUSTOMER_DS WHERE DSID IN("+marks+")",(Object[])ids);
			// Success requires at least one deleted row per listed id; "3~7" needs a count of 2.
			if(count>=dsids.split(",").length){
				jjd.setResult(true,"删除成功！");
			}else{
				jjd.setResult(false, "删除失败！");
			}
		}

		return jjd.getData();
	}
	/**
	 * 主页上得到的地市树,树形控件用的数据
	 * @param _map{yhid} 得到哪个用户的地市树
	 */
	public List<Map> getMyDS(Map _map)
	{
		List<Map> list = null;
		// Admin sees every active row ordered by DSID, without the GUID column.
		if("admin".equals(_map.get("yhid"))){//如果是admin则有全部地市权限
			list = getJtN().queryForList("SELECT DSID,MC,SJID FROM T_DX_CUSTOMER_DS WHERE ZT_DM=1 ORDER BY DSID");
		}else{
			String dsid = "";
			try{
				dsid = getJtN().queryForObject("SELECT QXZ FROM T_ORG_YH_SJQX WHERE YHID=? AND QX_DM=1", new Object[]{_map.get("yhid")},String.class);				
			}catch(Exception e){
				dsid = "0";
			}
			if(!dsid.equals("0")){	//如果操作人员有权限，则要控制权限内容
				//得到父级地市组织的GUID与当前账号可管理的父级地市在同一条树枝上的
				List list_guid = getJtN().queryForList("SELECT GUID FROM T_DX_CUSTOMER_DS WHERE DSID IN ("+dsid+")");
				String sqltemp = "";
				for(int i=0;i<list_guid.size();i++){
					if(i>0){
						sqltemp+=" OR ";
					}
					Map map_guid = (Map)list_guid.get(i);
					// Each permitted GUID becomes a prefix match, joined with OR. GUIDs "12d" and
					// "30d" give (GUID LIKE'12d%' OR GUID LIKE'30d%').
					sqltemp+="GUID LIKE'"+map_guid.get("GUID")+"%'";
				}
				String sql = "";
				// If none of the permitted ids exist, no filter is added and all active rows are
				// returned.
				if(!sqltemp.equals("")){
					sql = "AND (" + sqltemp + ") ";
				}
				// Ordering by GUID puts every ancestor before its descendants, since a GUID sorts
				// ahead of any longer GUID it prefixes.
				list = getJtN().queryForList("SELECT DSID,MC,SJID,GUID FROM T_DX_CUSTOMER_DS WHERE ZT_DM=1 "+sql+" ORDER BY GUID");
			}else{				
				list = getJtN().queryForList("SELECT DSID,MC,SJID FROM T_DX_CUSTOMER_DS WHERE ZT_DM=1 ORDER BY DSID");
			}
		}
		return list;
	}
	/**
	 * 客户资源地市选择用的数据（树）,增加了一个所有地市的跟节点
	 * @param _map{yhid,org_yhid}
	 */
	public List<Map> getMyDSSel(Map _map)
	{
		List<Map> list = null;
		if("admin".equals(_map.get("yhid"))){//如果是admin则有全部地市权限
			// The added pseudo-root row carries only the keys "dsid" and "mc", with dsid "0"
			// standing for all regions.
			list = getJtN().queryForList("SELECT DSID,MC,SJID,GUID FROM T_DX_CUSTOMER_DS WHERE ZT_DM=1 ORDER BY GUID");
			Map map = new HashMap();
			map.put("dsid", "0");
			map.put("mc", "所有地市");
			list.add(0, map);
		}else{
			//页面上传递过来的操作人员ID
			String yhid_cx = "";
			try{
				// Prefers "org_yhid". When it is absent, toString on null throws and the code
				// falls back to "yhid". The admin test above still looks only at "yhid".
				yhid_cx = _map.get("org_yhid").toString();				
			}catch(Exception e){
				yhid_cx = _map.get("yhid").toString();				
			}
			
			String dsid = "";
			try{
				dsid = getJtN().queryForObject("SELECT QXZ FROM T_ORG_YH_SJQX WHERE YHID=? AND QX_DM=1", new Object[]{yhid_cx},String.class);	
			}catch(Exception e){
				dsid = "0";
			}
			if(!dsid.equals("0")){	//如果操作人员有权限，则要控制权限内容
				//得到父级地市组织的GUID与当前账号可管理的父级地市在同一条树枝上的
				List list_guid = getJtN().queryForList("SELECT GUID FROM T_DX_CUSTOMER_DS WHERE DSID IN ("+dsid+")");
				String sqltemp = "";
				for(int i=0;i<list_guid.size();i++){
					if(i>0){
						sqltemp+=" OR ";
					}
					Map map_guid = (Map)list_guid.get(i);
					sqltemp+="GUID LIKE'"+map_guid.get("GUID")+"%'";
				}
				String sql = "";
				if(!sqltemp.equals("")){
					sql = "AND (" + sqltemp + ") ";
				}
				list = getJtN().queryForList("SELECT DSID,MC,SJID,GUID FROM T_DX_CUSTOMER_DS WHERE ZT_DM=1 "+sql+" ORDER BY GUID");
			}else{				
				// An unrestricted non-admin gets the same list as admin, pseudo-root included.
				list = getJtN().queryForList("SELECT DSID,MC,SJID,GUID FROM T_DX_CUSTOMER_DS WHERE ZT_DM=1 ORDER BY GUID");
				Map map = new HashMap();
				map.put("dsid", "0");
				map.put("mc", "所有地市");
				list.add(0, map);
			}
		}
		return list;
	}
	
	/**
	 * 设置页面（地市列表）
	 * @param _map{yhid,page_goto}
	 * @return
	 */
	public Map getDSList(Map _map)
	{
		jjd = new JspJsonData();
		try
		{
			PageBean page = new PageBean();
			page.setPageGoto((String)_map.get("page_goto"));
			// Page size is fixed at 10, and the page number comes from "page_goto".
			page.setPageSize("10");
			
			StringBuffer sql = new StringBuffer("SELECT D.DSID,D.MC,D.CREATETIME,Y.XM AS CREATOR,D.BZ FROM T_DX_CUSTOMER_DS D,T_ORG_YH Y WHERE D.ZT_DM=1 AND Y.YHID=D.CREATOR ");
			StringBuffer sqlcount = new StringBuffer("SELECT COUNT(1)  FROM T_DX_CUSTOMER_DS D,T_ORG_YH Y WHERE D.ZT_DM=1 AND Y.YHID=D.CREATOR ");
			
			//如果不是admin则需要控制
			if(!"admin".equals(_map.get("yhid")))
			{
				//默认0,所有地市,0时就是全部
				String dsid = "";
				try{
					dsid = getJtN().queryForObject("SELECT QXZ FROM T_ORG_YH_SJQX WHERE YHID=? AND QX_DM=1", new Object[]{_map.get("yhid")},String.class);
				}catch(Exception e){
					dsid = "0";
				}
				if(!dsid.equals("0")){	
					//得到权限级的同一条树枝的地市，这样即使再多级下只要在同一条树枝上的，都能查询到
					_map.put("qxz", dsid);
					sql.append(" AND EXISTS(SELECT 1 FROM T_DX_CUSTOMER_DS P WHERE FIND_IN_SET(P.DSID,:qxz)>0 AND D.GUID LIKE CONCAT(P.GUID,'%'))");
					// The count query gets the same subtree filter, so the total matches the rows
					// that can be paged.
					sqlcount.append(" AND EXISTS(SELECT 1 FROM T_DX_CUSTOMER_DS P WHERE FIND_IN_SET(P.DSID,:qxz)>0 AND D.GUID LIKE CONCAT(P.GUID,'%'))");
				}				
			}
			
			page.setSql(sql.toString());
			page.setCountSql(sqlcount.toString());
			page.setNamedParameters(_map);

			List _list = Db.getPageData(page);
			
			jjd.setGrid("table_list", _list, page);
		}catch(Exception e)
		{
			e.printStackTrace();			
		}
		return jjd.getData();
	}
	
	/**
	 * 设置页面（地市弹出框内列表）
	 * @param _map{yhid,dsid,page_goto}
	 * @return
	 */
	public Map getDSBySJID(Map _map)
	{
		jjd = new JspJsonData();
		try
		{
			// Lists the direct children of this id; "0" means top-level rows.
			String dsid = _map.get("dsid").toString();
			
			PageBean page = new PageBean();
			page.setPageGoto((String)_map.get("page_goto"));
			page.setPageSize("10");
			
			StringBuffer sql = new StringBuffer("SELECT D.DSID,D.MC,D.CREATETIME,Y.XM AS CREATOR,D.BZ FROM T_DX_CUSTOMER_DS D,T_ORG_YH Y WHERE D.ZT_DM=1 AND Y.YHID=D.CREATOR AND D.SJID=:dsid");
			StringBuffer sqlcount = new StringBuffer("SELECT COUNT(1) FROM T_DX_CUSTOMER_DS D,T_ORG_YH Y WHERE D.ZT_DM=1 AND Y.YHID=D.CREATOR AND D.SJID=:dsid");
			
			//如果不是admin则需要控制
			if(!"admin".equals(_map.get("yhid")))
			{
				
				String _dsid = "";
				try{
					// Same scope lookup as elsewhere, though QX_DM is compared with the string
					// '1'.
					_dsid = getJtN().queryForObject("SELECT QXZ FROM T_ORG_YH_SJQX WHERE QX_DM='1' AND YHID=?",new Object[]{_map.get("yhid")},String.class);
				}catch(Exception e){
					_dsid = "0";
				}
				if(!_dsid.equals("0")){			
					// At the root, a restricted user sees the permitted regions themselves rather
					// than the top-level rows. Below the root, no scope filter is applied.
					if(dsid.equals("0")){	//权限级跟节点下的
						_map.put("qxz", _dsid);
						sql = new StringBuffer("SELECT D.DSID,D.MC,D.CREATETIME,Y.XM AS CREATOR,D.BZ FROM T_DX_CUSTOMER_DS D,T_ORG_YH Y WHERE D.ZT_DM=1 AND Y.YHID=D.CREATOR AND FIND_IN_SET(D.DSID,:qxz)>0");
						sqlcount = new StringBuffer("SELECT COUNT(1) FROM T_DX_CUSTOMER_DS D,T_ORG_YH Y WHERE D.ZT_DM=1 AND Y.YHID=D.CREATOR AND FIND_IN_SET(D.DSID,:qxz)>0");
					}
				}
			}
			// ORDER BY goes only on the data query; the count query needs none.
			sql.append(" ORDER BY D.DSID");
			
			page.setSql(sql.toString());
			page.setCountSql(sqlcount.toString());
			page.setNamedParameters(_map);

			List _list = Db.getPageData(page);
			
			jjd.setGrid("table_list", _list, page);
		}catch(Exception e)
		{
			e.printStackTrace();			
		}
		return jjd.getData();
	}
	
	/**
	 * 得到某个地市信息
	 * @param dsid要得到的地市ID
	 * @return
	 */
	public Map getDSDetail(String  dsid)
	{
		jjd = new JspJsonData();
		// SJID is aliased _SJID so the form posts it back under the key dsEdit reads.
		Map map = getJtN().queryForMap("SELECT DSID,SJID AS _SJID,MC,CREATETIME,BZ FROM T_DX_CUSTOMER_DS WHERE DSID=?",new Object[]{dsid});
		
		jjd.setForm(map);
		
		return jjd.getData();
	}
	
	
	/**
	 * 类别查询,页面上用的并且要控制权限
	 * @param _map{yhid,org_yhid}
	 */
	public List<Map> getMyDS_LB(Map _map)
	{
		List<Map> list = new ArrayList();
		
		//页面上传递过来的操作人员ID
		String yhid_cx = "";
		try{
			yhid_cx = _map.get("org_yhid").toString();				
		}catch(Exception e){
			yhid_cx = _map.get("yhid").toString();				
		}

		//主账号为''时，直接返回所有地市
		if(yhid_cx.equals("")){
			Map map = new HashMap();
			map.put("DSID", "0");
			map.put("MC", "所有地市");
			list.add(map);
			return list;
		}
		
		String dsid = "";
		try{
			dsid = getJtN().queryForObject("SELECT QXZ FROM T_ORG_YH_SJQX WHERE YHID=? AND QX_DM=1", new Object[]{yhid_cx},String.class);	
		}catch(Exception e){
			dsid = "0";
		}
		// Builds the same GUID prefix filter as getMyDS for a restricted user.
		if(!dsid.equals("0")){	//如果操作人员有权限，则要控制权限内容
			//得到父级地市组织的GUID与当前账号可管理的父级地市在同一条树枝上的
			List list_guid = getJtN().queryForList("SELECT GUID FROM T_DX_CUSTOMER_DS WHERE DSID IN ("+dsid+")");
			String sqltemp = "";
			for(int i=0;i<list_guid.size();i++){
				if(i>0){
					sqltemp+=" OR ";
				}
				Map map_guid = (Map)list_guid.get(i);
				sqltemp+="GUID LIKE'"+map_guid.get("GUID")+"%'";
			}
			String sql = "";
			if(!sqltemp.equals("")){
				sql = "AND (" + sqltemp + ") ";
			}
			list = getJtN().queryForList("SELECT DSID,MC,SJID,GUID FROM T_DX_CUSTOMER_DS WHERE ZT_DM=1 "+sql+" ORDER BY GUID");
		}else{				
			// An unrestricted user gets only the pseudo-row, keyed "DSID"/"MC", and not the full
			// list.
			Map map = new HashMap();
			map.put("DSID", "0");
			map.put("MC", "所有地市");
			list.add(map);
			return list;
		}
		
		return list;
	}
	
	
	
	/**
	 * Same branching as getMyDSSel, but the id column is aliased DM and the pseudo-root uses the
	 * keys "DM" and "MC".
	 */
	public List<Map> getMyDSSelDM(Map _map)
	{
		List<Map> list = null;
		if("admin".equals(_map.get("yhid"))){//如果是admin则有全部地市权限
			list = getJtN().queryForList("SELECT DSID AS DM,MC,SJID,GUID FROM T_DX_CUSTOMER_DS WHERE ZT_DM=1 ORDER BY GUID");
			Map map = new HashMap();
			map.put("DM", "0");
			map.put("MC", "所有地市");
			list.add(0, map);
		}else{
			//页面上传递过来的操作人员ID
			String yhid_cx = "";
			try{
				yhid_cx = _map.get("org_yhid").toString();				
			}catch(Exception e){
				yhid_cx = _map.get("yhid").toString();				
			}
			
			String dsid = "";
			try{
				dsid = getJtN().queryForObject("SELECT QXZ FROM T_ORG_YH_SJQX WHERE YHID=? AND QX_DM=1", new Object[]{yhid_cx},String.class);	
			}catch(Exception e){
				dsid = "0";
			}
			if(!dsid.equals("0")){	//如果操作人员有权限，则要控制权限内容
				//得到父级地市组织的GUID与当前账号可管理的父级地市在同一条树枝上的
				List list_guid = getJtN().queryForList("SELECT GUID FROM T_DX_CUSTOMER_DS WHERE DSID IN ("+dsid+")");
				String sqltemp = "";
				for(int i=0;i<list_guid.size();i++){
					if(i>0){
						sqltemp+=" OR ";
					}
					Map map_guid = (Map)list_guid.get(i);
					sqltemp+="GUID LIKE'"+map_guid.get("GUID")+"%'";
				}
				String sql = "";
				if(!sqltemp.equals("")){
					sql = "AND (" + sqltemp + ") ";
				}
				list = getJtN().queryForList("SELECT DSID AS DM,MC,SJID,GUID FROM T_DX_CUSTOMER_DS WHERE ZT_DM=1 "+sql+" ORDER BY GUID");
			}else{				
				list = getJtN().queryForList("SELECT DSID AS DM,MC,SJID,GUID FROM T_DX_CUSTOMER_DS WHERE ZT_DM=1 ORDER BY GUID");
				Map map = new HashMap();
				map.put("DM", "0");
				map.put("MC", "所有地市");
				list.add(0, map);
			}
		}
		return list;
	}
}
