/*
 * Adds or removes the Quartz jobs that poll for incoming messages and reports. In single-account
 * mode one job, MyupSMS_0, is built from system parameters; otherwise a five-minute MyGetSp job
 * runs DXT_MultiAccountInvalidate.
 */
package mivovan.ict.dx.sms.dxt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quartz.JobDataMap;

import mivovan.ict.base.quartz.QuartzApi;
import mivovan.ict.util.BaseUtil;
import mivovan.ict.util.SysPara;

/**
 * 
 * @Description: 短信通主线程
 */

public class DXT_MO_Main extends BaseUtil{

	@SuppressWarnings("unchecked")
	public boolean dxt_mo(String type){
		QuartzApi qa = new QuartzApi();
		HashMap map = new HashMap();
		boolean temp = true;
		try{
			// Single-account mode applies only when none of the three dx_multi_account flags
			// equals "Y".
			if (!(SysPara.getValue("dx_multi_account_uni").equals("Y")||SysPara.getValue("dx_multi_account_mob").equals("Y")||SysPara.getValue("dx_multi_account_tel").equals("Y"))) {
				// Any type other than "add" (after trimming) is treated as removal.
				if (type.trim().equals("add")) {
					JobDataMap jobmap = new JobDataMap();
					String reurl = "dx_dxt_hfxx_Recurl";
					String spid = "dx_dxt_spcorpid";
					String pwd = "dx_dxt_sploginpwd";
					jobmap.put("dxt_url", SysPara.getValue(reurl));
					jobmap.put("dxt_pwd", SysPara.getValue(pwd));
					jobmap.put("account", SysPara.getValue(spid));
					qa.addCronJob("0/30 * * * * ?", DXT_MOInvalidate.class,
							jobmap, false, "MyupSMS_0");
				} 
				else {
					qa.deleteJob("MyupSMS_0", null);
				}
			}
			else{
	
				if (type.trim().equals("add")) {
					qa.addCronJob("0 0/5 * * * ?", DXT_MultiAccountInvalidate.class, map, false, "MyGetSp");
				}
				else{
					qa.deleteJob("MyGetSp", null);
					Map _map = null;
					// Removal also deletes each per-account "MyupSMS_" job named after accountid,
					// matching the names that DXT_GetAccount creates.
					List list = this.getJtN().queryForList("SELECT ACCOUNTID,ACCOUNT,DXT_PWD,URL,COUNT(DISTINCT ACCOUNT) FROM T_DX_SP_LIST GROUP BY ACCOUNT");					
					for (int i = 0; i < list.size(); i++) {
						_map = (Map) list.get(i);
						qa.deleteJob("MyupSMS_" + _map.get("accountid"), null);
					}
				}
			}
					
		}
		catch(Exception e){
		}
		// dxt_mo returns true on every path, including after a caught exception.
		return temp;		
		
	}
	
	@SuppressWarnings("unchecked")
	public boolean dxt_rpt(String type){
		boolean temp = false;
		QuartzApi qa = new QuartzApi();
		HashMap map = new HashMap();
		
		if (type.trim().equals("add")) {
			qa.addCronJob("0/30 * * * * ?", RptInvalidate.class, map, false, "MyrptSMS");
		}
		else{
			qa.deleteJob("MyrptSMS", null);
		}
		
		// dxt_rpt returns false on every path.
		return temp;
	}
}
