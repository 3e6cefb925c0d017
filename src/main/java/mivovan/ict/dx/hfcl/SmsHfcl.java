/*
 * Handles the maintenance actions for SMS reply rules stored in table t_sms_hfcl: list, filtered
 * query, create, update, soft delete, detail view and an expression test. Each instance wraps one
 * request's parameter map and the user id yhid, and most actions use the organisation id zzid that
 * Cache gives for that user to limit rows to that organisation. Every public method writes its
 * outcome (a grid, a form, or a result flag with a message) into the shared jjd object and returns
 * jjd.getData(). Create and update first pass checkRuleCfg, then write the table and pass the same
 * change to SmsHfclYewuTool. Delete sets zt_dm to 0 and removes only the guids the organisation
 * owns from SmsHfclYewuTool.
 */
package mivovan.ict.dx.hfcl;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

import mivovan.ict.bean.PageBean;
import mivovan.ict.exception.ServiceException;
import mivovan.ict.util.BaseUtil;
import mivovan.ict.util.Db;
import mivovan.ict.util.Guid;
import mivovan.ict.util.JspJsonData;
import mivovan.ict.util.cache.Cache;

/**
 * <h3>功能描述:</h3>
 * <p>短信回复处理规则业务类</p>
 */
public class SmsHfcl extends BaseUtil {
	/**
	 * Collects the response for this instance only, so each request needs a new SmsHfcl to keep
	 * results apart.
	 */
	JspJsonData jjd = new JspJsonData();
	String yhid;
	/**
	 * Request parameters; methods add keys such as cx_*_like, guid, cjsj, zt_dm and zzid to it,
	 * then pass it whole as named parameters or as the values to insert or update.
	 */
	Map map;
	public SmsHfcl(Map mapIn) {
		this.yhid = (String) mapIn.get("yhid");
		this.map = mapIn;
	}

	/**
	 * <p>[查询规则列表]</p>
	 * 
	 * @return Map
	 */
	public Map listRule() {
		// zt_dm=1 selects active rows; deleteRule sets zt_dm to 0 instead of removing rows.
		String zzid = (String) Cache.getUserInfo(yhid, "zzid");
		String sWhereStr = new StringBuilder(
                " where zt_dm=1 and zzid='").append(zzid).append("'").toString();

		try {
			PageBean page = new PageBean();
            page.setPageGoto((String) map.get("page_goto"));
            // page_goto comes from the request, and the page size is fixed at 10 rows.
            page.setPageSize("10");
            page.setSql(new StringBuilder("select * from t_sms_hfcl").append(sWhereStr).toString());
            page.setCountSql(new StringBuilder("select count(*) from t_sms_hfcl").append(sWhereStr).toString());
            page.setNamedParameters(map);
            List ywlCfgList = Db.getPageData(page);
            ListIterator ywlCfgListItr = ywlCfgList.listIterator();
            while(ywlCfgListItr.hasNext()){
            	Map curYwlCfg = (Map)ywlCfgListItr.next();
            	// Backslashes are doubled before the row goes into the grid, so a stored
            	// expression \d+ is sent as \\d+. A row whose bds is null makes toString throw,
            	// and the catch below reports it.
            	String bds = curYwlCfg.get("bds").toString();
            	bds = bds.replace("\\", "\\\\");
            	curYwlCfg.put("bds", bds);
            }
			jjd.setGrid("table_list",ywlCfgList,page);
		} catch (Exception e) {
			String msg = new StringBuffer(256)
					.append("处理短信业务规则列表时出现错误：")
					.append(e.toString()).toString();
			log.error(msg);
			jjd.setResult(false, msg);
		}

		return jjd.getData();
	}

	/**
	 * <p>[按条件查询规则列表]</p>
	 * 
	 * @return Map
	 */
	public Map queryRule() {
		// cx_mc, cx_bds and cx_ywl must all be present; a missing key throws before the try and
		// reaches the caller.
		String cx_mc = map.get("cx_mc").toString().trim();
		String cx_bds = map.get("cx_bds").toString().trim();
		String cx_ywl = map.get("cx_ywl").toString().trim();
		StringBuffer sWhereSQL = new StringBuffer();
		sWhereSQL.append(" where zt_dm=1");
		String zzid = (String)Cache.getUserInfo(yhid, "zzid");
		sWhereSQL.append(new StringBuilder(" and zzid='").append(zzid).append("'").toString());
		// Each non-empty filter adds a LIKE clause bound by name, wrapped in %, so cx_mc "abc"
		// binds "%abc%". Empty filters add nothing.
		if (!cx_mc.isEmpty()) {
			sWhereSQL.append(" and mc like :cx_mc_like");
			map.put("cx_mc_like", "%" + cx_mc + "%");
		}
		if (!cx_bds.isEmpty()) {
			sWhereSQL.append(" and bds like :cx_bds_like");
			map.put("cx_bds_like", "%" + cx_bds + "%");
		}
		if (!cx_ywl.isEmpty()) {
			sWhereSQL.append(" and ywl like :cx_ywl_like");
			map.put("cx_ywl_like", "%" + cx_ywl + "%");
		}
		
		try {
			PageBean page = new PageBean();
			page.setPageGoto((String) map.get("page_goto"));
			page.setPageSize("10");
			page.setSql(new StringBuilder("select * from t_sms_hfcl").append(sWhereSQL.toString()).toString());
			page.setCountSql(new StringBuilder("select count(*) from t_sms_hfcl").append(sWhereSQL.toString()).toString());
			page.setNamedParameters(map);
            List _list = Db.getPageData(page);
            ListIterator ywlCfgListItr = _list.listIterator();
            while(ywlCfgListItr.hasNext()){
            	Map curYwlCfg = (Map)ywlCfgListItr.next();
            	String bds = curYwlCfg.get("bds").toString();
            	bds = bds.replace("\\", "\\\\");
            	curYwlCfg.put("bds", bds);
            }
			jjd.setGrid("table_list", _list, page);
		} catch (Exception e) {
			String msg = new StringBuffer(256)
					.append("查询短信业务规则列表时出现错误：")
					.append(e.toString()).toString();
			log.error(msg);
			jjd.setResult(false, msg);
		}

		return jjd.getData();
	}

	/**
	 * <p>新增/修改 提交时校验</p>
	 * 
	 * @return boolean
	 */
	private boolean checkRuleCfg() {
		// Checks run in order: expression syntax, then that the class exists, then that it
		// implements SmsHfclYewu. The first failure sets the message and returns false.
		if(!SmsHfclYewuTool.isLegalRegularExpr(map.get("bds").toString())){
			jjd.setResult(false, "规则表达式语法错误!");
			return false;
		}
		String className = map.get("ywl").toString().trim();
		if(!SmsHfclYewuTool.isClassExist(className)){
			// The angle brackets are written as HTML entities so the class name shows in brackets
			// when the message is rendered as HTML.
			jjd.setResult(false, new StringBuilder("类：&lt;").append(className).append("&gt;不存在!").toString());
			return false;
		}
		if(!SmsHfclYewuTool.isLegalYewuClass(className)){
			jjd.setResult(false, new StringBuilder("类：&lt;").append(className)
					.append("&gt;不是合法业务类。").append("没有实现接口：&lt;")
					.append(SmsHfclYewu.class.getName()).append("&gt;!").toString());
			return false;
		}
		return true;
	}
	
	/**
	 * <p>[新增规则配置]</p>
	 * 
	 * @return Map
	 */
	public Map saveRule() {
		if(!checkRuleCfg()){
			return jjd.getData();
		}
		// A new guid, the creation time and the active state are put into map before the insert,
		// and addRule receives the same map.
		String guid = Guid.get();
		map.put("guid", guid);
		map.put("cjsj", new Date());
		map.put("zt_dm", 1);

		try {
			StringBuffer logBuf = new StringBuffer(80).append("保存短信规则配置：").append(map.get("mc"));
			log.warn(logBuf.toString());
			getSji().withTableName("t_sms_hfcl").execute(map);
			SmsHfclYewuTool.addRule(guid, map);
			jjd.setResult(true, "保存成功");
			log.info("保存新规则配置成功");
			oplog.warn(logBuf.toString());
		} catch (Exception e) {
			String msg = new StringBuffer(256)
					.append("保存短信业务规则配置时出现错误：").append(e.toString())
					.toString();
			log.error(msg);
			jjd.setResult(false, msg);
			// Unlike the list, query and delete actions, a failed save throws ServiceException, so
			// the caller gets an exception rather than the error map.
			throw new ServiceException("保存数据时异常");
		}

		return jjd.getData();
	}

	/**
	 * <p>[更新规则配置]</p>
	 * 
	 * @return Map
	 */
	public Map updateRule() {
		if(!checkRuleCfg()){
			return jjd.getData();
		}
		try {
			String zzid = (String) Cache.getUserInfo(yhid, "zzid");
			// zzid is added so that both the count and the update match only this organisation's
			// row. Another organisation's guid counts 0 and gets "没有查找到数据".
			map.put("zzid", zzid);
			Integer cnt = getNpjtN().queryForObject(
					"select count(*) from t_sms_hfcl where guid=:guid and zzid=:zzid", map, Integer.class);
			if (cnt == null || cnt.intValue() == 0) {
				jjd.setResult(false, "没有查找到数据");
				return jjd.getData();
			}
			StringBuffer logBuf = new StringBuffer(80).append("修改短信规则配置：").append(map.get("mc"));
			log.warn(logBuf.toString());
			
			// The table is updated first, then SmsHfclYewuTool gets the same guid and map.
			Db.simpleUpdate("t_sms_hfcl", "guid=:guid and zzid=:zzid", map);
			SmsHfclYewuTool.updateRule(map.get("guid").toString(), map);
			
			jjd.setResult(true, "修改成功");
			log.info("修改规则配置成功");
			oplog.warn(logBuf.toString());
		} catch (Exception e) {
			String msg = new StringBuffer(256)
					.append("修改短信业务规则配置时出现错误：").append(e.toString())
					.toString();
			log.error(msg);
			jjd.setResult(false, msg);
			throw new ServiceException("修改数据时异常");
		}
		return jjd.getData();
	}

	/**
	 * <p>[删除规则配置]</p>
	 * 
	 * @return Map
	 */
	public Map deleteRule() {
		try {
			String guid = String.valueOf(map
					.get("table_list_checkbox"));
			// 选中的多个GUID以"~"分隔
			List guidList = Arrays.asList(guid.split("~"));
			String zzid = (String) Cache.getUserInfo(yhid, "zzid");
			Map params = new HashMap();
			params.put("guids", guidList);
			params.put("zzid", zzid);
			// Owned guids are read before the soft delete. Guids from another organisation match
			// neither this query nor the update, so they are never passed to SmsHfclYewuTool.
			List ownGuidList = getNpjtN().queryForList(
					"select guid from t_sms_hfcl where guid in(:guids) and zzid=:zzid", params, String.class);
			// This rewrite feeds only the log text, for example "a~b" becomes "a','b".
			guid = guid.replace("~", "','");
			StringBuffer logBuf = new StringBuffer(80)
				.append("删除短信规则配置记录：GUID：").append(guid);
			log.warn(logBuf.toString());
			
			getNpjtN().update("update t_sms_hfcl set zt_dm=0 where guid in(:guids) and zzid=:zzid",
					params);
			// Owned guids are joined the same way, so [a, b] gives "a','b". When nothing is owned,
			// deleteRule is not called.
			StringBuilder ownGuids = new StringBuilder();
			for (Object g : ownGuidList) {
				if (ownGuids.length() > 0) {
					ownGuids.append("','");
				}
				ownGuids.append(g);
			}
			if (ownGuids.length() > 0) {
				SmsHfclYewuTool.deleteRule(ownGuids.toString());
			}
			jjd.setResult(true, "删除成功");
			log.info("删除规则配置记录成功");
			oplog.warn(logBuf.toString());
		} catch (Exception e) {
			String msg = new StringBuffer(256)
					.append("删除短信业务规则时出现错误：")
					.append(e.toString()).toString();
			log.error(msg);
			jjd.setResult(false, msg);
		}
		return jjd.getData();
	}

	/**
	 * <p>[显示明细信息]</p>
	 * 
	 * @return Map
	 */
	public Map showRule() {
		try {
			NamedParameterJdbcTemplate npjt = getNpjtN();
			map.put("zzid", Cache.getUserInfo(yhid, "zzid"));
			// Spring's queryForMap needs exactly one row. EmptyResultDataAccessException is a
			// subclass of IncorrectResultSizeDataAccessException, so it must be caught first to
			// report "no data" rather than "not unique".
			Map dataMap = npjt.queryForMap(
					"select * from t_sms_hfcl where guid=:guid and zzid=:zzid", map);
			String bds = dataMap.get("bds").toString();
        	bds = bds.replace("\\", "\\\\");
        	dataMap.put("bds", bds);
			jjd.setForm(dataMap);
		} catch (EmptyResultDataAccessException e) {
			jjd.setResult(false, "没有查找到数据");
		} catch (IncorrectResultSizeDataAccessException e) {
			jjd.setResult(false, "错误：记录不唯一");
		} catch (Exception e) {
			String msg = new StringBuffer(256)
					.append("查找短信业务规则配置明细时出现错误：")
					.append(e.toString()).toString();
			log.error(msg);
			jjd.setResult(false, msg);
		}
		return jjd.getData();
	}
	
	/**
	 * <p>短信规则测试</p>
	 * 
	 * @return Map
	 */
	public Map bds_test(){
		// The sample text is matched against the expression by SmsHfclYewuTool alone, with no
		// table access and no zzid. A match gives result true with "符合", anything else gives
		// false.
		String bds = map.get("bds").toString();
		String bds_test_str = map.get("bds_test_str").toString();
		
		boolean flag = SmsHfclYewuTool.testRuleExpr(bds, bds_test_str);
		if(flag){
			jjd.setResult(true, "符合");
		}else{
			jjd.setResult(false, "不符合");
		}
		return jjd.getData();
	}
}
