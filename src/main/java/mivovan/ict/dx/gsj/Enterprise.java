/*
 * Serves paged enterprise search and single-record lookup over the V_ENTERINFO view. The search
 * builds a data query and a count query with the same optional filters and hands both, with named
 * parameters, to DbWeb for paging. The results come back as a map from JspJsonData.
 */
package mivovan.ict.dx.gsj;

import java.util.List;
import java.util.Map;

import mivovan.ict.bean.PageBean;
import mivovan.ict.util.BaseUtil;
import mivovan.ict.util.DbWeb;
import mivovan.ict.util.JspJsonData;
import mivovan.ict.util.LogItem;

public class Enterprise extends BaseUtil {
	JspJsonData jjd;
	LogItem logItem = new LogItem();

	public Enterprise(){
		logItem.setClassName(this.getClass().getName());
	}
		
	/**
	 * Mutates the caller's map by wrapping the name and zch values in % wildcards, then uses that
	 * same map as the named parameters. The jjd field is replaced on each call, so one instance
	 * should serve one call at a time.
	 */
	public Map getEnterpriseList(Map map ){
		jjd = new JspJsonData();
		PageBean page = new PageBean(); 
		page.setPageGoto((String) map.get("page_goto"));
		page.setPageSize("10");
		List _list=null;
		try{
			
			// "WHERE 1=1" lets each optional filter simply append " AND ...".
			StringBuffer sql=new StringBuffer("SELECT * FROM V_ENTERINFO WHERE 1=1");
			StringBuffer sqlcount=new StringBuffer("SELECT COUNT(1) FROM V_ENTERINFO WHERE 1=1");
			
			if(map.get("name") !=null && !map.get("name").toString().trim().equals("")){
				//模糊查询条件，以命名参数传入
				String name=map.get("name").toString();
				// For example, name "abc" becomes "%abc%". The blank check trims the value but the
				// stored value does not, so "  abc" becomes "%  abc%".
				map.put("name", "%"+name+"%");
				sql.append(" AND ENTNAME LIKE :name");
				sqlcount.append(" AND ENTNAME LIKE :name");
			}
			if(map.get("zch") !=null && !map.get("zch").toString().trim().equals("")){
				String zch=map.get("zch").toString();
				map.put("zch", "%"+zch+"%");
				sql.append(" AND REGNO LIKE :zch");
				sqlcount.append(" AND REGNO LIKE :zch");
			}
			
			page.setNamedParameters(map);
			page.setSql(sql.toString());
			System.out.println("-------------------"+sql.toString());
			System.out.println(sqlcount.toString());
			page.setCountSql(sqlcount.toString());
			
			_list=DbWeb.getPageData(page);
		
		}catch(Exception e){
			jjd.setResult(false, "查询失败！");
			e.printStackTrace();
		}
		if(_list!=null){
			jjd.setGrid("table_list",_list,page);
		}
		return jjd.getData();
	}
	
	public Map getEnterprise(String regno){
		return DbWeb.getJtN().queryForMap("SELECT * FROM V_ENTERINFO WHERE REGNO=? ", new Object[]{regno});
	}
	
}
