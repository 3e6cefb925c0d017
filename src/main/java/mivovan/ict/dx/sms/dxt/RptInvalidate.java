package mivovan.ict.dx.sms.dxt;

import javax.sql.DataSource;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import mivovan.ict.util.Db;

public class RptInvalidate implements Job {
	private static Thread t;

	/**
	 * Each firing starts a TaskGetId thread unless the one started before still runs; that thread
	 * loops until no message awaits a report or an exception ends it.
	 */
	public void execute(JobExecutionContext context) throws JobExecutionException {
		DataSource ds = Db.getDs();
		if (ds != null && !ds.equals("") && (t == null || !t.isAlive())) {
			TaskGetId task = new TaskGetId();
			t = new Thread(task);
            t.start();
		}
	}
}
