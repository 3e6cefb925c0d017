/*
 * Runs as a Quartz job that, whenever SysData.sp_edit is set, starts a DXT_GetAccount thread if a
 * data source is available. It then clears the flag even when no thread was started, so later
 * firings do nothing until the flag is set again.
 */
package mivovan.ict.dx.sms.dxt;

import javax.sql.DataSource;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import mivovan.ict.dx.unit.SysData;
import mivovan.ict.util.Db;

 //SP帐号变更后重新获取帐号
public class DXT_MultiAccountInvalidate implements Job{
    public void execute(JobExecutionContext context)    
    throws JobExecutionException {
    	if(SysData.sp_edit){
    		DataSource ds=Db.getDs();
    		if(ds !=null && !ds.equals("")){
    			DXT_GetAccount taskup = new DXT_GetAccount();
    			Thread t = new Thread(taskup);
    			t.start();
    		}
    		SysData.sp_edit=false;
    	}
    }
    
}
