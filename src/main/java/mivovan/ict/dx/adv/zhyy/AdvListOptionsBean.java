/*
 * Holds one response option of an ad: the ad key, the option itself, its text and its vote count.
 * The fields default to zero and the empty string, and the class has plain accessors only.
 */
package mivovan.ict.dx.adv.zhyy;

/**
 * 广告响应选项表
 */
public class AdvListOptionsBean {
	private static final long serialVersionUID = 1L;
	private int advid=0;//广告编号                             
    
	/**
	 * Declared as an int despite the name, so an option is identified by number here.
	 */
	private int option_name=0;//选项名称                        
    
	private String option_value="";//选项信息                       
    
	private int votes=0;//票数                               
	
	public int getAdvid() {
		return advid;
	}
	
	public void setAdvid(int advid) {
		this.advid = advid;
	}
	
	public int getOption_name() {
		return option_name;
	}
	
	public void setOption_name(int optionName) {
		this.option_name = optionName;
	}
	
	public String getOption_value() {
		return option_value;
	}
	
	public void setOption_value(String optionValue) {
		this.option_value = optionValue;
	}
	
	public int getVotes() {
		return votes;
	}
	
	public void setVotes(int votes) {
		this.votes = votes;
	}

}
