/*
 * Holds one inbound short message as plain fields: the sending number, the service number it
 * reached, and its text. Coding, length and the two link ids can be set, but no getter in this
 * class reads them.
 */
package mivovan.ict.dx.adv.zhyy;

/**
 * 一条上行短信：发送号码、接收（特服）号码、内容及编码
 */
public class DeliverBean {
	/**
	 * The string fields start empty rather than null, so readers can call string methods on them
	 * before any setter has run.
	 */
	private String userNumber = "";
	private String spNumber = "";
	private String messageContent = "";
	private int messageCoding;
	private int messageLength;
	private int linkId1;
	private int linkId2;

	public String getUserNumber() {
		return userNumber;
	}

	public void setUserNumber(String userNumber) {
		this.userNumber = userNumber;
	}

	public String getSpNumber() {
		return spNumber;
	}

	public void setSpNumber(String spNumber) {
		this.spNumber = spNumber;
	}

	public String getMessageContent() {
		return messageContent;
	}

	public void setMessageContent(String messageContent) {
		this.messageContent = messageContent;
	}

	public void setMessageCoding(int messageCoding) {
		this.messageCoding = messageCoding;
	}

	public void setMessageLength(int messageLength) {
		this.messageLength = messageLength;
	}

	public void setLinkId1(int linkId1) {
		this.linkId1 = linkId1;
	}

	public void setLinkId2(int linkId2) {
		this.linkId2 = linkId2;
	}
}
