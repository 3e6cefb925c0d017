package mivovan.ict.dx.servlet;

import java.util.HashMap;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.quartz.SchedulerException;

import mivovan.ict.base.quartz.QuartzApi;
import mivovan.ict.dx.sms.SMSSendInvalidate;
import mivovan.ict.util.SysPara;

/**
 * 应用启动时启动定时任务调度器与常驻任务，停止时关闭调度器
 */
public class DxStartListener implements ServletContextListener {

	public void contextInitialized(ServletContextEvent event) {
		try {
			QuartzApi.start();
		} catch (SchedulerException e) {
			throw new IllegalStateException("启动定时任务调度器时出现异常", e);
		}
		try {
			// dx_task_type 为 2 时每个定时短信各自成为一次性任务，否则每分钟发送到期的短信
			if (!SysPara.getValue("dx_task_type").equals("2")) {
				new QuartzApi().addCronJob("0 * * * * ?", SMSSendInvalidate.class, new HashMap(), true, "SMSSend");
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
