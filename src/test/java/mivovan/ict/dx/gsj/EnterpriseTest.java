/*
 * Tests the registration lookup at /dx/enterprise.do over three v_enterinfo rows. It covers
 * listing with substring filters on name and registration number, and reading one registration.
 */
package mivovan.ict.dx.gsj;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import mivovan.ict.dx.DxTest;

public class EnterpriseTest extends DxTest {
	static final String URL = "/dx/enterprise.do";

	@Before
	public void registrations() {
		sql("insert into v_enterinfo(regno,entname,lerep) values('370100001','济南甲公司','张'),('370100002','济南乙公司','李'),('370200003','青岛丙公司','王')");
	}

	@Test
	public void getEnterpriseListMatchesNameAndNumberSubstrings() throws Exception {
		assertEquals(3, rows(call(URL, "u1", "method", "getenterpriselist"), "table_list").size());
		// Both filters must match, leaving only 370100002. Column keys come back in upper case, as
		// ENTNAME.
		List<Map> list = rows(call(URL, "u1", "method", "getenterpriselist", "name", "济南", "zch", "002"), "table_list");
		assertEquals(1, list.size());
		assertEquals("济南乙公司", list.get(0).get("ENTNAME"));
		assertEquals(0, rows(call(URL, "u1", "method", "getenterpriselist", "name", "上海"), "table_list").size());
		// 3702 occurs only in 370200003.
		assertEquals(1, rows(call(URL, "u1", "method", "getenterpriselist", "zch", "3702"), "table_list").size());
	}

	@Test
	public void getEnterpriseGivesTheRegistration() throws Exception {
		assertEquals("青岛丙公司", call(URL, "u1", "method", "getenterprise", "regno", "370200003").get("ENTNAME"));
	}
}
