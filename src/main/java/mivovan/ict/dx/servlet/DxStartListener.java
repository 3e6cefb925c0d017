/*
 * Ties the scheduler to the web application's life. On start it starts the scheduler and then
 * registers the recurring SMS jobs that the system settings call for. On stop it shuts the
 * scheduler down.
 */
package mivovan.ict.dx.servlet;

import java.util.HashMap;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.quartz.SchedulerException;

import mivovan.ict.base.quartz.QuartzApi;
import mivovan.ict.dx.sms.SMSSendInvalidate;
import mivovan.ict.dx.sms.dxt.DXT_MO_Main;
import mivovan.ict.util.SysPara;

/**
 * 应用启动时启动定时任务调度器与常驻任务（定时短信、短信通上行与状态报告），停止时关闭调度器
 */
public class DxStartListener implements ServletContextListener {

	public void contextInitialized(ServletContextEvent event) {
		try {
			QuartzApi.start();
		} catch (SchedulerException e) {
			// A scheduler failure aborts startup by throwing. A failure while adding the jobs
			// below is only logged, and the application still starts.
			throw new IllegalStateException("启动定时任务调度器时出现异常", e);
		}
		try {
			// dx_task_type 为 2 时每个定时短信各自成为一次性任务，否则每分钟发送到期的短信
			if (!SysPara.getValue("dx_task_type").equals("2")) {
				// The cron expression 0 * * * * ? fires at second 0 of every minute. replace true
				// lets the job be registered again under the same name without an error.
				new QuartzApi().addCronJob("0 * * * * ?", SMSSendInvalidate.class, new HashMap(), true, "SMSSend");
			}
			// 有运营商经短信通网关发送时，定时取上行短信与状态报告
			if (SysPara.getValue("dx_send_type_uni").equals("2") || SysPara.getValue("dx_send_type_mob").equals("2")
					|| SysPara.getValue("dx_send_type_tel").equals("2")) {
				new DXT_MO_Main().dxt_mo("add");
				new DXT_MO_Main().dxt_rpt("add");
			}
		} catch (Exception e) {
			event.getServletContext().log("启动短信定时任务时出现异常", e);
		}
	}

	public void contextDestroyed(ServletContextEvent event) {
		try {
			QuartzApi.shutdown();
		} catch (SchedulerException e) {
			event.getServletContext().log("关闭定时任务调度器时出现异常", e);
		}
	}
}
