/*
 * Mutable holder for one ad record, filled through its setters and read by the message-handling
 * thread. String fields start as empty strings and numbers as zero. The three flag fields start as
 * "N", matching the N values in AdvConstants, so a bean that is never configured reads as "off"
 * for all three. The class has accessors only, with no validation or cross-field checks.
 */
package mivovan.ict.dx.adv.zhyy;

/**
 * 广告管理
 */
public class AdvListBean {
	private static final long serialVersionUID = 1L;
	private int advid=0;//主键                          
	
	/**
	 * The trailing comments give the field meanings; the setters store any value, including null,
	 * without checking it.
	 */
	private String adv_name="";//广告名称                        
	
	private String adv_desc="";//广告说明                        
	
	/**
	 * Compared against ADV_TYPE_VOTE ("1") and ADV_TYPE_SURVEY ("2") in AdvConstants.
	 */
	private String adv_type="";//广告类型                              
	
	/**
	 * Compared against KEY_TYPE_1 ("1") and KEY_TYPE_2 ("2") in AdvConstants.
	 */
	private String key_type="";//响应方式                               
	
	private String key_value="";//响应指令                        
	
	private int option_num=0;//响应选项个数                      
	
	private int max_option_num=0;//最大响应选项个数         
	
	/**
	 * Selects the branch in AdvSmsDealThread.run: -1 is single choice, -2 is multiple choice and 0
	 * is unlimited multiple choice. Any other value, for example 3, takes the fixed-option path.
	 * Because the default is 0, a bean whose vote_num is never set is handled as unlimited
	 * multiple choice.
	 */
	private int vote_num=0;//投票数量                            
	
	private String vote_return="";//投票返回                          
	
	private String yxsjq="";//有效时间起                          
	
	private String yxsjz="";//有效时间止                          
	
	/**
	 * Holds "Y" or "N" per AdvConstants; the default "N" applies until setZdtp_flag is called.
	 */
	private String zdtp_flag="N";//账单提醒                         
	
	private String zdtp_command="";//账单提醒指令                       
	
	private String zdhf_flag="N";//账单回复                          
	
	private String zdhf_content="";//账单回复内容                       
	
	private String content="";//广告内容  
	
	private String creator="";//创建人                        
	
	private String wxzdhf_flag="N";//微信账单回复
	

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}
	
	public int getAdvid() {
		return advid;
	}

	public void setAdvid(int advid) {
		this.advid = advid;
	}

	public String getAdv_name() {
		return adv_name;
	}

	public void setAdv_name(String advName) {
		this.adv_name = advName;
	}

	public String getAdv_desc() {
		return adv_desc;
	}

	public void setAdv_desc(String advDesc) {
		this.adv_desc = advDesc;
	}

	public String getAdv_type() {
		return adv_type;
	}

	public void setAdv_type(String advType) {
		this.adv_type = advType;
	}

	public String getKey_type() {
		return key_type;
	}

	public void setKey_type(String keyType) {
		this.key_type = keyType;
	}

	public String getKey_value() {
		return key_value;
	}

	public void setKey_value(String keyValue) {
		this.key_value = keyValue;
	}

	public int getOption_num() {
		return option_num;
	}

	public void setOption_num(int optionNum) {
		this.option_num = optionNum;
	}

	public int getMax_option_num() {
		return max_option_num;
	}

	public void setMax_option_num(int maxOptionNum) {
		this.max_option_num = maxOptionNum;
	}

	public int getVote_num() {
		return vote_num;
	}

	public void setVote_num(int voteNum) {
		this.vote_num = voteNum;
	}

	public String getVote_return() {
		return vote_return;
	}

	public void setVote_return(String voteReturn) {
		this.vote_return = voteReturn;
	}

	public String getYxsjq() {
		return yxsjq;
	}

	public void setYxsjq(String yxsjq) {
		this.yxsjq = yxsjq;
	}

	public String getYxsjz() {
		return yxsjz;
	}

	public void setYxsjz(String yxsjz) {
		this.yxsjz = yxsjz;
	}

	public String getZdtp_flag() {
		return zdtp_flag;
	}

	public void setZdtp_flag(String zdtpFlag) {
		this.zdtp_flag = zdtpFlag;
	}

	public String getZdtp_command() {
		return zdtp_command;
	}

	public void setZdtp_command(String zdtpCommand) {
		this.zdtp_command = zdtpCommand;
	}

	public String getZdhf_flag() {
		return zdhf_flag;
	}

	public void setZdhf_flag(String zdhfFlag) {
		this.zdhf_flag = zdhfFlag;
	}

	public String getZdhf_content() {
		return zdhf_content;
	}

	public void setZdhf_content(String zdhfContent) {
		this.zdhf_content = zdhfContent;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getWxzdhf_flag() {
		return wxzdhf_flag;
	}

	public void setWxzdhf_flag(String wxzdhf_flag) {
		this.wxzdhf_flag = wxzdhf_flag;
	}
	
}
