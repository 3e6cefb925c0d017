/*
 * A second data source, built once through Db's builder under the web.jdbc. prefix. Any setting
 * missing there falls back to its jdbc. value. It offers the same new templates and paging as Db.
 */
package mivovan.ict.util;

import java.util.ArrayList;

import javax.sql.DataSource;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

import mivovan.ict.bean.PageBean;

/**
 * 外部登记库数据源：连接设置为 jdbc.properties 中的 web.jdbc.*，未设置时同本模块数据库
 */
public class DbWeb {
	private static DataSource ds;

	private static synchronized DataSource getDs() {
		if (ds == null) {
			ds = Db.dataSource("web.jdbc.");
		}
		return ds;
	}

	public static Db.Template getJtN() {
		return new Db.Template(getDs());
	}

	public static ArrayList getPageData(PageBean page) {
		return Db.pageData(new NamedParameterJdbcTemplate(getDs()), page);
	}
}
