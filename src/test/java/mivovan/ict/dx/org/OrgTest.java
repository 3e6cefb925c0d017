/*
 * Exercises the address-book and organisation-tree controller and the OrgTree and Ab lookups
 * against one fixed organisation built before each test. The organisation is 办公室 '1' above 科一
 * '1_2' above 组一 '1_2_3', with users u1, u2 and u3 placed at different levels, plus a public group
 * g1 and u1's private group g2 with one entry each. Tests read either the ModelAndView a request
 * renders or the map call returns.
 */
package mivovan.ict.dx.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.web.servlet.ModelAndView;

import mivovan.ict.dx.DxTest;

public class OrgTest extends DxTest {
	static final String URL = "/dx/ab/default.do";

	@Before
	public void organisation() {
		// lx_dm 201 marks department rows and 204 user rows; sjid is the parent guid and xh the
		// display order.
		sql("insert into t_org_tree(guid,sjid,lx_dm,sjbmid,mc,lxid,xh) values('1','0','201','0','办公室','1',1),"
				+ "('1_2','1','201','1','科一','1_2',2),('1_2_3','1_2','201','1_2','组一','1_2_3',3),"
				+ "('u1','1_2','204','1_2','张三','u1',1),('u2','1','204','1','李四','u2',2),('u3','1_2_3','204','1_2_3','王五','u3',3)",
				"insert into t_org_yh(yhid,xm,sj,zzid) values('u1','张三','13800000001','1'),('u2','李四','13900000002','1'),"
						+ "('u3','王五','13300000003','1')",
				"insert into t_org_gw_yh values('g1','u1'),('g1','u2')", "insert into t_org_js_yh values('r1','u3')",
				"insert into t_org_yh_kz values('u1',303,'1_2')",
				"insert into t_ab_lb values('g1','公共组',0,null),('g2','我的组',1,'u1')",
				"insert into t_ab_mx values('m1','g1','甲','13700000003',0,null),('m2','g2','乙','13600000004',1,'u1')");
	}

	/**
	 * Returns null when the view model lacks the attribute, which some assertions rely on.
	 */
	private List<Map> model(String attribute, String yhid, String... params) throws Exception {
		ModelAndView mv = perform(URL, yhid, params).getModelAndView();
		return (List<Map>) mv.getModel().get(attribute);
	}

	@Test
	public void queryPubTreeListsPublicGroupsAndEntries() throws Exception {
		// show "zb,yh" asks for groups and entries; entries are labelled "name-mobile", and with
		// show "zb" alone no yh_list is set.
		ModelAndView mv = perform(URL, "u1", "method", "query_pub_tree", "show", "zb,yh").getModelAndView();
		assertEquals("/org/organize/tree.jsp", mv.getViewName());
		assertEquals(1, ((List) mv.getModel().get("zb_list")).size());
		List<Map> yh = (List<Map>) mv.getModel().get("yh_list");
		assertEquals(2, yh.size());
		assertEquals("甲-13700000003", yh.get(1).get("mc"));
		assertNull(model("yh_list", "u1", "method", "query_pub_tree", "show", "zb"));
	}

	@Test
	public void queryPriTreeListsOnlyTheUsersOwnBook() throws Exception {
		// Only u1 owns g2, so u2's private tree is empty.
		List<Map> yh = model("yh_list", "u1", "method", "query_pri_tree");
		assertEquals(2, yh.size());
		assertEquals("乙-13600000004", yh.get(1).get("mc"));
		assertTrue(model("yh_list", "u2", "method", "query_pri_tree").isEmpty());
	}

	@Test
	public void queryPriTree2FiltersCustomersAndHonoursThePermission() throws Exception {
		// Region 1 is 济南 and region 2 青岛; 丙 has no mobile.
		sql("insert into t_dx_customer_ds(dsid,sjid,guid,mc) values(1,'0','1_','济南'),(2,'0','2_','青岛')",
				"insert into t_dx_customer(khid,dsid,mc,mobile) values(1,'1','甲','13500000001'),(2,'2','乙','13500000002'),(3,'1','丙',null)");
		// Filtering on region 1 leaves 甲 only, since 丙 has no number; the label is
		// "name-mobile-region".
		Map answer = call(URL, "u1", "method", "query_pri_tree2", "dsstr", "ds1", "hystr", "", "lbstr", "", "khstr", "");
		List<Map> list = (List<Map>) answer.get("g_all_list");
		assertEquals(1, list.size());
		assertEquals("甲-13500000001-济南", list.get(0).get("MC"));
		// With dx_khz_qx = 4, u1 is limited by its t_org_yh_sjqx row to one customer, while admin
		// sees both customers that have a mobile.
		sql("update t_sys_para set para_value='4' where para_key='dx_khz_qx'", "insert into t_org_yh_sjqx values('u1',4,'2')");
		String[] all = { "method", "query_pri_tree2", "dsstr", "", "hystr", "", "lbstr", "", "khstr", "" };
		assertEquals(1, ((List) call(URL, "u1", all).get("g_all_list")).size());
		assertEquals(2, ((List) call(URL, "admin", all).get("g_all_list")).size());
	}

	@Test
	public void toAccountTreeShowsTheUsersDepartmentSubtree() throws Exception {
		ModelAndView mv = perform(URL, "u1", "method", "toAccountTree", "flag", "dep").getModelAndView();
		assertEquals("/dx/account/depTree.jsp", mv.getViewName());
		List<Map> list = (List<Map>) mv.getModel().get("list");
		assertEquals("1_2", list.get(0).get("lxid"));
		assertEquals(2, list.size());
		// For admin, flag "all" gives six rows: three departments and three users.
		assertEquals(6, model("list", "admin", "method", "toAccountTree", "flag", "all").size());
		assertNull(model("list", "u2", "method", "toAccountTree", "flag", "dep"));
	}

	@Test
	public void toAccountTreeOrdersUsersWhenPxOrgIsOn() throws Exception {
		// With px_org on and an order row for u2, the counts become three for admin's department
		// tree and four for u1's full tree.
		sql("update t_sys_para set para_value='true' where para_key='px_org'", "insert into t_org_yh_px values('u2',1)");
		List<Map> list = model("list", "admin", "method", "toAccountTree", "flag", "dep");
		assertEquals(3, list.size());
		assertEquals(4, model("list", "u1", "method", "toAccountTree", "flag", "all").size());
	}

	@Test
	public void namesAndNumbersAreLookedUpInTheOrganisationAndBook() {
		OrgTree o = new OrgTree();
		// A number is looked up among users first, giving their department, then in the public
		// book, giving the group; an unknown number gives null.
		assertEquals("办公室", o.getName("13800000001").get("bmname"));
		assertEquals("公共组", o.getName("13700000003").get("bmname"));
		assertNull(o.getName("13100000000"));
		assertEquals("张三", o.getNameMap("u1").get("yhname"));
		// Only the user directly under '1_2' is returned, quoted for SQL: u3 sits one level deeper
		// and is left out.
		assertEquals("'u1'", o.getChildrenByYhid("1_2"));
		Ab ab = new Ab(new HashMap());
		assertEquals("13700000003", ((Map) ab.getMobile("g1").get(0)).get("sjhm"));
		assertEquals("公共组", ab.getZBName("g1"));
	}
}
