/*
 * For every ACCOUNT group in T_DX_SP_LIST, replaces a Quartz cron job that runs DXT_MOInvalidate
 * every 30 seconds, passing the account, its password and the shared dx_dxt_recvSmrs URL
 * parameter. Any exception is logged and stops the remaining accounts from being scheduled.
 */
package mivovan.ict.dx.sms.dxt;

import java.util.List;
import java.util.Map;

import org.quartz.JobDataMap;

import mivovan.ict.base.quartz.QuartzApi;
import mivovan.ict.util.BaseUtil;
import mivovan.ict.util.JspJsonData;
import mivovan.ict.util.LogItem;
import mivovan.ict.util.SysPara;

/**
 * 1、此方法主要用于获取hfcl中所有的短信通账号
 */

public class DXT_GetAccount extends BaseUtil implements Runnable{
	JspJsonData jjd;
	LogItem logItem;
	QuartzApi qa = new QuartzApi();

	@SuppressWarnings("unchecked")
	public void run() {
		try{

			JobDataMap jobmap = null;
			Map map = null;
			List list = this.getJtN().queryForList("SELECT ACCOUNTID,ACCOUNT,DXT_PWD,URL,COUNT(DISTINCT ACCOUNT) FROM T_DX_SP_LIST GROUP BY ACCOUNT");
			for (int i = 0; i < list.size(); i++) {
				map = (Map) list.get(i);
				jobmap = new JobDataMap();
				jobmap.put("dxt_url", SysPara.getValue("dx_dxt_recvSmrs"));
				jobmap.put("dxt_pwd", map.get("dxt_pwd"));
				jobmap.put("account", map.get("account"));
				// Deleting the job named "MyupSMS_" plus accountid before adding it lets run be
				// repeated without a name clash; DXT_MO_Main.dxt_mo deletes the same names on
				// removal.
				qa.deleteJob("MyupSMS_" + map.get("accountid"), null);
				qa.addCronJob("0/30 * * * * ?", DXT_MOInvalidate.class,
						jobmap, false, "MyupSMS_" + map.get("accountid"));
			}
		}
		catch(Exception e){
			String msg = "短信通多帐号上行时出现异常:" + e.toString(); 
			log.error(msg);
		}
	}

}
