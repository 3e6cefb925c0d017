package mivovan.ict.dx.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import javax.servlet.ServletContextEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.servlet.ModelAndView;

import mivovan.ict.base.quartz.QuartzApi;
import mivovan.ict.dx.GatewayTest;
import mivovan.ict.dx.hfcl.HfclTest;
import mivovan.ict.dx.servlet.DxStartListener;
import mivovan.ict.dx.servlet.YeWu;
import mivovan.ict.dx.sms.dxt.DXT_MO_Main;
import mivovan.ict.dx.sms.dxt.DXT_MultiAccountInvalidate;
import mivovan.ict.dx.sms.dxt.TaskGetId;
import mivovan.ict.dx.sms.dxt.TaskRptSms;
import mivovan.ict.dx.unit.SysData;
import mivovan.ict.util.Db;
import stubs.GatewayServer;

public class UplinkTest extends GatewayTest {
	static final String URL = "/dx/sms/default.do";
	static boolean ruleSaved;

	@Before
	public void gatewayUsersRuleAndVote() throws Exception {
		sql("insert into t_org_yh(yhid,xm,sj,zzid) values('u1','张三','13800000001','z1')",
				"insert into t_dx_adv_list values(1,'投票','','1','2','tp',2,1,-1,'N',now() - interval 1 day,now() + interval 1 day,"
						+ "'N','Y','','N','','','admin',now(),'1')",
				"insert into t_dx_adv_options values(1,1,'甲',0),(1,2,'乙',0)");
		if (!ruleSaved) {
			// the rules live in memory from their first saving on, across the tests' fresh databases
			call("/sms/hfcl.do", "u1", "method", "saveRule", "mc", "投票", "bds", "tp#.*", "ywl", HfclTest.Recorder.class.getName());
			ruleSaved = true;
		}
		HfclTest.Recorder.calls.clear();
	}

	@After
	public void stopScheduler() throws Exception {
		QuartzApi.shutdown();
	}

	static int count(String sql) {
		return Db.getJtN().queryForInt(sql);
	}

	static void waitFor(String sql, int n) throws InterruptedException {
		for (int i = 0; i < 60 && count(sql) < n; i++) {
			Thread.sleep(100);
		}
		assertEquals(sql, n, count(sql));
	}

	private String yeWu(String content) throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/YeWu");
		req.addParameter("content", content);
		req.addParameter("sender", "13800000001");
		req.addParameter("receiver", "10655");
		MockHttpServletResponse res = new MockHttpServletResponse();
		new YeWu().doPost(req, res);
		return res.getContentAsString();
	}

	@Test
	public void yeWuHandsInboundSmsToTheVoteMatcherAndTheRulesAsTheSettingsSay() throws Exception {
		assertEquals("adv ok!yewu ok!", yeWu("tp#2"));
		waitFor("select votes from t_dx_adv_options where option_name=2", 1);
		assertEquals(1, HfclTest.Recorder.calls.size());
		sql("update t_sys_para set para_value='0' where para_key in('dx_enable_adv','dx_enable_yewu')");
		assertEquals("", yeWu("tp#1"));
		Thread.sleep(300);
		assertEquals(0, count("select votes from t_dx_adv_options where option_name=1"));
		assertEquals(1, HfclTest.Recorder.calls.size());
	}

	@Test
	public void uplinkPollingStoresMessagesAndTheScreensShowAndRemoveThem() throws Exception {
		GatewayServer.inbound("8613800000001", "tp#1");
		GatewayServer.inbound("13300000003", "你好");
		call(URL, "admin", "method", "getMTSMSUplink");
		waitFor("select count(1) from t_dx_sms_task_receive", 2);
		assertEquals("13800000001", Db.getJtN().queryForObject("select user_number from t_dx_dxt_mo where message='tp#1'", String.class));
		waitFor("select votes from t_dx_adv_options where option_name=1", 1);
		assertEquals(1, HfclTest.Recorder.calls.size());

		List<Map> list = rows(call(URL, "admin", "method", "getSMSUplinkUn", "phone", "1330"), "table_list");
		assertEquals(1, list.size());
		assertEquals("你好", list.get(0).get("message"));
		assertEquals(2, rows(call(URL, "admin", "method", "getSMSUplinkUnDemo"), "table_list").size());
		String id = list.get(0).get("id").toString();
		ModelAndView mv = perform(URL, "admin", "method", "getSmsUplinkById", "id", id).getModelAndView();
		assertEquals("/sms/smsUplink_Detail.jsp", mv.getViewName());
		assertEquals("13300000003", ((Map) mv.getModel().get("formData")).get("user_number"));
		assertEquals("/demo/smsUplink_Detail.jsp", perform(URL, "admin", "method", "getSmsUplinkByIdDemo", "id", id).getModelAndView().getViewName());
		assertEquals("你好", ((Map) call(URL, "admin", "method", "getSmsUpSearchById", "id", id).get("formData")).get("message_content"));
		assertEquals(Boolean.TRUE, call(URL, "admin", "method", "deleteUplink", "table_list_checkbox", id).get("result"));
		assertEquals(1, count("select count(1) from t_dx_sms_task_receive"));

		call(URL, "admin", "method", "getMTSMSUplink");
		Thread.sleep(500);
		assertEquals(1, count("select count(1) from t_dx_sms_task_receive"));
	}

	@Test
	public void startUpSchedulesUplinkAndReportsOnlyForTheDxtRoute() throws Exception {
		new DxStartListener().contextInitialized(new ServletContextEvent(new MockServletContext()));
		Scheduler s = QuartzApi.getScheduler();
		assertNotNull(s.getJobDetail(new JobKey("MyupSMS_0")));
		assertNotNull(s.getJobDetail(new JobKey("MyrptSMS")));
		assertEquals("http://127.0.0.1:18090/dxt", s.getJobDetail(new JobKey("MyupSMS_0")).getJobDataMap().get("dxt_url"));
		QuartzApi.shutdown();
		sql("update t_sys_para set para_value='1' where para_key like 'dx_send_type_%'");
		new DxStartListener().contextInitialized(new ServletContextEvent(new MockServletContext()));
		assertNull(QuartzApi.getScheduler().getJobDetail(new JobKey("MyupSMS_0")));
	}

	@Test
	public void multiAccountModePollsTheGatewaysReceiveEndpointForEachAccount() throws Exception {
		sql("update t_sys_para set para_value='Y' where para_key='dx_multi_account_mob'");
		call("/dx/account.do", "admin", "method", "saveAccount", "accountid", "", "account", "acc", "parent_account", "", "lxdm", "yh",
				"lxid", "admin", "type_mobile", "mob", "type_channel", "dxt", "description", "", "smsfee", "1", "mmsfee", "1",
				"warnfee", "0", "dxt_pwd", "p", "dxt_license", "", "dxt_url", "http://127.0.0.1:18090/dxt/acc", "dxt_sourceaddr", "",
				"lxr", "", "phone", "");
		assertTrue(SysData.sp_edit);
		QuartzApi.start();
		new DXT_MO_Main().dxt_mo("add");
		Scheduler s = QuartzApi.getScheduler();
		assertNotNull(s.getJobDetail(new JobKey("MyGetSp")));
		new DXT_MultiAccountInvalidate().execute(null);
		assertFalse(SysData.sp_edit);
		for (int i = 0; i < 50 && s.getJobDetail(new JobKey("MyupSMS_1")) == null; i++) {
			Thread.sleep(100);
		}
		assertEquals("http://127.0.0.1:18090/dxt", s.getJobDetail(new JobKey("MyupSMS_1")).getJobDataMap().get("dxt_url"));
		assertEquals("acc", s.getJobDetail(new JobKey("MyupSMS_1")).getJobDataMap().get("account"));
		new DXT_MO_Main().dxt_mo("del");
		assertNull(s.getJobDetail(new JobKey("MyGetSp")));
		assertNull(s.getJobDetail(new JobKey("MyupSMS_1")));
	}

	@Test
	public void reportsAreFetchedForSentMessagesAndStored() throws Exception {
		call(URL, "admin", "method", "sendSMS", "dxlb_dm", "公告", "dynr", "a", "isDS", "N", "fssj", "", "fsfw_zzml", "", "pritxl", "",
				"pubtxl", "", "fsfw_pubtxl", "", "srhm", "13100000005,13800000007");
		waitFor("select count(1) from t_dx_dxt_mt", 2);
		sql("update t_dx_dxt_mt set create_time=now() - interval 1 minute, report_time=now() - interval 1 minute");
		assertEquals("", new TaskRptSms().RptSms(900, "dxt", "dxt", "") .replace("<root><msgstatus>nomessage</msgstatus></root>", ""));
		assertEquals(0, count("select count(1) from t_dx_dxt_rpt"));
		new TaskGetId().run();
		assertEquals(2, count("select count(1) from t_dx_dxt_rpt where status='DELIVRD'"));
		assertEquals(2, count("select count(1) from t_dx_dxt_mt where report_flag=1"));
		assertEquals("DELIVRD", ((Map) call(URL, "admin", "method", "getSMSSendState", "id", "2", "type_mobile", "mob", "send_type", "dxt")
				.get("formData")).get("status"));
	}
}
