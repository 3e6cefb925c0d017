/*
 * Runs one SMS broadcast task on its own thread. It marks the task row as started, expands the
 * receiver list into a set of mobile numbers and sorts each number into one of three carrier
 * buffers. Each buffer then goes to the delivery mode configured for its carrier, which either
 * queues rows in carrier-specific tables or posts them to an HTTP gateway. Afterwards each carrier
 * account is charged for the numbers sorted to it; when the remaining balance reaches the warning
 * level, the same buffers and message are reused to text a low-balance notice to the account's
 * phone. The buffers, counters, sign and the SMSInfo's message and status are shared instance
 * state that nothing resets, so setSms and setAdvid must be called before run, once per instance.
 */
package mivovan.ict.dx.adv;

import java.io.DataInputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;

import mivovan.ict.base.Wh;
import mivovan.ict.dx.account.Account;
import mivovan.ict.dx.org.Ab;
import mivovan.ict.dx.org.dx_Org_pub;
import mivovan.ict.dx.org.OrgTree;
import mivovan.ict.dx.sms.SMSInfo;
import mivovan.ict.dx.unit.SysData;
import mivovan.ict.util.BaseUtil;
import mivovan.ict.util.SysPara;

public class AdvTaskSMS extends BaseUtil implements Runnable{
	
	
	/**
	 * Task being sent: supplies the receiver list, message, task id, per-carrier account ids and
	 * sender numbers; run overwrites its status, and overwrites its message when a balance warning
	 * goes out.
	 */
	private SMSInfo sms;
	 
	/**
	 * 接收联通用户的集合
	 */
	private StringBuffer sendToUni=new StringBuffer();//联通
	
	/**
	 * Each buffer holds numbers that are each followed by a comma, e.g.
	 * "13800000000,13900000000,"; the send methods cut batches assuming 12 characters per entry.
	 */
	private StringBuffer sendToMob=new StringBuffer();//移动
	
	private StringBuffer sendToTel=new StringBuffer();//电信	

	/**
	 * Incremented by analysePhone for every accepted number; editBalance multiplies them by the
	 * fee, and editStatus("7") writes them to the task row.
	 */
	private int uninum=0;
	
	private int mobnum=0;
	
	private int telnum=0;
	/**
	 * 数据库类型
	 */
	private String db_type="mysql";
	
	/**
	 * 签名
	 */
	private String sign="";
	
	/**
	 * 广告ID
	 */
	private String advid="";

		
	/**
	 * 启动线程，执行短信处理过程
	 */
	@Override
	public void run() {
				
		boolean flag=false;
		//修改状态为[6]
		flag=editStatus("6");
		// editStatus swallows its own exceptions and returns false, so a failed update to status 6
		// also stops the run here.
		if(!flag)return;
		// Expansion happens outside the try, so an exception while resolving receivers leaves run
		// uncaught.
		Set sendSet=analyseSendTo(sms.getReceiver());
		try {
			//获取数据库类型
			this.db_type=SysPara.getDbType();			
			// Status 7 is written only after Send returns normally; any exception inside Send
			// leaves the task at status 6.
			Send(sendSet);
			//修改状态为[7]，并记录各类用户数
			flag=editStatus("7");
		} catch (Exception e) {
			e.printStackTrace();
			String msg="短信分解时出现异常:" + e.toString();
			log.error(msg);
		}
		
	}
	
	/**
	 * 执行发送过程
	 * @param sendSet
	 * @throws Exception
	 */
	private void Send(Set sendSet)throws Exception{
		
		if(sendSet==null)return;
		/**
		 * 依次分解出待发送的用户
		 */
		String phone="";
		Iterator it=sendSet.iterator();		
		while(it.hasNext()){			
			// savePhone records every non-blank number against the advert, even one that
			// analysePhone rejects or cannot assign to a carrier.
			phone=it.next().toString();
			//忽略空串
			if(phone.trim().equals(""))continue;
			//分解用户，获取用户电信类型
			analysePhone(phone);
			//保存手机和广告对应
			savePhone(phone);

		}		
		//余额预警
		Map kf_uni=null;
		Map kf_mob=null;
		Map kf_tel=null;
		if(!sendToUni.toString().trim().equals("")){
			//短信发送
			typeMobileSend("uni");
			kf_uni=smsKF("uni");
		}
		if(!sendToMob.toString().trim().equals("")){
			//短信发送
			typeMobileSend("mob");		
			kf_mob=smsKF("mob");
		}
		if(!sendToTel.toString().trim().equals("")){
			//短信发送
			typeMobileSend("tel");
			kf_tel=smsKF("tel");
		}
		//发送短信警告
		if(kf_uni!=null){
			sendWarn(kf_uni);
		}
		if(kf_mob!=null){
			sendWarn(kf_mob);
		}
		if(kf_tel!=null){
			sendWarn(kf_tel);
		}

		
	}
	
	/**
	 * 按运营商类型选择发送方式，发送对应的用户群
	 *       @param type_mobile 运营商类型：uni、mob或tel
	 * @throws Exception 
	 */
	private void typeMobileSend(String type_mobile)throws Exception{
		
		
		/**
		 * 短信发送方式。1表示通过第三方接口发送，2表示通过短信通发送，3表示通过短信猫发送，4表示通过清点发送，5表示通过自备设备发送
		 * 
		 */

		String send_type=SysPara.getValue("dx_send_type_uni");
		// send_type starts at the unicom setting; an unknown type_mobile leaves sendto null.
		StringBuffer sendto=null;
		
		if(type_mobile.equals("uni")){
			send_type=SysPara.getValue("dx_send_type_uni");		
			sendto=sendToUni;
		}else if (type_mobile.equals("mob")){
			send_type=SysPara.getValue("dx_send_type_mob");
			sendto=sendToMob;
		}else if(type_mobile.equals("tel")){
			send_type=SysPara.getValue("dx_send_type_tel");
			sendto=sendToTel;
		}
			//通过第三方接口发送
		if(send_type.equals("1")){
			// Only modes 1 and 2 rebuild the sign; modes 3 to 5 keep whatever sign an earlier call
			// left (initially "").
			sign=getSign("sp",type_mobile);
			//发送单次长度
			int count=0;
			if (type_mobile.equals("uni")) {
				count=Integer.parseInt(SysPara.getValue("dx_sms_unicount"));
			}		
			else if (type_mobile.equals("mob")) {
				count=Integer.parseInt(SysPara.getValue("dx_sms_moicount"));
			}		
			else if (type_mobile.equals("tel")) {
				count=Integer.parseInt(SysPara.getValue("dx_sms_telcount"));
			}
			// count is the number of phone numbers per stored batch.
			sendSp(sendto.toString(),type_mobile,count);


		}else if(send_type.equals("2")){
			//通过短信通发送
			sign=getSign("dxt","");
			int count=0;
			//单次发送数
			count=Integer.parseInt(SysPara.getValue("dx_dxt_count"));
			sendDxt(sendto.toString(),count,type_mobile);
		}else if(send_type.equals("3")){
			//通过短信猫发送
			//单次发送数
			int count = Integer.parseInt(SysPara.getValue("dx_dxt_count"));
			sendDxm(sendto.toString(),count,type_mobile);

		}else if(send_type.equals("4")){
			//通过清点发送
			sendQingD(sendto.toString());
		}else if(send_type.equals("5")){
			// Modes 4 and 5 call empty methods, so those numbers are neither queued nor sent, yet
			// Send still counts and charges them.
			sendZiB(sendto.toString());
		}

	}
	
	/**
	 * 通过第三方接口发送
	 * @param phone
	 * @param type_mobile
	 * @param count
	 * @throws Exception
	 */
	private void sendSp(String phone,String type_mobile,int count)throws Exception{
		//记录发送的信息
		String sendPhone="";
		String mob_type="";
		// Batches are 12*count characters. Example with count=2 and three numbers (36 chars): the
		// first pass takes 24 chars, the second takes the last 12, then phone becomes null.
		while(phone!=null){
			if(phone.length()>(12*count)){
				sendPhone=phone.substring(0,(12*count));
				phone=phone.substring((12*count));
			}else{
				sendPhone=phone;
				phone=null;
			}
			// Drops the trailing comma, turning "13800000000,13900000000," into
			// "13800000000,13900000000".
			sendPhone=sendPhone.substring(0,sendPhone.length()-1);
			if(type_mobile.equals("uni")){
				//将短信保存到联通的数据库表。不发送
				saveUni(sendPhone);							
			}else if (type_mobile.equals("mob")){
				//将短信保存到移动的数据库表。不发送
				if(mob_type.equals("")){
					// The mobile interface type (cmpp or mas) is read once per call and reused for
					// every batch.
					mob_type=SysPara.getValue("dx_mob_type");
				}
				saveMob(sendPhone,mob_type.trim());
			}else if(type_mobile.equals("tel")){
				//将短信保存到电信的数据库表。不发送
				saveTel(sendPhone);
			}
		}
	}
	
	/**
	 * 通过短信通发送
	 * @param phone
	 * @param count
	 */
	private void sendDxt(String phone,int count,String type_mobile){
		//记录发送的信息
		String sendPhone="";
		//根据发送类型
		Account account=new Account();
		// A blank account id leaves accountMap null, which later makes dxtSend fall back to system
		// defaults.
		Map accountMap=null;
		if(type_mobile.equals("uni")){
			if(!sms.getAccountid_uni().trim().equals("")){
				accountMap=account.getAccountByID(sms.getAccountid_uni());
			}
		}else if (type_mobile.equals("mob")){
			if(!sms.getAccountid_mob().trim().equals("")){
				accountMap=account.getAccountByID(sms.getAccountid_mob());
			}			
		}else if(type_mobile.equals("tel")){
			if(!sms.getAccountid_tel().trim().equals("")){
				accountMap=account.getAccountByID(sms.getAccountid_tel());
			}
		}
		if(accountMap!=null){
			// Account records carry their fields under "formData".
			accountMap=(Map)accountMap.get("formData");
		}
		//分割扩展号，
		String sourceaddr="";
		String[] sourceaddrs=null;
		if(accountMap!=null && accountMap.get("dxt_sourceaddr")!=null && !accountMap.get("dxt_sourceaddr").toString().trim().equals("")){
			// Extension numbers come from the account or, failing that, from the system parameter;
			// full-width semicolons are normalised before splitting.
			sourceaddrs=accountMap.get("dxt_sourceaddr").toString().replace("；", ";").split(";");
		}else{
			try{
				sourceaddr=SysPara.getValue("dx_dxt_send_account");
			}catch(Exception e){
				// A missing parameter yields [""] after the split, so sourceaddr stays empty and
				// dxtSend substitutes the corp id.
				sourceaddr="";
			}
			sourceaddrs=sourceaddr.replace("；", ";").split(";");
			sourceaddr="";
		}
		if(sourceaddrs!=null && sourceaddrs.length>0){
			//随机取一个扩展号
			int c=(int)(Math.random()*sourceaddrs.length);
			sourceaddr=sourceaddrs[c];
		}
		
		while(phone!=null){
			// Same 12-characters-per-number batching as sendSp.
			if(phone.length()>12 && phone.length()>(12*count)){
				sendPhone=phone.substring(0,(12*count));
				phone=phone.substring((12*count));
			}else{
				sendPhone=phone;
				phone=null;
			}
			sendPhone=sendPhone.substring(0,sendPhone.length()-1);
			
			SysData sd=new SysData();
			// This id is used both as the gateway SMSID and as the row id in T_DX_DXT_MT.
			int id=sd.getNextId("dxt_mt_id");
			//调用短信通发送功能			
			String result=dxtSend(sourceaddr,sendPhone,accountMap,id);
			//设置短信状态：网关没有应答时为等待发送
			sms.setStatus(result.equals("")?0:1);
			//保存信息
			saveDxt(sendPhone,result,id,type_mobile,sourceaddr);
		}
	}
	
	/**
	 * 通过短信猫发送
	 * @param phone
	 * @param type_mobile
	 */
	private void sendDxm(String phone,int count,String type_mobile){
		String sendPhone="";
				
		// Batches numbers like sendDxt, with the size from dx_dxt_count, but only stores them for
		// the modem to pick up.
		while(phone!=null){
			if(phone.length()>12 && phone.length()>(12*count)){
				sendPhone=phone.substring(0,(12*count));
				phone=phone.substring((12*count));
			}else{
				sendPhone=phone;
				phone=null;
			}
			sendPhone=sendPhone.substring(0,sendPhone.length()-1);
			//保存短信
			saveDxm(sendPhone,type_mobile);

		}
	}
	
	/**
	 * 通过清点发送接口，暂时不实现
	 * @param phone
	 */
	private void sendQingD(String phone){}
	
	/**
	 * 通过自备发送设备。暂时不实现
	 * @param phone
	 */
	private void sendZiB(String phone){}

	
	/**
	 * 查看用户账户是否需要预警
	 * @throws NumberFormatException 
	 */
	private Map smsKF(String type_mobile)throws NumberFormatException,Exception{
		
		Account account=null;
		Map accountMap=null;
		float money=0;
		String sfkf="";
		String accountid="";
		if(type_mobile.equals("uni")){
			accountid=sms.getAccountid_uni();
			sfkf=SysPara.getValue("dx_sfkf_uni").trim();
		}else if (type_mobile.equals("mob")){
			accountid=sms.getAccountid_mob();			
			sfkf=SysPara.getValue("dx_sfkf_mob").trim();
		}else if(type_mobile.equals("tel")){
			accountid=sms.getAccountid_tel();		
			sfkf=SysPara.getValue("dx_sfkf_tel").trim();
		}
		// Charging and warnings only happen when the carrier's dx_sfkf_* flag is exactly "Y" and
		// the task has an account id for that carrier.
		if(!sfkf.equals("Y")||accountid==null || accountid.equals("")){return null;}
		//开始处理余额
		account=new Account();
		accountMap=account.getAccountByID(accountid);
		// The balance read here is from before editBalance runs, so the fee is subtracted locally
		// below.
		accountMap=(Map)accountMap.get("formData");
		//短信使用费用
		money=editBalance(accountMap,type_mobile);
		//当前余额
		money=Float.parseFloat(accountMap.get("balance").toString())*100-money;
		//警戒余额
		if(money<=Float.parseFloat(accountMap.get("warnfee").toString())){
			accountMap.put("msgWarn", "您好，您短信平台当前余额为："+(money/100)+"元，低于警戒值，请及时充值，以免影响使用！");
		}else{
			// null tells Send that no warning is needed for this carrier.
			accountMap=null;
		}				
		return accountMap;
	}
	
	/**
	 * 计算并写帐户余额
	 * @param accountMap
	 */
	private float editBalance(Map accountMap,String type_mobile){
		float money=0;
		String accountid="";

		if(type_mobile.equals("uni")){
			// The charge is the carrier's accepted-number count times the account's per-message
			// fee.
			money=this.uninum*Float.parseFloat(accountMap.get("smsfee").toString());
			accountid=sms.getAccountid_uni();
		}else if (type_mobile.equals("mob")){
			money=this.mobnum*Float.parseFloat(accountMap.get("smsfee").toString());
			accountid=sms.getAccountid_mob();
		}else if(type_mobile.equals("tel")){
			money=this.telnum*Float.parseFloat(accountMap.get("smsfee").toString());
			accountid=sms.getAccountid_tel();
		}
		JdbcTemplate jt=super.getJtN();
		//编写sql		
		String sqlString="UPDATE T_DX_ACCOUNT_BALANCE SET BALANCE=BALANCE-"+money+" WHERE ACCOUNTID=?";
	
		jt.update(sqlString,new Object[]{accountid});
		return money;
	}
	
	/**
	 * 发送短信警告
	 * @param accountMap
	 * @throws Exception
	 */
	private void sendWarn(Map accountMap)throws Exception{
		//警告内容。
		//清空类型手机群
		this.sms.setMessage(accountMap.get("msgWarn").toString());
		// Clearing the buffers keeps the original recipients out of the warning send.
		this.sendToUni.delete(0, this.sendToUni.toString().length());
		this.sendToMob.delete(0, this.sendToMob.toString().length());
		this.sendToTel.delete(0, this.sendToTel.toString().length());
		//重新分解
		analysePhone(accountMap.get("phone").toString());
		//重新发送
		if(!sendToUni.toString().trim().equals("")){
			//短信发送
			typeMobileSend("uni");
		}
		if(!sendToMob.toString().trim().equals("")){
			//短信发送
			typeMobileSend("mob");		
		}
		if(!sendToTel.toString().trim().equals("")){
			//短信发送
			typeMobileSend("tel");
		}
	}
	
	/**
	 * 分解接收者，将机构、岗位、角色、人员、组别展开为手机号码集合
	 *       @param str 待发送的用户，多个用户以逗号分割
	 */
	private Set analyseSendTo(String str){
		
		//以符号分割发送用户
		String[] sendTo=str.replace("，", ",").split(",");
		
		// A HashSet drops duplicate numbers reached through several organisation units, posts,
		// roles or groups.
		Set sendSet=new HashSet();
		dx_Org_pub org=new dx_Org_pub();
		//用于存放组织机构人员信息的返回值List
		List yh=null;
		// Tokens are matched with indexOf, so the code may appear anywhere in the token; bm, gw,
		// js, yh and zb are tested in that order, and substring(2) drops the first two characters,
		// e.g. "gw15" looks up post "15".
		for(int i=0;i<sendTo.length;i++){
			//机构
			if(sendTo[i].indexOf("bm")>-1){
				// Organisation lookups return rows whose mobile number is under "sj"; rows without
				// it are skipped.
				yh=org.getYhInfoList(sendTo[i].substring(2),"bm");
				for(int j=0;j<yh.size();j++){
					if(((Map)yh.get(j)).get("sj")!=null)
						sendSet.add(((Map)yh.get(j)).get("sj").toString().trim());
				}
			//岗位
			}else if(sendTo[i].indexOf("gw")>-1){
				yh=org.getYhInfoList(sendTo[i].substring(2),"gw");
				for(int j=0;j<yh.size();j++){
					if(((Map)yh.get(j)).get("sj")!=null)
						sendSet.add(((Map)yh.get(j)).get("sj").toString().trim());
				}
			//角色
			}else if(sendTo[i].indexOf("js")>-1){
				yh=org.getYhInfoList(sendTo[i].substring(2),"js");
				for(int j=0;j<yh.size();j++){
					if(((Map)yh.get(j)).get("sj")!=null)
						sendSet.add(((Map)yh.get(j)).get("sj").toString().trim());
				}
			//单一人员
			}else if(sendTo[i].indexOf("yh")>-1){
				yh=org.getYhInfoList(sendTo[i].substring(2),"yh");
				// Reads only the first row; a user with no record adds nothing.
				if(yh!=null && yh.size()>0 && ((Map)yh.get(0)).get("sj")!=null)
					sendSet.add(((Map)yh.get(0)).get("sj").toString().trim());
			//组别
			}else if(sendTo[i].indexOf("zb")>-1){
				Ab ab=new Ab();
				// Group members carry their number under "sjhm" rather than "sj".
				yh=ab.getMobile(sendTo[i].substring(2));
				for(int j=0;j<yh.size();j++){
					if(((Map)yh.get(j)).get("sjhm")!=null)
						sendSet.add(((Map)yh.get(j)).get("sjhm").toString().trim());
				}				
			}
			//普通用户
			else{
				// A token matching no code is taken as a literal phone number.
				sendSet.add(sendTo[i].trim());
			}
		}
		return sendSet;
	}

	/**
	 * 分解一个用户的信息，判断其类型；联通、移动或电信
	 * @param phone
	 */
	private void analysePhone(String phone){
		//用于存放查询结果。查询手机所属公司
		Map map=null;
		phone=phone.trim();
		// The lookup returns "ifsend" (1 allows sending) and "company" (0 unicom, 1 mobile, 2
		// telecom).
		map=new Wh().checkSmsSendPhone(phone);
		if(map==null || !map.get("ifsend").toString().equals("1")){
			return;
		}
		//联通
		if(map.get("company").toString().equals("0")){
			this.sendToUni.append(phone+",");
			uninum++;
		//移动
		}else if(map.get("company").toString().equals("1")){
			this.sendToMob.append(phone+",");
			mobnum++;
		//电信
		}else if(map.get("company").toString().equals("2")){
			this.sendToTel.append(phone+",");
			telnum++;
		}
	}

    private boolean saveDxt(String phone,String result,int id,String type_mobile,String sender) {
    	JdbcTemplate jt=super.getJtN();

    	int c=0;
    	//用于存放用户帐号
    	String account="";
    	if(type_mobile.equals("uni")){
    		account=sms.getSender_uni();
    	}else if (type_mobile.equals("mob")){
    		account=sms.getSender_mob();
    	}else if(type_mobile.equals("tel")){
    		account=sms.getSender_tel();
    	}
    	Date now=new Date();    	
    	// STATE is concatenated from the status set by sendDxt; Sender gets the extension number
    	// and ACCOUNT gets the task's sender for this carrier.
    	c=jt.update("insert into T_DX_DXT_MT(id,TASKID,Sender,RECEIVER,ACCOUNT,MESSAGE,STATE,LINK_ID1,LINK_ID2,sendresult,REPORT_FLAG,REPORT_TIME,TYPE_MOBILE,CREATE_TIME)" +
                        "values(?,?,?,?,?,?,"+sms.getStatus()+",?,?,?,?,?,?,?)"
                        ,new Object[]{id,sms.getTaskID(),sender,phone,account,sms.getMessage()+this.sign,
    			sms.getLink_id1(),sms.getLink_id2(),result,0,now,type_mobile,now}
    			);
        if(c>0){
            return true;
        }else{
            return false;
        }

    }

	/**
	 * 调用短信通发送接口
	 * @param SOURCEADDR
	 * @param PHONE
	 * @param accountMap
	 * @param smsid
	 */
	private String dxtSend(String SOURCEADDR,String PHONE,Map accountMap,int smsid){
		String strurl="";//短信通提交接口地址
		String sendurl="";
		String CPPW="";
		String CORPID="";
		String result="";
		String inline="";
		String LICENSE="";
		String sendtype="";
		try {
			// "0" posts directly to the gateway; any other value posts to a relay URL and passes
			// the gateway URL and credentials along.
			sendtype=SysPara.getValue("dx_dxt_localhost");
			// With no account map, all credentials come from system parameters; otherwise the
			// account's fields and URL are used regardless of sendtype.
			if(accountMap==null){//使用系统默认值
				CORPID=SysPara.getValue("dx_dxt_spcorpid");
				if(SOURCEADDR.trim().equals("")){
					SOURCEADDR=CORPID;
				}				
				CPPW=SysPara.getValue("dx_dxt_sploginpwd");				
				LICENSE=SysPara.getValue("dx_dxt_license");
				sendurl=SysPara.getValue("dx_dxt_spurl");	
				if(sendtype.equals("0")){
					strurl=SysPara.getValue("dx_dxt_spurl");
					
				}else{
					strurl=SysPara.getValue("dx_dxt_romateurl");
				}
			}else{//使用用户对应值
				CORPID=accountMap.get("account").toString();
				if(SOURCEADDR.trim().equals("")){
					SOURCEADDR=CORPID;
				}				
				CPPW=accountMap.get("dxt_pwd").toString();
				LICENSE=accountMap.get("dxt_license").toString();
				sendurl=accountMap.get("dxt_url").toString();
				strurl=sendurl;
			}
			URL url = new URL(strurl);
			URLConnection connection = url.openConnection();
			connection.setDoOutput(true);
			// The body is written in GB2312; only CONTENT is URL-encoded, so the other fields go
			// into the body exactly as they are.
			OutputStreamWriter out=new OutputStreamWriter(connection.getOutputStream(),"GB2312");
			if(sendtype.equals("0")){
				out.write("SMSID="+smsid+"&COMMANDID=01&CORPID="+CORPID+"&CPPW="+CPPW+"&" +
						"SOURCEADDR="+SOURCEADDR+"&" +
		    			"PHONE="+PHONE+"&" +
		    			"CONTENT="+URLEncoder.encode(sms.getMessage()+this.sign,"GB2312")+"&" +
		    			"LICENSE="+LICENSE+"&SMSTYPE=1");
			}else{
				//多个号码时使用05命令
				String commandidStr="01";
				// Command 05 is used when PHONE holds more than one comma-separated number; a
				// single number keeps 01.
				if(PHONE.indexOf(",")>0){
					commandidStr="05";
				}
				String sFlagSmsInfo=new SysData().getNextId("dxtid")+"";
				//SMSID补足20位
				String smsID = "";
	            // The relay needs a 20-character SMSID: id 123 becomes 17 zeros followed by "123",
	            // and longer ids are cut to their first 20 characters.
	            int ws = sFlagSmsInfo.length();
	            if (ws < 20)
	            {
	                StringBuffer sb = new StringBuffer();
	                int zeros = 20 - ws;
	                for (int i = 0; i < zeros; i++)
	                {
	                    sb.append("0");
	                }
	                sb.append(sFlagSmsInfo);
	                smsID = sb.toString();
	            }
	            else
	                smsID = sFlagSmsInfo.substring(0, 20);
	            out.write("flag=1&smsspurl="+sendurl+"&smsspcorpid="+CORPID+"&smssploginpwd="+CPPW+"&COMMANDID="+commandidStr+"&SMSID="+smsID+"&CORPID="+CORPID+"&SOURCEADDR="+SOURCEADDR+"&" +
		    			"PHONE="+PHONE+"&" +
		    			"CONTENT="+URLEncoder.encode(sms.getMessage()+this.sign,"GB2312")+"&" +
		    			"LICENSE="+LICENSE+"&SMSTYPE=1");
			}
			
			out.flush();
			out.close();
			DataInputStream in=new DataInputStream(connection.getInputStream());
			// Only the last line of the response is kept as the result.
			while((inline=in.readLine())!=null)
			{
				result=inline;
			}			
			in.close();
			return result;
        }
		catch (Exception e) {
			// On any failure the result so far is returned, usually "", which sendDxt records as
			// status 0 (waiting).
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 将短信保存到短信猫的数据表
	 * @param phone
	 * @param type_mobile
	 * @return
	 */
	private boolean saveDxm(String phone,String type_mobile){
		JdbcTemplate jt=super.getJtN();
		//影响行数，插入数据库的数据
		int c=0;
		//短信ID
		SysData sd=new SysData();
		// The modem row id comes from the "dxm_mt_id" sequence; FSCS starts at 0 and SENDRESULT is
		// empty.
		int id=sd.getNextId("dxm_mt_id");
		c=jt.update("insert into T_DX_DXM_MT(ID,TASKID,RECEIVER,MESSAGE,STATE," +
				"FSCS,LINK_ID1,LINK_ID2,SUBMIT_TIME,CREATE_TIME,SENDRESULT,TYPE_MOBILE)" +
				"values(?,?,?,?,?,?,?,?,?,?,?,?)"
				,new Object[]{id,sms.getTaskID(),phone,sms.getMessage()+this.sign,
				sms.getStatus(),0,sms.getLink_id1(),sms.getLink_id2(),new Date(),new Date(),"",type_mobile}
				);
		if(c>0){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 转存数据到联通发送表
	 * @param phone
	 * @return
	 */
	private boolean saveUni(String phone){
				
		// Unicom rows are inserted with STATE "0" and the task's unicom sender as SP_NUMBER.
		JdbcTemplate jt=super.getJtN();
		//影响行数，插入数据库的数据
		int c = jt.update("INSERT INTO T_DX_SMS_ORDER(TASKID,SERVICE_ID,USER_NUMBER,SP_NUMBER,STATE,MESSAGE,LINK_ID1,LINK_ID2,SUBMIT_TIME,CREATE_TIME) VALUES(?,?,?,?,?,?,?,?,?,?)"
				,new Object[]{sms.getTaskID(),sms.getService_id(),phone,sms.getSender_uni(),"0",sms.getMessage()+this.sign,sms.getLink_id1(),sms.getLink_id2(),new Date(),new Date()}
				);
		
		if(c>0){
			return true;
		}else{
			return false;
		}
		
	}
	
	/**
	 * type must be "cmpp" or "mas"; any other value inserts nothing and returns false.
	 */
	private boolean saveMob(String phone,String type) {
		JdbcTemplate jt=super.getJtN();
		//影响行数，插入数据库的数据
		int c=0;
		SysData sd=new SysData();
		//移动使用cmpp接口
		if(type.equals("cmpp")){
			c=jt.update("INSERT INTO T_DX_CMPP_ORDER(TASKID,SERVICE_ID,SP_NUMBER,MOBILES,CONTENT,STATE,Registered_Delivery,Msg_level,Fee_terminal_Id,DestUsr_tl,LINKID,SUBMIT_TIME,CREATE_TIME) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)"
					,new Object[]{sms.getTaskID(),sms.getService_id(),sms.getSender_mob(),phone,sms.getMessage()+this.sign,"0","1","0","","1","",new Date(),new Date()});		
		//移动使用MAS接口
		}else if(type.equals("mas")){
			c=jt.update("INSERT INTO T_DX_MAS_MT(TASKID,SERVICE_ID,SM_ID,SP_NUMBER,MOBILES,CONTENT,STATE,LINK_ID1,LINK_ID2,SUBMIT_TIME,CREATE_TIME) VALUES(?,?,?,?,?,?,?,?,?,?,?)"
					,new Object[]{sms.getTaskID(),sms.getService_id(),sd.getNextId("mas_sm_id"),sms.getSender_mob(),phone,sms.getMessage()+this.sign,"0",sms.getLink_id1(),sms.getLink_id2(),new Date(),new Date()});
		}
		if(c>0){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 转存数据到电信发送表
	 * @param phone
	 * @return
	 */
	private boolean saveTel(String phone){
				
		JdbcTemplate jt=super.getJtN();
		//影响行数，插入数据库的数据
		int c=0;
		SysData sd=new SysData();
		// CORRELATOR takes the next value of the "sm_id" sequence.
		c=jt.update("INSERT INTO T_DX_ISAG_MT(TASKID,SERVICE_ID,CORRELATOR,SENDERNAME,DESTNUM,MESSAGE,STATE,LINK_ID1,LINK_ID2,SUBMIT_TIME,CREATE_TIME) " +
				"VALUES(?,?,?,?,?,?,?,?,?,?,?)"
				,new Object[]{sms.getTaskID(),sms.getService_id(),sd.getNextId("sm_id"),
				sms.getSender_tel(),phone,sms.getMessage()+this.sign,"0",sms.getLink_id1(),sms.getLink_id2(),new Date(),new Date()}
				);
		
		if(c>0){
			return true;
		}else{
			return false;
		}
		
	}
	
	/**
	 * 获取短信内容的签名
	 * @return
	 */
	private String getSign(String type_send,String type_mobile)throws Exception{
		String[] str=null;
		String dwname="";
		String bmname="";
		String yhname="";
		
		//获取单位名称、部门名称、用户姓名
		OrgTree org=new OrgTree();
		// The creator's department and user names are looked up on every call, even when no sign
		// is configured.
		Map map=org.getNameMap(sms.getCreator());
		dwname=SysPara.getValue("corporation");
		bmname=map.get("bmname").toString();
		yhname=map.get("yhname").toString();
		
		//签名配置
		if(type_send.trim().equals("sp")){
			if(type_mobile.trim().equals("uni")){
				this.sign=SysPara.getValue("dx_uni_sign");
			}else if(type_mobile.trim().equals("mob")){
				this.sign=SysPara.getValue("dx_mob_sign");
			}else if(type_mobile.trim().equals("tel")){
				this.sign=SysPara.getValue("dx_tel_sign");
			}
		}else if(type_send.trim().equals("dxt")){
			this.sign=SysPara.getValue("dx_dxt_sign");
		}

		if(this.sign==null ){
			this.sign="";
		}
		if(!this.sign.trim().equals("")){
			//数组
			str=this.sign.split(",");
			//用于拼装签名
			this.sign="";
			for(int i=0;i<str.length;i++){
				if(str[i].trim().equals("dw") && !dwname.trim().equals("")){
					this.sign=dwname;
				}
				if(str[i].trim().equals("bm") && !bmname.trim().equals("")){
					if(!this.sign.trim().equals("")){
						this.sign+="|";
					}
					this.sign+=bmname;
				}
				if(str[i].trim().equals("yh") && !yhname.trim().equals("")){
					if(!this.sign.trim().equals("")){
						this.sign+="|";
					}
					this.sign+=yhname;
				}
			}
		}
		if(!this.sign.trim().equals("")){
			// A non-empty sign is bracketed, e.g. "[A|B]", and the save methods append it to the
			// message.
			this.sign="["+this.sign+"]";
		}
		return this.sign;
	}
	
	/**
	 * 修改状态
	 * @param status
	 */
	private boolean editStatus(String status) {
		int count=0;
		try{
			//判断
			count=this.getJtN().queryForInt("select count(1) from T_DX_ADV_TASK_SEND  where status=? and taskid=?",new Object[]{status,String.valueOf(sms.getTaskID())});
			if(count>0)return true;
			//指定修改
			if(status.equals("7") ){
				// Status 7 also stores the per-carrier counters.
				count=this.getJtN().update("update T_DX_ADV_TASK_SEND set status=?,uninum="+this.uninum+",mobnum="+this.mobnum+",telnum="+this.telnum+" where taskid=?",new Object[]{status,String.valueOf(sms.getTaskID())});
			}else{
				count=this.getJtN().update("update T_DX_ADV_TASK_SEND set status=? where taskid=?",new Object[]{status,String.valueOf(sms.getTaskID())});
			}
		}catch(Exception e){
			// Exceptions are only printed; count stays 0 and the method returns false.
			System.out.println(e.toString());
		}
		return count>0;
	}
	
	/**
	 * 转存手机和广告或通知的对应信息
	 * @param phone
	 */
	private boolean savePhone(String phone){
		// Links each expanded number to the task and the advert id set through setAdvid.
		int c=this.getJtN().update("INSERT INTO T_DX_ADV_TASK_SEND_MX(TASKID,ADVID,MOBILE,CREATETIME) VALUES(?,?,?,?)"
				,new Object[]{sms.getTaskID(),this.advid,phone,new Date()}
				);
		
		if(c>0){
			return true;
		}else{
			return false;
		}

	}

	public SMSInfo getSms() {
		return sms;
	}

	public void setSms(SMSInfo sms) {
		this.sms = sms;
	}

	public String getAdvid() {
		return advid;
	}

	public void setAdvid(String advid) {
		this.advid = advid;
	}
	
}
