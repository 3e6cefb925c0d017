/*
 * Exercises the SMS controller against a gateway stub that records every post in
 * GatewayServer.sent. route() points every dx_send_type_ parameter at one channel, and each test
 * checks the tables or posts that channel produces. Sending finishes on another thread, so sent()
 * polls t_dx_sms_task_send for status 7 before any assertion. The fixture adds u1 (138 number), u2
 * (131 number) in department 1 and a public group whose entry has a 133 number; Quartz is shut
 * down after each test.
 */
package mivovan.ict.dx.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContextEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quartz.JobKey;
import org.springframework.mock.web.MockServletContext;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import mivovan.ict.base.quartz.QuartzApi;
import mivovan.ict.dx.GatewayTest;
import mivovan.ict.dx.account.Account;
import mivovan.ict.dx.servlet.DxStartListener;
import mivovan.ict.util.Db;
import stubs.GatewayServer;

public class SmsTest extends GatewayTest {
	static final String URL = "/dx/sms/default.do";

	@Before
	public void organisationAndGateway() {
		sql("insert into t_org_tree(guid,sjid,lx_dm,sjbmid,mc,lxid) values('1','0','201','0','办公室','1'),('u1','1','204','1','张三','u1'),('u2','1','204','1','李四','u2')",
				"insert into t_org_yh(yhid,xm,sj,zzid) values('u1','张三','13800000001','1'),('u2','李四','13100000002','1')",
				"insert into t_ab_lb values('g1','公共组',0,null)", "insert into t_ab_mx values('m1','g1','甲','13300000003',0,null)");
	}

	@After
	public void stopScheduler() throws Exception {
		QuartzApi.shutdown();
	}

	/**
	 * A LIKE on the prefix sets every dx_send_type_ key to the same channel code in one statement.
	 */
	static void route(String route) {
		sql("update t_sys_para set para_value='" + route + "' where para_key like 'dx_send_type_%'");
	}

	static void set(String key, String value) {
		sql("update t_sys_para set para_value='" + value + "' where para_key='" + key + "'");
	}

	/** Waits until the task has been split and sent (status 7). */
	static void sent(int taskid) throws InterruptedException {
		// Up to 100 polls of 100 ms, about ten seconds, before the assertion fails with the task
		// id.
		for (int i = 0; i < 100 && Db.getJtN().queryForInt("select count(1) from t_dx_sms_task_send where status=7 and taskid=?", taskid) == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals("task " + taskid + " sent", 1, Db.getJtN().queryForInt("select count(1) from t_dx_sms_task_send where status=7 and taskid=?", taskid));
		// A further 200 ms for the sending thread before tests read gateway posts or result rows.
		Thread.sleep(200);
	}

	/**
	 * Starts from a complete default form and, for each key/value pair in more, replaces the value
	 * after that key. A key missing from base gives index -1, so the value would overwrite
	 * "method".
	 */
	private Map send(String srhm, String... more) throws Exception {
		List<String> p = new ArrayList<String>();
		String[] base = { "method", "sendSMS", "dxlb_dm", "公告", "dynr", "你好", "isDS", "N", "fssj", "", "fsfw_zzml", "", "pritxl", "",
				"pubtxl", "", "fsfw_pubtxl", "", "srhm", srhm };
		for (String s : base) {
			p.add(s);
		}
		for (int i = 0; i < more.length; i += 2) {
			p.set(p.indexOf(more[i]) + 1, more[i + 1]);
		}
		return call(URL, "admin", p.toArray(new String[0]));
	}

	@Test
	public void sendSmsExpandsDeduplicatesAndSplitsReceiversOverTheDxtGateway() throws Exception {
		route("2");
		// Typed 138 and 139, department 1 (u1 138, u2 131) and group g1 (133): the repeated
		// 13800000001 is kept once, giving two mobile, one unicom and one telecom receiver.
		assertEquals(Boolean.TRUE, send("13800000001,13900000009", "fsfw_zzml", "bm1", "pubtxl", "zbg1").get("result"));
		sent(1);
		Map task = Db.getJtN().queryForMap("select * from t_dx_sms_task_send where taskid=1");
		assertEquals(1, task.get("num_uni"));
		assertEquals(2, task.get("num_mob"));
		assertEquals(1, task.get("num_tel"));
		List<Map> rows = Db.getJtN().queryForList("select receiver,type_mobile,sendresult from t_dx_dxt_mt order by type_mobile");
		assertEquals(3, rows.size());
		// Rows sort by carrier and the first row, mobile, carries both mobile numbers in one
		// comma-separated receiver.
		assertEquals(2, rows.get(0).get("receiver").toString().split(",").length);
		assertEquals("2", rows.get(0).get("sendresult"));
		assertEquals(3, GatewayServer.sent.size());
		// The default signature "[本单位]" is appended to the text.
		assertEquals("你好[本单位]", GatewayServer.sent.get(0).get("CONTENT"));
		assertEquals("dxt", GatewayServer.sent.get(0).get("CPPW"));
		Map state = (Map) call(URL, "admin", "method", "sendResult", "taskid", "1").get("gridData");
		assertEquals(3, ((List) ((Map) state.get("table_list2")).get("data")).size());

		// The first number plus 4,999 more make 5,000, which the send refuses with this message.
		StringBuilder many = new StringBuilder("13100000000");
		for (int i = 1; i < 5000; i++) {
			many.append(",1310000").append(String.format("%04d", i));
		}
		assertEquals("接收号码不能超过5000个", send(many.toString()).get("msg"));
		// A timed send whose time cannot be parsed is refused.
		assertEquals(Boolean.FALSE, send("13100000005", "isDS", "Y", "fssj", "明天").get("result"));
		// An unknown user id in the range still yields a task, and the waited id is 4.
		send("13100000005", "fsfw_zzml", "yhu9");
		sent(4);
	}

	@Test
	public void routeOneQueuesBatchesInTheCarriersTables() throws Exception {
		route("1");
		set("dx_sms_unicount", "1");
		send("13100000005,13100000006,13800000007,13300000008");
		sent(1);
		assertEquals(2, Db.getJtN().queryForInt("select count(1) from t_dx_sms_order where taskid=1"));
		assertEquals("13800000007", Db.getJtN().queryForObject("select mobiles from t_dx_cmpp_order", String.class));
		assertEquals("13300000008", Db.getJtN().queryForObject("select mobiles from t_dx_smgp_order", String.class));
		set("dx_mob_type", "mas");
		set("dx_tel_type", "isag");
		send("13800000007,13300000008");
		sent(2);
		List<Map> rows = rows(call(URL, "admin", "method", "sendResult", "taskid", "2"), "table_list2");
		assertEquals(2, rows.size());
		assertEquals("mas", rows.get(0).get("SEND_TYPE"));
		assertEquals("isag", rows.get(1).get("SEND_TYPE"));
	}

	@Test
	public void routeThreeQueuesForTheModem() throws Exception {
		route("3");
		send("13100000005,13800000007");
		sent(1);
		// The modem table gets one row per receiver.
		assertEquals(2, Db.getJtN().queryForInt("select count(1) from t_dx_dxm_mt where taskid=1"));
		assertEquals(2, rows(call(URL, "admin", "method", "sendResult", "taskid", "1"), "table_list2").size());
	}

	@Test
	public void routeFourPostsToTheQingDiPlatform() throws Exception {
		route("4");
		set("dx_send_type_mob", "2");
		send("13100000005,13100000006,13800000007");
		sent(1);
		assertEquals(2, GatewayServer.sent.size());
		assertEquals("13100000005,13100000006", GatewayServer.sent.get(0).get("PHONE"));
		assertEquals("你好[本单位]", GatewayServer.sent.get(0).get("CONTENT"));
		assertEquals("zb", GatewayServer.sent.get(0).get("CPPW"));
		List<Map> rows = rows(call(URL, "admin", "method", "sendResult", "taskid", "1"), "table_list2");
		assertEquals(1, rows.size());
		assertEquals("13800000007", rows.get(0).get("USER_NUMBER"));
	}

	@Test
	public void routeFiveStoresTheOtherSpsMessageId() throws Exception {
		route("5");
		send("13100000005");
		sent(1);
		Map row = Db.getJtN().queryForMap("select * from t_dx_zb_mt");
		// Sendresult "0", state 1 and link_id1 0 for the stub's answer, with returnid filled from
		// the message id the stub returned.
		assertEquals("0", row.get("sendresult"));
		assertEquals(1, row.get("state"));
		assertEquals(0, row.get("link_id1"));
		assertEquals("zb", GatewayServer.sent.get(0).get("ACCOUNT"));
		assertFalse(row.get("returnid").toString().isEmpty());
	}

	@Test
	public void signatureNamesUnitDepartmentUserAndPhone() throws Exception {
		route("2");
		set("dx_dxt_sign", "dw,bm,yh,sj");
		call(URL, "u1", "method", "sendSMS", "dxlb_dm", "公告", "dynr", "a&b=1+1", "isDS", "N", "fssj", "", "fsfw_zzml", "", "pritxl", "",
				"pubtxl", "", "fsfw_pubtxl", "", "srhm", "13100000005");
		sent(1);
		assertEquals("a&b=1+1[本单位|办公室|张三|13800000001]", GatewayServer.sent.get(0).get("CONTENT"));
	}

	@Test
	public void timedSendingIsAOneShotJobOrTheMinuteSweep() throws Exception {
		route("2");
		// Starting the listener starts the scheduler; with the default task type, a timed send
		// gets its own "task_sms-<id>" job and no SMSSend sweep job exists.
		new DxStartListener().contextInitialized(new ServletContextEvent(new MockServletContext()));
		// 1.5 s ahead, so the task is still at status 0 when checked and fires well inside sent's
		// ten seconds.
		String soon = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 1500));
		send("13100000005", "isDS", "Y", "fssj", soon);
		assertNotNull(QuartzApi.getScheduler().getJobDetail(new JobKey("task_sms-1")));
		assertEquals(0, Db.getJtN().queryForInt("select status from t_dx_sms_task_send where taskid=1"));
		sent(1);
		assertNull(QuartzApi.getScheduler().getJobDetail(new JobKey("SMSSend")));
		QuartzApi.shutdown();

		set("dx_task_type", "1");
		new DxStartListener().contextInitialized(new ServletContextEvent(new MockServletContext()));
		assertNotNull(QuartzApi.getScheduler().getJobDetail(new JobKey("SMSSend")));
		// A task whose submit time lies in the past, plus a status-0 row inserted directly;
		// running the sweep once must send both tasks 2 and 3.
		SMSInfo due = new SMSInfo();
		due.setTaskID();
		due.setReceiver("13100000005");
		due.setCreator("admin");
		due.setSubmit_Time("2000-01-01 00:00:00");
		new SMS().SMSSend(due);
		sql("insert into t_dx_sms_task_send(taskid,tasktype,creator,create_time,submit_time,receiver,message,status) values(3,'公告','admin',now(),now(),'13100000006','b',0)");
		new SMSSendInvalidate().execute(null);
		sent(2);
		sent(3);
	}

	@Test
	public void balanceIsDeductedAndTheAccountWarned() throws Exception {
		route("2");
		set("dx_sfkf_mob", "Y");
		set("dx_multi_account_mob", "Y");
		// Fee 10 per message, warning threshold 150, balance 120.
		sql("insert into t_dx_account_list(accountid,account,lxdm,lxid,type_mobile,type_channel,smsfee,warnfee,dxt_url,dxt_pwd,dxt_license,phone)"
				+ " values(1,'acc','yh','admin','mob','dxt',10,150,'http://127.0.0.1:18090/dxt','p','','13900000001')",
				"insert into t_dx_account_balance values(1,120)");
		send("13800000007,13800000008");
		sent(1);
		// Two messages cost 20, leaving 100, below 150, so a warning containing "低于警界值" goes to
		// the account phone as the second post.
		assertEquals(100, Db.getJtN().queryForInt("select balance from t_dx_account_balance where accountid=1"));
		Thread.sleep(300);
		assertEquals(2, GatewayServer.sent.size());
		assertEquals("acc", GatewayServer.sent.get(0).get("CORPID"));
		assertEquals("13900000001", GatewayServer.sent.get(1).get("PHONE"));
		assertTrue(GatewayServer.sent.get(1).get("CONTENT").contains("低于警界值"));

		// An explicit warning queues its own task to the account phone.
		new Account().warning("1");
		sent(2);
		assertEquals("13900000001", Db.getJtN().queryForObject("select receiver from t_dx_dxt_mt where taskid=2", String.class));
		// 150 equals the threshold, so warning("1") must add no task.
		sql("update t_dx_account_balance set balance=150");
		int tasks = Db.getJtN().queryForInt("select count(1) from t_dx_sms_task_send");
		new Account().warning("1");
		Thread.sleep(300);
		assertEquals(tasks, Db.getJtN().queryForInt("select count(1) from t_dx_sms_task_send"));
	}

	@Test
	public void sendSmsExcelMakesATaskPerRow() throws Exception {
		route("2");
		File file = File.createTempFile("sms", ".xls");
		WritableWorkbook book = Workbook.createWorkbook(file);
		WritableSheet sheet = book.createSheet("sms", 0);
		// A header, then a row with a number, a row naming 张三 (resolved to u1's mobile) and a row
		// naming 无名, which no user has.
		String[][] rows = { { "号码", "姓名", "内容" }, { "13100000005", "", "一" }, { "", "张三", "二" }, { "", "无名", "三" } };
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < 3; c++) {
				sheet.addCell(new Label(c, r, rows[r][c]));
			}
		}
		book.write();
		book.close();
		String tmp = System.getProperty("java.io.tmpdir");
		// With java.io.tmpdir moved to a subfolder, the workbook lies outside it; the call is
		// refused and the file is left alone.
		System.setProperty("java.io.tmpdir", new File(tmp, "upload").getPath());
		Map refused = call(URL, "admin", "method", "sendSMSExcel", "excelpath", file.getPath(), "smstype", "公告", "fssj", "", "fsfs", "0");
		System.setProperty("java.io.tmpdir", tmp);
		assertEquals(Boolean.FALSE, refused.get("result"));
		assertTrue(file.exists());
		set("dx_sms_issend", "N");
		assertEquals("未启用短信发送功能", call(URL, "admin", "method", "sendSMSExcel", "excelpath", file.getPath(), "smstype", "公告", "fssj", "", "fsfs", "0").get("msg"));
		set("dx_sms_issend", "Y");
		Map answer = call(URL, "admin", "method", "sendSMSExcel", "excelpath", file.getPath(), "smstype", "公告", "fssj", "", "fsfs", "0");
		// Two rows become tasks 1 and 2 and the unknown name is listed as failed; the workbook is
		// deleted afterwards.
		assertEquals("成功发送[2]条，失败[1]条，失败名单：无名,", answer.get("msg_xq"));
		sent(1);
		sent(2);
		assertEquals("13800000001", Db.getJtN().queryForObject("select receiver from t_dx_sms_task_send where taskid=2", String.class));
		assertEquals(2, Db.getJtN().queryForInt("select count(1) from t_dx_sms_task_send"));
		assertFalse(file.exists());

		// An empty file is not a readable workbook: refused and still deleted.
		File notExcel = File.createTempFile("sms", ".xls");
		assertEquals(Boolean.FALSE, call(URL, "admin", "method", "sendSMSExcel", "excelpath", notExcel.getPath(), "smstype", "公告", "fssj", "", "fsfs", "0").get("result"));
		assertFalse(notExcel.exists());
	}

	@Test
	public void replyGoesToTheUplinkSender() throws Exception {
		route("2");
		// The reply goes to user_number, with recvid stored as taskid_recv and the type fixed to
		// "短信回复".
		call(URL, "admin", "method", "sendHFSMS", "user_number", "13300000003", "dynr", "收到", "recvid", "9");
		sent(1);
		Map task = Db.getJtN().queryForMap("select * from t_dx_sms_task_send");
		assertEquals(9, task.get("taskid_recv"));
		assertEquals("短信回复", task.get("tasktype"));
		assertEquals("13300000003", GatewayServer.sent.get(0).get("PHONE"));
	}

	@Test
	public void resultListDetailStateAndDelete() throws Exception {
		route("2");
		send("13800000001", "fsfw_zzml", "bm1", "dynr", "这是一条超过十五个字的很长的短信内容啊");
		sent(1);
		List<Map> list = rows(call(URL, "admin", "method", "getSMSResultList"), "table_list");
		// The list shows the first 15 characters followed by "......".
		assertEquals("这是一条超过十五个字的很长的短......", list.get(0).get("message"));
		assertEquals(0, rows(call(URL, "u2", "method", "getSMSResultList"), "table_list").size());
		Map detail = (Map) call(URL, "admin", "method", "getSMSSendDeil", "taskid", "1").get("formData");
		// The department in the range is shown by name beside the typed number.
		assertEquals("办公室,13800000001", detail.get("name"));
		int id = Db.getJtN().queryForInt("select id from t_dx_dxt_mt where type_mobile='mob'");
		// A report row keyed by the mt id supplies the state returned for that message.
		sql("insert into t_dx_dxt_rpt values('" + id + "','','DELIVRD',now())");
		Map state = (Map) call(URL, "admin", "method", "getSMSSendState", "id", "" + id, "type_mobile", "mob", "send_type", "dxt").get("formData");
		assertEquals("DELIVRD", state.get("status"));
		// With nothing ticked, deleteSend reports false.
		assertEquals(Boolean.FALSE, call(URL, "admin", "method", "deleteSend").get("result"));
		assertEquals(Boolean.TRUE, call(URL, "admin", "method", "deleteSend", "table_list_checkbox", "1").get("result"));
		assertEquals(0, Db.getJtN().queryForInt("select count(1) from t_dx_sms_task_send"));
	}

	@Test
	public void categoriesAndTheSendScreenLists() throws Exception {
		assertEquals(Boolean.TRUE, call(URL, "admin", "method", "saveDxlb", "lbmc", "通知").get("result"));
		String id = Db.getJtN().queryForObject("select dxlbid from t_sms_type where lbmc='通知'", String.class);
		assertEquals(Boolean.TRUE, call(URL, "admin", "method", "updateDxlb", "dxlbid", id, "lbmc", "会议通知").get("result"));
		assertEquals("会议通知", ((Map) call(URL, "admin", "method", "showDxlb", "dxlbid", id).get("formData")).get("lbmc"));
		// Three categories exist once the new one is added; after deleting it, two remain.
		assertEquals(3, rows(call(URL, "admin", "method", "dxlblist"), "table_list").size());
		assertEquals(1, rows(call(URL, "admin", "method", "queryDxlb", "cx_lbmc", "会议", "cx_sjq", "2000-01-01", "cx_sjz", ""), "table_list").size());
		sql("insert into t_sms_phrase values('p1','早上好','admin')");
		Map list = call(URL, "admin", "method", "list");
		// The send screen offers three categories, the one saved phrase, and "1" for
		// sms_inputjhrhm.
		assertEquals(3, ((List) ((Map) list.get("selectData")).get("dxlb_dm")).size());
		assertEquals(1, ((List) ((Map) list.get("selectData")).get("dxdy_dm")).size());
		assertEquals("1", ((Map) list.get("formData")).get("sms_inputjhrhm"));
		assertEquals(Boolean.TRUE, call(URL, "admin", "method", "deleteDxlb", "table_list_checkbox", id).get("result"));
		assertEquals(2, Db.getJtN().queryForInt("select count(1) from t_sms_type"));
	}
}
