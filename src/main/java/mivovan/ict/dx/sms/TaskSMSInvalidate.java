package mivovan.ict.dx.sms;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * @ClassName: TaskSMSInvalidate
 * @Description: 定时短信发送
 */

public class TaskSMSInvalidate implements Job {

    /**
     * @Title execute
     * @Description 定时短信发送
     * @Arguments @param context
     * @Arguments @throws JobExecutionException
     * @return void
     */ 
	public void execute(JobExecutionContext context)
			throws JobExecutionException {
		JobDataMap datamap = context.getJobDetail().getJobDataMap();
		SMS sms = new SMS();
		sms.smsTask(datamap.get("taskid").toString());
	}
}
