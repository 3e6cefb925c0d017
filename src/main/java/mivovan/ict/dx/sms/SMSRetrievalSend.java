/*
 * Turns each row map of list into an SMSInfo and gives it to its own TaskSMS on a new thread.
 * setList must be called before send, because send iterates list directly.
 */
package mivovan.ict.dx.sms;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * @ClassName: SMSRetrievalSend
 * @Description: 短信发送独立线程
 */

public class SMSRetrievalSend {
	
	/**
	 * Reassigned for every row, so after send it refers only to the last row's SMSInfo; each
	 * TaskSMS keeps its own reference.
	 */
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
			// taskid must be present and numeric: a missing key throws NullPointerException and
			// text such as "abc" throws NumberFormatException, ending the loop while threads
			// already started keep running. The other keys fall back to "".
			sms.setTaskID(Integer.parseInt(map.get("taskid").toString()));
			sms.setTaskType(Objects.toString(map.get("tasktype"), ""));
			sms.setCreator(Objects.toString(map.get("creator"), ""));
			sms.setCreate_Time(Objects.toString(map.get("create_time"), ""));
			sms.setSubmit_Time(Objects.toString(map.get("submit_time"), ""));
			sms.setSender_mob(Objects.toString(map.get("sender_mob"), ""));
			sms.setSender_tel(Objects.toString(map.get("sender_tel"), ""));
			sms.setSender_uni(Objects.toString(map.get("sender_uni"), ""));
			sms.setAccountid_mob(Objects.toString(map.get("accountid_mob"), ""));
			sms.setAccountid_tel(Objects.toString(map.get("accountid_tel"), ""));
			sms.setAccountid_uni(Objects.toString(map.get("accountid_uni"), ""));
			sms.setReceiver(Objects.toString(map.get("receiver"), ""));
			sms.setMessage(Objects.toString(map.get("message"), ""));
			sms.setService_id(Objects.toString(map.get("service_id"), ""));
			
			TaskSMS task = new TaskSMS();
			task.setSms(sms);
			
			// Threads are started and never joined, so send returns before any message has been
			// handled.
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
