/*
 * Reads address-book data for tree views and builds a filtered customer list. The tree queries
 * return rows with the same columns (guid, sjid, mc, lx_dm, lxid, xh). Groups are marked '201'
 * under parent '0', and contacts are marked '204' under their group id, so one view can nest them.
 * getKhTree takes its filter strings from the map given to the constructor but takes the user id
 * from its own argument. It builds the SQL text and the matching parameter list in step. Every
 * query goes through getJtN from BaseUtil.
 */
package mivovan.ict.dx.org;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mivovan.ict.util.BaseUtil;
import mivovan.ict.util.JspJsonData;
import mivovan.ict.util.LogItem;
import mivovan.ict.util.SysPara;

/**
 * Builds the public and private address-book trees and the filtered customer list. The mapin
 * reference is kept as is, so entries the caller adds to it after construction are still seen by
 * getKhTree.
 */
public class Ab  extends BaseUtil  {
	JspJsonData jjd;
	LogItem logItem;
	String yhid;
	/**
	 * This is the same object the constructor received, and getKhTree reads dsstr, hystr, lbstr
	 * and khstr from it rather than from its own argument.
	 */
	Map map;
	public Ab(Map mapin){
	   jjd=new JspJsonData();
	   logItem=new LogItem();
	   // yhid is read once here, so a later change to the map's yhid does not reach this field or
	   // logItem.
	   yhid=(String)mapin.get("yhid");
	   logItem.setYhid(yhid);
	   logItem.setClassName(getClass().getName());
	   map=mapin;
	}
	/**
	 * This constructor leaves jjd, logItem, yhid and map null. getKhTree needs map, so it must be
	 * called on an instance built with the Map constructor.
	 */
	public Ab(){
	
	}
	
	
	
	
	/**
	 * 查询所有公共通讯录组及联系人列表
	 * @param yhid  用户id
	 * @return
	 */
	public List getPubTree(String yhid){
		String db_type="";
		try{
			// Any failure while reading the database type falls back to MySQL syntax.
			db_type= SysPara.getDbType();
		}catch(Exception e){
			db_type="mysql";
		}
		// The list stays null when the count is zero or the type is none of mysql, sqlserver or
		// oracle, so callers get null rather than an empty list.
		List list=null;
		if(db_type.equals("mysql")){
		  // The three branches differ only in how xm and sjhm are joined into mc: CONCAT for
		  // MySQL, + for SQL Server and || for Oracle. Public groups (lb_lx=0) get sjid '0', and
		  // active public contacts (zt_dm=0) get their group id sszb as sjid. The same union is
		  // counted first so that an empty result yields null.
		  if(this.getJtN().queryForInt("select count(1) from (select guid,'0' as sjid,lb_mc as mc,'201' as lx_dm,guid as lxid,'0'as xh from t_ab_lb where lb_lx=0  union "
		    		+ "select guid,sszb as sjid,concat(xm,'-',sjhm) as mc,'204' as lx_dm,guid as lxid,'0' as xh from t_ab_mx where zt_dm=0) t")>0){
			   list=this.getJtN().queryForList("select guid,'0' as sjid,lb_mc as mc,'201' as lx_dm,guid as lxid,'0'as xh from t_ab_lb where lb_lx=0  union "
			    		+ "select guid,sszb as sjid,concat(xm,'-',sjhm) as mc,'204' as lx_dm,guid as lxid,'0' as xh from t_ab_mx where zt_dm=0");
		   }
		   
		}else if(db_type.equals("sqlserver")){
			 if(this.getJtN().queryForInt("select count(1) from (select guid,'0' as sjid,lb_mc as mc,'201' as lx_dm,guid as lxid,'0'as xh from t_ab_lb where lb_lx=0  union "
			    		+ "select guid,sszb as sjid,xm+'-'+sjhm as mc,'204' as lx_dm,guid as lxid,'0' as xh from t_ab_mx where zt_dm=0) t")>0){
				   list=this.getJtN().queryForList("select guid,'0' as sjid,lb_mc as mc,'201' as lx_dm,guid as lxid,'0'as xh from t_ab_lb where lb_lx=0  union "
				    		+ "select guid,sszb as sjid,xm+'-'+sjhm as mc,'204' as lx_dm,guid as lxid,'0' as xh from t_ab_mx where zt_dm=0");
			   }
			   
		}else if(db_type.equals("oracle")){
			if(this.getJtN().queryForInt("select count(1) from (select guid,'0' as sjid,lb_mc as mc,'201' as lx_dm,guid as lxid,'0'as xh from t_ab_lb where lb_lx=0  union "
		    		+ "select guid,sszb as sjid,xm||'-'||sjhm as mc,'204' as lx_dm,guid as lxid,'0' as xh from t_ab_mx where zt_dm=0) t")>0){
			   list=this.getJtN().queryForList("select guid,'0' as sjid,lb_mc as mc,'201' as lx_dm,guid as lxid,'0'as xh from t_ab_lb where lb_lx=0  union "
			    		+ "select guid,sszb as sjid,xm||'-'||sjhm as mc,'204' as lx_dm,guid as lxid,'0' as xh from t_ab_mx where zt_dm=0");
		   }
		}
		
		return list;
	}
	/**
	 * 查询该组下的所有联系人手机号
	 * @param lbid  组id
	 * @return
	 */
	public List getMobile(String lbid){
		List list=null;
		// Returns null when the group has no contacts with ZT_DM=0; otherwise it returns one row
		// per contact with the column SJHM.
		if(this.getJtN().queryForInt("SELECT COUNT(1) FROM T_AB_MX WHERE ZT_DM=0 AND  SSZB=?",new Object[]{lbid})>0){
			   list=this.getJtN().queryForList("SELECT SJHM FROM T_AB_MX WHERE ZT_DM=0 AND  SSZB=?",new Object[]{lbid});
		   }
		return list;
	}
	/**
	 * 查询该组的名字
	 * @param lbid  组id
	 * @return
	 */
	public String getZBName(String lbid){
		String name="";
		// Counting first keeps the name as "" when no public group (LB_LX=0) has this id.
		if(this.getJtN().queryForInt("SELECT COUNT(1) FROM T_AB_LB WHERE LB_LX=0 AND  GUID=?",new Object[]{lbid})>0){
			   name=this.getJtN().queryForObject("SELECT LB_MC FROM T_AB_LB WHERE LB_LX=0 AND  GUID=?",new Object[]{lbid},String.class);
		   }
		return name;
	}

	/**
	 * 查询所有公共通讯录组
	 * @param yhid  用户id
	 * @return
	 */
	public List getPubZBTree(String yhid){
		List list=null;
		// Returns only public groups, with the same columns as getPubTree, and null when there are
		// none.
		if(this.getJtN().queryForInt("select count(1) from (select guid,'0' as sjid,lb_mc as mc,'201' as lx_dm,guid as lxid,'0'as xh from t_ab_lb where lb_lx=0 ) t")>0){
			   list=this.getJtN().queryForList("select guid,'0' as sjid,lb_mc as mc,'201' as lx_dm,guid as lxid,'0'as xh from t_ab_lb where lb_lx=0");
		   }
		return list;
	}
	
	/**
	 * 查询该用户的私有通讯录组及联系人
	 * @param yhid 通讯录 用户id
	 * @return
	 */
	public List getPriTree(String yhid){
		String db_type="";
		try{
			db_type= SysPara.getDbType();
		}catch(Exception e){
			db_type="mysql";
		}
		// Unlike getPubTree, there is no count check, so an empty query result is returned as a
		// list. The result is null only for an unrecognised database type.
		List list=null;
		if(db_type.equals("mysql")){
			// Private rows are lb_lx=1 groups and zt_dm=1 contacts, both filtered by owner. yhid
			// is bound twice, once for each placeholder.
			list=this.getJtN().queryForList("select guid,'0' as sjid,lb_mc as mc,'201' as lx_dm,guid as lxid,'0'as xh from t_ab_lb where lb_lx=1 and yhid=?  union "
		    		+ "select guid,sszb as sjid,concat(xm,'-',sjhm) as mc,'204' as lx_dm,guid as lxid,'0' as xh from t_ab_mx where zt_dm=1 and yhid=?",new Object[]{yhid,yhid});
		}else if(db_type.equals("sqlserver")){
			list=this.getJtN().queryForList("select guid,'0' as sjid,lb_mc as mc,'201' as lx_dm,guid as lxid,'0'as xh from t_ab_lb where lb_lx=1 and yhid=?  union "
		    		+ "select guid,sszb as sjid,xm+'-'+sjhm as mc,'204' as lx_dm,guid as lxid,'0' as xh from t_ab_mx where zt_dm=1 and yhid=?",new Object[]{yhid,yhid});
		}else if(db_type.equals("oracle")){
			list=this.getJtN().queryForList("select guid,'0' as sjid,lb_mc as mc,'201' as lx_dm,guid as lxid,'0'as xh from t_ab_lb where lb_lx=1 and yhid=?  union "
		    		+ "select guid,sszb as sjid,xm||'-'||sjhm as mc,'204' as lx_dm,guid as lxid,'0' as xh from t_ab_mx where zt_dm=1 and yhid=?",new Object[]{yhid,yhid});
		}
		return list;
	}
	
	/**
	 * 查询客户族、行业、人员类别等
	 * @param _map 包含用户id(yhid)
	 */
	public List<Map> getKhTree(Map _map){
		List<Map> list=null;
		// cxtj collects the WHERE filters, and mcSql builds the MC column. The CONCAT opened here
		// is closed after all filters are added.
		StringBuffer cxtj=new StringBuffer();
		StringBuffer mcSql=new StringBuffer();
		// inParams fills this list in the same order that the IN clauses are appended to cxtj, so
		// the nth ? is bound to the nth value.
		List<Object> args=new ArrayList<Object>();
		String dsstr=map.get("dsstr").toString();
		if(dsstr==null||dsstr.trim().equals("")){
			mcSql.append(" CONCAT(a.mc,'-',a.mobile ");
		}else{
			// Strips the "ds" prefix from each id. For example, "ds3,ds5" becomes "3,5", which
			// yields "?,?" with "3" and "5" bound.
			dsstr=dsstr.replaceAll("ds", "");
			cxtj.append(" and a.dsid in( "+inParams(dsstr,args)+") ");
			// A ds filter adds the joined b.mc to the label, and the hy and lb filters below add
			// c.mc and d.mc in turn; khstr adds no column. For example, with ds and lb set the
			// label is CONCAT(a.mc,'-',a.mobile,'-',b.mc ,'-',d.mc ) AS MC.
			mcSql.append(" CONCAT(a.mc,'-',a.mobile,'-',b.mc "); 
		}
		String hystr=map.get("hystr").toString();
		if(hystr==null||hystr.trim().equals("")){
		}else{
			hystr=hystr.replaceAll("hy", "");
			cxtj.append(" and a.hyid in( "+inParams(hystr,args)+") ");
			mcSql.append(" ,'-',c.mc "); 
		}
		
		String lbstr=map.get("lbstr").toString();
		if(lbstr==null||lbstr.trim().equals("")){
		}else{
			lbstr=lbstr.replaceAll("lb", "");
			cxtj.append(" and a.lbid in( "+inParams(lbstr,args)+") ");
			mcSql.append(" ,'-',d.mc "); 
		}
		String khstr=map.get("khstr").toString();
		if(khstr==null||khstr.trim().equals("")){
		}else{
			khstr=khstr.replaceAll("kh", "");
			cxtj.append(" and a.khid in( "+inParams(khstr,args)+") ");
		}
		mcSql.append(" ) AS MC, ");
		String dx_khz_qx="";
		try{
			dx_khz_qx=SysPara.getValue("dx_khz_qx");
		}catch(Exception e){
			dx_khz_qx="";
		}
		// The restriction applies only to non-admin users, and only when the dx_khz_qx setting
		// contains "4". A setting that cannot be read counts as empty and lifts the restriction.
		if(!"admin".equals(_map.get("yhid"))&&dx_khz_qx.indexOf("4")>=0){
			//客户组权限
	    	String khid="";
	    	try{
	    		// Any exception from this lookup, including a missing row, sets khid to "0".
	    		khid=this.getJtN().queryForObject("SELECT QXZ FROM T_ORG_YH_SJQX WHERE YHID=? AND QX_DM=4", new Object[]{_map.get("yhid")},String.class);
	    	}catch(Exception e){
	    		khid="0";
	    	}
			// QXZ "0" means no customer restriction and runs the same query as the unrestricted
			// branch. Any other value is placed into the khid IN list exactly as stored, outside
			// the bound arguments.
			if(khid.equals("0")){
				list=this.getJtN().queryForList(" SELECT	a.KHID, "+mcSql+" 0 AS SJID  "
						+ " FROM  "
						+ " t_dx_customer a  LEFT JOIN t_dx_customer_ds b ON a.dsid=b.dsid  "
						+ " LEFT JOIN t_dx_customer_hy c ON a.hyid=c.hyid "
						+ "     LEFT JOIN t_dx_customer_rylb d ON a.lbid=d.lbid "
						+ " WHERE a.zt_dm=1 AND a.mobile IS NOT NULL "+cxtj+" ORDER BY a.khid ",
						args.toArray()
						);
			}else{
				list=this.getJtN().queryForList(" SELECT	a.KHID, "+mcSql+" 0 AS SJID "
						+ " FROM  "
						+ " t_dx_customer a  LEFT JOIN t_dx_customer_ds b ON a.dsid=b.dsid  "
						+ " LEFT JOIN t_dx_customer_hy c ON a.hyid=c.hyid "
						+ "     LEFT JOIN t_dx_customer_rylb d ON a.lbid=d.lbid "
						+ " WHERE a.zt_dm=1 AND a.mobile IS NOT NULL and khid in("+khid+") "+cxtj+" ORDER BY a.khid ",
						args.toArray()
						);
			}
		}else{
			// Covers admin, or a dx_khz_qx without "4". It returns every customer with zt_dm=1 and
			// a mobile number that matches the filters.
			list=this.getJtN().queryForList(" SELECT	a.KHID, "+mcSql+" 0 AS SJID  "
					+ " FROM  "
					+ " t_dx_customer a  LEFT JOIN t_dx_customer_ds b ON a.dsid=b.dsid  "
					+ " LEFT JOIN t_dx_customer_hy c ON a.hyid=c.hyid "
					+ "     LEFT JOIN t_dx_customer_rylb d ON a.lbid=d.lbid "
					+ " WHERE a.zt_dm=1 AND a.mobile IS NOT NULL "+cxtj+" ORDER BY a.khid ",
					args.toArray()
					);
		}
		return list;
	}
	
	/**
	 * 把逗号分隔的id串转换为占位符，并把各id依次加入参数列表
	 */
	private String inParams(String ids,List<Object> args){
		StringBuffer marks=new StringBuffer();
		// Adds one ? per comma-separated piece and trims each piece before binding. For example,
		// "3, 5" yields "?,?" and adds "3" and "5" to args; duplicates stay as separate
		// placeholders.
		for(String id:ids.split(",")){
			if(marks.length()>0){
				marks.append(",");
			}
			marks.append("?");
			args.add(id.trim());
		}
		return marks.toString();
	}
}
