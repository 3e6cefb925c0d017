package mivovan.ict.dx.adv.zhyy;

/**
 * 
 * 类说明 :广告，相关定义信息
 *
 */
public class AdvConstants {
	
	//广告类型,投票
	public static final String ADV_TYPE_VOTE="1";
	
	//广告类型,调查
	public static final String ADV_TYPE_SURVEY="2";
	
	//响应方式，定向
	public static final String KEY_TYPE_1="1";
	
	//响应方式,随机
	public static final String KEY_TYPE_2="2";
	
	//响应选项个数,单选
	public static final int VOTE_NUM_1=-1;
	
	//响应选项个数,多选
	public static final int VOTE_NUM_2=-2;
	
	//响应选项个数,无限多选
	public static final int VOTE_NUM_0=0;
	
	//是否账单提醒
	public static final String  ZDTP_FLAG_Y="Y";//是
	/**
	 * AdvListBean starts zdtp_flag, zdhf_flag and wxzdhf_flag at this N value, so a new ad has all
	 * three turned off.
	 */
	public static final String  ZDTP_FLAG_N="N";//否
	
	//是否账单回复
	public static final String  ZDHF_FLAG_Y="Y";//是
	public static final String  ZDHF_FLAG_N="N";//否
	
	//是否微信账单回复
	public static final String  WXZDHF_FLAG_Y="Y";//是
	public static final String  WXZDHF_FLAG_N="N";//否
}
