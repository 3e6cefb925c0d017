/*
 * Builds the module's data source once, lazily and under a lock, from jdbc.properties on the
 * classpath, and lets system properties override each setting. DbWeb uses the same builder with
 * its own prefix. Callers get new Spring templates over that source, a two-step paging helper that
 * counts and then fetches one page, and an update that writes only the columns a map supplies.
 */
package mivovan.ict.util;

import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import mivovan.ict.bean.PageBean;

/**
 * 本模块数据库：连接取自类路径上的 jdbc.properties（同名系统属性优先）
 */
public class Db {
	private static DataSource ds;

	public static synchronized DataSource getDs() {
		if (ds == null) {
			ds = dataSource("jdbc.");
		}
		return ds;
	}

	/** 按前缀读取连接设置，前缀下没有的取本模块的 jdbc. 设置 */
	static DataSource dataSource(String prefix) {
		Properties p = new Properties();
		try (InputStream in = Db.class.getResourceAsStream("/jdbc.properties")) {
			// A missing file is allowed. The settings then come from system properties alone, or
			// are empty.
			if (in != null) {
				p.load(in);
			}
		} catch (IOException e) {
			throw new IllegalStateException("读取 jdbc.properties 时出现异常", e);
		}
		DriverManagerDataSource d = new DriverManagerDataSource(setting(p, prefix, "url"),
				setting(p, prefix, "username"), setting(p, prefix, "password"));
		d.setDriverClassName("org.mariadb.jdbc.Driver");
		return d;
	}

	private static String setting(Properties p, String prefix, String name) {
		// Lookup order for each setting: the system property with the prefix, the file value with
		// the prefix, the system property with jdbc., the file value with jdbc., and finally
		// empty. For url under web.jdbc., web.jdbc.url is tried before jdbc.url.
		String value = System.getProperty(prefix + name, p.getProperty(prefix + name));
		return value != null ? value : System.getProperty("jdbc." + name, p.getProperty("jdbc." + name, ""));
	}

	public static Template getJtN() {
		return new Template(getDs());
	}

	public static ArrayList getPageData(PageBean page) {
		return pageData(new NamedParameterJdbcTemplate(getDs()), page);
	}

	/** 绑定命名参数，先计数再取当前页 */
	static ArrayList pageData(NamedParameterJdbcTemplate npjt, PageBean page) {
		Map params = page.getNamedParameters();
		Integer total = npjt.queryForObject(page.getCountSql(), params, Integer.class);
		page.setTotal(total == null ? 0 : total);
		// The offset counts from zero: page 3 with size 10 starts at row 20, which gives limit
		// 20,10.
		int start = (page.getPageGoto() - 1) * page.getPageSize();
		return new ArrayList(npjt.queryForList(page.getSql() + " limit " + start + "," + page.getPageSize(), params));
	}

	/** 按 where 条件（命名参数）更新表中在 map 里出现的列 */
	public static int simpleUpdate(String table, String where, final Map map) {
		final StringBuffer set = new StringBuffer();
		// The where 1=0 query returns no rows, only column metadata, and that metadata decides
		// which columns go into the set clause.
		getJtN().query("select * from " + table + " where 1=0", new ResultSetExtractor<Object>() {
			public Object extractData(ResultSet rs) throws SQLException {
				ResultSetMetaData md = rs.getMetaData();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					String column = md.getColumnLabel(i);
					// A column matches a map key spelled exactly the same or in lower case, so
					// column MC matches key mc. The matched key is bound as the parameter name.
					String key = map.containsKey(column) ? column : column.toLowerCase();
					if (map.containsKey(key)) {
						set.append(set.length() > 0 ? "," : "").append(column).append("=:").append(key);
					}
				}
				return null;
			}
		});
		// The where text must use named parameters that are present in the same map. Keys that
		// match no column are left out of the set clause.
		return new NamedParameterJdbcTemplate(getDs()).update("update " + table + " set " + set + " where " + where, map);
	}

	/** 查询结果列表以原始 List 返回，调用处可直接赋给 List&lt;Map&gt; */
	public static class Template extends JdbcTemplate {
		public Template(DataSource dataSource) {
			super(dataSource);
		}

		@Override
		public List queryForList(String sql) {
			return super.queryForList(sql);
		}

		@Override
		public List queryForList(String sql, Object... args) {
			return super.queryForList(sql, args);
		}
	}
}
