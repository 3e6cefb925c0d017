/*
 * Wraps one lazily built Quartz scheduler shared by the whole process, kept in memory with five
 * worker threads. The static start and shutdown methods control its life, and the instance methods
 * add or remove jobs. Each job and its single trigger use the caller's name as identity in the
 * default group. Adding under an existing name therefore replaces it or fails, depending on
 * replace. Scheduler errors surface as the unchecked ServiceException.
 */
package mivovan.ict.base.quartz;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

import mivovan.ict.exception.ServiceException;

/**
 * 内存中的 Quartz 调度器：一次性任务、cron 任务与删除任务；任务名即 JobKey
 */
public class QuartzApi {
	private static Scheduler scheduler;

	/**
	 * Synchronized so that concurrent first calls build only one scheduler. RAMJobStore keeps jobs
	 * only in memory, so they are gone after a restart.
	 */
	public static synchronized Scheduler getScheduler() throws SchedulerException {
		if (scheduler == null) {
			Properties p = new Properties();
			p.setProperty("org.quartz.scheduler.instanceName", "dx");
			p.setProperty("org.quartz.threadPool.threadCount", "5");
			p.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
			p.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
			scheduler = new StdSchedulerFactory(p).getScheduler();
		}
		return scheduler;
	}

	public static void start() throws SchedulerException {
		getScheduler().start();
	}

	public static synchronized void shutdown() throws SchedulerException {
		if (scheduler != null) {
			scheduler.shutdown();
			// Clearing the field lets a later getScheduler build a new scheduler, because a Quartz
			// scheduler cannot be started again after shutdown.
			scheduler = null;
		}
	}

	/** 在 time 执行一次 */
	public void addSimpJobOnce(Date time, Class<? extends Job> jobClass, Map data, boolean replace, String name) {
		// Fires once at time, in the default group under name, the same identity the job gets.
		schedule(jobClass, data, replace, name, TriggerBuilder.newTrigger().withIdentity(name).startAt(time).build());
	}

	/** 按 cron 表达式重复执行 */
	public void addCronJob(String cron, Class<? extends Job> jobClass, Map data, boolean replace, String name) {
		schedule(jobClass, data, replace, name,
				TriggerBuilder.newTrigger().withIdentity(name).withSchedule(CronScheduleBuilder.cronSchedule(cron)).build());
	}

	private void schedule(Class<? extends Job> jobClass, Map data, boolean replace, String name, Trigger trigger) {
		JobDetail job = JobBuilder.newJob(jobClass).withIdentity(name).usingJobData(new JobDataMap(data)).build();
		try {
			// With replace false, a job or trigger that already has this name makes Quartz throw
			// ObjectAlreadyExistsException, which is rethrown below as ServiceException.
			getScheduler().scheduleJob(job, Collections.singleton(trigger), replace);
		} catch (SchedulerException e) {
			throw new ServiceException("添加定时任务 " + name + " 时出现异常", e);
		}
	}

	/** 删除任务；group 为 null 时为默认组 */
	public void deleteJob(String name, String group) {
		try {
			getScheduler().deleteJob(group == null ? new JobKey(name) : new JobKey(name, group));
		} catch (SchedulerException e) {
			throw new ServiceException("删除定时任务 " + name + " 时出现异常", e);
		}
	}
}
