package mivovan.ict.dx.sms.dxt;

import javax.sql.DataSource;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import mivovan.ict.util.Db;

public class RptInvalidate implements Job {
	/**
	 * Each firing starts a new TaskGetId thread, and that thread loops until an exception ends it.
	 */
	public void execute(JobExecutionContext context) throws JobExecutionException {
		DataSource ds = Db.getDs();
		if (ds != null && !ds.equals("")) {
			TaskGetId taskid = new TaskGetId();
			Thread t = new Thread(taskid);
            t.start();
		}
	}
}
