package mivovan.ict.dx.sms;

import java.util.List;

import javax.sql.DataSource;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import mivovan.ict.util.Db;

/**
 * @ClassName: SMSSendInvalidate
 * @Description: 定时短信发送
 */

public class SMSSendInvalidate implements Job {

    /**
     * @Title execute
     * @Description 定时短信发送
     * @Arguments @param context
     * @Arguments @throws JobExecutionException
     * @return void
     */ 
	public void execute(JobExecutionContext context)
			throws JobExecutionException {
		
		DataSource ds = Db.getDs();
		if (ds == null||ds.equals(""))
			return;
		
		SMS sms = new SMS();
		
		List list = sms.getUnSendSMS();
		if(list != null && list.size() > 0){
			SMSRetrievalSend send = new SMSRetrievalSend();
			send.setList(list);
			send.send();
		}
	}

}
