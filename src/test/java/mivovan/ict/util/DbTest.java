package mivovan.ict.util;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import mivovan.ict.bean.PageBean;
import mivovan.ict.dx.DxTest;
import mivovan.ict.dx.unit.SysData;

public class DbTest extends DxTest {

	@Test
	public void getPageDataBindsNamedParametersCountsAndPages() {
		for (int i = 1; i <= 12; i++) {
			sql("insert into t_dx_blacklist values('1380000" + (1000 + i) + "')");
		}
		Map params = new HashMap();
		params.put("low", "13800001003");
		PageBean page = new PageBean();
		page.setSql("select phone from t_dx_blacklist where phone>=:low order by phone");
		page.setCountSql("select count(1) from t_dx_blacklist where phone>=:low");
		page.setNamedParameters(params);
		page.setPageSize("4");
		page.setPageGoto("3");
		List<Map> list = Db.getPageData(page);
		assertEquals(2, list.size());
		assertEquals("13800001011", list.get(0).get("PHONE"));
		assertEquals(10, page.toMap().get("total"));
		assertEquals(3, page.toMap().get("page_count"));
		page.setPageGoto("");
		assertEquals("13800001003", ((Map) Db.getPageData(page).get(0)).get("phone"));
	}

	@Test
	public void sequencesCountOnPerName() {
		assertEquals(1, new SysData().getNextId("a"));
		assertEquals(2, new SysData().getNextId("a"));
		assertEquals(1, new SysData().getNextId("b"));
	}
}
