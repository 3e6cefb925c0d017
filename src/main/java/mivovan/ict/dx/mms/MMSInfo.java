/*
 * Holds one multimedia message task: addressing, service codes, subject and content, delivery and
 * read-report flags, and send status. Most fields are plain getter and setter pairs. The task id
 * is the exception: the one-argument setter draws a new number from the mms_taskid sequence when
 * given null or empty text, while the two-argument form stores its value untouched. Status, send
 * count, status code and status text have getters but no setters here, so they keep their defaults
 * of 0 or empty.
 */
package mivovan.ict.dx.mms;

import mivovan.ict.dx.unit.SysData;

/**
 * 彩信任务；字符串字段默认为空串
 */
public class MMSInfo {
	private String taskId = "";
	private String taskType = "";
	private String creator = "";
	private String vaspId = "";
	private String vasId = "";
	private String serviceCode = "";
	private String sender = "";
	private String sendTo = "";
	private String sendCc = "";
	private String sendBCc = "";
	private String linkId = "";
	private String messageClass = "";
	private String subject = "";
	private String content = "";
	private int priority;
	private String deliveryReportReq = "";
	private String readReplyReq = "";
	private int status;
	private int num;
	private String sendTime = "";
	private int sendTimes;
	private String statusCode = "";
	private String statusText = "";

	public String getTaskId() {
		return taskId;
	}

	/** 传入空串时取新的任务号 */
	public void setTaskId(String taskId) {
		// Empty input costs a database round trip and uses up a sequence value. On a new sequence,
		// successive calls give 1, 2, 3. Use the two-argument form to load existing ids.
		this.taskId = taskId == null || taskId.equals("") ? String.valueOf(new SysData().getNextId("mms_taskid")) : taskId;
	}

	/** 按原样设置已有的任务号 */
	public void setTaskId(String taskId, int unused) {
		this.taskId = taskId;
	}

	public String getTaskType() {
		return taskType;
	}

	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getVaspId() {
		return vaspId;
	}

	public void setVaspId(String vaspId) {
		this.vaspId = vaspId;
	}

	public String getVasId() {
		return vasId;
	}

	public void setVasId(String vasId) {
		this.vasId = vasId;
	}

	public String getServiceCode() {
		return serviceCode;
	}

	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getSendTo() {
		return sendTo;
	}

	public void setSendTo(String sendTo) {
		this.sendTo = sendTo;
	}

	/**
	 * Copy and blind-copy recipients can be set, but no method in this class reads them back.
	 */
	public void setSendCc(String sendCc) {
		this.sendCc = sendCc;
	}

	public void setSendBCc(String sendBCc) {
		this.sendBCc = sendBCc;
	}

	public String getLinkId() {
		return linkId;
	}

	public void setLinkId(String linkId) {
		this.linkId = linkId;
	}

	public String getMessageClass() {
		return messageClass;
	}

	public void setMessageClass(String messageClass) {
		this.messageClass = messageClass;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getDeliveryReportReq() {
		return deliveryReportReq;
	}

	public void setDeliveryReportReq(String deliveryReportReq) {
		this.deliveryReportReq = deliveryReportReq;
	}

	public String getReadReplyReq() {
		return readReplyReq;
	}

	public void setReadReplyReq(String readReplyReq) {
		this.readReplyReq = readReplyReq;
	}

	public int getStatus() {
		return status;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	public int getSendTimes() {
		return sendTimes;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public String getStatusText() {
		return statusText;
	}
}
