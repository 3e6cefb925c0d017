/*
 * Loads organisation tree nodes from t_org_tree and resolves phone numbers or user ids to display
 * names. getTreeInfo returns the whole tree for admin or for users whose scope value of type 303
 * is "0". For other scoped users it returns only the nodes under their department, with that
 * department's own node first. The px_org setting switches to an order that uses per-user ranks
 * from t_org_yh_px. getName and getNameMap derive a department name by cutting sjbmid at the first
 * "_" and looking that id up as a '201' node.
 */
package mivovan.ict.dx.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mivovan.ict.base.org.Org;
import mivovan.ict.util.BaseUtil;
import mivovan.ict.util.SysPara;

/**
 * 查询树形菜单相关属性
 *
 */
public class OrgTree extends BaseUtil {
	
	public List<Map> getTreeInfo(String yhid,String lx_dm){
		List<Map> list=null;
		StringBuffer sql=new StringBuffer("select * from t_org_tree  where zt_dm=1");
		// In this sorted variant, nodes without a rank row get pxxh 10000, so within each sjid
		// they sort after any sibling whose rank is below 10000.
		StringBuffer sql_px=new StringBuffer("select a.guid,a.sjid,a.lx_dm,a.sjbmid,a.mc,a.lxid,a.py,a.xh,ifnull(pxxh,10000) as pxxh "
				+ " from t_org_tree a left outer join t_org_yh_px b on a.lxid=b.yhid where a.zt_dm=1");
		List<Object> args=new ArrayList<Object>();
		if(lx_dm!=null&&!lx_dm.trim().equals("")){
			sql.append(" and lx_dm=?");
			sql_px.append(" and a.lx_dm=?");
			args.add(lx_dm);
		}
		sql.append(" order by sjid,xh,guid+1");
		sql_px.append("  order by sjid,pxxh,xh,guid+1");
		String bmid="";
		String px_org="";
		try{
			// Any failure while reading px_org selects the plain order.
			px_org=SysPara.getValue("px_org");
		}catch(Exception e){
			px_org="false";
		}
		if(yhid.equals("admin")){
			// admin reads the whole tree through getJtA rather than getJtN.
			list=this.getJtA().queryForList("true".equals(px_org)?sql_px.toString():sql.toString(),args.toArray());
		}else{
			// When there is no t_org_yh_kz row of type 303, list stays null for a non-admin user.
			List<Map> _list= this.getJtN().queryForList("select kzz from t_org_yh_kz where yhid=? and kz_dm=303",new Object[]{yhid});
			if(_list.size()>0){
				bmid=(String)_list.get(0).get("kzz");
				// A scope value of "0" means no department limit and gives the same full tree as
				// admin.
				if("0".equals(bmid)){
					list=this.getJtA().queryForList("true".equals(px_org)?sql_px.toString():sql.toString(),args.toArray());
				}else{
					String children=new Org().getChildrenByBmid(bmid);
					List<Object> bmArgs=new ArrayList<Object>();
					// Placeholders and values are built in SQL order: children for sjbmid, then
					// bmid for the trailing ?, then children again for lxid, then lx_dm. For
					// example, children "a,b" gives sjbmid in(?,?,?) or lxid in(?,?), bound to a,
					// b, bmid, a, b.
					String sjbm_marks=inParams(children,bmArgs);
					bmArgs.add(bmid);
					String lx_marks=inParams(children,bmArgs);
					sql=new StringBuffer("select * from t_org_tree  where (sjbmid in("+sjbm_marks+",?) or lxid in("+lx_marks+"))"+" and zt_dm=1 ");
					sql_px=new StringBuffer("select a.*,ifnull(pxxh,10000) as pxxh from t_org_tree  a left outer join t_org_yh_px b on a.lxid=b.yhid where (sjbmid in("+sjbm_marks+",?) or lxid in("+lx_marks+"))"+" and zt_dm=1 ");
					if(lx_dm!=null&&!lx_dm.trim().equals("")){
						sql.append(" and lx_dm=?");
						sql_px.append(" and a.lx_dm=?");
						bmArgs.add(lx_dm);
					}
					sql.append(" order by sjid,xh,guid+1");
					sql_px.append(" order by sjid,pxxh,xh,guid+1");
					list= this.getJtN().queryForList("true".equals(px_org)?sql_px.toString():sql.toString(),bmArgs.toArray());
					// The scoped department's own node is inserted at index 0, ahead of the rows
					// under it.
					list.add(0,this.getJtN().queryForMap("select * from t_org_tree  where lxid=?",new Object[]{bmid}));
				}
			}
		}
		
		return list;

	}
	
	private String inParams(String ids,List<Object> args){
		StringBuffer marks=new StringBuffer();
		// Limit -1 keeps trailing empty pieces, and values are not trimmed, unlike Ab.inParams.
		// For example, "a,b," gives "?,?,?" with "" as the third value.
		for(String id:ids.split(",",-1)){
			if(marks.length()>0){
				marks.append(",");
			}
			marks.append("?");
			args.add(id);
		}
		return marks.toString();
	}
	
	public String getChildrenByYhid(String sjbmid){
	    StringBuffer yhList=new StringBuffer();
	    // Returns the ids of user ('204') nodes under sjbmid as a quoted list, with sjbmid placed
	    // directly inside the quotes. For example, rows u1 and u2 give 'u1','u2'. replaceFirst
	    // drops the leading comma, and no rows give "".
	    List<Map> list = this.getJtN().queryForList("select lxid from t_org_tree where  lx_dm='204'and sjbmid in('"+sjbmid+"') and zt_dm=1");
		for(Map map:list){
			yhList.append(",'"+map.get("lxid")+"'");
		}
		return yhList.toString().replaceFirst(",", "");
	}
	
	public Map getName(String phone){
		Map map =null;
		String dx_khz_qx="";
		try{
			dx_khz_qx=SysPara.getValue("dx_khz_qx");
		}catch(Exception e){
			dx_khz_qx="";
		}
		// Sources are tried in order: organisation users by SJ, then address-book contacts by
		// SJHM, then customers by MOBILE. Customers are searched only when dx_khz_qx is non-empty.
		// The first source with a count match wins, and null is returned when none match.
		if(this.getJtN().queryForInt("SELECT COUNT(1) FROM T_ORG_YH WHERE SJ=?",new Object[]{phone})>0){
			List list=this.getJtN().queryForList("SELECT T.MC,T.SJBMID FROM T_ORG_YH Y,T_ORG_TREE T WHERE T.LX_DM='204' AND T.LXID=Y.YHID AND Y.SJ=?", new Object[]{phone});
			if(list.size()>0){
				map=(Map)list.get(0);
				String bmid=map.get("sjbmid").toString();
				// The part of sjbmid before the first "_" is taken as the department lxid. For
				// example, "12_3" gives "12".
				if(bmid.indexOf("_")>-1){
					bmid=bmid.substring(0,bmid.indexOf("_"));
				}
				map.put("bmname", this.getJtN().queryForObject("SELECT MC FROM T_ORG_TREE WHERE LX_DM='201' AND LXID=?",new Object[]{bmid},String.class));
			}
		}else if(this.getJtN().queryForInt("SELECT COUNT(1) FROM T_AB_MX WHERE SJHM=?",new Object[]{phone})>0){
			List list=this.getJtN().queryForList("SELECT A.XM,B.LB_MC FROM T_AB_MX A,T_AB_LB B WHERE A.SSZB=B.GUID AND SJHM=?",new Object[]{phone});
			if(list.size()>0){
				map=(Map)list.get(0);
				// Address-book matches copy the group name into bmname and the contact name into
				// mc, so callers read the same keys as for organisation users.
				String bm=map.get("LB_MC").toString();
				String yh=map.get("XM").toString();
				map.put("bmname", bm);
				map.put("mc", yh);
			}
		}else if(!dx_khz_qx.equals("")&&this.getJtN().queryForInt("SELECT COUNT(1) FROM T_DX_CUSTOMER WHERE MOBILE=?",new Object[]{phone})>0){
			List list=this.getJtN().queryForList("SELECT MC FROM T_DX_CUSTOMER WHERE MOBILE=?", new Object[]{phone});
			if(list.size()>0){
				map=(Map)list.get(0);
				String mc=map.get("MC").toString();
				// Customers have no department, so bmname is set to "".
				map.put("bmname", "");
				map.put("mc", mc);
			}
		}
		return map;
	}
	
	public Map getNameMap(String yhid){
		Map map =null;
		// admin gets fixed labels for both names instead of a query.
		if(yhid.equals("admin")){
			map=new HashMap();
			map.put("bmname", "系统管理员");
			map.put("yhname", "系统管理员");
		}else{
			List list=this.getJtN().queryForList("SELECT T.MC,T.SJBMID,Y.SJ FROM T_ORG_YH Y,T_ORG_TREE T WHERE T.LX_DM='204' AND T.LXID=Y.YHID AND Y.YHID=?", new Object[]{yhid});
			// Returns null when yhid has no '204' node. Otherwise the row gains bmname and yhname,
			// with yhname copied from mc.
			if(list.size()>0){
				map=(Map)list.get(0);
				String bmid=map.get("sjbmid").toString();
				if(bmid.indexOf("_")>-1){
					bmid=bmid.substring(0,bmid.indexOf("_"));
				}
				//获取单位名称
				map.put("bmname", this.getJtN().queryForObject("SELECT MC FROM T_ORG_TREE WHERE LX_DM='201' AND LXID=?",new Object[]{bmid},String.class));
				//获取用户名称
				map.put("yhname", map.get("mc"));
			}
		}
		return map;
	}

}
