/*
 * Stores outgoing text-message tasks and starts their delivery, either on TaskSMS worker threads
 * or through one-shot Quartz jobs. It also serves the sent-list, detail, per-recipient result,
 * uplink and message-category screens over the same tables. Each account-based sendSMS overload
 * resolves a sender for the carriers uni, mob and tel, in that order, through getSendAccount. It
 * then writes one T_DX_SMS_TASK_SEND row through SMSSend and starts delivery only after that
 * insert succeeds. The JSON-returning methods rebuild the shared jjd field and return its data
 * map. SysPara values such as dx_sms_issend, dx_task_type, dx_send_type_* and the database type
 * steer the behaviour.
 */
package mivovan.ict.dx.sms;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.xml.sax.InputSource;

import mivovan.ict.base.Wh;
import mivovan.ict.base.quartz.QuartzApi;
import mivovan.ict.bean.PageBean;
import mivovan.ict.dx.account.Account;
import mivovan.ict.dx.org.Ab;
import mivovan.ict.dx.org.OrgTree;
import mivovan.ict.dx.unit.OperatingXML;
import mivovan.ict.exception.ServiceException;
import mivovan.ict.util.BaseUtil;
import mivovan.ict.util.Db;
import mivovan.ict.util.Guid;
import mivovan.ict.util.JspJsonData;
import mivovan.ict.util.Log;
import mivovan.ict.util.LogItem;
import mivovan.ict.util.SysPara;

/**
 * 短信服务
 */
@SuppressWarnings("rawtypes")
public class SMS extends BaseUtil {
	
	/**
	 * Response under construction; each map-returning method replaces it with a fresh JspJsonData
	 * first, so results never carry over between calls, but two concurrent calls on one instance
	 * would overwrite each other's response.
	 */
	JspJsonData jjd;
	/**
	 * Shared log record for the delete handlers: the class name is filled once in the constructor,
	 * while method, level and description are overwritten before each write.
	 */
	LogItem logItem = new LogItem();

	public SMS() {
		logItem.setClassName(this.getClass().getName());
	}

	/**
	 * 短信发送
	 */
	public Map SMSSend(SMSInfo sms) {
		// Inserts the task row and reports the outcome as a result entry in the returned map; the
		// sendSMS overloads compare that entry's string form with "true" before starting delivery.
		jjd = new JspJsonData();
		 try {
			 
			 boolean flag = false;
			// count is fixed at 1, so the insert block below always runs.
			int count = 1 ;

			if (count > 0) {//添加
				int c=0;
				String db_type = SysPara.getDbType();
				// Oracle needs submit_time, a "yyyy-MM-dd HH:mm:ss" string, wrapped in to_date;
				// other databases receive the string as is. Both branches bind the same 18 values
				// in the same column order, so a column added to one statement must be added to
				// the other.
				if(db_type.equals("oracle")){
					StringBuffer sbuff = new StringBuffer();
					sbuff.append("insert into T_DX_SMS_TASK_SEND(");
					sbuff.append("taskID,");
					sbuff.append("tasktype,");
					sbuff.append("taskid_recv,");
					sbuff.append("creator,");
					sbuff.append("create_time,");
					sbuff.append("submit_time,");
					sbuff.append("sender_uni,");
					sbuff.append("sender_mob,");
					sbuff.append("sender_tel,");
					sbuff.append("accountid_uni,");
					sbuff.append("accountid_mob,");				
					sbuff.append("accountid_tel,");
					sbuff.append("receiver,");
					sbuff.append("message,");
					sbuff.append("service_id,");
					sbuff.append("status,");
					sbuff.append("link_id1,");
					sbuff.append("link_id2)");
					sbuff.append("values(?,?,?,?,?,to_date(?,'yyyy-mm-dd hh24:mi:ss'),?,?,?,?,?,?,?,?,?,?,?,?)");
					// create_time is bound as the current Date, not taken from the SMSInfo.
					c = getJtN().update(sbuff.toString(), new Object[] {
							sms.getTaskID(),
							sms.getTaskType(),
							sms.getTaskid_recv(),
							sms.getCreator(),		
							new Date(),
							sms.getSubmit_Time(),
							sms.getSender_uni(),
							sms.getSender_mob(),
							sms.getSender_tel(),
							sms.getAccountid_uni(),							
							sms.getAccountid_mob(),							
							sms.getAccountid_tel(),
							sms.getReceiver(),
							sms.getMessage(),
							sms.getService_id(),
							sms.getStatus(),
							sms.getLink_id1(),
							sms.getLink_id2()});
				}else{
					StringBuffer sbuff = new StringBuffer();
					sbuff.append("insert into T_DX_SMS_TASK_SEND(");
					sbuff.append("taskID,");
					sbuff.append("tasktype,");
					sbuff.append("taskid_recv,");
					sbuff.append("creator,");
					sbuff.append("create_time,");
					sbuff.append("submit_time,");
					sbuff.append("sender_uni,");
					sbuff.append("sender_mob,");
					sbuff.append("sender_tel,");
					sbuff.append("accountid_uni,");
					sbuff.append("accountid_mob,");				
					sbuff.append("accountid_tel,");
					sbuff.append("receiver,");
					sbuff.append("message,");
					sbuff.append("service_id,");
					sbuff.append("status,");
					sbuff.append("link_id1,");
					sbuff.append("link_id2)");
					sbuff.append("values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
					c = getJtN().update(sbuff.toString(), new Object[] {
							sms.getTaskID(),
							sms.getTaskType(),
							sms.getTaskid_recv(),
							sms.getCreator(),		
							new Date(),
							sms.getSubmit_Time(),
							sms.getSender_uni(),
							sms.getSender_mob(),
							sms.getSender_tel(),
							sms.getAccountid_uni(),							
							sms.getAccountid_mob(),							
							sms.getAccountid_tel(),
							sms.getReceiver(),
							sms.getMessage(),
							sms.getService_id(),
							sms.getStatus(),
							sms.getLink_id1(),
							sms.getLink_id2()});
				}
				
 				// update returns the affected row count; only a positive count marks the send as
 				// accepted.
 				if (c > 0) {
					flag = true;
				}
			}
							
			if (flag){ 
				jjd.setResult(true, "发送成功");
			}else{
				jjd.setResult(false, "发送失败");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure here, including a failed database-type lookup, gives the same failure
			// result instead of an exception.
			jjd.setResult(false, "发送失败");
			String msg = "短信添加到任务表时出现异常:" + e.toString();
			log.error(msg);
		}

		return jjd.getData();

	}

	/**
	 * 短信发送
	 * 
	 * @param message
	 *            内容
	 * @param yhfw
	 *            用户范围
	 * @param yhid
	 *            用户id
	 * @param sendTime
	 *            发送时间
	 * @param flag
	 *            发送开关 0 立即发送 1 定时处理
	 * @return boolean 发送结果true or false
	 */
	public boolean sendSMS(String message, String yhfw, String yhid, String sendTime, int flag) {
		// Defaults the time, checks the global switch, resolves three sender accounts, inserts the
		// task and then delivers; true only when the row was inserted and delivery was started or
		// deferred, while any exception is logged and gives false.
		boolean sent = false;
		
		try {
			// 发送时间
			if ("".equals(sendTime)) {
				// An empty sendTime means now, in the same yyyy-MM-dd HH:mm:ss pattern the Quartz
				// branch parses back below; a null sendTime is kept as null.
				Date dt = new Date();
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				sendTime = df.format(dt);
			}

			// When dx_sms_issend is "N" nothing is stored at all.
			if (!isSend()) {
				return false;
			}
			SMSInfo sms = new SMSInfo();
			// A non-blank error entry for any carrier aborts the send before a row is written; a
			// null map from a failed lookup throws on get and lands in the catch, also giving
			// false.
			Map map_uni = getSendAccount(yhid, "uni");
			if (map_uni.get("error") != null && !map_uni.get("error").toString().trim().equals("")) {
				return false;
			}

			Map map_mob = getSendAccount(yhid, "mob");
			if (map_mob.get("error") != null && !map_mob.get("error").toString().trim().equals("")) {
				return false;
			}

			Map map_tel = getSendAccount(yhid, "tel");
			if (map_tel.get("error") != null && !map_tel.get("error").toString().trim().equals("")) {
				return false;
			}

			// The no-argument setTaskID() must run before SMSSend, because the insert binds
			// getTaskID() and the Quartz job name reuses it.
			sms.setTaskID();
			sms.setMessage(message);
			// The task type is the same fixed value for every account-based send.
			sms.setTaskType("公告");
			sms.setCreator(yhid);
			sms.setAccountid_uni(map_uni.get("accountid").toString());
			sms.setAccountid_mob(map_mob.get("accountid").toString());
			sms.setAccountid_tel(map_tel.get("accountid").toString());
			sms.setSender_uni(map_uni.get("account").toString());
			sms.setSender_mob(map_mob.get("account").toString());
			sms.setSender_tel(map_tel.get("account").toString());
			sms.setReceiver(yhfw);
			sms.setSubmit_Time(sendTime);
			Map map = SMSSend(sms);
			// Delivery work starts only after the insert reported success.
			if (map.get("result").toString().equals("true")) {
				// 便于多线程调用
				if (flag == 0) {
					// flag 0 sends now on a new thread created for this call; the caller does not
					// wait for it.
					TaskSMS task = new TaskSMS();
					task.setSms(sms);
					Thread thread = new Thread(task);// 创建Thread类的对象
					thread.start();// 运行子线程
				} else {
					// Any other flag defers sending: only when dx_task_type is "2" is a one-shot
					// Quartz job registered at submit_time with the task id in its data map;
					// otherwise nothing is scheduled here and the inserted row keeps its
					// submit_time.
					if (SysPara.getValue("dx_task_type").equals("2")) {
						// 创建定时任务
						QuartzApi qa = new QuartzApi();
						Map m = new HashMap();
						m.put("taskid", sms.getTaskID());
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						// Example: task id 42 gives job name "task_sms-42". A sendTime not in
						// yyyy-MM-dd HH:mm:ss makes parse throw, which is caught and returns false
						// although the row is already inserted.
						qa.addSimpJobOnce(df.parse(sms.getSubmit_Time()), TaskSMSInvalidate.class, m, false, "task_sms-" + sms.getTaskID());
					}
				}
				sent = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
			String msg = "短信发送接口出现异常:" + e.toString();
			log.error(msg);
		}
		return sent;
	}

	/**
	 * 短信发送
	 * 
	 * @param message
	 *            内容
	 * @param yhfw
	 *            用户范围
	 * @param yhid
	 *            用户id
	 * @param sendTime
	 *            发送时间
	 * @param flag
	 *            发送开关 0 立即发送 1 定时处理
	 * @param linkid1
	 * @param linkid2
	 * @param taskid_recv
	 * @return true or false
	 */
	public boolean sendSMS(String message, String yhfw, String yhid, String sendTime, int flag, int linkid1, int linkid2, int taskid_recv) {
		// Same flow as the five-argument overload, additionally storing taskid_recv, link_id1 and
		// link_id2, which the other overloads leave at their SMSInfo defaults.
		boolean sent = false;
		
		try {
			// 发送时间
			if ("".equals(sendTime)) {
				Date dt = new Date();
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				sendTime = df.format(dt);
			}

			if (!isSend()) {
				return false;
			}

			SMSInfo sms = new SMSInfo();

			// 取得用户发送账户
			Map map_uni = getSendAccount(yhid, "uni");
			if (map_uni.get("error") != null && !map_uni.get("error").toString().trim().equals("")) {
				return false;
			}

			Map map_mob = getSendAccount(yhid, "mob");
			if (map_mob.get("error") != null && !map_mob.get("error").toString().trim().equals("")) {
				return false;
			}

			Map map_tel = getSendAccount(yhid, "tel");
			if (map_tel.get("error") != null && !map_tel.get("error").toString().trim().equals("")) {
				return false;
			}

			sms.setTaskID();
			// The three extra ints are copied onto the task before the insert so they are written
			// with the row.
			sms.setTaskid_recv(taskid_recv);
			sms.setMessage(message);
			sms.setTaskType("公告");
			sms.setCreator(yhid);
			sms.setReceiver(yhfw);
			sms.setAccountid_uni(map_uni.get("accountid").toString());
			sms.setAccountid_mob(map_mob.get("accountid").toString());
			sms.setAccountid_tel(map_tel.get("accountid").toString());
			sms.setSender_uni(map_uni.get("account").toString());
			sms.setSender_mob(map_mob.get("account").toString());
			sms.setSender_tel(map_tel.get("account").toString());
			sms.setLink_id1(linkid1);
			sms.setLink_id2(linkid2);
			sms.setSubmit_Time(sendTime);
			Map map = SMSSend(sms);
			if (map.get("result").toString().equals("true")) {
				// 便于多线程调用
				if (flag == 0) {
					TaskSMS task = new TaskSMS();
					task.setSms(sms);
					Thread thread = new Thread(task);// 创建Thread类的对象
					thread.start();// 运行子线程
				} else {
					if (SysPara.getValue("dx_task_type").equals("2")) {
						// 创建定时任务
						QuartzApi qa = new QuartzApi();
						Map m = new HashMap();
						m.put("taskid", sms.getTaskID());
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						qa.addSimpJobOnce(df.parse(sms.getSubmit_Time()), TaskSMSInvalidate.class, m, false, "task_sms-" + sms.getTaskID());
					}
				}
				sent = true;
			}
		} catch (Exception e) {

			e.printStackTrace();
			String msg = "短信发送接口出现异常:" + e.toString();
			log.error(msg);
		}
		return sent;
	}

	/**
	 * 即时短信发送
	 * 
	 * @param message
	 *            内容
	 * @param yhfw
	 *            用户范围
	 * @param yhid
	 *            用户id
	 * 
	 * @return true or false
	 */
	public boolean sendSMS(String message, String yhfw, String yhid) {
		// Immediate-send variant: the send time is always now, and a worker thread starts right
		// after a successful insert, with no Quartz branch.
		boolean sent = false;
		
		try {
			Date dt = new Date();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String sendTime = df.format(dt);

			if (!isSend()) {
				return false;
			}
			SMSInfo sms = new SMSInfo();
			Map map_uni = getSendAccount(yhid, "uni");
			if (map_uni.get("error") != null && !map_uni.get("error").toString().trim().equals("")) {
				return false;
			}

			Map map_mob = getSendAccount(yhid, "mob");
			if (map_mob.get("error") != null && !map_mob.get("error").toString().trim().equals("")) {
				return false;
			}

			Map map_tel = getSendAccount(yhid, "tel");
			if (map_tel.get("error") != null && !map_tel.get("error").toString().trim().equals("")) {
				return false;
			}

			sms.setTaskID();
			sms.setMessage(message);
			sms.setTaskType("公告");
			sms.setCreator(yhid);
			sms.setReceiver(yhfw);
			sms.setAccountid_uni(map_uni.get("accountid").toString());
			sms.setAccountid_mob(map_mob.get("accountid").toString());
			sms.setAccountid_tel(map_tel.get("accountid").toString());
			sms.setSender_uni(map_uni.get("account").toString());
			sms.setSender_mob(map_mob.get("account").toString());
			sms.setSender_tel(map_tel.get("account").toString());
			sms.setSubmit_Time(sendTime);
			Map map = SMSSend(sms);
			if (map.get("result").toString().equals("true")) {
				// 便于多线程调用
				TaskSMS task = new TaskSMS();
				task.setSms(sms);
				Thread thread = new Thread(task);// 创建Thread类的对象
				thread.start();// 运行子线程
				sent = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			String msg = "短信发送接口出现异常:" + e.toString();
			log.error(msg);
		}
		return sent;
	}

	/**
	 * 即时短信发送
	 * 
	 * @param message
	 *            内容
	 * @param sender
	 *            发送者账号
	 * @param yhfw
	 *            用户范围
	 * @param yhid
	 *            用户id
	 * @return true or false
	 */
	public boolean sendSMS(String message, String sender, String yhfw, String yhid) {
		// Explicit-sender variant: it skips getSendAccount entirely, so no balance check or
		// account error applies, and stores the same sender for all three carriers with blank
		// account ids.
		boolean sent = false;
		
		try {
			// A missing or blank creator defaults to "admin".
			if (yhid == null || yhid.trim().equals("")) {
				yhid = "admin";
			}

			Date dt = new Date();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String sendTime = df.format(dt);

			if (!isSend()) {
				return false;
			}
			SMSInfo sms = new SMSInfo();
			sms.setTaskID();
			sms.setMessage(message);
			sms.setTaskType("公告");
			sms.setCreator(yhid);
			sms.setReceiver(yhfw);
			sms.setAccountid_uni("");
			sms.setAccountid_mob("");
			sms.setAccountid_tel("");
			sms.setSender_uni(sender);
			sms.setSender_mob(sender);
			sms.setSender_tel(sender);
			sms.setSubmit_Time(sendTime);
			Map map = SMSSend(sms);
			if (map.get("result").toString().equals("true")) {
				// 便于多线程调用
				TaskSMS task = new TaskSMS();
				task.setSms(sms);
				Thread thread = new Thread(task);// 创建Thread类的对象
				thread.start();// 运行子线程
				sent = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			String msg = "短信发送接口出现异常:" + e.toString();
			log.error(msg);
		}
		return sent;
	}

	/**
	 * 短信分解
	 * 
	 * @param id
	 */
	public void smsTask(String id) {
		// Rebuilds an SMSInfo from the task row still at status 0 and runs it on a new TaskSMS
		// thread; an id with no such row does nothing.
		try {
			List<Map> list = getJtN().queryForList("select TASKID,TASKTYPE,TASKID_RECV,CREATOR,CREATE_TIME,SUBMIT_TIME,SENDER_UNI,SENDER_MOB,SENDER_TEL,ACCOUNTID_UNI,ACCOUNTID_MOB,ACCOUNTID_TEL,RECEIVER,MESSAGE,SERVICE_id FROM T_DX_SMS_TASK_SEND WHERE status=0 and taskid=?", new Object[] { id });
			if (list.size() > 0) {

				SMSInfo sms = new SMSInfo();
				Map map = list.get(0);
				// Keys are read in lowercase against the uppercase select list, relying on the row
				// maps matching names regardless of case; nulls become empty strings, except
				// taskid, which must parse as an int.
				sms.setTaskID(Integer.parseInt((map.get("taskid").toString())));
				sms.setTaskType(Objects.toString(map.get("tasktype"), ""));
				sms.setCreator(Objects.toString(map.get("creator"), ""));
				sms.setCreate_Time(Objects.toString(map.get("create_time"), ""));
				sms.setSubmit_Time(Objects.toString(map.get("submit_time"), ""));
				sms.setSender_mob(Objects.toString(map.get("sender_mob"), ""));
				sms.setSender_tel(Objects.toString(map.get("sender_tel"), ""));
				sms.setSender_uni(Objects.toString(map.get("sender_uni"), ""));
				sms.setAccountid_mob(Objects.toString(map.get("accountid_mob"), ""));
				sms.setAccountid_tel(Objects.toString(map.get("accountid_tel"), ""));
				sms.setAccountid_uni(Objects.toString(map.get("accountid_uni"), ""));
				sms.setReceiver(Objects.toString(map.get("receiver"), ""));
				sms.setMessage(Objects.toString(map.get("message"), ""));
				sms.setService_id(Objects.toString(map.get("service_id"), ""));

				// 便于多线程调用
				TaskSMS task = new TaskSMS();
				task.setSms(sms);
				Thread thread = new Thread(task);// 创建Thread类的对象
				thread.start();// 运行子线程

			}
		} catch (Exception e) {
			e.printStackTrace();
			String msg = "定时分解短信时出现异常时出现异常:" + e.toString();
			log.error(msg);

		}
	}

	/**
	 * 短信发送列表
	 * 
	 * @param map
	 * @return
	 */
	public Map getSMSResultList(Map map) {
		// Pages the sent-task list ten rows per page, optionally filtered by creation time and,
		// for any user other than admin, limited to tasks created by the user or by the ids
		// OrgTree.getTreeInfo returns.
		jjd = new JspJsonData();
		try {
			String sqlWhere = "";
			PageBean page = new PageBean();
			page.setPageGoto((String) map.get("page_goto"));
			page.setPageSize("10");
			String yhid = map.get("yhid").toString();

			// 时间开始区间

			if (((map.get("cx_sjq") != null) && !map.get("cx_sjq").toString().trim().equals("")) || ((map.get("cx_sjz") != null) && !map.get("cx_sjz").toString().trim().equals(""))) {
				// The filter applies when either bound is non-blank: start only gives create_time
				// > start, end only gives < end, both give between. Both keys must then be
				// present, since each test calls toString on both values.
				String db_type = "";
				try {
					// If the database type cannot be read, the plain comparison form is used.
					db_type = SysPara.getDbType();
				} catch (Exception e) {
					db_type = "mysql";
				}

				if (db_type.equals("oracle")) {
					if (!map.get("cx_sjq").toString().trim().equals("") && map.get("cx_sjz").toString().trim().equals("")) {

						// On Oracle the bound strings are parsed with to_date in yyyy-mm-dd
						// hh24:mi:ss form.
						sqlWhere += " and s.create_time >to_date(:cx_sjq,'yyyy-mm-dd hh24:mi:ss')";

					} else if (map.get("cx_sjq").toString().trim().equals("") && !map.get("cx_sjz").toString().trim().equals("")) {

						sqlWhere += " and s.create_time <to_date(:cx_sjz,'yyyy-mm-dd hh24:mi:ss')";

					} else {
						sqlWhere += " and s.create_time between to_date(:cx_sjq,'yyyy-mm-dd hh24:mi:ss') and to_date(:cx_sjz,'yyyy-mm-dd hh24:mi:ss')";
					}
				} else {
					if (!map.get("cx_sjq").toString().trim().equals("") && map.get("cx_sjz").toString().trim().equals("")) {

						sqlWhere += " and s.create_time >:cx_sjq";

					} else if (map.get("cx_sjq").toString().trim().equals("") && !map.get("cx_sjz").toString().trim().equals("")) {

						sqlWhere += " and s.create_time <:cx_sjz";

					} else {
						sqlWhere += " and s.create_time between :cx_sjq and :cx_sjz";
					}
				}
			}
			// Non-admin users see only tasks whose creator is themselves or one of the lxid values
			// returned for the argument "204".
			if (!yhid.equals("admin")) {
				List list = new OrgTree().getTreeInfo(yhid, "204");
				StringBuffer yhids = new StringBuffer();
				// The user's own id goes first, so every later id gets a preceding comma. Example:
				// yhid u1 with tree rows lxid a and b gives 'u1','a','b'. These ids are quoted
				// into the SQL text rather than bound.
				yhids.append("'" + yhid + "'");
				if (list != null) {
					for (int i = 0; i < list.size(); i++) {
						if (!yhids.toString().equals("")) {
							yhids.append(",");
						}
						yhids.append("'" + ((Map) list.get(i)).get("lxid") + "'");
					}
				}
				page.setSql("select s.taskid,s.create_time,s.message,t.lbmc,(select xm from t_org_yh where yhid=creator)as xm from t_dx_sms_task_send s,t_sms_type t where t.dxlbid=s.tasktype and creator in(" + yhids
						+ ") " + sqlWhere + " order by s.create_time desc");
				page.setCountSql("select count(*) from t_dx_sms_task_send s,t_sms_type t where t.dxlbid=s.tasktype and s.Creator in(" + yhids + ") " + sqlWhere);
			} else {
				page.setSql("select s.taskid,s.create_time,s.message,t.lbmc,(select xm from t_org_yh where yhid=creator)as xm from t_dx_sms_task_send s,t_sms_type t where t.dxlbid=s.tasktype " + sqlWhere + " order by s.create_time desc");
				page.setCountSql("select count(*) from t_dx_sms_task_send s,t_sms_type t where t.dxlbid=s.tasktype" + sqlWhere);
			}
			// The whole request map is bound as named parameters, so :cx_sjq and :cx_sjz come
			// straight from it.
			page.setNamedParameters(map);
			List _list = null;
			// A paging failure leaves the grid unset, so the caller receives a response without
			// table_list instead of an error.
			try {
				_list = Db.getPageData(page);
			} catch (Exception eee) {
				_list = null;
			}

			if (_list != null) {
				jjd.setGrid("table_list", _list, page);
			}

		} catch (Exception e) {
			e.printStackTrace();
			String msg = "获取短信发送列表时出现异常:" + e.toString();
			log.error(msg);
		}
		return jjd.getData();
	}

	/**
	 * 短信发送结果
	 * 
	 * @param map
	 * @return
	 */
	public Map getSMSResult(Map map) {
		// Lists per-recipient delivery rows for one task (:taskid from the request map) by
		// unioning one query per carrier, chosen by that carrier's dx_send_type_* value. Every
		// query selects ID, USER_NUMBER, SP_NUMBER, STATE, CREATE_TIME, TYPE_MOBILE and SEND_TYPE
		// in that order so UNION ALL lines the columns up; a new channel must keep that shape.
		try {
			jjd = new JspJsonData();
			PageBean page = new PageBean();
			page.setPageGoto((String) map.get("page_goto"));
			page.setPageSize("10");
			String send_type_uni = "";
			String send_type_mob = "";
			String send_type_tel = "";

			String mobtype = "";
			String teltype = "";

			String sql_uni = "";
			String sql_mob = "";
			String sql_tel = "";

			String sql_uni_count = "";
			String sql_mob_count = "";
			String sql_tel_count = "";
			String db_type = "";

			// If any setting read fails, all three carriers fall back to type 1. mobtype becomes
			// isag, which selects CMPP because only "mas" picks MAS. teltype is still blank, which
			// selects SMGP.
			try {
				send_type_uni = SysPara.getValue("dx_send_type_uni").trim();
				send_type_mob = SysPara.getValue("dx_send_type_mob").trim();
				send_type_tel = SysPara.getValue("dx_send_type_tel").trim();
				db_type = SysPara.getDbType();

				mobtype = SysPara.getValue("dx_mob_type");
				teltype = SysPara.getValue("dx_tel_type");

			} catch (Exception e) {
				send_type_uni = "1";
				send_type_mob = "1";
				send_type_tel = "1";
				mobtype = "isag";
			}

			// 联通
			if (send_type_uni.equals("1")) {
				// Type 1 for uni reads submit results and reports a constant state of 1, so these
				// rows always display as submitted.
				sql_uni = "SELECT ID,USER_NUMBER,SP_NUMBER,1 AS STATE,CREATE_TIME,'uni' AS TYPE_MOBILE,'sp' AS SEND_TYPE FROM T_DX_SMS_SUBMIT_RESULT WHERE TASKID=:taskid";
				sql_uni_count = "SELECT ID FROM T_DX_SMS_SUBMIT_RESULT WHERE TASKID=:taskid";
			} else if (send_type_uni.equals("2")) {
				sql_uni = "SELECT ID,RECEIVER AS USER_NUMBER,SENDER AS SP_NUMBER,SENDRESULT AS STATE,CREATE_TIME, TYPE_MOBILE,'dxt' AS SEND_TYPE FROM T_DX_DXT_MT WHERE TASKID=:taskid AND TYPE_MOBILE='uni'";
				sql_uni_count = "SELECT ID FROM T_DX_DXT_MT WHERE TASKID=:taskid AND TYPE_MOBILE='uni'";

			} else if (send_type_uni.equals("3")) {
				sql_uni = "SELECT ID,RECEIVER AS USER_NUMBER,'' AS SP_NUMBER,STATE,CREATE_TIME,TYPE_MOBILE,'dxm' AS SEND_TYPE FROM T_DX_DXM_MT WHERE TASKID=:taskid AND TYPE_MOBILE='uni'";
				sql_uni_count = "SELECT ID FROM T_DX_DXM_MT WHERE TASKID=:taskid AND TYPE_MOBILE='uni'";

			} else if (send_type_uni.equals("4")) {

			} else if (send_type_uni.equals("5")) {

				// Type 4 contributes no query, as does any unrecognised value; type 5 reads the ZB
				// table filtered to this carrier.
				sql_uni = "SELECT ID,RECEIVER AS USER_NUMBER,SENDER AS SP_NUMBER,SENDRESULT AS STATE,CREATE_TIME,TYPE_MOBILE,'zb' AS SEND_TYPE FROM T_DX_ZB_MT WHERE TASKID=:taskid AND TYPE_MOBILE='uni'";
				sql_uni_count = "SELECT ID FROM T_DX_ZB_MT WHERE TASKID=:taskid AND TYPE_MOBILE='uni'";
			}

			// 移动
			if (send_type_mob.equals("1")) {
				// For mob type 1, dx_mob_type "mas" reads T_DX_MAS_MT; any other value reads
				// T_DX_CMPP_ORDER.
				if (mobtype.equals("mas")) {
					sql_mob = "SELECT ID,USER_NUMBER,SP_NUMBER,STATE,CREATE_TIME,'mob' AS TYPE_MOBILE,'mas' AS SEND_TYPE FROM T_DX_MAS_MT WHERE TASKID=:taskid";
					sql_mob_count = "SELECT ID FROM T_DX_MAS_MT WHERE TASKID=:taskid";
				} else {
					sql_mob = "SELECT ID,MOBILES AS USER_NUMBER,SP_NUMBER,STATE,CREATE_TIME,'mob' AS TYPE_MOBILE,'cmpp' AS SEND_TYPE  FROM T_DX_CMPP_ORDER WHERE TASKID=:taskid";
					sql_mob_count = "SELECT ID FROM T_DX_CMPP_ORDER WHERE TASKID=:taskid";
				}

			} else if (send_type_mob.equals("2")) {
				sql_mob = "SELECT ID,RECEIVER AS USER_NUMBER,SENDER AS SP_NUMBER, SENDRESULT AS STATE,CREATE_TIME,TYPE_MOBILE,'dxt' AS SEND_TYPE  FROM T_DX_DXT_MT WHERE TASKID=:taskid AND TYPE_MOBILE='mob'";
				sql_mob_count = "SELECT ID FROM T_DX_DXT_MT WHERE TASKID=:taskid AND TYPE_MOBILE='mob'";
			} else if (send_type_mob.equals("3")) {
				sql_mob = "SELECT ID,RECEIVER AS USER_NUMBER,'' AS SP_NUMBER,STATE,CREATE_TIME,'mob' AS TYPE_MOBILE,'dxm' AS SEND_TYPE  FROM T_DX_DXM_MT WHERE TASKID=:taskid AND TYPE_MOBILE='mob'";
				sql_mob_count = "SELECT ID FROM T_DX_DXM_MT WHERE TASKID=:taskid AND TYPE_MOBILE='mob'";
			} else if (send_type_mob.equals("4")) {

			} else if (send_type_mob.equals("5")) {

				sql_mob = "SELECT ID,RECEIVER AS USER_NUMBER,SENDER AS SP_NUMBER,SENDRESULT AS STATE,CREATE_TIME,TYPE_MOBILE,'zb' AS SEND_TYPE FROM T_DX_ZB_MT WHERE TASKID=:taskid AND TYPE_MOBILE='mob'";
				sql_mob_count = "SELECT ID FROM T_DX_ZB_MT WHERE TASKID=:taskid AND TYPE_MOBILE='mob'";
			}

			// 电信

			if (send_type_tel.equals("1")) {
				// For tel type 1, dx_tel_type "isag" reads T_DX_ISAG_MT; any other value reads
				// T_DX_SMGP_ORDER.
				if (teltype.equals("isag")) {
					sql_tel = "SELECT ID,DESTNUM AS USER_NUMBER,SENDERNAME AS SP_NUMBER,STATE,CREATE_TIME,'tel' AS TYPE_MOBILE,'isag' AS SEND_TYPE  FROM T_DX_ISAG_MT WHERE TASKID=:taskid";
					sql_tel_count = "SELECT ID FROM T_DX_ISAG_MT WHERE TASKID=:taskid";
				} else {
					sql_tel = "SELECT ID,MOBILES AS USER_NUMBER, SP_NUMBER,STATE,CREATE_TIME,'tel' AS TYPE_MOBILE,'smgp' AS SEND_TYPE  FROM T_DX_SMGP_ORDER WHERE TASKID=:taskid";
					sql_tel_count = "SELECT ID FROM T_DX_SMGP_ORDER WHERE TASKID=:taskid";
				}

			} else if (send_type_tel.equals("2")) {
				sql_tel = "SELECT ID,RECEIVER AS USER_NUMBER,SENDER AS SP_NUMBER,SENDRESULT AS STATE,CREATE_TIME,'tel' AS TYPE_MOBILE,'dxt' AS SEND_TYPE  FROM T_DX_DXT_MT WHERE TASKID=:taskid AND TYPE_MOBILE='tel'";
				sql_tel_count = "SELECT ID FROM T_DX_DXT_MT WHERE TASKID=:taskid AND TYPE_MOBILE='tel'";
			} else if (send_type_tel.equals("3")) {
				sql_tel = "SELECT ID,RECEIVER AS USER_NUMBER,'' AS SP_NUMBER,STATE,CREATE_TIME,'tel' AS TYPE_MOBILE,'dxm' AS SEND_TYPE  FROM T_DX_DXM_MT WHERE TASKID=:taskid AND TYPE_MOBILE='tel'";
				sql_tel_count = "SELECT ID FROM T_DX_DXM_MT WHERE TASKID=:taskid AND TYPE_MOBILE='tel'";
			} else if (send_type_tel.equals("4")) {

			} else if (send_type_tel.equals("5")) {

				sql_tel = "SELECT ID,RECEIVER AS USER_NUMBER,SENDER AS SP_NUMBER,SENDRESULT AS STATE,CREATE_TIME,TYPE_MOBILE,'zb' AS SEND_TYPE FROM T_DX_ZB_MT WHERE TASKID=:taskid AND TYPE_MOBILE='tel'";
				sql_tel_count = "SELECT ID FROM T_DX_ZB_MT WHERE TASKID=:taskid AND TYPE_MOBILE='tel'";
			}

			// unionAll drops carriers with no query; the count query unions only the ID columns of
			// the same sources, so its total matches the row query.
			page.setSql("SELECT * FROM (" + unionAll(sql_uni, sql_mob, sql_tel) + ") TAB");

			page.setCountSql("SELECT COUNT(1) FROM (" + unionAll(sql_uni_count, sql_mob_count, sql_tel_count) + ") TAB");

			page.setNamedParameters(map);
			List _list = Db.getPageData(page);
			Map tmap = null;
			OrgTree orgTree = new OrgTree();
			for (int i = 0; i < _list.size(); i++) {
				map = (Map) _list.get(i);
				// STATE "0" is shown as waiting to send, any other value as submitted.
				if (map.get("state").toString().trim().equals("0")) {
					map.put("state", "等待发送");
				} else {
					map.put("state", "提交成功");
				}
				// Recipient and department names come from OrgTree.getName on the number; when it
				// returns null the row just lacks yhname and bmname.
				tmap = orgTree.getName(map.get("user_number").toString());
				if(tmap!=null){
			         map.put("yhname", tmap.get("mc"));
                     map.put("bmname", tmap.get("bmname"));
				}
				_list.set(i, map);
			}
			jjd.setGrid("table_list2", _list, page);
		} catch (Exception e) {
			e.printStackTrace();
			String msg = "获取短信发送结果时出现异常:" + e.toString();
			log.error(msg);
		}
		return jjd.getData();
	}

	/**
	 * 将有SQL的部分以UNION ALL连接（清迪通道无结果表）
	 */
	private static String unionAll(String... parts) {
		// Joins the non-empty parts in argument order with UNION ALL. Example: ("A", "", "C")
		// gives "A UNION ALL C"; all empty gives an empty string, and a null part throws.
		StringBuffer sql = new StringBuffer();
		for (String part : parts) {
			if (part.length() > 0) {
				sql.append(sql.length() > 0 ? " UNION ALL " : "").append(part);
			}
		}
		return sql.toString();
	}

	/**
	 * 获取发送是否成功
	 * 
	 * @param id
	 * @return
	 */
	private int getSendResult(int id) {
		// Returns the report STATE for a submit-result id, joining on the three sequence numbers,
		// or -1 when no report matches; the count runs first so the value query is only issued
		// when a row exists, and STATE must parse as an int.
		int result = -1;
		if (getJtN().queryForInt("SELECT COUNT(1) FROM T_DX_SMS_REPORT R, T_DX_SMS_SUBMIT_RESULT S WHERE  R.REPORT_SEQ_1=S.SEQ_NO1 AND R.REPORT_SEQ_2=S.SEQ_NO2 AND R.REPORT_SEQ_3=S.SEQ_NO3 AND S.ID=" + id) > 0) {
			result = Integer.parseInt(getJtN().queryForObject("SELECT R.STATE FROM T_DX_SMS_REPORT R,T_DX_SMS_SUBMIT_RESULT S WHERE  R.REPORT_SEQ_1=S.SEQ_NO1 AND R.REPORT_SEQ_2=S.SEQ_NO2 AND R.REPORT_SEQ_3=S.SEQ_NO3 AND S.ID=" + id,
					String.class));
		}
		return result;
	}

	/**
	 * 短信发送状态
	 * 
	 * @param id
	 * @param type_mobile
	 * @param send_type
	 * @return
	 */
	public Map getSMSSendState(String id, String type_mobile, String send_type) {
		// Only the dxt channel is looked up: when T_DX_DXT_REPORT has a row for the id, the first
		// joined MT/report row becomes the form; for other channels, or with no report, the form
		// is set to null.
		jjd = new JspJsonData();
		try {

			Map map = null;
			if (send_type.equals("dxt")) {
				if (getJtN().queryForInt("SELECT COUNT(1) FROM T_DX_DXT_REPORT WHERE SMSID=?", new Object[] { id }) > 0) {
					List list = getJtN().queryForList("SELECT D.RECEIVER,D.MESSAGE,R.STATUS,R.CREATE_TIME FROM T_DX_DXT_MT D,T_DX_DXT_REPORT R WHERE D.ID=R.SMSID AND R.SMSID=?", new Object[] { id });
					map = (Map) list.get(0);

				}
			} else {
				if (type_mobile.equals("uni") && send_type.equals("sp")) {

				}
			}
			jjd.setForm(map);
		} catch (Exception e) {
			e.printStackTrace();
			String msg = "获取短信发送状态时出现异常:" + e.toString();
			log.error(msg);
		}
		return jjd.getData();
	}

	public Map getSMSSendDeil(String taskid) {
		// Builds a display line of recipients for one task: organisation-tree tokens become names,
		// group tokens become "(组别)" plus the group name, and other tokens are kept verbatim, with
		// tree names first. A task id with no row makes queryForMap throw into the catch.
		jjd = new JspJsonData();
		try {
			Map map = getJtN().queryForMap("select message,(select lbmc from t_sms_type where dxlbid=tasktype) as tasktype,receiver,create_time,submit_time from t_dx_sms_task_send where taskid=?", new Object[] { taskid });
			// 发送至
			String[] sendto = map.get("receiver").toString().split(",");
			StringBuffer org = new StringBuffer();
			StringBuffer tel = new StringBuffer();
			List<Object> orgIds = new ArrayList<Object>();
			for (int i = 0; i < sendto.length; i++) {
				// A token is classified by the first of bm, gw, js, yh, zb found anywhere in it,
				// tested in that order, so a token containing both bm and yh counts as bm.
				if (sendto[i].indexOf("bm") > -1) {
					// 部门下的
					if (sendto[i].indexOf("_") > -1) {// 去除符号
						// Everything up to the first underscore is dropped. Example: "p_bmA_B"
						// becomes "bmA_B"; without bm it is "A_B", which still has an underscore,
						// so the id kept is "B".
						sendto[i] = sendto[i].substring(sendto[i].indexOf("_") + 1);
					}
					if (sendto[i].replace("bm", "").indexOf("_") > -1) {// 已加本单位GUID，需去除
						orgIds.add(sendto[i].replace("bm", "").substring(sendto[i].replace("bm", "").lastIndexOf("_") + 1));
					} else {
						orgIds.add(sendto[i].replace("bm", ""));
					}
				} else if (sendto[i].indexOf("gw") > -1) {

					if (sendto[i].indexOf("_") > -1) {// 去除符号
						sendto[i] = sendto[i].substring(sendto[i].indexOf("_") + 1);
					}
					orgIds.add(sendto[i].replace("gw", ""));
				} else if (sendto[i].indexOf("js") > -1) {

					if (sendto[i].indexOf("_") > -1) {// 去除符号
						sendto[i] = sendto[i].substring(sendto[i].indexOf("_") + 1);
					}
					orgIds.add(sendto[i].replace("js", ""));
				} else if (sendto[i].indexOf("yh") > -1) {
					if (sendto[i].indexOf("_") > -1) {// 去除符号
						sendto[i] = sendto[i].substring(sendto[i].indexOf("_") + 1);
					}
					orgIds.add(sendto[i].replace("yh", ""));
				} else if (sendto[i].indexOf("zb") > -1) {// 用户组
					// Group ids are read from the third character on, so this branch expects zb at
					// the start of the token; a blank group name adds nothing.
					String name = new Ab().getZBName(sendto[i].substring(2));
					if (!name.trim().equals("")) {
						if (!tel.toString().trim().equals("")) {
							tel.append(",");
						}
						tel.append("(组别)" + name);
					}
				} else {
					// Tokens matching no prefix are appended unchanged.
					if (!tel.toString().trim().equals("")) {
						tel.append(",");
					}
					tel.append(sendto[i]);
				}
			}
			if (!orgIds.isEmpty()) {
				// Ids are bound through generated placeholders; names come back in the database's
				// order rather than receiver order, an unknown id yields nothing, and a repeated
				// id yields one name.
				List list = getJtN().queryForList("select mc from t_org_tree where guid in(" + inPlaceholders(orgIds.size()) + ")", orgIds.toArray());
				org = new StringBuffer();
				for (int i = 0; i < list.size(); i++) {
					if (!org.toString().trim().equals("")) {
						org.append(",");
					}
					org.append(((Map) list.get(i)).get("mc"));
				}
			}
			// Tree names and the remaining tokens are joined with one comma between the two groups
			// when both are non-empty.
			if (!tel.toString().trim().equals("")) {
				if (!org.toString().trim().equals("")) {
					org.append(",");
				}
				org.append(tel.toString());
			}
			map.put("name", org.toString());
			jjd.setForm(map);
		} catch (Exception e) {
			e.printStackTrace();
			String msg = "获取短信详细时出现异常:" + e.toString();
			log.error(msg);
		}
		return jjd.getData();
	}

	/**
	 * 上行短信列表
	 * 
	 * @param map
	 * @return
	 */
	public Map getSMSUplinkUn(Map map) {
		// Pages received messages from t_dx_sms_task_receive ten per page, optionally filtered by
		// a substring of user_number and by a create_time range built the same way as in
		// getSMSResultList.
		jjd = new JspJsonData();
		try {
			String sqlWhere = " ";
			PageBean page = new PageBean();
			page.setPageGoto((String) map.get("page_goto"));
			page.setPageSize("10");

			// 根据手机号码模糊查找
			if (map.get("phone") != null && !map.get("phone").toString().trim().equals("")) {
				// The wildcard pattern is stored back into the request map as phone_like, so it is
				// bound as a parameter and not spliced into the SQL.
				map.put("phone_like", "%" + map.get("phone").toString() + "%");
				sqlWhere += " and user_number like :phone_like";
			}

			// 时间开始区间

			if (((map.get("begintime") != null) && !map.get("begintime").toString().trim().equals("")) || ((map.get("endtime") != null) && !map.get("endtime").toString().trim().equals(""))) {
				String db_type = "";
				try {
					db_type = SysPara.getDbType();
				} catch (Exception e) {
					db_type = "mysql";
				}

				if (db_type.equals("oracle")) {
					if (!map.get("begintime").toString().trim().equals("") && map.get("endtime").toString().trim().equals("")) {

						sqlWhere += " and create_time >to_date(:begintime,'yyyy-mm-dd hh24:mi:ss')";

					} else if (map.get("begintime").toString().trim().equals("") && !map.get("endtime").toString().trim().equals("")) {

						sqlWhere += " and create_time <to_date(:endtime,'yyyy-mm-dd hh24:mi:ss')";

					} else {
						sqlWhere += " and create_time between to_date(:begintime,'yyyy-mm-dd hh24:mi:ss') and to_date(:endtime,'yyyy-mm-dd hh24:mi:ss')";
					}
				} else {
					if (!map.get("begintime").toString().trim().equals("") && map.get("endtime").toString().trim().equals("")) {

						sqlWhere += " and create_time >:begintime";

					} else if (map.get("begintime").toString().trim().equals("") && !map.get("endtime").toString().trim().equals("")) {

						sqlWhere += " and create_time <:endtime";

					} else {
						sqlWhere += " and create_time between :begintime and :endtime";
					}
				}
			}

			String sql = "select * from t_dx_sms_task_receive where 1=1 " + sqlWhere + " order by create_time desc";

			page.setSql(sql);
			page.setCountSql("select count(1) from t_dx_sms_task_receive  where 1=1 " + sqlWhere);

			page.setNamedParameters(map);
			List _list = null;
			try {
				_list = Db.getPageData(page);
			} catch (Exception e) {
				_list = null;
			}

			if (_list != null) {
				jjd.setGrid("table_list", _list, page);
			}

			// From here map is the response; an exception before this line returns the request map
			// itself.
			map = jjd.getData();
			// Reads gridData.table_list.data; if paging failed and no grid was set, this throws
			// and is caught.
			ArrayList list = (ArrayList) ((Map) ((Map) map.get("gridData")).get("table_list")).get("data");
			StringBuilder ids = new StringBuilder();
			// For a non-empty page, gridData is rebuilt to hold only table_list with its data and
			// page entries; an empty page returns the response unchanged.
			if (list.size() > 0) {
				Map pagemap = (Map) ((Map) ((Map) map.get("gridData")).get("table_list")).get("page");
				Map maptemp = null;
				for (int i = 0; i < list.size(); i++) {
					maptemp = (Map) list.get(i);
					if (!ids.toString().equals("")) {
						ids.append(",");
					}
					ids.append(maptemp.get("id"));
					list.set(i, maptemp);
				}

				Map mapdata = new HashMap();
				mapdata.put("data", list);

				Map maptab = new HashMap();
				mapdata.put("page", pagemap);
				maptab.put("table_list", mapdata);

				map.put("gridData", maptab);
				return map;
			}

		} catch (Exception e) {
			e.printStackTrace();
			String msg = "获取未处理上行短信时出现异常:" + e.toString();
			log.error(msg);
		}
		return map;
	}

	/**
	 * 删除已发送短信
	 *
	 * @param map
	 * @return
	 */
	public Map deleteSend(Map map) {
		// Deletes the tasks whose ids are joined by "~" in table_list_checkbox, binding one
		// placeholder per id.
		String[] delids = new String[0];
		jjd = new JspJsonData();
		try {
			if (map.get("table_list_checkbox") != null && !map.get("table_list_checkbox").equals("")) {
				// The -1 limit keeps trailing empty pieces: "7~8~" gives three ids, the last one
				// empty.
				delids = map.get("table_list_checkbox").toString().split("~", -1);
			}

			getJtA().update("delete from  t_dx_sms_task_send  where taskid in (" + inPlaceholders(delids.length) + ")", (Object[]) delids);

			jjd.setResult(true, "删除成功");
			// Method, level and description are set again before each write because logItem is
			// shared across calls.
			logItem.setMethod("delete");
			logItem.setLevel("info");
			logItem.setDesc("删除成功");
			Log.write(logItem);
		} catch (EmptyResultDataAccessException e) {
			// Spring's empty-result and wrong-size exceptions get their own messages; Java
			// requires these subclass catches to come before the Exception catch.
			jjd.setResult(false, "没有查找到数据");
		} catch (IncorrectResultSizeDataAccessException e) {
			jjd.setResult(false, "错误：记录不唯一");
		} catch (Exception e) {
			jjd.setResult(false, "删除失败");
			logItem.setDesc("删除失败");
			String msg = "删除已发送短信时出现异常时出现异常:" + e.toString();
			log.error(msg);
		}
		return jjd.getData();
	}

	/**
	 * 删除上行短信
	 *
	 * @param map
	 * @return
	 */
	public Map deleteUplink(Map map) {
		// Same id handling as deleteSend, against the id column of t_dx_sms_task_receive.
		String[] delids = new String[0];
		jjd = new JspJsonData();
		try {
			if (map.get("table_list_checkbox") != null && !map.get("table_list_checkbox").equals("")) {
				delids = map.get("table_list_checkbox").toString().split("~", -1);
			}

			getJtA().update("delete from  t_dx_sms_task_receive  where id in (" + inPlaceholders(delids.length) + ")", (Object[]) delids);

			jjd.setResult(true, "删除成功");
			logItem.setMethod("delete");
			logItem.setLevel("info");
			logItem.setDesc("删除成功");
			Log.write(logItem);
		} catch (EmptyResultDataAccessException e) {
			jjd.setResult(false, "没有查找到数据");
		} catch (IncorrectResultSizeDataAccessException e) {
			jjd.setResult(false, "错误：记录不唯一");
		} catch (Exception e) {
			jjd.setResult(false, "删除失败");
			String msg = "删除上行短信时出现异常时出现异常:" + e.toString();
			log.error(msg);
		}
		return jjd.getData();
	}

	/**
	 * Returns the xm of the first t_org_yh row whose sj equals phone, or an empty string when none
	 * does; the count query runs first so the list is never read when empty.
	 */
	public String getName(String phone) {
		int c = getJtN().queryForInt("select count(1) from t_org_yh where sj=?", new Object[] { phone });
		if (c > 0) {
			List list = getJtN().queryForList("select xm from t_org_yh where sj=?", new Object[] { phone });
			return ((Map) list.get(0)).get("xm").toString();
		} else {
			return "";
		}
	}

	/**
	 * Reverse of getName: the sj of the first t_org_yh row whose xm equals name, or an empty
	 * string; with duplicate names, whichever row the database returns first wins.
	 */
	public String getPhone(String name) {
		int c = getJtN().queryForInt("select count(1) from t_org_yh where xm=?", new Object[] { name });
		if (c > 0) {
			List list = getJtN().queryForList("select sj from t_org_yh where xm=?", new Object[] { name });
			return ((Map) list.get(0)).get("sj").toString();
		} else {
			return "";
		}
	}

	/**
	 * 获取单条上行短信
	 *
	 * @param id
	 * @return
	 */
	public Map getSMSUplink(String id) {
		// Loads one uplink row as the form; an unknown id makes queryForMap throw, leaving the
		// form unset.
		jjd = new JspJsonData();
		try {
			jjd.setForm(getJtN().queryForMap("select id,message_content,user_number,sp_number,create_time,deal_time,status,yhid from t_dx_SMS_TASK_RECEIVE a where a.id=?", new Object[] { id }));
		} catch (Exception e) {
			e.printStackTrace();
			String msg = "获取单短信上行信息时出现异常时出现异常:" + e.toString();
			log.error(msg);
		}
		return jjd.getData();
	}

	/**
	 * 上行短信存入数据表
	 *
	 * @param xml
	 */
	private void insertUplink(String xml) {
		// Parses one uplink XML batch and inserts a t_dx_sms_deliver row for each child element
		// after the first.
		jjd = new JspJsonData();
		StringReader read = new StringReader(xml);
		InputSource source = new InputSource(read);
		SAXBuilder sb = new SAXBuilder();
		// 禁止解析外部实体
		sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// External entities and external DTD loading are switched off before parsing, so entity
		// references in the XML cannot pull in files or remote content.
		sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		try {
			Document doc = sb.build(source);
			Element root = doc.getRootElement();

			// 查找子标签
			List child = root.getChildren();

			Element et = null;
			// 首个标签为msgstatus且其值不是message时，不做处理直接返回
			if (child.size() > 0) {
				et = (Element) child.get(0);
				// A first child named msgstatus (case-insensitive) whose value is not "message"
				// means the batch holds no messages, so the method returns without writing.
				if (et.getName().trim().toLowerCase().equals("msgstatus") && !et.getValue().toLowerCase().trim().equals("message")) {
					return;
				}
			}

			List sms = null;
			Element smset = null;
			String usernumber = "";
			String content = "";
			String createtime = "";

			// 从1开始，第0个为状态标签，可略过
			for (int i = 1; i < child.size(); i++) {
				// The loop starts at index 1, so the first child is skipped whatever its name.
				et = (Element) child.get(i);
				sms = et.getChildren();
				// phone, content and recvtime are matched by trimmed lowercase name. The variables
				// are not reset per child, so a child missing one of them reuses the previous
				// child's value.
				for (int j = 0; j < sms.size(); j++) {
					smset = (Element) sms.get(j);
					if (smset.getName().trim().toLowerCase().equals("phone")) {
						usernumber = smset.getValue();
					} else if (smset.getName().trim().toLowerCase().equals("content")) {
						content = smset.getValue();
					} else if (smset.getName().trim().toLowerCase().equals("recvtime")) {
						createtime = smset.getValue();
					}
				}

				// Each child is inserted by its own statement; an exception stops the loop, and
				// rows already inserted are not removed here.
				getJtN().update("insert into t_dx_sms_deliver(USER_NUMBER,MESSAGE_CONTENT,CREATE_TIME) values(?,?,?)", new Object[] { usernumber, content, createtime });
			}
		} catch (Exception e) {
			e.printStackTrace();
			String msg = "上行短信存放数据表时出现异常:" + e.toString();
			log.error(msg);
		}
	}

	/**
	 *
	 * @return 未发送短信列表
	 */
	public List getUnSendSMS() {
		// Returns status-0 tasks whose submit_time is at or before now, or null when the query
		// fails.
		List list = null;
		try {
			list = getJtN().queryForList("select * from t_dx_sms_task_send where submit_time<=? and status=0", new Object[] { new Date() });
		} catch (Exception e) {
			String msg = "获取未发送短信时出现异常:" + e.toString();
			log.error(msg);
		}
		return list;
	}

	/**
	 * 是否开启短信发送
	 *
	 * @return
	 */
	public boolean isSend() {
		// Only the exact value "N" disables sending; any other value, including empty, enables it,
		// and a read failure counts as "N".
		String issend = "";
		try {
			issend = SysPara.getValue("dx_sms_issend");
		} catch (Exception e) {
			issend = "N";
		}
		if (issend.equals("N")) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 获取发送账号
	 *
	 * @param yhid
	 * @param type_mobile
	 *            区域
	 * @return
	 */
	public Map getSendAccount(String yhid, String type_mobile) {
		// Resolves the sender for one carrier: a map with account and accountid, a map with only
		// error, or null if anything throws. Settings start as the uni ones and are replaced for
		// mob and tel, so any other type_mobile keeps the uni settings with a blank number and
		// error prefix.
		Map accountMap = null;
		try {

			Account account = new Account();
			Wh wh = new Wh();

			String send_type = SysPara.getValue("dx_send_type_uni");
			String multi_account = SysPara.getValue("dx_multi_account_uni");

			String accountid = "";
			String account_ = "";
			String phone = "";
			String error = "";

			if (type_mobile.equals("uni")) {
				// Each carrier gets a fixed number for checkSmsSendPhone; only when that check
				// returns ifsend "1" is an account resolved, otherwise account and accountid stay
				// empty without an error.
				phone = "13111111111";
				error = "联通";
			} else if (type_mobile.equals("mob")) {
				phone = "13666666666";
				error = "移动";
				send_type = SysPara.getValue("dx_send_type_mob");
				multi_account = SysPara.getValue("dx_multi_account_mob");
			} else if (type_mobile.equals("tel")) {
				phone = "13333333333";
				error = "电信";
				send_type = SysPara.getValue("dx_send_type_tel");
				multi_account = SysPara.getValue("dx_multi_account_tel");
			}

			Map tmap = wh.checkSmsSendPhone(phone);
			if (tmap.get("ifsend").toString().equals("1")) {
				// Send types 1 and 2 with multi-account "Y" use the user's own account; a user
				// without one, and every other setting, falls back to OperatingXML.getAccount with
				// accountid left empty.
				if (send_type.equals("1") || send_type.equals("2")) {
					if (multi_account.trim().equals("Y")) {
						accountMap = account.getMyAccountByYhid(yhid, type_mobile);
						if (accountMap != null) {

							if (!yhid.equals("admin")) {
								// Balance is checked only for non-admin users and only when isKF
								// is on for the carrier; a non-blank balance of 0 or below appends
								// the shortage text to error, and a non-numeric balance throws,
								// making the whole result null.
								if (isKF(type_mobile) && accountMap.get("balance") != null && !accountMap.get("balance").toString().trim().equals("")
										&& Float.parseFloat(accountMap.get("balance").toString()) <= 0) {
									error += "帐号余额不足!";
								}
							}

							accountid = accountMap.get("accountid").toString();
							account_ = accountMap.get("account").toString();
						} else {
							account_ = OperatingXML.getAccount(type_mobile, send_type);
						}
					} else {
						account_ = OperatingXML.getAccount(type_mobile, send_type);
					}
				} else {
					account_ = OperatingXML.getAccount(type_mobile, send_type);
				}
			}

			accountMap = new HashMap();
			// error starts as the two-character carrier name, so a length above 2 means the
			// shortage text was appended. Example: "联通" alone has length 2 and yields account
			// entries; with the text appended it yields an error entry instead.
			if (error.trim().length() > 2) {
				accountMap.put("error", error);
			} else {
				accountMap.put("account", account_);
				accountMap.put("accountid", accountid);
			}
		} catch (Exception e) {
			// On any failure the result is null; the sendSMS callers then throw on get and return
			// false from their catch.
			accountMap = null;
			e.printStackTrace();
		}
		return accountMap;
	}

	/**
	 * 是否对该运营商校验账号余额
	 *
	 * @param mobiletype
	 *            uni mob tel
	 * @return true or false
	 */
	protected boolean isKF(String mobiletype) {
		// True only when the carrier's dx_sfkf_* setting is exactly "Y"; an unknown carrier or a
		// read failure gives false.
		String spkf = "";
		try {
			if (mobiletype.equals("uni")) {
				spkf = SysPara.getValue("dx_sfkf_uni");
			} else if (mobiletype.equals("mob")) {
				spkf = SysPara.getValue("dx_sfkf_mob");
			} else if (mobiletype.equals("tel")) {
				spkf = SysPara.getValue("dx_sfkf_tel");
			}
		} catch (Exception e) {
			spkf = "N";
		}

		if (spkf.equals("Y")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 短信发送-短信列表
	 *
	 * @param map
	 * @return
	 */
	public Map list(Map map) {

		// yhid is read before the try, so a request without it throws out of the method instead of
		// returning a failed result.
		String yhid = map.get("yhid").toString();
		jjd = new JspJsonData();
		try {
			// Fills both category selects from one query, the user's phrase select, and the form
			// from checkSysWh with key sms_inputjhrhm.
			NamedParameterJdbcTemplate npjt = getNpjtA();
			// 类别
			List _list_dxlb = npjt.getJdbcOperations().queryForList("select dxlbid as dm,lbmc as mc from t_sms_type ");
			jjd.setSelect("dxlb_dm", _list_dxlb);
			jjd.setSelect("cx_dxlb_dm", _list_dxlb);

			// 对应
			List _list_dxdy = npjt.getJdbcOperations().queryForList("select dyid as dm,dymc as mc from t_sms_phrase where yhid=?", new Object[] { yhid });
			jjd.setSelect("dxdy_dm", _list_dxdy);

			// 获取短信号码（手机、固话）
			Wh wh = new Wh();
			Map inputjhrhm_map = wh.checkSysWh("sms_inputjhrhm", map);

			jjd.setForm(inputjhrhm_map);
		} catch (Exception e) {
			e.printStackTrace();
			String msg = "短信发送-短信列表-查询时出现异常:" + e.toString();
			log.error(msg);
			jjd.setResult(false, msg);
		}
		return jjd.getData();
	}

	/**
	 * 短信类别
	 *
	 * @param map
	 * @return
	 */
	public Map dxlbList(Map map) {
		// The value is discarded; the call only enforces that yhid is present, throwing
		// NullPointerException outside the try when it is missing.
		map.get("yhid").toString();
		jjd = new JspJsonData();
		try {

			// Pages every category, newest dxlbid first, ten per page.
			PageBean page = new PageBean();
			page.setPageGoto((String) map.get("page_goto"));
			page.setPageSize("10");

			page.setSql("select * from t_sms_type order by dxlbid desc ");
			page.setCountSql("select count(*) from t_sms_type ");
			page.setNamedParameters(map);
			List<Map> _list = Db.getPageData(page);
			jjd.setGrid("table_list", _list, page);

		} catch (Exception e) {
			String msg = "Sms.dxlbList查询短信类别时出现异常:" + e.toString();
			log.error(msg);
			jjd.setResult(false, msg);
		}
		return jjd.getData();
	}

	/**
	 * 查询短信类别列表
	 *
	 * @param map
	 * @return
	 */
	public Map queryDxlb(Map map) {
		StringBuffer sqlWhereStr = new StringBuffer();
		StringBuffer sql = new StringBuffer();
		StringBuffer countSql = new StringBuffer();
		// As in dxlbList, this only enforces that yhid is present.
		map.get("yhid").toString();
		jjd = new JspJsonData();
		try {
			PageBean page = new PageBean();
			page.setPageGoto((String) map.get("page_goto"));
			page.setPageSize("10");

			sql = sql.append("select * from t_sms_type where 1=1 ");
			countSql = countSql.append("select count(*) from t_sms_type where 1=1");

			// 短信名称查询
			if (!map.get("cx_lbmc").equals("") && map.get("cx_lbmc") != null) {
				// cx_lbmc, cx_sjq and cx_sjz must all be in the map: each test calls equals on the
				// value before its null check, and a missing key throws into the catch, giving a
				// failed result.
				map.put("cx_lbmc_like", "%" + map.get("cx_lbmc") + "%");
				sqlWhereStr.append(" and lbmc like :cx_lbmc_like");
			}

			// 时间查询
			if (!map.get("cx_sjq").equals("") && map.get("cx_sjq") != null) {
				// Dates are compared as yyyy-mm-dd day strings: to_char on Oracle, style 23
				// conversion on SQL Server and date() elsewhere, so both bounds include whole
				// days.
				if ("oracle".equals(SysPara.getDbType())) {
					sqlWhereStr.append(" and to_char(cjsj,'yyyy-mm-dd') >= :cx_sjq");
				} else {
					if ("sqlserver".equals(SysPara.getDbType())) {
						sqlWhereStr.append(" and convert(varchar(100),cjsj,23) >= :cx_sjq");
					} else {
						sqlWhereStr.append(" and date(cjsj) >= :cx_sjq");
					}
				}
			}
			// 时间查询
			if (!map.get("cx_sjz").equals("") && map.get("cx_sjz") != null) {
				if ("oracle".equals(SysPara.getDbType())) {
					sqlWhereStr.append(" and to_char(cjsj,'yyyy-mm-dd') <= :cx_sjz");
				} else {
					if ("sqlserver".equals(SysPara.getDbType())) {
						sqlWhereStr.append(" and convert(varchar(100),cjsj,23) <= :cx_sjz");
					} else {
						sqlWhereStr.append(" and date(cjsj) <= :cx_sjz");
					}
				}
			}

			// The same where fragment goes into both queries, so the total matches the listed
			// rows.
			page.setSql(sql.append(sqlWhereStr).append(" order by dxlbid desc").toString());
			page.setCountSql(countSql.append(sqlWhereStr).toString());
			page.setNamedParameters(map);

			List<Map> _list = Db.getPageData(page);
			jjd.setGrid("table_list", _list, page);

		} catch (Exception e) {
			String msg = "Sms.queryDxlb查询短信类别列表时出现异常:" + e.toString();
			log.error(msg);
			jjd.setResult(false, msg);
		}
		return jjd.getData();
	}

	/**
	 * Inserts the request map into t_sms_type after adding a new dxlbid from Guid.get() and cjsj
	 * set to now; on failure it records a failed result and then throws ServiceException, so the
	 * caller gets the exception, not the map.
	 */
	public Map saveDxlb(Map map) {
		jjd = new JspJsonData();
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("新增短信类别-").append(map.get("lbmc"));
			log.warn(sb.toString());
			map.put("dxlbid", Guid.get());
			map.put("cjsj", new Date());
			getSji().withTableName("t_sms_type").execute(map);
			jjd.setResult(true, "保存成功");
			log.info(sb.append("-成功").toString());
			oplog.warn(sb.toString());
		} catch (Exception e) {
			String msg = "Sms.saveDxlb新增短信类别时出现异常:" + e.toString();
			log.error(msg);
			jjd.setResult(false, msg);
	        throw new ServiceException("保存sms_type数据时异常");

		}
		return jjd.getData();
	}

	/**
	 * Renames a category by binding :lbmc and :dxlbid from the request map; zero matched rows
	 * still reports success.
	 */
	public Map updateDxlb(Map map) {
		jjd = new JspJsonData();
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("修改短信类别ID（").append(map.get("dxlbid")).append("）为").append(map.get("lbmc"));
			log.warn(sb.toString());
			NamedParameterJdbcTemplate npjt = getNpjtA();
			npjt.update("update t_sms_type set lbmc=:lbmc where dxlbid=:dxlbid", map);
			jjd.setResult(true, "修改成功");
			log.info(sb.append("，成功").toString());
			oplog.warn(sb.toString());
		} catch (Exception e) {
			String msg = "Sms.updateDxlb修改短信类别时出现异常:" + e.toString();
			log.error(msg);
			jjd.setResult(false, msg);
		}
		return jjd.getData();
	}

	/**
	 * 删除短信类别
	 *
	 * @param map
	 * @return
	 */
	public Map deleteDxlb(Map map) {
		// Splits ids on "~" as deleteSend does; the description includes the raw checkbox string
		// and is written to oplog on success.
		String delguid = "";
		String[] delguids = new String[0];
		jjd = new JspJsonData();
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("删除短信类别ID");
			if (map.get("table_list_checkbox") != null && !map.get("table_list_checkbox").equals("")) {
				delguid = map.get("table_list_checkbox").toString();
				sb.append(delguid);
				log.warn(sb.toString());
				delguids = delguid.split("~", -1);
			}
			getJtA().update("delete from t_sms_type where dxlbid in (" + inPlaceholders(delguids.length) + ")", (Object[]) delguids);

			jjd.setResult(true, "删除成功");
			log.info("删除成功");
			oplog.warn(sb.toString());
		} catch (Exception e) {
			String msg = "Sms.deleteDxlb删除短信类别时出现异常:" + e.toString();
			log.error(msg);
			jjd.setResult(false, msg);
		}
		return jjd.getData();
	}

	/**
	 * 查看明细
	 *
	 * @param map
	 * @return
	 */
	public Map showDxlb(Map map) {
		// Loads one category by :dxlbid; when no row matches, queryForMap throws and a failed
		// result is returned.
		jjd = new JspJsonData();
		try {
			NamedParameterJdbcTemplate npjt = getNpjtA();
			Map _map = npjt.queryForMap("select * from t_sms_type where dxlbid=:dxlbid", map);
			jjd.setForm(_map);
		} catch (Exception e) {
			String msg = "Sms.showDxlb查找短信类别明细数据时出现异常:" + e.toString();
			log.error(msg);
			jjd.setResult(false, msg);
		}
		return jjd.getData();
	}

	/**
	 * Returns count question marks joined by commas, so 3 gives "?,?,?" and 0 gives an empty
	 * string; callers pass the ids as the matching argument array.
	 */
	private String inPlaceholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append("?");
		}
		return sb.toString();
	}
}
