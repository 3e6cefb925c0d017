/*
 * Tests reply rules at /sms/hfcl.do. Each rule has a name mc, a regular expression bds and a
 * business class ywl that implements SmsHfclYewu, and it is stored under the zzid of the user who
 * saved it. SmsHfclYewuTool.dealSmsYewu looks up the sender's organisation and calls the class of
 * each of its rules whose expression matches the text. Recorder logs those calls in a static list
 * that is cleared before each test.
 */
package mivovan.ict.dx.hfcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import mivovan.ict.dx.DxTest;
import mivovan.ict.util.Db;

public class HfclTest extends DxTest {
	static final String URL = "/sms/hfcl.do";

	/** A business class as another module would hand in: it records what it was given. */
	public static class Recorder implements SmsHfclYewu {
		/**
		 * The list is static, so entries survive whatever instance handles the call. Each entry is
		 * content|phone|yhid|expr.
		 */
		public static final List<String> calls = new ArrayList<String>();

		public Object dealSmsContent(String content, String phone, String yhid, String expr) {
			calls.add(content + "|" + phone + "|" + yhid + "|" + expr);
			return "ok";
		}
	}

	@Before
	public void usersOfTwoOrganisations() {
		// u1 belongs to z1 and u2 to z2. Student x1, with phone 13900000003, also belongs to z1.
		sql("insert into t_org_yh(yhid,xm,sj,zzid) values('u1','张三','13800000001','z1'),('u2','李四','13800000002','z2')",
				"insert into t_edu_xs values('x1','13900000003','z1')");
		Recorder.calls.clear();
	}

	private Map save(String yhid, String mc, String bds, String ywl) throws Exception {
		return call(URL, yhid, "method", "saveRule", "mc", mc, "bds", bds, "ywl", ywl);
	}

	private String guid(String mc) {
		return Db.getJtN().queryForObject("select guid from t_sms_hfcl where mc=?", String.class, mc);
	}

	@Test
	public void rulesAreSavedListedQueriedShownUpdatedAndDeletedPerOrganisation() throws Exception {
		assertEquals(Boolean.TRUE, save("u1", "请假", "^qj\\d+$", Recorder.class.getName()).get("result"));
		assertEquals(Boolean.TRUE, save("u1", "报到", "^bd", Recorder.class.getName()).get("result"));
		assertEquals("z1", Db.getJtN().queryForObject("select zzid from t_sms_hfcl where mc='请假'", String.class));
		assertEquals(2, rows(call(URL, "u1", "method", "listRule"), "table_list").size());
		// Rules are scoped per organisation: u2 in z2 lists none of z1's rules.
		assertEquals(0, rows(call(URL, "u2", "method", "listRule"), "table_list").size());
		List<Map> found = rows(call(URL, "u1", "method", "queryRule", "cx_mc", "请", "cx_bds", "", "cx_ywl", "Recorder"), "table_list");
		assertEquals(1, found.size());
		// The stored text ^qj\d+$ comes back in the listing with its backslash doubled.
		assertEquals("^qj\\\\d+$", found.get(0).get("bds"));
		String guid = guid("请假");
		assertEquals(Boolean.TRUE, call(URL, "u1", "method", "updateRule", "guid", guid, "mc", "请假条", "bds", "^qj", "ywl", Recorder.class.getName()).get("result"));
		// A user of another organisation can neither update nor show the rule.
		assertEquals("没有查找到数据", call(URL, "u2", "method", "updateRule", "guid", guid, "mc", "x", "bds", "x", "ywl", Recorder.class.getName()).get("msg"));
		assertEquals("请假条", ((Map) call(URL, "u1", "method", "showRule", "guid", guid).get("formData")).get("mc"));
		assertEquals("没有查找到数据", call(URL, "u2", "method", "showRule", "guid", guid).get("msg"));
		// Ids to delete come in table_list_checkbox.
		assertEquals(Boolean.TRUE, call(URL, "u1", "method", "deleteRule", "table_list_checkbox", guid).get("result"));
		assertEquals(1, rows(call(URL, "u1", "method", "listRule"), "table_list").size());
	}

	@Test
	public void savingRefusesABadExpressionAnUnknownClassAndAClassOfTheWrongKind() throws Exception {
		// None of the three refused saves stores a row.
		assertEquals("规则表达式语法错误!", save("u1", "a", "qj(", Recorder.class.getName()).get("msg"));
		assertTrue(save("u1", "a", "qj", "no.such.Clazz").get("msg").toString().endsWith("不存在!"));
		assertTrue(save("u1", "a", "qj", String.class.getName()).get("msg").toString().contains("不是合法业务类"));
		assertEquals(0, Db.getJtN().queryForInt("select count(1) from t_sms_hfcl"));
	}

	@Test
	public void expressionTest() throws Exception {
		assertEquals(Boolean.TRUE, call(URL, "u1", "method", "bds_test", "bds", "^qj\\d+$", "bds_test_str", "qj12").get("result"));
		assertEquals(Boolean.FALSE, call(URL, "u1", "method", "bds_test", "bds", "^qj\\d+$", "bds_test_str", "qjx").get("result"));
	}

	@Test
	public void inboundSmsRunsEveryMatchingRuleOfTheSendersOrganisation() throws Exception {
		save("u1", "甲", "^zz1.*", Recorder.class.getName());
		save("u1", "乙", "zz1.*", Recorder.class.getName());
		save("u2", "丙", "^zz1.*", Recorder.class.getName());
		// Rules 甲 and 乙 of z1 both match, with or without the anchor. Rule 丙 belongs to z2 and is
		// not run, so the count is 2.
		assertTrue(SmsHfclYewuTool.dealSmsYewu("zz1 请假", "13800000001"));
		assertEquals(2, Recorder.calls.size());
		assertTrue(Recorder.calls.get(0).startsWith("zz1 请假|13800000001|u1|"));
		assertTrue(SmsHfclYewuTool.dealSmsYewu("zz1", "13900000003"));
		// The student's phone resolves to yhid x1 in z1, adding two calls. Entry 2 is the first of
		// them, under rule ^zz1.*.
		assertEquals("zz1|13900000003|x1|^zz1.*", Recorder.calls.get(2));
		// An unknown number, or text no rule matches, returns false and adds no call, leaving 4.
		assertFalse(SmsHfclYewuTool.dealSmsYewu("zz1", "13100000009"));
		assertFalse(SmsHfclYewuTool.dealSmsYewu("yy", "13800000001"));
		assertEquals(4, Recorder.calls.size());
	}
}
