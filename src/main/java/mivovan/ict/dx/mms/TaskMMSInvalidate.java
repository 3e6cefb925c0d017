/*
 * Quartz job that passes the job data's "taskid" value, as a string, to MMS.mmsTask; a missing key
 * fails in toString.
 */
package mivovan.ict.dx.mms;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class TaskMMSInvalidate implements Job{

	public void execute(JobExecutionContext context) throws JobExecutionException {
		JobDataMap datamap = context.getJobDetail().getJobDataMap();
		MMS mms = new MMS();
		mms.mmsTask(datamap.get("taskid").toString());
	}

}
