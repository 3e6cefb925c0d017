package mivovan.ict.dx;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import com.fasterxml.jackson.databind.ObjectMapper;

import mivovan.ict.util.Db;

/**
 * Base of the tests: a fresh dx_test database from the shipped dx.sql before each test, and the
 * controllers as web.xml and dx-servlet.xml join them (the sign-in stand-in's request attribute
 * "yhid" set directly).
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/oa")
@ContextConfiguration("file:src/main/oa/WEB-INF/dx-servlet.xml")
public abstract class DxTest {
	@Autowired
	private WebApplicationContext wac;
	protected MockMvc mvc;

	@Before
	public void freshDatabase() throws Exception {
		try (Connection con = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "");
				Statement st = con.createStatement()) {
			st.execute("drop database if exists dx_test");
			st.execute("create database dx_test default charset utf8mb4");
			st.execute("use dx_test");
			ScriptUtils.executeSqlScript(con, new EncodedResource(new ClassPathResource("dx.sql"), "UTF-8"));
		}
		mvc = MockMvcBuilders.webAppContextSetup(wac).build();
	}

	/** Runs SQL statements against the test database. */
	protected static void sql(String... statements) {
		for (String s : statements) {
			Db.getJtN().update(s);
		}
	}

	/** Posts to url as the user yhid with name/value pairs, and returns the JSON answer. */
	protected Map call(String url, String yhid, String... params) throws Exception {
		String body = perform(url, yhid, params).getResponse().getContentAsString();
		return new ObjectMapper().readValue(body.isEmpty() ? "{}" : body, Map.class);
	}

	protected org.springframework.test.web.servlet.MvcResult perform(String url, String yhid, String... params) throws Exception {
		MockHttpServletRequestBuilder req = MockMvcRequestBuilders.post(url).characterEncoding("UTF-8");
		if (yhid != null) {
			req.requestAttr("yhid", yhid);
		}
		for (int i = 0; i < params.length; i += 2) {
			req.param(params[i], params[i + 1]);
		}
		return mvc.perform(req).andReturn();
	}

	/** The rows of grid name in a JSON answer. */
	protected static java.util.List<Map> rows(Map answer, String grid) {
		return (java.util.List<Map>) ((Map) ((Map) answer.get("gridData")).get(grid)).get("data");
	}
}
