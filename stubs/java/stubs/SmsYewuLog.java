/*
 * Stand-in for a business class of the platform's other modules, which a reply rule names
 * (t_sms_hfcl.ywl) and which is not part of this module. It writes one log line with the four
 * arguments the rule dispatcher hands it and does nothing else.
 * Use it in a rule: saveRule with ywl=stubs.SmsYewuLog.
 */
package stubs;

import org.apache.commons.logging.LogFactory;

import mivovan.ict.dx.hfcl.SmsHfclYewu;

public class SmsYewuLog implements SmsHfclYewu {

	public Object dealSmsContent(String content, String phone, String yhid, String expr) {
		LogFactory.getLog(SmsYewuLog.class).info("短信业务: " + content + " | " + phone + " | " + yhid + " | " + expr);
		return null;
	}
}
