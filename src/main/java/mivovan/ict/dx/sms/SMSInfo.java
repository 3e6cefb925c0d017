/*
 * Holds the fields of one SMS task as plain mutable state, filled either from a database row or by
 * callers before the task is run. String fields start as "", counters start at 0, and service_id
 * starts at "000". The no-argument setTaskID draws a fresh id from a SysData counter, while the
 * int overload takes an id that already exists. Only the sender_mob and sender_tel getters turn
 * null into "".
 */
package mivovan.ict.dx.sms;

import mivovan.ict.dx.unit.SysData;

public class SMSInfo {
	private int taskID = 0;
	private String taskType = "";
	private int taskid_recv = 0;
	private String Creator = "";
	private String create_Time = "";
	private String submit_Time = "";
	private String sender_uni = "";
	private String sender_mob = "";
	private String sender_tel = "";
	private String accountid_uni = "";
	private String accountid_mob = "";
	private String accountid_tel = "";
	private String receiver = "";
	private String message = "";
	/**
	 * Defaults to "000", but SMSRetrievalSend replaces it with "" when a row has no service_id
	 * value.
	 */
	private String service_id = "000";
	private int status = 0;
	private int num_uni = 0;
	private int num_mob = 0;
	private int num_tel = 0;
	/**
	 * link_id1 and link_id2 have no initializer, so they are 0 until their setters are called.
	 */
	private int link_id1;
	private int link_id2;

	//通讯协议中的ID
	public  int getLink_id1() {
		return link_id1;
	}

	public void setLink_id1(int link_id1) {
		this.link_id1 = link_id1;
	}

	public  int getLink_id2() {
		return link_id2;
	}

	public void setLink_id2(int link_id2) {
		this.link_id2= link_id2;
	}
	
	public int getTaskID() {
		return taskID;
	}

	/**
	 * Each call consumes the next value of the "sms_taskid" counter in SysData, so calling it
	 * twice gives the task a different id each time; rows that already carry an id use
	 * setTaskID(int) instead.
	 */
	public void setTaskID() {
		SysData sd = new SysData();
		taskID = sd.getNextId("sms_taskid");	
	}
	
	public void setTaskID(int taskID) {
		this.taskID = taskID;
	}

	public String getCreator() {
		return Creator;
	}

	public void setCreator(String creator) {
		this.Creator = creator;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getService_id() {
		return service_id;
	}

	public void setService_id(String service_id) {
		this.service_id = service_id;
	}

	public String getTaskType() {
		return taskType;
	}

	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}

	public String getCreate_Time() {
		return create_Time;
	}

	public void setCreate_Time(String create_Time) {
		this.create_Time = create_Time;
	}

	public String getSubmit_Time() {
		return submit_Time;
	}

	public void setSubmit_Time(String submit_Time) {
		this.submit_Time = submit_Time;
	}

	public String getSender_uni() {
		return sender_uni;
	}

	public void setSender_uni(String sender_uni) {
		this.sender_uni = sender_uni;
	}

	public String getSender_mob() {
		// Unlike most getters, this one maps a null set through setSender_mob to "", so
		// setSender_mob(null) followed by getSender_mob() returns "".
		return (sender_mob == null ?"":sender_mob);
	}

	public void setSender_mob(String sender_mob) {
		this.sender_mob = sender_mob;
	}

	public String getSender_tel() {
		// Same null-to-"" mapping as getSender_mob; sender_uni has no such guard and returns null
		// if null was set.
		return (sender_tel == null ? "":sender_tel);
	}

	public void setSender_tel(String sender_tel) {
		this.sender_tel = sender_tel;
	}

	public String getAccountid_uni() {
		return accountid_uni;
	}

	public void setAccountid_uni(String accountid_uni) {
		this.accountid_uni = accountid_uni;
	}

	public String getAccountid_mob() {
		return accountid_mob;
	}

	public void setAccountid_mob(String accountid_mob) {
		this.accountid_mob = accountid_mob;
	}

	public String getAccountid_tel() {
		return accountid_tel;
	}

	public void setAccountid_tel(String accountid_tel) {
		this.accountid_tel = accountid_tel;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getNum_uni() {
		return num_uni;
	}

	public void setNum_uni(int num_uni) {
		this.num_uni = num_uni;
	}

	public int getNum_mob() {
		return num_mob;
	}

	public void setNum_mob(int num_mob) {
		this.num_mob = num_mob;
	}

	public int getNum_tel() {
		return num_tel;
	}

	public void setNum_tel(int num_tel) {
		this.num_tel = num_tel;
	}

	public int getTaskid_recv() {
		return taskid_recv;
	}

	public void setTaskid_recv(int taskid_recv) {
		this.taskid_recv = taskid_recv;
	}
	
	
}
