/*
 * A Quartz job that, on each firing, builds a DXT_MO from the dxt_pwd, account and dxt_url job
 * data and runs it on a new thread. It returns early when there is no data source, and a missing
 * key throws at toString.
 */
package mivovan.ict.dx.sms.dxt;

import javax.sql.DataSource;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import mivovan.ict.util.Db;

/**
 * 上行短信
 */

public class DXT_MOInvalidate implements Job {

	/**
	 * @Description 定时获取上行短信
	 * @Arguments @param context
	 * @Arguments @throws JobExecutionException
	 * @return void
	 */

	public void execute(JobExecutionContext context) throws JobExecutionException {
		JobDataMap datamap = context.getJobDetail().getJobDataMap();

		DataSource ds = Db.getDs();
		if (ds == null || ds.equals(""))
			return;
		DXT_MO taskup = new DXT_MO();
		taskup.setPwd(datamap.get("dxt_pwd").toString());
		taskup.setSpid(datamap.get("account").toString());
		taskup.setUrl(datamap.get("dxt_url").toString());

		// The thread is not joined, so a slow poll can overlap the next 30-second firing.
		Thread thread = new Thread(taskup);
		thread.start();
	}
}
