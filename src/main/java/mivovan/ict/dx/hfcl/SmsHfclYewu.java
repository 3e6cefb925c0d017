package mivovan.ict.dx.hfcl;

/*
 * 短信回复处理业务接口
 */
public interface SmsHfclYewu {
	
	/*
	 * 处理符合规则的短信内容
	 */
	public Object dealSmsContent(String type,String flag,String content,String jsonX);
}
