/*
 * Carries one paging request and its result count. The caller sets the page query, the count query
 * and the named parameters, the page reader fills in total, and toMap reports the paging figures.
 */
package mivovan.ict.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * 分页查询条件：查询语句、计数语句、命名参数、每页条数与要查看的页
 */
public class PageBean {
	private String sql;
	private String countSql;
	private Map namedParameters = new HashMap();
	private int pageSize = 10;
	private int pageGoto = 1;
	private int total = 0;

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public String getCountSql() {
		return countSql;
	}

	public void setCountSql(String countSql) {
		this.countSql = countSql;
	}

	public Map getNamedParameters() {
		return namedParameters;
	}

	public void setNamedParameters(Map namedParameters) {
		this.namedParameters = namedParameters == null ? new HashMap() : namedParameters;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(String pageSize) {
		// Non-numeric text throws NumberFormatException. The value must be positive, because toMap
		// divides by it.
		this.pageSize = Integer.parseInt(pageSize.trim());
	}

	public int getPageGoto() {
		return pageGoto;
	}

	/** 空值或非正数时为第 1 页 */
	public void setPageGoto(String pageGoto) {
		this.pageGoto = pageGoto == null || pageGoto.trim().equals("") ? 1 : Math.max(1, Integer.parseInt(pageGoto.trim()));
	}

	public void setTotal(int total) {
		this.total = total;
	}

	/** 分页数据：当前页、每页条数、总条数、总页数 */
	public Map toMap() {
		Map map = new HashMap();
		map.put("page_goto", pageGoto);
		map.put("page_size", pageSize);
		map.put("total", total);
		// Ceiling division: a total of 25 with page size 10 gives (25+9)/10 = 3 pages, and a total
		// of 0 gives 0 pages.
		map.put("page_count", (total + pageSize - 1) / pageSize);
		return map;
	}
}
