/*
 * Tests the vote and survey controller at /dx/adv.do and the inbound SMS matcher AdvSms, with
 * outgoing SMS caught by GatewayServer on port 18090. A keyword vote is saved through the
 * controller, and replies are then fed straight to AdvSms.DealSMS. The reply() helper polls
 * t_dx_adv_task_receive until a new row appears. Checks look at the last stored validity flag and
 * message, at the per-option counts in t_dx_adv_options, and at what the gateway received.
 */
package mivovan.ict.dx.adv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import mivovan.ict.dx.GatewayTest;
import mivovan.ict.dx.adv.zhyy.AdvSms;
import mivovan.ict.dx.adv.zhyy.TestAdv;
import mivovan.ict.util.Db;
import stubs.GatewayServer;

public class AdvTest extends GatewayTest {
	static final String URL = "/dx/adv.do";

	@Before
	public void gatewayAndUsers() {
		// Tree row 1 with user u1 under it, and u1's user record with phone 13800000001 and zzid
		// 1.
		sql("insert into t_org_tree(guid,sjid,lx_dm,sjbmid,mc,lxid) values('1','0','201','0','办公室','1'),('u1','1','204','1','张三','u1')",
				"insert into t_org_yh(yhid,xm,sj,zzid) values('u1','张三','13800000001','1')");
	}

	/** Saves a keyword vote "tp" with two options, valid from yesterday to tomorrow; more overrides fields. */
	private Map save(String... more) throws Exception {
		// The defaults are keyword tp, two options, one option per reply, vote_num -1 and active
		// voting allowed. As the tests show, vote_num -1 refuses a second vote from the same
		// number.
		List<String> p = new ArrayList<String>(Arrays.asList("method", "saveadv", "adv_name", "投票", "adv_desc", "", "adv_type", "1",
				"advid", "", "key_type", "2", "key_value", "tp", "option_num", "2", "max_option_num", "1", "vote_num", "-1", "vote_return", "N",
				"yxsjq", yesterday(), "yxsjz", tomorrow(), "wxzdhf_flag", "N", "zdtp_flag", "Y", "zdtp_command", "", "zdhf_flag", "N",
				"zdhf_content", "", "send_content", "投票：回复1甲 2乙", "option1", "甲", "option2", "乙"));
		for (int i = 0; i < more.length; i += 2) {
			// Each override replaces the value after its name, so overrides must name fields
			// already in the list. For example, save("method", "editadv", ...) turns the save into
			// an edit.
			p.set(p.indexOf(more[i]) + 1, more[i + 1]);
		}
		return call(URL, "admin", p.toArray(new String[0]));
	}

	static String yesterday() {
		// The date is taken from the database clock, formatted as yyyy-MM-dd HH:mm:ss.
		return Db.getJtN().queryForObject("select date_format(now() - interval 1 day,'%Y-%m-%d %H:%i:%s')", String.class);
	}

	static String tomorrow() {
		return Db.getJtN().queryForObject("select date_format(now() + interval 1 day,'%Y-%m-%d %H:%i:%s')", String.class);
	}

	/** Feeds one inbound SMS to the matcher and waits for the reply to be stored. */
	static void reply(String content, String phone) throws InterruptedException {
		// The count is taken before the call so that the new row can be told apart. The loop waits
		// at most 50 × 50 ms = 2.5 s and then returns even if no row appeared.
		int before = Db.getJtN().queryForInt("select count(1) from t_dx_adv_task_receive");
		new AdvSms().DealSMS(content, phone, "10655");
		for (int i = 0; i < 50 && Db.getJtN().queryForInt("select count(1) from t_dx_adv_task_receive") == before; i++) {
			Thread.sleep(50);
		}
	}

	static String lastValidity() {
		// The flag comes first, then the message: "Y" for a valid vote with no message, or "N"
		// followed by the reason.
		return Db.getJtN().queryForObject("select concat(valid_flag,valid_content) from t_dx_adv_task_receive order by id desc limit 1", String.class);
	}

	static int votes(int option) {
		// advid 1 is the first vote saved in each test; option names are the option numbers.
		return Db.getJtN().queryForInt("select votes from t_dx_adv_options where advid=1 and option_name=?", option);
	}

	@Test
	public void setupJobsSaveEditListShowAndDelete() throws Exception {
		assertEquals(Boolean.TRUE, save().get("result"));
		assertEquals("投票：回复1甲 2乙", Db.getJtN().queryForObject("select content from t_dx_adv_list", String.class));
		// Saving the same keyword again is refused as a duplicate, and so is a one-hour window
		// that overlaps the first.
		assertEquals("关键字重复，请修改关键字", save().get("msg"));
		String hourAgo = Db.getJtN().queryForObject("select date_format(now() - interval 1 hour,'%Y-%m-%d %H:%i:%s')", String.class);
		String hourOn = Db.getJtN().queryForObject("select date_format(now() + interval 1 hour,'%Y-%m-%d %H:%i:%s')", String.class);
		assertEquals("关键字重复，请修改关键字", save("yxsjq", hourAgo, "yxsjz", hourOn).get("msg"));
		// Keyword tq is accepted and becomes advid 2. Editing advid 2 to use tp then clashes with
		// advid 1.
		assertEquals(Boolean.TRUE, save("key_value", "tq", "yxsjq", hourAgo, "yxsjz", hourOn).get("result"));
		assertEquals("关键字重复，请修改关键字", save("method", "editadv", "advid", "2", "yxsjq", hourAgo, "yxsjz", hourOn).get("msg"));
		assertEquals(Boolean.TRUE, call(URL, "admin", "method", "editadv", "advid", "1", "adv_name", "投票二", "adv_desc", "", "adv_type", "1",
				"key_type", "2", "key_value", "tp", "option_num", "3", "max_option_num", "1", "vote_num", "-1", "vote_return", "N",
				"yxsjq", yesterday(), "yxsjz", tomorrow(), "wxzdhf_flag", "N", "zdtp_flag", "Y", "zdtp_command", "", "zdhf_flag", "N",
				"zdhf_content", "", "send_content", "请投票：1甲 2乙 3丙", "option1", "甲", "option2", "乙", "option3", "丙").get("result"));
		Map adv = call(URL, "admin", "method", "getadv", "advid", "1");
		assertEquals("投票二", ((Map) adv.get("formData")).get("adv_name"));
		// The edit sends three options, and three option rows remain for advid 1.
		assertEquals(3, Db.getJtN().queryForInt("select count(1) from t_dx_adv_options where advid=1"));
		assertEquals(1, rows(call(URL, "admin", "method", "getadvlist", "qname", "二"), "table_list").size());
		assertEquals(0, rows(call(URL, "admin", "method", "getadvlist", "qadvtype", "2"), "table_list").size());
		assertTrue(call(URL, "admin", "method", "getadvContent", "advid", "1").toString().contains("请投票：1甲 2乙 3丙"));
		// advids are joined by "~", so both votes are deleted and the list comes back empty.
		assertEquals(Boolean.TRUE, call(URL, "admin", "method", "deladv", "advids", "1~2").get("result"));
		assertEquals(0, rows(call(URL, "admin", "method", "getadvlist"), "table_list").size());
	}

	@Test
	public void sendingListsTheTaskAndPostsThroughTheSendersOwnAccount() throws Exception {
		save();
		// Turns on multiple accounts for mob and gives admin its own account, whose dxt_url has
		// path /dxt/own, with balance 100.
		sql("update t_sys_para set para_value='Y' where para_key='dx_multi_account_mob'",
				"insert into t_dx_account_list(accountid,account,lxdm,lxid,type_mobile,type_channel,smsfee,warnfee,dxt_url,dxt_pwd,dxt_license,phone)"
						+ " values(1,'acc','yh','admin','mob','dxt',0,0,'http://127.0.0.1:18090/dxt/own','p','','')",
				"insert into t_dx_account_balance values(1,100)");
		// The range and the typed number together give two recipients. The & and + in the content
		// check that the text reaches the gateway unaltered.
		call(URL, "admin", "method", "advsmssend", "advid", "1", "votetype", "2", "dynr", "请投票&1+1", "fsfw_zzml", "bm1,yhu9", "pritxl", "",
				"pubtxl", "", "srhm", "13100000002");
		// Waits up to 5 s for the task to reach status 7, then 200 ms more for the gateway posts.
		for (int i = 0; i < 50 && Db.getJtN().queryForInt("select count(1) from t_dx_adv_task_send where status=7") == 0; i++) {
			Thread.sleep(100);
		}
		Thread.sleep(200);
		assertEquals(2, Db.getJtN().queryForInt("select count(1) from t_dx_adv_task_send_mx where advid='1'"));
		assertEquals(2, GatewayServer.sent.size());
		assertTrue(GatewayServer.sent.toString().contains("path=/dxt/own"));
		for (Map<String, String> m : GatewayServer.sent) {
			// A post to /dxt/own carries the account's password p, and the other post carries dxt.
			// Content may have text after the message.
			assertTrue(m.toString(), m.get("CPPW").equals(m.get("path").equals("/dxt/own") ? "p" : "dxt"));
			assertTrue(m.toString(), m.get("CONTENT").startsWith("请投票&1+1"));
		}
		List<Map> list = rows(call(URL, "admin", "method", "getadvsendlist", "advid", "1"), "table_list");
		assertEquals(1, list.size());
		// An empty bound is ignored. A start of yesterday keeps the task, and an end of yesterday
		// drops it.
		assertEquals(1, rows(call(URL, "admin", "method", "getadvsendlist", "advid", "1", "cx_sjq", yesterday(), "cx_sjz", ""), "table_list").size());
		assertEquals(0, rows(call(URL, "admin", "method", "getadvsendlist", "advid", "1", "cx_sjq", "", "cx_sjz", yesterday()), "table_list").size());
		assertEquals(1, rows(call(URL, "admin", "method", "getadvsendlist", "advid", "1", "cx_sjz", tomorrow()), "table_list").size());
		Map detail = (Map) call(URL, "admin", "method", "getSendDeil", "taskid", list.get(0).get("taskid").toString()).get("formData");
		assertEquals("请投票&1+1", detail.get("message"));
		// Once a vote has been sent it can no longer be edited.
		assertEquals("该短信已发送过，禁止修改！", call(URL, "admin", "method", "editadv", "advid", "1").get("msg"));

		// Port 1 is unreachable, so the send to 13800000009 fails and is recorded in t_dx_dxt_mt
		// with state 0.
		sql("update t_dx_account_list set dxt_url='http://127.0.0.1:1/dxt'");
		call(URL, "admin", "method", "advsmssend", "advid", "1", "votetype", "2", "dynr", "再投", "fsfw_zzml", "", "pritxl", "", "pubtxl", "", "srhm", "13800000009");
		for (int i = 0; i < 50 && Db.getJtN().queryForInt("select count(1) from t_dx_dxt_mt where receiver='13800000009'") == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, Db.getJtN().queryForInt("select state from t_dx_dxt_mt where receiver='13800000009'"));
	}

	@Test
	public void singleChoiceVotesAreCheckedCountedAndAnswered() throws Exception {
		// Automatic replies are on, so the thanks and the refusal messages are checked at the
		// gateway at the end.
		save("zdhf_flag", "Y", "zdhf_content", "谢谢", "wxzdhf_flag", "Y");
		reply("tp#3", "13100000001");
		assertEquals("N投票选项有误（存在不可识别的选项），本次投票无效。", lastValidity());
		reply("tp#1#2", "13100000001");
		assertEquals("N投票的选项数有误（超出允许的最大选项数），本次投票无效。", lastValidity());
		// The upper-case keyword TP is accepted.
		reply("TP#2", "13100000001");
		assertEquals("Y", lastValidity());
		reply("tp#1", "13100000001");
		assertEquals("N您已经投票，本次投票无效。", lastValidity());
		assertEquals(0, votes(1));
		assertEquals(1, votes(2));
		Map result = call(URL, "admin", "method", "getadvvoteresult", "advid", "1");
		// Row 1 of table_list2 is option 2, which holds the only valid vote, so it shows 100
		// percent.
		assertEquals(100.0, ((Number) rows(result, "table_list2").get(1).get("bfb")).doubleValue(), 0.01);
		Thread.sleep(500);
		String sent = GatewayServer.sent.toString();
		assertTrue(sent, sent.contains("CONTENT=谢谢") && sent.contains("您已经投票"));
	}

	@Test
	public void reVotingMovesTheVoteAndFixedCountsStopAtTheLimit() throws Exception {
		// With vote_num -2 a second reply moves the vote from 1 to 2 instead of being refused.
		save("vote_num", "-2");
		reply("tp#1", "13100000001");
		reply("tp#2", "13100000001");
		assertEquals(0, votes(1));
		assertEquals(1, votes(2));
		// With vote_num 2 a number's first two votes count, and the third is refused without
		// moving anything.
		sql("update t_dx_adv_list set vote_num=2", "update t_dx_adv_options set votes=0", "delete from t_dx_adv_task_receive");
		reply("tp#1", "13100000002");
		reply("tp#2", "13100000002");
		reply("tp#2", "13100000002");
		assertEquals("N您已经达到最大投票次数，本次投票无效。", lastValidity());
		assertEquals(1, votes(1));
		assertEquals(1, votes(2));
	}

	@Test
	public void multipleChoiceAndSurveysAndTheValidityWindow() throws Exception {
		// With vote_num 0 and two options allowed per reply, both replies count: option 1 gets 2
		// and option 2 gets 1.
		save("vote_num", "0", "max_option_num", "2");
		reply("tp#1#2", "13100000001");
		reply("tp#1", "13100000001");
		assertEquals(2, votes(1));
		assertEquals(1, votes(2));
		// Turns the vote into a survey (type 2) that ends one second from now. The free text is
		// kept, and row 2 of table_list3 is this third reply.
		sql("update t_dx_adv_list set adv_type='2', yxsjz=now() + interval 1 second");
		reply("tp#很好", "13100000003");
		assertEquals("tp#很好", rows(call(URL, "admin", "method", "getadvsurveyresult", "advid", "1"), "table_list3").get(2).get("message_content"));
		Thread.sleep(1500);
		// After 1.5 s the window is moved into the future, so the reply stores nothing. A fixed
		// 300 ms sleep stands in for reply(), which would wait 2.5 s for a row that never comes.
		sql("update t_dx_adv_list set yxsjq=now() + interval 1 hour, yxsjz=now() + interval 2 hour");
		new AdvSms().DealSMS("tp#1", "13100000004", "10655");
		Thread.sleep(300);
		assertEquals(0, Db.getJtN().queryForInt("select count(1) from t_dx_adv_task_receive where user_number='13100000004'"));
	}

	@Test
	public void onlyNumbersSentTheVoteMayVoteWithoutActiveVoting() throws Exception {
		// With active voting off, a number is refused until it is listed in t_dx_adv_task_send_mx
		// for advid 1.
		save("zdtp_flag", "N");
		reply("tp#1", "13100000001");
		assertEquals("N不允许主动投票，投票无效。", lastValidity());
		sql("insert into t_dx_adv_task_send_mx values(1,'1','13100000001',now())");
		reply("tp#1", "13100000001");
		assertEquals("Y", lastValidity());
	}

	@Test
	public void extensionCodesNeedTheSpRouteAndAFreeSubAccount() throws Exception {
		// key_type 1 uses extension codes. Code 12 is refused until the SP route is set, and then
		// it clashes with the sub account uni_sp12, while 13 is accepted.
		assertEquals("非SP帐号禁止使用扩展子码区分方式，请选择关键字", save("key_type", "1", "key_value", "12").get("msg"));
		sql("update t_sys_para set para_value='1' where para_key like 'dx_send_type_%'",
				"update t_sys_para set para_value='Y' where para_key='dx_multi_account_uni'",
				"insert into t_dx_account_list(accountid,account,type_mobile,type_channel) values(5,'uni_sp12','uni','dxt')");
		assertEquals("联通扩展号码与联通子帐号重复，请修改扩展号码", save("key_type", "1", "key_value", "12").get("msg"));
		assertEquals(Boolean.TRUE, save("key_type", "1", "key_value", "13").get("result"));
		TestAdv.main(new String[0]);
		// A bare "1" is sent first to 10655 and then to uni_sp13; after both, option 1 holds
		// exactly one vote.
		reply("1", "13100000001");
		new AdvSms().DealSMS("1", "13100000001", "uni_sp13");
		Thread.sleep(300);
		assertEquals(1, votes(1));
	}
}
