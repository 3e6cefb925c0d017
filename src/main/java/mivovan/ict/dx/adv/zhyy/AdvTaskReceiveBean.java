/*
 * Carries one received ad task: the sender and access numbers, the message text, the ad key, and a
 * result flag with its message. No field has an initializer, so the String fields stay null and
 * advid stays 0 until a setter runs. AdvListBean, by contrast, starts its fields at "". Callers
 * must therefore handle null Strings here.
 */
package mivovan.ict.dx.adv.zhyy;

/**
 * 广告任务接收
 */
public class AdvTaskReceiveBean {
	private static final long serialVersionUID = 1L;
	private String user_number;//用户号码                                  
	
	private String sp_number;//接入号                                    
	
	private String message_content;//发送内容                                  
	
	private int advid;//主键                               
	private String valid_flag;//成功标志                             
	private String valid_content;//成功失败信息    
	public String getUser_number() {
		return user_number;
	}
	public void setUser_number(String userNumber) {
		user_number = userNumber;
	}
	public String getSp_number() {
		return sp_number;
	}
	public void setSp_number(String spNumber) {
		sp_number = spNumber;
	}
	public String getMessage_content() {
		return message_content;
	}
	public void setMessage_content(String messageContent) {
		message_content = messageContent;
	}
	public int getAdvid() {
		return advid;
	}
	public void setAdvid(int advid) {
		this.advid = advid;
	}
	public String getValid_flag() {
		return valid_flag;
	}
	public void setValid_flag(String validFlag) {
		valid_flag = validFlag;
	}
	public String getValid_content() {
		return valid_content;
	}
	public void setValid_content(String validContent) {
		valid_content = validContent;
	}
	
}
