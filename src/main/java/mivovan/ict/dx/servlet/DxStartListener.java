package mivovan.ict.dx.servlet;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.quartz.SchedulerException;

import mivovan.ict.base.quartz.QuartzApi;

/**
 * 应用启动时启动定时任务调度器，停止时关闭
 */
public class DxStartListener implements ServletContextListener {

	public void contextInitialized(ServletContextEvent event) {
		try {
			QuartzApi.start();
		} catch (SchedulerException e) {
			throw new IllegalStateException("启动定时任务调度器时出现异常", e);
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
