/*
 * Tests for the account controller at /dx/account.do: saving, listing with filters and tree scope,
 * reading, init, deleting and recharging SMS accounts. Each test starts from four tree rows and
 * two users. Amounts entered in yuan are stored in fen and shown back in yuan, so 1.5 becomes 150
 * and 1234 becomes 12.34.
 */
package mivovan.ict.dx.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import mivovan.ict.dx.DxTest;
import mivovan.ict.util.Db;

public class AccountTest extends DxTest {
	static final String URL = "/dx/account.do";

	@Before
	public void organisation() {
		// u1 sits under 1_2, which sits under 1, while u2 hangs directly under 1. Both users have
		// zzid 1.
		sql("insert into t_org_tree(guid,sjid,lx_dm,sjbmid,mc,lxid) values('1','0','201','0','办公室','1'),"
				+ "('1_2','1','201','1','科一','1_2'),('u1','1_2','204','1_2','张三','u1'),('u2','1','204','1','李四','u2')",
				"insert into t_org_yh(yhid,xm,sj,zzid) values('u1','张三','13800000001','1'),('u2','李四','13800000002','1')");
	}

	/**
	 * An empty accountid adds a new account, and any other value edits that id. Only the name,
	 * owner, type, channel and warnfee vary, and every save is made as admin.
	 */
	private Map save(String accountid, String account, String lxdm, String lxid, String mobile, String channel, String warnfee) throws Exception {
		return call(URL, "admin", "method", "saveAccount", "accountid", accountid, "account", account, "parent_account", "",
				"lxdm", lxdm, "lxid", lxid, "type_mobile", mobile, "type_channel", channel, "description", "",
				"smsfee", "5", "mmsfee", "20", "warnfee", warnfee, "dxt_pwd", "", "dxt_license", "", "dxt_url", "",
				"dxt_sourceaddr", "", "lxr", "li", "phone", "13800000009");
	}

	@Test
	public void saveAccountAddsThenEditsAndKeepsWarnfeeInFen() throws Exception {
		assertEquals(Boolean.TRUE, save("", "acc1", "dep", "1", "mob", "sp", "1.5").get("result"));
		// The warnfee entered as 1.5 yuan is stored as 150 fen, and the new account gets its own
		// balance row at 0.
		assertEquals(150, Db.getJtN().queryForInt("select warnfee from t_dx_account_list where account='acc1'"));
		assertEquals(0, Db.getJtN().queryForInt("select balance from t_dx_account_balance"));
		// Saving with accountid 1 renames the existing row instead of adding one, so the count
		// stays 1.
		assertEquals(Boolean.TRUE, save("1", "acc1b", "dep", "1", "mob", "sp", "2").get("result"));
		assertEquals("acc1b", Db.getJtN().queryForObject("select account from t_dx_account_list where accountid=1", String.class));
		assertEquals(1, Db.getJtN().queryForInt("select count(1) from t_dx_account_list"));
	}

	@Test
	public void getAccountsAdminSeesAllAndFilters() throws Exception {
		save("", "acc1", "dep", "1", "mob", "sp", "1");
		save("", "acc2", "yh", "u1", "uni", "dxt", "1");
		assertEquals(2, rows(call(URL, "admin", "method", "getAccounts"), "table_list").size());
		Map answer = call(URL, "admin", "method", "getAccounts", "q_type_mobile", "uni");
		List<Map> list = rows(answer, "table_list");
		assertEquals(1, list.size());
		assertEquals("acc2", list.get(0).get("account"));
		assertEquals(1, ((Map) ((Map) ((Map) answer.get("gridData")).get("table_list")).get("page")).get("total"));
		// q_account matches a substring: "c1" finds acc1 only.
		assertEquals(1, rows(call(URL, "admin", "method", "getAccounts", "q_account", "c1"), "table_list").size());
		assertEquals(1, rows(call(URL, "admin", "method", "getAccounts", "q_type_channel", "sp"), "table_list").size());
	}

	@Test
	public void getAccountsOtherUserSeesItsDepartmentSubtree() throws Exception {
		save("", "top", "dep", "1", "mob", "sp", "1");
		save("", "sub", "dep", "1_2", "mob", "sp", "1");
		save("", "mine", "yh", "u1", "mob", "sp", "1");
		save("", "other", "yh", "u2", "mob", "sp", "1");
		// u1 sees sub, which belongs to 1_2 above it, and its own account mine, in that order. It
		// does not see top on 1 or u2's account. u2, placed directly under 1, sees all four.
		List<Map> list = rows(call(URL, "u1", "method", "getAccounts"), "table_list");
		assertEquals(2, list.size());
		assertEquals("sub", list.get(0).get("account"));
		assertEquals("mine", list.get(1).get("account"));
		assertEquals(4, rows(call(URL, "u2", "method", "getAccounts"), "table_list").size());
		// Filter and scope combine: subuni is the only uni account within u1's scope, and the page
		// total reports 1 rather than the unfiltered count.
		save("", "subuni", "dep", "1_2", "uni", "sp", "1");
		Map answer = call(URL, "u1", "method", "getAccounts", "q_type_mobile", "uni");
		assertEquals(1, rows(answer, "table_list").size());
		assertEquals(1, ((Map) ((Map) ((Map) answer.get("gridData")).get("table_list")).get("page")).get("total"));
	}

	@Test
	public void getAccountGivesBalanceInYuan() throws Exception {
		save("", "acc1", "dep", "1", "mob", "sp", "1");
		sql("update t_dx_account_balance set balance=1234");
		Map form = (Map) call(URL, "admin", "method", "getAccount", "accountid", "1").get("formData");
		assertEquals("acc1", form.get("account"));
		assertEquals(12.34, ((Number) form.get("balance")).doubleValue(), 0.001);
	}

	@Test
	public void initGivesMyAccountOrTheParentAccountForSp() throws Exception {
		save("", "depacc", "dep", "1", "mob", "dxt", "2.5");
		// warnfee stored as 250 fen comes back as 2.5.
		Map form = (Map) call(URL, "u1", "method", "init", "lxid", "1", "flag", "dep", "type_mobile", "mob", "type_channel", "dxt").get("formData");
		assertEquals("depacc", form.get("account"));
		assertEquals(2.5, ((Number) form.get("warnfee")).doubleValue(), 0.001);
		// u1 has no account of its own. For channel sp the answer names depacc, the account saved
		// for 1, as parent_account.
		Map answer = call(URL, "u1", "method", "init", "lxid", "u1", "flag", "yh", "type_mobile", "mob", "type_channel", "sp");
		assertEquals("depacc", answer.get("parent_account"));
	}

	@Test
	public void delAccountRemovesEachListedAccount() throws Exception {
		save("", "a", "dep", "1", "mob", "sp", "1");
		save("", "b", "dep", "1", "uni", "sp", "1");
		save("", "c", "dep", "1", "tel", "sp", "1");
		// Ids are joined by "~", so "1~3" removes a and c together with their balance rows,
		// leaving b.
		assertEquals(Boolean.TRUE, call(URL, "admin", "method", "delAccount", "accountids", "1~3").get("result"));
		assertEquals("b", Db.getJtN().queryForObject("select account from t_dx_account_list", String.class));
		assertEquals(1, Db.getJtN().queryForInt("select count(1) from t_dx_account_balance"));
	}

	@Test
	public void rechargeAddsYuanAsFenAndHistoryShowsYuan() throws Exception {
		save("", "a", "dep", "1", "mob", "sp", "1");
		call(URL, "admin", "method", "accountRecharge", "accountid", "1", "jine", "50");
		call(URL, "admin", "method", "accountRecharge", "accountid", "1", "jine", "20");
		// 50 and 20 yuan add up to 7000 fen.
		assertEquals(7000, Db.getJtN().queryForInt("select balance from t_dx_account_balance where accountid=1"));
		Map answer = call(URL, "admin", "method", "getAccountRechargeHis", "accountid", "1");
		assertEquals(70.0, ((Number) answer.get("balance")).doubleValue(), 0.001);
		assertEquals(2, ((Map) ((Map) ((Map) answer.get("gridData")).get("table_list1")).get("page")).get("total"));
		List<Map> list = rows(answer, "table_list1");
		assertEquals(2, list.size());
		// Row order is not fixed, so the first history row may be either recharge.
		assertTrue(((Number) list.get(0).get("je")).doubleValue() == 50.0 || ((Number) list.get(0).get("je")).doubleValue() == 20.0);
		assertEquals("系统管理员", list.get(0).get("xm"));
	}
}
