/*
 * Runs one SMS task: it marks the task as in progress, expands the receiver string into a set of
 * phone numbers, sorts the numbers into three groups (uni, mob, tel) and sends each group by the
 * route configured for it. Some routes insert batched rows into outbound tables; others post over
 * HTTP and store or log the reply. After a group is sent, its prepaid account may be charged, and
 * if the remaining balance falls to the warning level, a warning SMS goes to the account phone
 * through the same routes. The number buffers, counters, signature and task are instance fields
 * shared by all methods, so setSms must be called before run, and the counters are never reset.
 */
package mivovan.ict.dx.sms;

import java.io.DataInputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.springframework.jdbc.core.JdbcTemplate;
import org.xml.sax.InputSource;

import mivovan.ict.base.Wh;
import mivovan.ict.dx.account.Account;
import mivovan.ict.dx.org.Ab;
import mivovan.ict.dx.org.dx_Org_pub;
import mivovan.ict.dx.org.OrgTree;
import mivovan.ict.dx.unit.SysData;
import mivovan.ict.util.BaseUtil;
import mivovan.ict.util.SysPara;

/**
 * Holds the state that the send methods share: three comma-terminated number buffers filled by
 * analysePhone, their counters, the current signature and the task. run is the entry point, and
 * the Runnable form lets a caller start it on its own thread.
 */
public class TaskSMS extends BaseUtil implements Runnable {

	/**
	 * Every save and send method reads this task's message, ids, sender numbers and account ids,
	 * and sendWarn overwrites its message, so it must be set through setSms before run.
	 */
	private SMSInfo sms;
	// 存储联通号码
	private StringBuffer sendToUni = new StringBuffer();
	// 存储移动号码
	private StringBuffer sendToMob = new StringBuffer();
	// 存储电信号码
	private StringBuffer sendToTel = new StringBuffer();
	// 联通号码个数
	private int uninum = 0;
	// 移动号码个数
	private int mobnum = 0;
	// 电信号码个数
	private int telnum = 0;
	// 数据库类型
	private String db_type = "mysql";
	/**
	 * Appended to the message by every insert and by dxtSend and qdSend. typeMobileSend refreshes
	 * it through getSign for routes 1, 2, 4 and 5, while route 3 uses whatever value an earlier
	 * call left (initially empty).
	 */
	private String sign= "";
	/**
	 * Only assigned in saveMob, which draws the cmpp and mas ids from it.
	 */
	SysData sd = null;
	
	/**
	 * Status "6" is written before any number is resolved, and "7" is written only after Send
	 * returns without throwing, so a failure leaves the task at "6".
	 */
	public void run() {
		// 标记任务为处理中，已处于该状态时也继续
		if(!this.editStatus("6")){
			// editStatus returns false only when the task was not already in status "6" and the
			// update touched no row (or the query threw), so a missing task row ends the run here.
			return;
		}
		// analyseSendTo runs outside the try block, so an exception while resolving receivers
		// escapes run instead of being logged.
		Set sendSet=this.analyseSendTo(sms.getReceiver()); 
		try{
			// db_type is read before Send because every insert method chooses between Oracle SQL
			// and generic SQL from it.
			this.db_type = SysPara.getDbType();
			Send(sendSet);		
			// This write also stores uninum, mobnum and telnum, which at this point include any
			// warning recipients that sendWarn added.
			this.editStatus("7");
		}catch(Exception e){
			// On failure the task stays at status "6", and the error is both printed and logged.
			e.printStackTrace();
			String msg = "短信分解时出现异常:" + e.toString();
			log.error(msg);
		}
	}
	
	/**
	 * 发送短信
	 * 
	 * @throws Exception
	 */
	private void Send(Set sendSet) throws Exception {
		// A null set sends nothing and charges nothing.
		if(sendSet == null){
			return ;
		}
		String phone="";
		Map kf_uni = null;
		Map kf_mob = null;
		Map kf_tel = null;
		for(Iterator it=sendSet.iterator();it.hasNext();){
			// Blank entries are skipped. The set has already removed duplicate numbers, and
			// analysePhone drops numbers that checkSmsSendPhone does not mark as sendable.
			phone=it.next().toString();
			if(phone.trim().equals("")){
				continue;
			}
			this.analysePhone(phone);
		}
		 // 联通用户发送
        if(!this.sendToUni.toString().trim().equals("")){
        	// Each group is sent first and charged afterwards by smsKF, which deducts the group
        	// counter times the account fee and returns the account map only when the remaining
        	// balance is at or below its warning level.
        	typeMobileSend("uni");
             // 判断号码是否达到预警阀值 小于阀值取得用户信息 
             kf_uni = smsKF("uni");
        }
        // 移动用户发送
        if(!this.sendToMob.toString().trim().equals("")){
        	typeMobileSend("mob");
             // 判断号码是否达到预警阀值 小于阀值取得用户信息 
             kf_mob = smsKF("mob");
        }
        // 电信用户发送
        if(!this.sendToTel.toString().trim().equals("")){
        	typeMobileSend("tel");
             // 判断号码是否达到预警阀值 小于阀值取得用户信息 
             kf_tel = smsKF("tel");
        }
		// Warnings go out only after all three groups have been sent, because sendWarn empties the
		// three buffers and replaces the task message; running it earlier would drop pending
		// recipients and change their text.
		if(kf_uni != null){
			this.sendWarn(kf_uni);
		}
		if(kf_mob != null){
			this.sendWarn(kf_mob);
		}
		if(kf_tel != null){
			this.sendWarn(kf_tel);
		}
	}
	   // 按照联通，移动，电信方式发送短信
    private void typeMobileSend(String type_mobile) throws Exception{
    	// Each group has its own route setting. The value selects one of five routes below, and
    	// any other value sends nothing for the group.
    	String send_type = SysPara.getValue("dx_send_type_uni");
    	StringBuffer sendto = null;
    	if(type_mobile.equals("uni")){
    		send_type = SysPara.getValue("dx_send_type_uni");
    		sendto = this.sendToUni;
    	}else if(type_mobile.equals("mob")){
    		send_type = SysPara.getValue("dx_send_type_mob");
    		sendto = this.sendToMob;
    	}else if(type_mobile.equals("tel")){
    		send_type = SysPara.getValue("dx_send_type_tel");
    		sendto = this.sendToTel;
    	}
    	// 判断发送类型
        if (send_type.equals("1")) {
            // 获取短信签名-运营商签名
        	sign = this.getSign("sp", type_mobile);
        	// Route 1 inserts rows into the per-group operator tables; count is the batch size in
        	// numbers, read from a separate setting for each group.
        	int count = 0;
        	if(type_mobile.equals("uni")){
        		count = Integer.parseInt(SysPara
                        .getValue("dx_sms_unicount"));
        	}else if(type_mobile.equals("mob")){
        		count = Integer.parseInt(SysPara
                        .getValue("dx_sms_moicount"));
        	}else if(type_mobile.equals("tel")){
        		count = Integer.parseInt(SysPara
                        .getValue("dx_sms_telcount"));
        	}
            // The buffer is trimmed first, so its trailing comma is still the last character,
            // which sendSp strips from each batch.
            this.sendSp(sendto.toString().trim(), type_mobile, count);
        } else if (send_type.equals("2")) {
            // 获取短信签名-电信通签名
        	sign = this.getSign("dxt", "");
        	// Route 2 posts to the dxt gateway, and one batch size, dx_dxt_count, serves all three
        	// groups.
        	int count = Integer.parseInt(SysPara
                            .getValue("dx_dxt_count"));
            this.sendDxt(sendto.toString(), count,type_mobile);
        } else if (send_type.equals("3")) {
            // 短信猫
        	int count = Integer.parseInt(SysPara
                            .getValue("dx_other_count"));
            // Route 3 only stores rows for later sending and does not refresh sign.
            this.sendDxm(sendto.toString(), count, type_mobile);
        } else if (send_type.equals("4")) {
            // 获取短信签名-其他平台签名
        	sign = this.getSign("qd", type_mobile);
        	int count = Integer.parseInt(SysPara
                            .getValue("dx_other_count"));
            // Route 4 posts the whole group in a single request without batching.
            this.sendQingD(sendto.toString());
        } else if (send_type.equals("5")) {
            // 获取短信签名-自备短信平台签名
        	sign = this.getSign("zb", type_mobile);
        	int count = Integer.parseInt(SysPara
                            .getValue("dx_other_count"));
            // Route 5 posts batches through zbSend and stores each reply through saveZB.
            this.sendZiB(sendto.toString(), count, type_mobile);
        }
    }
    // 发送联通或者移动或者电信用户
    private void sendSp(String phone, String type_mobile, int count)
			throws Exception {
		String sendPhone = "";
		String mob_type = "";
		String tel_type = "";
		// Cuts the buffer into batches of 12 × count characters, which line up with whole entries
		// when each entry with its comma is 12 characters long. Example: count 2 and three such
		// entries (36 characters) give a first batch of 24 characters and a last batch of 12, and
		// each loses its final comma, giving "a,b" and then "c".
		while (phone != null) {
			if (phone.length() > 12 * count) {
				sendPhone = phone.substring(0, 12 * count).trim();
				phone = phone.substring(12 * count).trim();
			} else {
				sendPhone = phone.trim();
				phone = null;
			}
			// Every batch ends in a comma, so dropping the last character leaves a comma-separated
			// list with no trailing separator.
			sendPhone = sendPhone.substring(0, sendPhone.length() - 1);
			// 插入发送表
			if(type_mobile.equals("uni")){
				this.saveUni(sendPhone);
			}else if(type_mobile.equals("mob")){
				// The route subtype is read once per call and lowercased. saveMob acts only on
				// "cmpp" or "mas" and saveTel only on "isag" or "smgp"; any other value inserts
				// nothing.
				if(mob_type.equals("")){
					mob_type = SysPara.getValue("dx_mob_type");
				}
				this.saveMob(sendPhone,mob_type.trim().toLowerCase());
			}else if(type_mobile.equals("tel")){
				if(tel_type.equals("")){
					tel_type = SysPara.getValue("dx_tel_type");
				}
				this.saveTel(sendPhone,tel_type.trim().toLowerCase());
			}
		}
	}
    // 发送电信通
    private void sendDxt(String phone, int count, String type_mobile) {
		String sendPhone = "";
		// The group's prepaid account is used when the task names one: its formData supplies
		// credentials and source addresses. Without an account, the global dx_dxt_* settings
		// apply.
		Account account = new Account();
		Map accountMap = null;
		// 获取业务的相应账号信息
		if(type_mobile.equals("uni")){
			if(!sms.getAccountid_uni().trim().equals("")){
				// 获取相应的预付费账号信息
				accountMap = account.getAccountByID(sms.getAccountid_uni());
			}
		}else if(type_mobile.equals("mob")){
			if(!sms.getAccountid_mob().trim().equals("")){
				// 获取相应的预付费账号信息
				accountMap = account.getAccountByID(sms.getAccountid_mob());
			}
		}else if(type_mobile.equals("tel")){
			if(!sms.getAccountid_tel().trim().equals("")){
				// 获取相应的预付费账号信息
				accountMap = account.getAccountByID(sms.getAccountid_tel());
			}
		}
		if(accountMap != null){
			accountMap = (Map)accountMap.get("formData");
		}
		String sourceaddr="";
		String[] sourceaddrs = null;
		int c = 0;
		// With an account, source addresses come from its dxt_sourceaddr; without one, from
		// dx_dxt_send_account. Both lists accept ASCII or full-width semicolons. If the account
		// has no addresses, sourceaddrs stays null and sourceaddr stays empty.
		if(accountMap != null){
			if(accountMap.get("dxt_sourceaddr") != null && !accountMap.get("dxt_sourceaddr").toString().trim().equals("")){
				sourceaddrs = accountMap.get("dxt_sourceaddr").toString().replace("；", ";").split(";");
			}
		}else{
			try{
				sourceaddr = SysPara.getValue("dx_dxt_send_account");
			}catch(Exception e){
				sourceaddr = "";
			}
			sourceaddrs = sourceaddr.replace("；", ";").split(";");
			sourceaddr = "";
		}

		if(sourceaddrs != null && sourceaddrs.length > 0){
			// One source address is drawn at random for the whole call, so all batches of the
			// group share it, and an empty value makes dxtSend use the corporate id instead.
			// Math.random() is below 1, so c lies between 0 and length-1.
			c = (int)(Math.random() * sourceaddrs.length);
			sourceaddr = sourceaddrs[c];
		}
		while (phone != null) {
			// Batches the same way as sendSp but without trimming; when count is at least 1,
			// Math.max yields 12 × count.
			if (phone.length() > Math.max(12, 12 * count)) {
				sendPhone = phone.substring(0, 12 * count);
				phone = phone.substring(12 * count);
			} else {
				sendPhone = phone;
				phone = null;
			}
			sendPhone = sendPhone.substring(0, sendPhone.length() - 1);
			// Each batch gets its own id from the dxt_mt_id sequence. The "0" request form sends
			// it as SMSID, and saveDxt stores it as the row id, which links the two.
			int id = new SysData().getNextId("dxt_mt_id");
			String result = this.dxtSend(sourceaddr,sendPhone,accountMap,id);
			// An empty reply, including any failure inside dxtSend, sets status 0, and any other
			// reply sets 1. saveDxt writes STATE as a constant 1 and keeps the reply in
			// sendresult.
			this.sms.setStatus(result.equals("") ? 0 : 1);
			this.saveDxt(sendPhone, result, id,type_mobile,sourceaddr);
		}
	}
    // 发送短信猫
    private void sendDxm(String phone, int count, String type_mobile) {
		String sendPhone = "";
		// Batches like sendDxt and stores one row per batch through saveDxm; no request is made
		// here.
		while (phone != null) {
			if (phone.length() > Math.max(12, 12 * count)) {
				sendPhone = phone.substring(0, 12 * count);
				phone = phone.substring(12 * count);
			} else {
				sendPhone = phone;
				phone = null;
			}
			sendPhone = sendPhone.substring(0, sendPhone.length() - 1);
			this.saveDxm(sendPhone, type_mobile);
		}
	}
    // 清迪发送方式
    private void sendQingD(String phone) {
		// Sends the whole group at once. The substring drops the trailing comma, and the content
		// carries the signature set for route 4.
		this.qdSend(phone.substring(0, phone.length() - 1), this.sms.getMessage() + sign);
	}
    // 自 备 发送方式
    private void sendZiB(String phone, int count, String type_mobile) {
		String sendPhone = "";
		Account account = new Account();
		Map accountMap = null;
		// 获取业务的相应账号信息
		if(type_mobile.equals("uni")){
			if(!sms.getAccountid_uni().trim().equals("")){
				// 获取相应的预付费账号信息
				accountMap = account.getAccountByID(sms.getAccountid_uni());
			}
		}else if(type_mobile.equals("mob")){
			if(!sms.getAccountid_mob().trim().equals("")){
				// 获取相应的预付费账号信息
				accountMap = account.getAccountByID(sms.getAccountid_mob());
			}
		}else if(type_mobile.equals("tel")){
			if(!sms.getAccountid_tel().trim().equals("")){
				// 获取相应的预付费账号信息
				accountMap = account.getAccountByID(sms.getAccountid_tel());
			}
		}
		if(accountMap != null){
			accountMap = (Map)accountMap.get("formData");
		}
		// Batches like sendDxt, with accountMap resolved the same way and passed to zbSend. Status
		// is set to 1 whatever the reply, and saveZB parses and stores the raw reply.
		while (phone != null) {
			if (phone.length() > Math.max(12, 12 * count)) {
				sendPhone = phone.substring(0, 12 * count);
				phone = phone.substring(12 * count);
			} else {
				sendPhone = phone;
				phone = null;
			}
			sendPhone = sendPhone.substring(0, sendPhone.length() - 1);
			String result = this.zbSend(sendPhone,accountMap);
			this.sms.setStatus(1);
			this.saveZB(sendPhone, result  , type_mobile);
		}
	}
    /**
     * Charges only when the group's dx_sfkf_* setting is "Y" and the task has an account id for
     * that group; otherwise it returns null and nothing is deducted.
     */
    private Map smsKF(String type_mobile) throws NumberFormatException, Exception{
   	 Account account = null;
        Map accountMap = null;
        float money = 0.0f;
        String sfkf ="";
        String accountid = "";
        if(type_mobile.equals("uni")){
        	accountid = this.sms.getAccountid_uni();
        	sfkf = SysPara.getValue("dx_sfkf_uni").trim();
        }else if(type_mobile.equals("mob")){
        	accountid = this.sms.getAccountid_mob();
        	sfkf = SysPara.getValue("dx_sfkf_mob").trim();
        }else if(type_mobile.equals("tel")){
        	accountid = this.sms.getAccountid_tel();
        	sfkf = SysPara.getValue("dx_sfkf_tel").trim();
        }
		if (sfkf.equals("Y")&& (accountid != null && !accountid.equals("")) ) {
		        account = new Account();
		        // 获取相应的预付费账号信息
		        accountMap = account.getAccountByID(accountid);
		        accountMap = (Map)accountMap.get("formData");
		        money = this.editBalance(accountMap,type_mobile);
	            // The balance is scaled by 100, while smsfee, the charge and warnfee are used
	            // unscaled. Example: balance 5, smsfee 10 and 30 numbers give a charge of 300 and
	            // a remainder of 500 - 300 = 200; with warnfee 300 a warning is built, showing
	            // 2.0.
	            money = (Float.parseFloat(accountMap.get("balance").toString())) * 100 - money;
                if(money <= Float.parseFloat(accountMap.get("warnfee").toString())){
                	// The text is stored in the returned map, where sendWarn reads it together
                	// with the account's phone field.
                	accountMap.put("msgWarn", "您好，您短信平台当前余额为：" + (money/100) + "元，低于警界值，请及时充值，以免影响使用！");
                	return accountMap;
				}
	     }
		 return null;
    }
    
    /**
     * The charge is the group counter times smsfee; for example, 30 numbers at fee 10 give 300,
     * which is subtracted from BALANCE for the group's account id. The counter counts each number
     * accepted by analysePhone, so the charge does not depend on how many batches or requests were
     * made.
     */
    private float editBalance(Map accountMap,String type_mobile){
   	 float money = 0.0f;
   	 String accountid = "";
   	 if(type_mobile.equals("uni")){
   		 money = this.uninum * Float.parseFloat(accountMap.get("smsfee").toString());
   		accountid = this.sms.getAccountid_uni();
   	 }else if(type_mobile.equals("mob")){
   		 money = this.mobnum * Float.parseFloat(accountMap.get("smsfee").toString());
   		accountid = this.sms.getAccountid_mob();
   	 }else if(type_mobile.equals("tel")){
   		 money = this.telnum * Float.parseFloat(accountMap.get("smsfee").toString());
   		accountid = this.sms.getAccountid_tel();
   	 }
   	this.getJtN()
		.update("UPDATE T_DX_ACCOUNT_BALANCE SET BALANCE=BALANCE-"+ money +" WHERE ACCOUNTID=?", new Object[]{accountid});
   	 return money;
    }
        
   private void sendWarn(Map accountMap)throws Exception{
  	    // The warning reuses the task: the message is replaced, and the buffers are emptied so
  	    // only the account phone is routed, through the same per-group routes and signatures. The
  	    // counters are not reset, so the warning number is added to them.
  	    this.sms.setMessage(accountMap.get("msgWarn").toString());
   	    this.sendToUni.delete(0, this.sendToUni.toString().length());
   	    this.sendToMob.delete(0, this.sendToMob.toString().length());
   	    this.sendToTel.delete(0, this.sendToTel.toString().length());
		// The whole phone value is checked as one number by analysePhone, which appends it with
		// the trailing comma that the senders expect.
		analysePhone(accountMap.get("phone").toString());
		// 联通用户发送
        if(!this.sendToUni.toString().trim().equals("")){
        	typeMobileSend("uni");
        }
        // 移动用户发送
        if(!this.sendToMob.toString().trim().equals("")){
        	typeMobileSend("mob");
        }
        // 电信用户发送
        if(!this.sendToTel.toString().trim().equals("")){
        	// No charge or balance check follows for the warning itself.
        	typeMobileSend("tel");
        }
		
	}
	/**
	 * 分解接收地址
	 */
	private Set analyseSendTo(String str){
		// Entries are separated by ASCII or full-width commas. An entry containing bm, gw, js, yh
		// or zb is expanded into member mobile numbers, using everything after its first two
		// characters as the id. The checks run in that order, so an entry containing two markers
		// takes the first. Any other entry is added as a literal number. Example: "bm12，yh7"
		// yields the sj of every user returned for 12 with type bm, plus the sj of the first user
		// returned for 7.
		String[] sendTo = str.replace("，", ",").split(",");
		// A set, so a number reached through several entries is sent once.
		Set sendSet= new HashSet();
		dx_Org_pub org = new dx_Org_pub();
		List yh = null;
		for(int i = 0;i<sendTo.length;i++){
			if(sendTo[i].indexOf("bm")>-1){
				yh = org.getYhInfoList(sendTo[i].substring(2), "bm");
				if(yh != null){
					for(int j = 0;j<yh.size();j++){
						// Rows without an sj value are skipped.
						if(((Map)yh.get(j)).get("sj") != null)
							sendSet.add(((Map)yh.get(j)).get("sj").toString().trim());
					}
				}
			}else if(sendTo[i].indexOf("gw")>-1){
				yh = org.getYhInfoList(sendTo[i].substring(2), "gw");
				if(yh != null){
					for(int j = 0;j<yh.size();j++){
						if(((Map)yh.get(j)).get("sj") != null)
							sendSet.add(((Map)yh.get(j)).get("sj").toString().trim());
					}
				}
			}else if(sendTo[i].indexOf("js")>-1){
				yh = org.getYhInfoList(sendTo[i].substring(2), "js");
				if(yh != null){
					for(int j = 0;j<yh.size();j++){
						if(((Map)yh.get(j)).get("sj") != null)
							sendSet.add(((Map)yh.get(j)).get("sj").toString().trim());
					}
				}
			}else if(sendTo[i].indexOf("yh")>-1){
				yh = org.getYhInfoList(sendTo[i].substring(2), "yh");
				// For a single user, only the first returned row is used.
				if(yh != null && yh.size() > 0 && ((Map)yh.get(0)).get("sj") != null)
					sendSet.add(((Map)yh.get(0)).get("sj").toString().trim());
			}
			else if(sendTo[i].indexOf("zb")>-1){
				// Address-book entries come from Ab.getMobile and read the sjhm field instead of
				// sj.
				yh = new Ab().getMobile(sendTo[i].substring(2));
				if(yh != null){
					for(int j = 0;j<yh.size();j++){
						if(((Map)yh.get(j)).get("sjhm") != null)
							sendSet.add(((Map)yh.get(j)).get("sjhm").toString().trim());
					}
				}
			}else{
				// Literal numbers are only trimmed here; whether they are sent is decided later in
				// analysePhone.
				sendSet.add(sendTo[i].trim());
			}
		}
		return sendSet;
	}
    
    /**
     * 分解需要发送的号码为联通，移动，电信
     * @param phone 需要发送号码。
     * */
	private void analysePhone(String phone){
		phone=phone.trim();
		// A null map, an ifsend other than "1", or a company other than "0", "1" or "2" drops the
		// number. Each accepted number is appended with a trailing comma, which the batching
		// methods rely on, and its group counter grows by one.
		Map map = new Wh().checkSmsSendPhone(phone);
		// 检测该号码是否为黑名单中的号，如果黑名单中的号则不发送给该号码
		if(map != null && map.get("ifsend").toString().equals("1")){
			// 如果是联通用户发给联通用户
			if(map.get("company").toString().equals("0")){
				this.sendToUni.append(phone+",");
				this.uninum++;
			// 如果是移动用户发给移动用户
			}else if(map.get("company").toString().equals("1")){
				this.sendToMob.append(phone+",");
				this.mobnum++;
			// 如果是电信用户发给电信用户
			}else if(map.get("company").toString().equals("2")){
				this.sendToTel.append(phone+",");
				this.telnum++;
			}
		}
	}
	/**
	 * 保存电信通
	 */
	private boolean saveDxt(String phone,String result,int id,String type_mobile,String sender){
		// Writes one row per batch. Sender is the chosen source address, ACCOUNT is the task's
		// sender number for the group, STATE is always 1 and REPORT_FLAG 0, and REPORT_TIME and
		// CREATE_TIME share one timestamp.
		JdbcTemplate jt = this.getJtN();
		int c = 0;
		String account = "";
		if(type_mobile.equals("uni")){
			account = this.sms.getSender_uni();
		}else if(type_mobile.equals("mob")){
			account = this.sms.getSender_mob();
		}else if(type_mobile.equals("tel")){
			account = this.sms.getSender_tel();
		}
		Date now = new Date();
		c = jt.update("insert into T_DX_DXT_MT(id,TASKID,Sender,RECEIVER,ACCOUNT,MESSAGE,STATE,LINK_ID1,LINK_ID2,sendresult,REPORT_FLAG,REPORT_TIME,TYPE_MOBILE,CREATE_TIME)values(?,?,?,?,?,?,1,?,?,?,?,?,?,?)",new Object[]{id,this.sms.getTaskID(),sender,phone,account,this.sms.getMessage()+sign,
				this.sms.getLink_id1(),this.sms.getLink_id2(),result,0,now,type_mobile,now});
		return (c>0);
	}
	/**
	 * 保存自备平台
	 */
	private boolean saveZB(String phone,String result,String type_mobile){
		JdbcTemplate jt = this.getJtN();
		String account = "";
		if(type_mobile.equals("uni")){
			account = this.sms.getSender_uni();
		}else if(type_mobile.equals("mob")){
			account = this.sms.getSender_mob();
		}else if(type_mobile.equals("tel")){
			account = this.sms.getSender_tel();
		}
		String returnid = "";
		try {
			System.out.println(result);
			// Only an opening result tag is prepended, so the reply must end with the matching
			// closing tag for parsing to succeed. result is then reset to "0", which is what gets
			// stored if parsing fails or no response element is present.
			result = "<result>"+ result;
			StringReader read = new StringReader(result);
		    result = "0";
		    InputSource source = new InputSource(read);
		    SAXBuilder sb = new SAXBuilder();
		    // 不解析外部实体
		    sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    Document doc = sb.build(source);
		    Element root = doc.getRootElement();
		    List child = root.getChildren();
		    Element et = null;
		    Element etchild = null;
		    List childList = null;
		    // The text of the reply's response element becomes sendresult, and the smsid inside
		    // its sms element becomes RETURNID. Names are matched case-insensitively, and the last
		    // matching element wins.
		    if(child.size()>0){
		    	et = (Element) child.get(0);
			    for(int i = 0;i<child.size();i++){
			    	et = (Element) child.get(i);
			    	if(et.getName().trim().toLowerCase().equals("response")){
			    		result = et.getValue();
			    	}else if(et.getName().trim().toLowerCase().equals("sms")){
			    		childList = et.getChildren();
			    		for(int j =0;j<childList.size();j++){
			    			etchild = (Element) childList.get(j);
			    			if(etchild.getName().trim().toLowerCase().equals("smsid")){
			    				returnid = etchild.getValue();
			    			}
			    		}
			    	}
			    }
		    }
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		Date now = new Date();
		// Row ids come from the zb_mt_id sequence, and Sender holds the task's sender number for
		// the group.
		int id = new SysData().getNextId("zb_mt_id");
		int c = jt.update("insert into T_DX_ZB_MT(id,TASKID,Sender,RECEIVER,MESSAGE,STATE,LINK_ID1,LINK_ID2,sendresult,RETURNID,TYPE_MOBILE,CREATE_TIME)values(?,?,?,?,?,1,?,?,?,?,?,?)",new Object[]{id,this.sms.getTaskID(),account,phone,this.sms.getMessage()+sign,
				this.sms.getLink_id1(),this.sms.getLink_id2(),result,returnid,type_mobile,now});
		return (c>0);
	}
	private String dxtSend(String SOURCEADDR,String PHONE,Map accountMap,int smsid){
		String sendurl = "";
		String CPPW="";
		String CORPID="";
 		String result="";
		String inline="";
		String LICENSE = "";
		String sendtype = "";
		try {
			// dx_dxt_localhost picks the request format even when account settings are used: "0"
			// gives the SMSID/COMMANDID form, and any other value gives the flag=1 form. Without
			// an account it also picks the URL (dx_dxt_spurl or dx_dxt_romateurl); with an
			// account, dxt_url is used.
			sendtype = SysPara.getValue("dx_dxt_localhost");
			if(accountMap == null){
				CORPID = SysPara.getValue("dx_dxt_spcorpid");
				// An empty source address falls back to the corporate id.
				if(SOURCEADDR.trim().equals("")){
					SOURCEADDR = CORPID;
				}
				CPPW = SysPara.getValue("dx_dxt_sploginpwd");
				LICENSE = SysPara.getValue("dx_dxt_license");
				sendurl = SysPara.getValue("dx_dxt_spurl");
				if(sendtype.equals("0")){
					sendurl = SysPara.getValue("dx_dxt_spurl");
				}else{
					sendurl = SysPara.getValue("dx_dxt_romateurl");
				}
			}else{
				CORPID = accountMap.get("account").toString();
				if(SOURCEADDR.trim().equals("")){
					SOURCEADDR = CORPID;
				}
				CPPW = accountMap.get("dxt_pwd").toString();
				LICENSE = accountMap.get("dxt_license").toString();
				sendurl = accountMap.get("dxt_url").toString();
			}
			URL url = new URL(sendurl);
			URLConnection connection = url.openConnection();
			connection.setDoOutput(true);
			// The body is written in GB2312, and only CONTENT is URL-encoded in that charset; the
			// other fields are sent as they are.
			OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream(),"GB2312");
			if(sendtype.equals("0")){
				out.write("SMSID="+smsid+"&COMMANDID=01&CORPID="+CORPID+"&CPPW="+CPPW+"&SOURCEADDR="+SOURCEADDR+"&PHONE="+PHONE+"&CONTENT="+URLEncoder.encode(this.sms.getMessage()+sign,"GB2312")+"&LICENSE="+LICENSE+"&SMSTYPE=1");
			}else{
				String commandidStr="01";
				// More than one number (a comma after the first character) switches the command
				// from "01" to "05".
				if(PHONE.indexOf(",")>0){
					commandidStr="05";
				}
				 // SMSID here is a new dxtid value left-padded with zeros to 20 characters, so
				 // 1234 becomes sixteen zeros followed by 1234, and a longer value is cut to its
				 // first 20 characters. It differs from the id that saveDxt stores.
				 String sFlagSmsInfo=new SysData().getNextId("dxtid")+"";
		         String smsID="";
		         int ws=sFlagSmsInfo.length();
		         if(ws<20){
		            StringBuffer sb=new  StringBuffer();
		             int zeros=20-ws;
		             for(int i=0;i<zeros;i++){
		                sb.append("0");
		             }
		             sb.append(sFlagSmsInfo);
		             
		             smsID=sb.toString();
		         }else{
		             smsID=sFlagSmsInfo.substring(0, 20);
		         }
				out.write("flag=1&smsspurl="+sendurl+"&smsspcorpid="+CORPID+"&smssploginpwd="+CPPW+"&COMMANDID="+commandidStr+"&SMSID="+smsID+"&CORPID="+CORPID+"&SOURCEADDR="+SOURCEADDR+"&PHONE="+PHONE+"&CONTENT="+URLEncoder.encode(this.sms.getMessage()+sign,"GB2312")+"&LICENSE="+LICENSE+"&SMSTYPE=1");
			}
			out.flush();
			out.close();

			DataInputStream in = new DataInputStream(
					connection.getInputStream()
			);
	
			// Only the last line of the response is returned. If any step throws, whatever was
			// read so far is returned, usually an empty string.
			while( (inline=in.readLine())!=null ) {
				result = inline;
			}
			in.close();
			return result;
		}catch (Exception e){
			e.printStackTrace();
		}
		return result;
	}
	//清迪短信接口
	 public String qdSend(String phone,String content){
	        String res="";
	        String localhostStr="";
	        String spurl="";
	        String romateurlStr="";
	        String dataStr="";
	        String corpid="";
	        String cppwStr="";
	        try{
	            // Settings come from the dx_other_* group: localhost "0" uses dx_other_spurl and
	            // "1" uses dx_other_romateurl. Both forms send the same fields, with UTF-8 encoded
	            // content and SENDTIME taken from the task's submit time.
	            localhostStr=SysPara.getValue("dx_other_localhost");
	            spurl=SysPara.getValue("dx_other_spurl");
	            romateurlStr=SysPara.getValue("dx_other_romateurl");
	            corpid=SysPara.getValue("dx_other_spcorpid");
	            cppwStr=SysPara.getValue("dx_other_sploginpwd");
	            URL url=null;
	            if("0".equals(localhostStr)){
	               url = new URL(spurl);
	            }else if("1".equals(localhostStr)){
	               url = new URL(romateurlStr);
	            }
	            URLConnection connection = url.openConnection();
	            connection.setDoOutput(true);
	            OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream(),"UTF-8");
	            if("0".equals(localhostStr)){
	                dataStr="CORPID="+corpid+"&CPPW="+cppwStr+"&PHONE="+phone+"&SENDTIME="+sms.getSubmit_Time()+"&CONTENT="+URLEncoder.encode(content,"UTF-8");
	            }else if("1".equals(localhostStr)){
	                dataStr="CORPID="+corpid+"&CPPW="+cppwStr+"&PHONE="+phone+"&SENDTIME="+sms.getSubmit_Time()+"&CONTENT="+URLEncoder.encode(content,"UTF-8");
	                            
	            }
	            out.write(dataStr);
	            out.flush();
	            out.close();

	            DataInputStream in = new DataInputStream(connection.getInputStream());
	            String inline="";
	            // Returns the last response line, or an empty string when any step throws.
	            while( (inline=in.readLine())!=null ) {
	                 res = inline;
	            }
	            in.close();
	            return res;
	        }catch (Exception e){
	            e.printStackTrace();
	        }
	        return res;
	    
	}
	 //自备短信接口
	public String zbSend(String phone,Map accountMap){
		String res = "";
		String localhostStr="";
        String spurl="";
        String romateurlStr="";
        String dataStr="";
        String corpid="";
        String cppwStr="";
        try{
            // Uses the same dx_other_* settings as qdSend. The "0" form uses the Account,
            // Password, Phone and Content field names, and the "1" form the uppercase names.
            // Content is the bare task message without the signature.
            localhostStr=SysPara.getValue("dx_other_localhost");
            spurl=SysPara.getValue("dx_other_spurl");
            romateurlStr=SysPara.getValue("dx_other_romateurl");
            corpid=SysPara.getValue("dx_other_spcorpid");
            cppwStr=SysPara.getValue("dx_other_sploginpwd");
            URL url=null;
            if("0".equals(localhostStr)){
               url = new URL(spurl);
            }else if("1".equals(localhostStr)){
               url = new URL(romateurlStr);
            }
            URLConnection connection = url.openConnection();
            connection.setDoOutput(true);
            OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream(),"UTF-8");
            if("0".equals(localhostStr)){
                dataStr="Account="+corpid+"&Password="+cppwStr+"&Phone="+phone+"&SENDTIME="+sms.getSubmit_Time()+"&Content="+URLEncoder.encode(sms.getMessage(),"UTF-8");
            }else if("1".equals(localhostStr)){
                dataStr="CORPID="+corpid+"&CPPW="+cppwStr+"&PHONE="+phone+"&SENDTIME="+sms.getSubmit_Time()+"&CONTENT="+URLEncoder.encode(sms.getMessage(),"UTF-8");
                            
            }
            out.write(dataStr);
            out.flush();
            out.close();

            DataInputStream in = new DataInputStream(connection.getInputStream());
            String inline="";
            while( (inline=in.readLine())!=null ) {
                 res = inline;
            }
            in.close();
            return res;
        }catch (Exception e){
            e.printStackTrace();
        }
        return res;
	}
	/**
	 * 保存短信猫方式
	 */
	private boolean saveDxm(String phone,String type_mobile){
		JdbcTemplate jt = this.getJtN();
		int c = 0;
		int id = new SysData().getNextId("dxm_mt_id");
		// Oracle converts the submit-time string with to_date in the yyyy-mm-dd hh24:mi:ss
		// pattern, while other databases receive it as given. STATE comes from the task status,
		// FSCS starts at 0 and SENDRESULT is empty.
		if(db_type.equals("oracle")){
			c = jt.update("insert into T_DX_DXM_MT(ID,TASKID,RECEIVER,MESSAGE,STATE,FSCS,LINK_ID1,LINK_ID2,SUBMIT_TIME,CREATE_TIME,SENDRESULT,TYPE_MOBILE)values(?,?,?,?,?,?,?,?,to_date(?,'yyyy-mm-dd hh24:mi:ss'),?,?,?)",new Object[]{id,this.sms.getTaskID(),phone,this.sms.getMessage()+sign,this.sms.getStatus(),0,
					this.sms.getLink_id1(),this.sms.getLink_id2(),this.sms.getSubmit_Time(),new Date(),"",type_mobile});
		}else{
			c = jt.update("insert into T_DX_DXM_MT(ID,TASKID,RECEIVER,MESSAGE,STATE,FSCS,LINK_ID1,LINK_ID2,SUBMIT_TIME,CREATE_TIME,SENDRESULT,TYPE_MOBILE)values(?,?,?,?,?,?,?,?,?,?,?,?)",new Object[]{id,this.sms.getTaskID(),phone,this.sms.getMessage()+sign,this.sms.getStatus(),0,
					this.sms.getLink_id1(),this.sms.getLink_id2(),this.sms.getSubmit_Time(),new Date(),"",type_mobile});
		}
		return (c>0);
	}
	
	
	
	/**
	 * 修改短信任务状态
	 * @param status 任务状态
	 * @return 任务已处于该状态或修改成功时返回true
	 */
	private boolean editStatus(String status){
		int count = 0;
		try {
			// 防止重复发送
			String taskid = String.valueOf(sms.getTaskID());
			// The count check makes a repeated request for a status the task already has succeed
			// without writing, so a re-run continues. Otherwise the update decides: zero affected
			// rows means false.
			count = this.getJtN().queryForInt("select count(1) from t_dx_sms_TASK_send  where status=? and taskid=?", new Object[]{status, taskid});
		   if(count>0){
			   return true;
		   }
		   count = 0;
		   if(status.equals("7")){
				// For the final status, the three counters are written in the same statement.
				count = this.getJtN().update("update t_dx_sms_TASK_send set status=?,num_uni="+uninum+",num_mob="+mobnum+",num_tel="+telnum+" where taskid=?", new Object[]{status, taskid});
		   }else{
				count = this.getJtN().update("update t_dx_sms_TASK_send set status=? where taskid=?", new Object[]{status, taskid});		
		   }
		} catch (Exception e) {
			// Any exception is printed, and count stays 0, so the method returns false.
			System.out.println(e.toString());
		}
		return (count > 0);
	}
	/**
	 * 将短信插入到联通待发表
	 * @param phone 接收号码
	 */
	 private boolean saveUni(String phone){
	        int c = 0;
	        // Oracle takes the id from the sms_order_id sequence and uses to_date for the submit
	        // time; the other branch leaves the ID column out. STATE starts at "0", and SP_NUMBER
	        // is the task's uni sender.
	        if(this.db_type.equals("oracle")){
	            c = this.getJtN().update("INSERT INTO T_DX_SMS_ORDER(ID," +
	                "TASKID,SERVICE_ID,USER_NUMBER,SP_NUMBER,STATE," +
	                "MESSAGE,LINK_ID1,LINK_ID2,SUBMIT_TIME,CREATE_TIME" +
	                ") VALUES(?,?,?,?,?,?,?,?,?,to_date(?,'yyyy-mm-dd hh24:mi:ss'),?)" ,
	                new Object[]{new SysData().getNextId("sms_order_id"),
	                    this.sms.getTaskID(),this.sms.getService_id(),phone,
	                    this.sms.getSender_uni(),"0",this.sms.getMessage()+sign,
	                    this.sms.getLink_id1(),this.sms.getLink_id2(),
	                    this.sms.getSubmit_Time(),new Date()	
	            });
	        }else{
	            c = this.getJtN().update("INSERT INTO T_DX_SMS_ORDER(" +
	                "TASKID,SERVICE_ID,USER_NUMBER,SP_NUMBER,STATE," +
	                "MESSAGE,LINK_ID1,LINK_ID2,SUBMIT_TIME,CREATE_TIME" +
	                ") VALUES(?,?,?,?,?,?,?,?,?,?)" ,
	                new Object[]{this.sms.getTaskID(),
	                    this.sms.getService_id(),phone,
	                    this.sms.getSender_uni(),"0",this.sms.getMessage()+sign,
	                    this.sms.getLink_id1(),this.sms.getLink_id2(),
	                    this.sms.getSubmit_Time(),new Date()    
	            });
	        }
	        return (c>0);	
	    }
	    /**
	     * 将短信插入到cmpp或mas待发表
	     * */
	    private boolean saveMob(String phone,String type){
	        int c = 0;
	        this.sd = new SysData();
	        String mob_registered = "1";
	        String mob_msg_level = "0";
	        String mob_linkid = "";
	        // The defaults "1", "0" and "" apply if reading the settings throws; if a read fails
	        // partway, values already read are kept.
	        try {
	        	mob_registered = SysPara.getValue("dx_mob_registered");
	        	mob_msg_level = SysPara.getValue("dx_mob_msg_level");
	        	mob_linkid = SysPara.getValue("dx_mob_linkid");
			} catch (Exception e) {
				
			}
	        // cmpp rows carry the delivery-report flag, message level and link id from the
	        // settings, an empty Fee_terminal_Id and DestUsr_tl "1". mas rows take a fresh
	        // mas_sm_id in both database branches. Any other type inserts nothing and returns
	        // false.
	        if(type.equals("cmpp")){
	            if(this.db_type.equals("oracle")){
	                c = this.getJtN().update("INSERT INTO T_DX_CMPP_ORDER(ID,"+
	                    "TASKID,SERVICE_ID,SP_NUMBER,MOBILES,CONTENT,STATE," +
	                    "Registered_Delivery,Msg_level,Fee_terminal_Id," +
	                    "DestUsr_tl,LINKID,SUBMIT_TIME,CREATE_TIME" +
	                ") VALUES(?,?,?,?,?,?,?,?,?,?,?,?,to_date(?,'yyyy-mm-dd hh24:mi:ss'),?)" ,
	                new Object[]{this.sd.getNextId("cmpp_order_id"),
	                    this.sms.getTaskID(),this.sms.getService_id(),
	                    this.sms.getSender_mob(),phone,
	                    this.sms.getMessage()+sign,"0",mob_registered,
	                    mob_msg_level,"","1",mob_linkid,
	                    this.sms.getSubmit_Time(),new Date()  
	                });
	            }else{
	                c = this.getJtN().update("INSERT INTO T_DX_CMPP_ORDER("+
	                    "TASKID,SERVICE_ID,SP_NUMBER,MOBILES,CONTENT,STATE," +
	                    "Registered_Delivery,Msg_level,Fee_terminal_Id," +
	                    "DestUsr_tl,LINKID,SUBMIT_TIME,CREATE_TIME" +
	                ") VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)" ,
	                new Object[]{this.sms.getTaskID(),this.sms.getService_id(),
	                    this.sms.getSender_mob(),phone,this.sms.getMessage()+sign
	                    ,"0",mob_registered,mob_msg_level,"","1",mob_linkid,
	                    this.sms.getSubmit_Time(),new Date()  
	                });
	            }
	        }else if(type.equals("mas")){
	            if(this.db_type.equals("oracle")){
	                c = this.getJtN().update("INSERT INTO T_DX_MAS_MT(ID,"+
	                    "TASKID,SERVICE_ID,SM_ID,SP_NUMBER,MOBILES,CONTENT,STATE," +
	                    "LINK_ID1,LINK_ID2,SUBMIT_TIME,CREATE_TIME" +
	                ") VALUES(?,?,?,?,?,?,?,?,?,?,to_date(?,'yyyy-mm-dd hh24:mi:ss'),?)" ,
	                new Object[]{this.sd.getNextId("mas_mt_id"),this.sms.getTaskID(),
	                    this.sms.getService_id(),this.sd.getNextId("mas_sm_id"),
	                    this.sms.getSender_mob(),phone,
	                    this.sms.getMessage()+sign,"0",
	                    this.sms.getLink_id1(),this.sms.getLink_id2(),
	                    this.sms.getSubmit_Time(),new Date()  
	                });
	            }else{
	                c = this.getJtN().update("INSERT INTO T_DX_MAS_MT("+
	                    "TASKID,SERVICE_ID,SM_ID,SP_NUMBER,MOBILES,CONTENT,STATE," +
	                    "LINK_ID1,LINK_ID2,SUBMIT_TIME,CREATE_TIME" +
	                ") VALUES(?,?,?,?,?,?,?,?,?,?,?)" ,
	                new Object[]{this.sms.getTaskID(),this.sms.getService_id(),
	                    this.sd.getNextId("mas_sm_id"),this.sms.getSender_mob(),
	                    phone,this.sms.getMessage()+sign,
	                    "0",this.sms.getLink_id1(),this.sms.getLink_id2(),
	                    this.sms.getSubmit_Time(),new Date()  
	                });
	            }
	        }
	        return (c>0);
	    }
	    /**
	     * 将短信插入到电信待发表
	     * */
	    private boolean saveTel(String phone,String tel_type){
	        int c = 0;
	        SysData sd = new SysData();
	        // isag rows take CORRELATOR from the sm_id sequence. smgp rows take their id from
	        // smgp_mt_id in both branches, and NEEDREPORT from dx_tel_needreport, defaulting to
	        // "1". Any other tel type inserts nothing.
	        if(tel_type.equals("isag")){
	            if(this.db_type.equals("oracle")){
	                c = this.getJtN().update("INSERT INTO T_DX_ISAG_MT(ID,"+
	                    "TASKID,SERVICE_ID,CORRELATOR,SENDERNAME,DESTNUM," +
	                    "MESSAGE,STATE,LINK_ID1,LINK_ID2,SUBMIT_TIME,CREATE_TIME" +
	                ") VALUES(?,?,?,?,?,?,?,?,?,?,to_date(?,'yyyy-mm-dd hh24:mi:ss'),?)" ,
	                new Object[]{sd.getNextId("isag_mt_id"),
	                    this.sms.getTaskID(),this.sms.getService_id(),
	                    sd.getNextId("sm_id"),
	                    this.sms.getSender_tel(),phone,
	                    this.sms.getMessage()+sign,"0",this.sms.getLink_id1(),
	                    this.sms.getLink_id2(),this.sms.getSubmit_Time(),new Date()  
	                });
	            }else{
	                c = this.getJtN().update("INSERT INTO T_DX_ISAG_MT("+
	                    "TASKID,SERVICE_ID,CORRELATOR,SENDERNAME,DESTNUM," +
	                    "MESSAGE,STATE,LINK_ID1,LINK_ID2,SUBMIT_TIME,CREATE_TIME" +
	                ") VALUES(?,?,?,?,?,?,?,?,?,?,?)" ,
	                new Object[]{this.sms.getTaskID(),this.sms.getService_id(),
	                    sd.getNextId("sm_id"),
	                    this.sms.getSender_tel(),phone,
	                    this.sms.getMessage()+sign,"0",this.sms.getLink_id1(),
	                    this.sms.getLink_id2(),this.sms.getSubmit_Time(),new Date()  
	                });
	            }
	        }else if(tel_type.equals("smgp")){
	            String need_report = "1";
	            try {
	            	need_report = SysPara.getValue("dx_tel_needreport");
				} catch (Exception e) {
					
				}
	            if(this.db_type.equals("oracle")){
	                c = this.getJtN().update("INSERT INTO T_DX_SMGP_ORDER(ID,"+
	                    "TASKID,SERVICE_ID,SP_NUMBER,MOBILES,CONTENT,STATE," +
	                    "NEEDREPORT,SUBMIT_TIME,CREATE_TIME" +
	                ") VALUES(?,?,?,?,?,?,?,?,to_date(?,'yyyy-mm-dd hh24:mi:ss'),?)" ,
	                new Object[]{sd.getNextId("smgp_mt_id"),
	                    this.sms.getTaskID(),this.sms.getService_id(),
	                    this.sms.getSender_tel(),
	                    phone,this.sms.getMessage()+sign,"0",
	                    need_report,this.sms.getSubmit_Time(),new Date()
	                });
	            }else{
	                c = this.getJtN().update("INSERT INTO T_DX_SMGP_ORDER("+
	                    "ID,TASKID,SERVICE_ID,SP_NUMBER,MOBILES,CONTENT,STATE," +
	                    "NEEDREPORT,SUBMIT_TIME,CREATE_TIME" +
	                ") VALUES(?,?,?,?,?,?,?,?,?,?)" ,
	                new Object[]{sd.getNextId("smgp_mt_id"),this.sms.getTaskID(),
	                    this.sms.getService_id(),this.sms.getSender_tel(),
	                    phone,this.sms.getMessage()+sign,"0",
	                    need_report,this.sms.getSubmit_Time(),new Date()
	                });
	            }
	        }
	        return (c>0);
	    }
    /**
     * 获取发送短信的短信签名信息
     * @param type_send 发送方式(dxt电信通方式、sp运营商方式、其他其他方式)
     * */
    private String getSign(String type_send,String type_mobile) throws Exception{
        String[] str = null;
        String bmname = "";
        String yhname = "";
        String yhsj = "";
        // The creator's name map supplies bmname and yhname, which must be present, and an
        // optional sj; the unit name comes from the corporation setting.
        Map map = new OrgTree()
        	.getNameMap(this.sms.getCreator());
        String dwname = SysPara.getValue("corporation");
        bmname = map.get("bmname").toString();
        yhname = map.get("yhname").toString();
        if(map.get("sj") != null){
        	yhsj = map.get("sj").toString();
        }
        // The template setting depends on the route: sp picks the per-group setting, dxt its own,
        // and every other route dx_other_sign.
        if(type_send.trim().equals("sp")){// 运营商
            if(type_mobile.trim().equals("uni")){// 联通
                this.sign = SysPara.getValue("dx_uni_sign");
            }else if(type_mobile.trim().equals("mob")){// 移动
                this.sign = SysPara.getValue("dx_mob_sign");
            }else if(type_mobile.trim().equals("tel")){// 电信
                this.sign = SysPara.getValue("dx_tel_sign");
            }
        }else if(type_send.trim().equals("dxt")){// 电信通
            this.sign = SysPara.getValue("dx_dxt_sign");
        }else{// 其他
            this.sign = SysPara.getValue("dx_other_sign");
        }
        if(this.sign== null){
        	this.sign = "";
        }
        // The template is a comma list of dw, bm, yh and sj. Each token with a non-empty value is
        // added, joined by "|", and unknown tokens are ignored. dw replaces rather than appends,
        // so placed later it discards earlier parts. Example: "dw,yh" with unit U and user N gives
        // "[U|N]"; if every value is empty, sign stays empty and no brackets are added.
        if(!this.sign.trim().equals("")){
        	str = this.sign.split(",");
	        this.sign = "";
	        for(int i=0;i<str.length;i++){
	            if(str[i].trim().equals("dw") && !dwname.trim().equals("")){
	            	this.sign = dwname;
	            }
	            if(str[i].trim().equals("bm") && !bmname.trim().equals("")){
	                if(!this.sign.trim().equals("")){
	                    this.sign = this.sign+"|";
	                }
	                this.sign = this.sign+bmname;
	            }
	            if(str[i].trim().equals("yh") && !yhname.trim().equals("")){
	                if(!this.sign.trim().equals("")){
	                    this.sign = this.sign+"|";
	                }
	                this.sign = this.sign+yhname;
	            }
	            if(str[i].trim().equals("sj") && !yhsj.trim().equals("")){
	                if(!this.sign.trim().equals("")){
	                    this.sign = this.sign+"|";
	                }
	                this.sign = this.sign+yhsj;
	            }
	        }
        }
        if(!this.sign.trim().equals("")){
            this.sign = "["+this.sign+"]";
        }
        // Both updates the shared sign field and returns it.
        return this.sign;
    }
	public SMSInfo getSms() {
		return sms;
	}
	/**
	 * Must be called before run, since every step reads this task.
	 */
	public void setSms(SMSInfo sms) {
		this.sms = sms;
	}
}
