/*
 * Base class that gives subclasses two shared loggers and database helpers. Each helper builds a
 * new template over Db's single data source.
 */
package mivovan.ict.util;

import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

import mivovan.ict.dx.unit.SysData;

/**
 * 业务类基类：日志与数据库访问
 */
public class BaseUtil {
	protected static org.apache.commons.logging.Log log = LogFactory.getLog("mivovan.ict.dx");
	protected static org.apache.commons.logging.Log oplog = LogFactory.getLog("oplog");

	public Db.Template getJtN() {
		return Db.getJtN();
	}

	/**
	 * Returns the same kind of template over the same data source as getJtN, so the two names
	 * reach one database.
	 */
	public Db.Template getJtA() {
		return Db.getJtN();
	}

	public NamedParameterJdbcTemplate getNpjtN() {
		return new NamedParameterJdbcTemplate(Db.getDs());
	}

	public NamedParameterJdbcTemplate getNpjtA() {
		return getNpjtN();
	}

	public SimpleJdbcInsert getSji() {
		return new SimpleJdbcInsert(Db.getDs());
	}

	/** 通用流水号 */
	public int getNextId() {
		// Draws the next value of the sequence named xh through SysData, which costs one database
		// round trip.
		return new SysData().getNextId("xh");
	}
}
