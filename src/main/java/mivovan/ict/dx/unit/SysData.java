/*
 * Hands out counters kept in one table, one per name, and keeps a flag shared by the whole process
 * in a static volatile field.
 */
package mivovan.ict.dx.unit;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.springframework.jdbc.core.ConnectionCallback;

import mivovan.ict.util.Db;

/**
 * 系统数据：命名序列（表 t_sys_sequence，原子递增）与短信通帐号变更标志
 */
public class SysData {
	/** 短信通帐号变更后置为 true，由 DXT_MultiAccountInvalidate 处理后复位 */
	public static volatile boolean sp_edit = false;

	public int getNextId(final String name) {
		return Db.getJtN().execute(new ConnectionCallback<Integer>() {
			public Integer doInConnection(Connection con) throws SQLException {
				// The first use of a name inserts 1, and later uses increase val by one.
				// LAST_INSERT_ID(expr) stores the value for this connection only, so the select
				// that follows on the same connection reads this call's number even while other
				// callers run at the same time.
				try (PreparedStatement ps = con.prepareStatement("insert into t_sys_sequence(name,val) values(?,LAST_INSERT_ID(1))"
						+ " on duplicate key update val=LAST_INSERT_ID(val+1)");
						Statement st = con.createStatement()) {
					ps.setString(1, name);
					ps.executeUpdate();
					ResultSet rs = st.executeQuery("select LAST_INSERT_ID()");
					rs.next();
					return rs.getInt(1);
				}
			}
		});
	}
}
