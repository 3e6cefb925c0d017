package mivovan.ict.dx.sms;

import java.util.List;
import java.util.Map;

/**
 * @ClassName: SMSRetrievalSend
 * @Description: 短信发送独立线程
 */

public class SMSRetrievalSend {
	
	private SMSInfo sms;
	List<Map> list;
	private String sendToUni = "";
	private String sendToMob = "";
	private String sendToTel = "";

    /**
     * @Title send
     * @Description 短信发送独立线程
     * @return void
     */
	public void send(){

		for (Map map : list){
			sms = new SMSInfo();
			sms.setTaskID(Integer.parseInt(map.get("taskid").toString()));
			sms.setTaskType(map.get("tasktype").toString());
			sms.setCreator(map.get("creator").toString());
			sms.setCreate_Time(map.get("create_time").toString());
			sms.setSubmit_Time(map.get("submit_time").toString());
			sms.setSender_mob(map.get("sender_mob").toString());
			sms.setSender_tel(map.get("sender_tel").toString());
			sms.setSender_uni(map.get("sender_uni").toString());
			sms.setAccountid_mob(map.get("accountid_mob").toString());
			sms.setAccountid_tel(map.get("accountid_tel").toString());
			sms.setAccountid_uni(map.get("accountid_uni").toString());
			sms.setReceiver(map.get("receiver").toString());
			sms.setMessage(map.get("message").toString());
			sms.setService_id(map.get("service_id").toString());
			
			TaskSMS task = new TaskSMS();
			task.setSms(sms);
			
			Thread thread = new Thread(task); 
			thread.start();
		}
	}
	
	public List<Map> getList() {
		return list;
	}

	public void setList(List<Map> list) {
		this.list = list;
	}

}
