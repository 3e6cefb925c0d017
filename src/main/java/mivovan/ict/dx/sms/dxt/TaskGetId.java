/*
 * Runs a polling loop that finds today's oldest outbound message still waiting for a status
 * report. It looks up that message's sender corp id, password and license, then hands them to
 * TaskRptSms.RptSms, which fetches and stores the reports. The loop repeats after a 60 ms pause
 * until no such message remains. Each run builds its own TaskRptSms, so no reply state carries
 * over between passes.
 */
package mivovan.ict.dx.sms.dxt;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import mivovan.ict.dx.sms.SMSInfo;
import mivovan.ict.util.BaseUtil;
import mivovan.ict.util.Db;
import mivovan.ict.util.JspJsonData;
import mivovan.ict.util.LogItem;
import mivovan.ict.util.SysPara;

public class TaskGetId extends BaseUtil implements Runnable {
	private int smsid = 0;
	private String corpid = "";
	JspJsonData jjd;
	LogItem logItem = new LogItem();

	private SMSInfo sms;

	private String xml;

	public void run() {

		try {
			DataSource ds = Db.getDs();
			int smsid = 0;
			String id = "";
			String time1 = "";
			String corpid = "";
			String pwd = "";
			String license="";
			Map map = null;
			List list = null;

			// The loop ends when no message awaits a report, or when an exception escapes and
			// the outer catch then ends the thread silently.
			while (true) {
				if (ds != null && !ds.equals("")) {
					time1 = "30";
					//取当天尚未获取状态报告的最小短信Id，再根据该Id获取帐号信息
					try {
						// Both limits are 30 seconds. A row qualifies only if it was created today
						// more than 30 s ago, its report_time is over 30 s old, report_flag is
						// below 3, and no t_dx_dxt_rpt row has its id.
						list = getJtN().queryForList(
										new StringBuilder()
												.append("select min(id) as id from t_dx_dxt_mt ")
												.append(" where report_flag<3 and datediff(create_time,now())=0 and"
														+ " timestampdiff(second,create_time,now()) > ")
												.append(time1)
												.append(" and timestampdiff(second,report_time,now()) > ")
												.append(time1)
												.append(" and id not in (select smsid from t_dx_dxt_rpt )").toString());
						// min() always yields exactly one row; its id is null when nothing
						// matches, and returning then ends the thread so that RptInvalidate can
						// start a new one at its next firing.
						map = (Map) list.get(0);
						if (map.get("id") == null) {
							return;//没有待取状态报告的短信
						}
						id = map.get("id").toString();
						smsid = Integer.parseInt(id);
					} catch (Exception e) {
						logItem.setDesc(" 状态报告获取帐号错误");
					}

					// Single-account mode applies when none of the three multi-account flags is
					// "Y"; credentials then come from system parameters rather than from the
					// account table.
					if (!SysPara.getValue("dx_multi_account_uni").equals("Y")
							&& !SysPara.getValue("dx_multi_account_mob").equals("Y")&&
							!SysPara.getValue("dx_multi_account_tel").equals("Y")) {
						map = getJtN().queryForMap(
								new StringBuilder()
										.append("select sender from t_dx_dxt_mt where id = ")
										.append(id).toString());
						corpid = map.get("sender").toString();

						// Only a sender equal to the configured corp id gets credentials;
						// otherwise pwd and license keep their earlier values, which are empty on
						// the first pass.
						if (corpid.equals(SysPara
								.getValue("dx_dxt_spcorpid"))) {
							pwd = SysPara.getValue("dx_dxt_sploginpwd");
							license=SysPara.getValue("dx_dxt_license");
						} else {
							logItem.setDesc(" 状态报告获取帐号密码错误");
						}

					} else {
						// Multi-account mode joins the message to t_dx_account_list on account and
						// type_mobile. A missing row or a null column throws here, and the outer
						// catch then ends the thread.
						map = getJtN().queryForMap(
								new StringBuilder()
								.append("select sender,dxt_pwd,dxt_license from t_dx_dxt_mt a,t_dx_account_list b where id = ")
								.append(id).append(" and a.account = b.account and a.type_mobile = b.type_mobile ").toString());
						corpid = map.get("sender").toString();
						pwd = map.get("dxt_pwd").toString();
						license=map.get("dxt_license").toString();
					}
					
					TaskRptSms rpt = new TaskRptSms();
					rpt.RptSms(smsid, corpid, pwd,license);
				}
				Thread.sleep(60);
			}

		} catch (Exception e) {

		}
	}

}
