/*
 * Tests the customer-book controllers. Three trees, cities ds, industries hy and categories lb,
 * live at /dx/khz_<x>.do with method names built from the prefix, and customers live at
 * /dx/khz_kh.do, including Excel import. Restricted users get permitted node ids from
 * t_org_yh_sjqx, whose second column selects the tree: 1, 2 or 3 in the test data. Customer
 * listing honours these permissions once dx_khz_qx is 1.
 */
package mivovan.ict.dx.khz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.web.servlet.ModelAndView;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import mivovan.ict.dx.DxTest;
import mivovan.ict.util.Db;

public class KhzTest extends DxTest {

	@Before
	public void users() {
		sql("insert into t_org_yh(yhid,xm,sj,zzid) values('u1','张三','13800000001','1')");
	}

	/** Cities, industries and categories: the same jobs on three trees. */
	@Test
	public void treesInsertEditDeleteAndList() throws Exception {
		// Each entry gives the prefix, the table and the id column.
		String[][] trees = { { "ds", "t_dx_customer_ds", "dsid" }, { "hy", "t_dx_customer_hy", "hyid" }, { "lb", "t_dx_customer_rylb", "lbid" } };
		for (String[] t : trees) {
			String x = t[0], url = "/dx/khz_" + x + ".do";
			// A root goes under sjid 0, and the new id comes back in extendData under the id
			// column.
			Map root = call(url, "admin", "method", x + "insert", "sjid", "0", "_" + x + "id", "", "mc", "根", "bz", "");
			assertEquals(x, Boolean.TRUE, root.get("result"));
			String id = (String) ((Map) root.get("extendData")).get(t[2]);
			// The same name under the same parent is refused.
			assertEquals(x, Boolean.FALSE, call(url, "admin", "method", x + "insert", "sjid", "0", "_" + x + "id", "", "mc", "根", "bz", "").get("result"));
			Map child = call(url, "admin", "method", x + "insert", "sjid", id, "_" + x + "id", "", "mc", "子", "bz", "");
			String childId = (String) ((Map) child.get("extendData")).get(t[2]);
			String guid = Db.getJtN().queryForObject("select guid from " + t[1] + " where " + t[2] + "=" + id, String.class);
			// A child's guid is the parent guid, "_", the child id, and the parent guid's suffix
			// after its id. For example, parent 1 with guid 1ds and child 2 gives 1ds_2ds.
			assertEquals(x, guid + "_" + childId + guid.substring(id.length()), Db.getJtN().queryForObject("select guid from " + t[1] + " where " + t[2] + "=" + childId, String.class));
			assertEquals(x, Boolean.TRUE, call(url, "admin", "method", x + "edit", t[2], id, "_sjid", "0", "mc", "根改", "bz", "b").get("result"));
			// A node that still has a child cannot be deleted. Once the child is gone at the end,
			// it can.
			assertEquals(x, Boolean.FALSE, call(url, "admin", "method", x + "del", x + "_" + x + "id", id).get("result"));
			ModelAndView mv = perform(url, "admin", "method", "getmy" + x).getModelAndView();
			assertEquals("/dx/khz/" + x + "/" + x + "_organize.jsp", mv.getViewName());
			assertEquals(x, 2, ((List) mv.getModel().get(x + "_list")).size());
			// tree=1 switches to the _check page.
			assertEquals("/dx/khz/" + x + "/" + x + "_organize_check.jsp", perform(url, "admin", "method", "getmy" + x, "tree", "1").getModelAndView().getViewName());
			assertEquals(x, 2, rows(call(url, "admin", "method", "get" + x + "list"), "table_list").size());
			List<Map> children = rows(call(url, "admin", "method", "get" + x + "bysjid", t[2], id), "table_list");
			assertEquals(x, "子", children.get(0).get("MC"));
			assertEquals(x, "根改", ((Map) call(url, "admin", "method", "get" + x + "detail", t[2], id).get("formData")).get("MC"));
			assertEquals(x, Boolean.TRUE, call(url, "admin", "method", x + "del", x + "_" + x + "id", childId).get("result"));
			assertEquals(x, Boolean.TRUE, call(url, "admin", "method", x + "del", x + "_" + x + "id", id).get("result"));
		}
	}

	/** A restricted user adds anywhere below the permitted nodes and nowhere else, and lists all of them. */
	@Test
	public void restrictedUsersWorkInsideAllTheirPermittedTrees() throws Exception {
		// The third element is the tree's number in t_org_yh_sjqx.
		String[][] trees = { { "ds", "t_dx_customer_ds", "1" }, { "hy", "t_dx_customer_hy", "2" }, { "lb", "t_dx_customer_rylb", "3" } };
		for (String[] t : trees) {
			String x = t[0], url = "/dx/khz_" + x + ".do";
			// Roots 1, 2 and 4, with 3 under 1, and the x_id sequence at 10. u1 may use 1 and 2 in
			// ds and hy, and only 1 in lb.
			sql("insert into " + t[1] + " values(1,'0','1" + x + "','甲','admin',1,1,null,null),(2,'0','2" + x + "','乙','admin',1,1,null,null),"
					+ "(3,'1','1" + x + "_3" + x + "','丙','admin',1,1,null,null),(4,'0','4" + x + "','丁','admin',1,1,null,null)",
					"insert into t_sys_sequence values('" + x + "_id',10)", "insert into t_org_yh_sjqx values('u1'," + t[2] + ",'1" + (x.equals("lb") ? "" : ",2") + "')");
			// Node 3 lies below permitted node 1, so the insert is allowed. Node 4 is not
			// permitted.
			assertEquals(x, Boolean.TRUE, call(url, "u1", "method", x + "insert", "sjid", "3", "_" + x + "id", "1", "mc", "子", "bz", "").get("result"));
			assertEquals(x, Boolean.FALSE, call(url, "u1", "method", x + "insert", "sjid", "4", "mc", "外", "bz", "").get("result"));
			if (!x.equals("lb")) {
				// u1 lists the three nodes under 1 and 2 plus the new child, 4 in all. Its
				// children at the root are just 1 and 2.
				assertEquals(x, 4, rows(call(url, "u1", "method", "get" + x + "list"), "table_list").size());
				assertEquals(x, 2, rows(call(url, "u1", "method", "get" + x + "bysjid", x + "id", "0"), "table_list").size());
			}
		}
	}

	@Test
	public void categoryChildrenAtTheRootShowTheUsersPermittedCategory() throws Exception {
		// Category roots 7 and 8, with u1 permitted 8, so u1's children at the root are only 乙.
		sql("insert into t_dx_customer_rylb(lbid,sjid,guid,mc,creator) values(7,'0','7lb','甲','admin'),(8,'0','8lb','乙','admin')",
				"insert into t_org_yh_sjqx values('u1',3,'8')");
		List<Map> list = rows(call("/dx/khz_lb.do", "u1", "method", "getlbbysjid", "lbid", "0"), "table_list");
		assertEquals(1, list.size());
		assertEquals("乙", list.get(0).get("MC"));
	}

	/**
	 * Only the name, city and mobile number vary.
	 */
	private Map customer(String method, String khid, String name, String ds, String mobile) throws Exception {
		return call("/dx/khz_kh.do", "admin", "method", method, "khid", khid, "mc", name, "khz_ds", ds, "khz_hy", "", "khz_lb", "",
				"sex", "1", "address", "", "email", "", "phone", "", "mobile", mobile, "fax", "", "qq", "", "msn", "",
				"birthday", "", "bz", "", "sfz", "");
	}

	@Test
	public void customersInsertEditDeleteListAndDetail() throws Exception {
		sql("insert into t_dx_customer_ds(dsid,sjid,guid,mc,creator) values(1,'0','1ds','济南','admin'),(2,'0','2ds','青岛','admin')");
		assertEquals(Boolean.TRUE, customer("khinsert", "", "甲", "1", "13500000001").get("result"));
		// The same name is accepted in another city but refused in the same city.
		assertEquals(Boolean.TRUE, customer("khinsert", "", "甲", "2", "13500000002").get("result"));
		assertEquals("客户名称重复", customer("khinsert", "", "甲", "1", "13500000003").get("msg"));
		// A duplicate mobile number is refused on insert and on edit alike.
		assertEquals("移动电话重复", customer("khinsert", "", "乙", "1", "13500000001").get("msg"));
		assertEquals(Boolean.TRUE, customer("khedit", "2", "乙", "2", "13500000009").get("result"));
		assertEquals("移动电话重复", customer("khedit", "2", "乙", "2", "13500000001").get("msg"));
		assertEquals("13500000009", ((Map) call("/dx/khz_kh.do", "admin", "method", "getkhdetail", "khid", "2").get("formData")).get("MOBILE"));

		assertEquals(2, rows(call("/dx/khz_kh.do", "admin", "method", "getkhlist"), "table_list").size());
		assertEquals("乙", rows(call("/dx/khz_kh.do", "admin", "method", "getkhlist", "khmc", "乙"), "table_list").get(0).get("KHMC"));
		// With dx_khz_qx at 1, the city filter applies. selectData offers three entries for the
		// two cities.
		sql("update t_sys_para set para_value='1' where para_key='dx_khz_qx'");
		Map answer = call("/dx/khz_kh.do", "admin", "method", "getkhlist", "ds", "1");
		assertEquals("甲", rows(answer, "table_list").get(0).get("KHMC"));
		assertEquals(1, rows(answer, "table_list").size());
		assertEquals(3, ((List) ((Map) answer.get("selectData")).get("khz_ds")).size());
		// u1 is permitted city 2, so it sees only 乙.
		sql("insert into t_org_yh_sjqx values('u1',1,'2')");
		List<Map> permitted = rows(call("/dx/khz_kh.do", "u1", "method", "getkhlist"), "table_list");
		assertEquals(1, permitted.size());
		assertEquals("乙", permitted.get(0).get("KHMC"));

		ModelAndView mv = perform("/dx/khz_kh.do", "admin", "method", "getdsandlb").getModelAndView();
		assertEquals("/dx/khz/kh/kh_insert.jsp", mv.getViewName());
		assertEquals(3, ((List) mv.getModel().get("ds_list")).size());
		mv = perform("/dx/khz_kh.do", "admin", "method", "getmykh").getModelAndView();
		assertEquals("/dx/khz/kh/kh_organize.jsp", mv.getViewName());
		assertEquals(2, ((List) mv.getModel().get("kh_list")).size());
		assertEquals("/dx/khz/kh/kh_organize_check.jsp", perform("/dx/khz_kh.do", "admin", "method", "getmykh", "tree", "1").getModelAndView().getViewName());

		// "1~2" deletes both customers, and no row keeps zt_dm 1.
		assertEquals(Boolean.TRUE, call("/dx/khz_kh.do", "admin", "method", "khdel", "kh_khid", "1~2").get("result"));
		assertEquals(0, Db.getJtN().queryForInt("select count(1) from t_dx_customer where zt_dm=1"));
	}

	@Test
	public void importKhExcelTakesGoodRowsAndNamesTheFailedOnes() throws Exception {
		sql("insert into t_dx_customer_ds(dsid,sjid,guid,mc,creator) values(1,'0','1ds','济南','admin')",
				"update t_sys_para set para_value='1' where para_key='dx_khz_qx'");
		File file = File.createTempFile("客户表", ".xls");
		WritableWorkbook book = Workbook.createWorkbook(file);
		WritableSheet sheet = book.createSheet("kh", 0);
		// The first row is the header. 甲 and 己 import, while 乙 has no mobile number, 丙 repeats 甲's
		// number, 丁's id number is refused and 戊's city 上海 is unknown: 2 imported, 4 failed.
		String[][] rows = { { "名称", "性别", "地市", "类别", "邮箱", "电话", "传真", "手机", "地址", "备注", "行业", "身份证" },
				{ "甲", "男", "济南", "", "a@b.cn", "", "", "13500000001", "路一", "", "", "11010519491231002X" },
				{ "乙", "女", "", "", "", "", "", "", "", "", "", "" },
				{ "丙", "", "", "", "", "", "", "13500000001", "", "", "", "" },
				{ "丁", "", "", "", "", "", "", "13500000004", "", "", "", "110105194912310021" },
				{ "戊", "", "上海", "", "", "", "", "13500000005", "", "", "", "" },
				{ "己", "", "", "", "", "", "", "13500000006", "", "", "", "" } };
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < rows[r].length; c++) {
				sheet.addCell(new Label(c, r, rows[r][c]));
			}
		}
		book.write();
		book.close();
		String tmp = System.getProperty("java.io.tmpdir");
		// java.io.tmpdir points at a subdirectory during the first call, so the file lies outside
		// it. The import is refused and the file is left in place, and the property is restored
		// right after.
		System.setProperty("java.io.tmpdir", new File(tmp, "upload").getPath());
		Map refused = call("/dx/khz_kh.do", "admin", "method", "ImportKhExcel", "excelpath", file.getPath());
		System.setProperty("java.io.tmpdir", tmp);
		assertEquals(Boolean.FALSE, refused.get("result"));
		assertTrue(file.exists());
		String msg = (String) call("/dx/khz_kh.do", "admin", "method", "ImportKhExcel", "excelpath", file.getPath()).get("msg_xq");
		assertTrue(msg, msg.startsWith("其中成功导入[2]条，失败[4]条"));
		assertTrue(msg, msg.contains("移动电话为空") && msg.contains("[丙]行移动电话重复") && msg.contains("身份证[110105194912310021]") && msg.contains("地市[上海]"));
		assertEquals("1", Db.getJtN().queryForObject("select dsid from t_dx_customer where mc='甲'", String.class));
		// After a completed import the file is deleted.
		assertFalse(file.exists());

		File notExcel = File.createTempFile("客户表", ".xls");
		// An empty file is not a workbook: the import stops with 0 imported, and the file is still
		// deleted.
		Map answer = call("/dx/khz_kh.do", "admin", "method", "ImportKhExcel", "excelpath", notExcel.getPath());
		assertEquals(Boolean.FALSE, answer.get("result"));
		assertEquals("导入中断，已成功导入[0]条", answer.get("msg_xq"));
		assertFalse(notExcel.exists());
	}
}
