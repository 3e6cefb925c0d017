/*
 * Splits one MMS task into rows for three carrier send tables. run marks the task row as status 6
 * and expands the task's recipient text into a set of phone numbers. It sorts each accepted number
 * into one of three comma-terminated buffers by carrier, and writes a row whenever a buffer
 * reaches its batch size or the last number is reached, then marks the task as status 7. Before
 * each insert the batch overwrites the shared MMSInfo's sendTo, which insertSend reads. setMms
 * must be called before run; without it the first status update fails and run returns at once.
 */
package mivovan.ict.dx.mms;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;

import mivovan.ict.base.Wh;
import mivovan.ict.dx.org.Ab;
import mivovan.ict.dx.org.dx_Org_pub;
import mivovan.ict.util.BaseUtil;
import mivovan.ict.util.SysPara;

public class TaskMMS extends BaseUtil implements Runnable{

	/**
	 * Shared with insertSend; after run its sendTo holds the last batch written, not the original
	 * recipient text.
	 */
	private MMSInfo mms;
	/**
	 * Each buffer holds numbers followed by a comma, e.g. "a,b,", and is reset to "" after its
	 * batch is inserted.
	 */
	private String sendToUni = "";	
	private String sendToMob = "";	
	private String sendToTel = "";	

	private Wh wh = new Wh();
	private Map map = null;
	/**
	 * Batch sizes per carrier; they stay 1 if their parameter fails to parse, so each number then
	 * gets its own row.
	 */
	int uni = 1;
	int moi = 1;
	int tel = 1;

	public void run(){
		// Status 6 is written first; if no row is updated, nothing is sent.
		if(!this.editStatus("6"))
			return;
		String send_type = "";
		try{
			// One try covers all four reads, so a failure skips the later ones; if the first
			// fails, send_type stays "" and every number is skipped while the task still reaches
			// status 7.
			send_type = SysPara.getValue("dx_send_type_uni");
			uni = Integer.parseInt(SysPara.getValue("dx_mms_unicount"));
			moi = Integer.parseInt(SysPara.getValue("dx_mms_moicount"));
			tel = Integer.parseInt(SysPara.getValue("dx_mms_telcount"));
		}catch(Exception e){
			e.printStackTrace();
		}

		try{
			Set sendSet = analyseSendTo(mms.getSendTo());
			Iterator it = sendSet.iterator();
			String phone = "";
			// Counts the numbers seen so far; when it equals sendSet.size(), every non-empty
			// buffer is flushed.
			int i = 0;
			while(it.hasNext()){
				i++;
				phone = it.next().toString();
				// Only send type "1" collects and inserts numbers; any other value just walks the
				// set.
				if(send_type.equals("1")){
					if(!phone.trim().equals(""))
						this.analysePhone(phone);//分析手机号并把相应的手机号保存到sendToUni/mob/tel变量中
					//号码数达到设定的批量数或已是最后一个号码时，则保存到对应的彩信发送表中
					if((!sendToUni.trim().equals(""))
							 && ((sendToUni.split(",").length == uni) || (i == sendSet.size())) ){
						// split(",") drops the trailing empty string, so with uni=2 and numbers a,
						// b, c the buffer "a,b," counts 2 and is sent as "a,b"; "c," is sent as
						// "c" when i reaches 3.
						sendToUni = sendToUni.substring(0, sendToUni.length() - 1);
						mms.setSendTo(sendToUni);
						// A failed insert jumps to the catch, leaving the task at status 6 while
						// batches already inserted stay in their tables.
						if(!this.insertSend("t_dx_MMS_SEND"))
							throw new Exception("写入联通彩信发送表失败");
						sendToUni = "";//提交到联通表后，则清空变量以供后面的收集
					}
					if((!sendToMob.trim().equals(""))
							 && ((sendToMob.split(",").length == moi) || (i == sendSet.size())) ){
						sendToMob = sendToMob.substring(0, sendToMob.length() - 1);
						mms.setSendTo(sendToMob);
						if(!this.insertSend("t_dx_MMS_SEND_MOB"))
							throw new Exception("写入移动彩信发送表失败");
						sendToMob = "";//提交到移动表后，则清空变量以供后面的收集
					}
					if((!sendToTel.trim().equals(""))
							 && ((sendToTel.split(",").length == tel) || (i == sendSet.size())) ){
						sendToTel = sendToTel.substring(0, sendToTel.length() - 1);
						mms.setSendTo(sendToTel);
						if(!this.insertSend("t_dx_MMS_SEND_TEL"))
							throw new Exception("写入电信彩信发送表失败");
						sendToTel = "";//提交到电信表后，则清空变量以供后面的收集
					}
				}
			}
			// Reached only if every insert succeeded.
			this.editStatus("7");//更新彩信任务状态为7
		}catch(Exception e){
			e.printStackTrace();
			String msg = "分解彩信时出现异常:" + e.toString();
			log.error(msg);
		}
		
		
	}
	
	//分析sendTo字段，以生成手机号
	private Set analyseSendTo(String sendToText){
		// The two-character separator is turned into an ASCII comma before splitting.
		String sendTo[] = sendToText.replace("\uf8a2\uff0c",",").split(",");
		Set sendSet = new HashSet();
		dx_Org_pub org = new dx_Org_pub();
		List yh = null;
		// Tokens are matched by indexOf anywhere in the token, in the order bm, gw, js, yh, zb,
		// and substring(2) drops the first two characters as the id, so "bm12" looks up "12" as
		// type "bm".
		for(int i = 0; i < sendTo.length; i++){
			//取收件人群组
			if(sendTo[i].indexOf("bm") > -1){
				yh = org.getYhInfoList(sendTo[i].substring(2),"bm");
				for(int j = 0; j < yh.size(); j++){
					// The "sj" value can be null; such entries are dropped after the loop.
					sendSet.add(((Map)yh.get(j)).get("sj"));
				}
			}
			else if(sendTo[i].indexOf("gw") > -1){
				yh = org.getYhInfoList(sendTo[i].substring(2),"gw");
				for(int j = 0; j < yh.size(); j++){
					sendSet.add(((Map)yh.get(j)).get("sj"));
				}
			}
			else if(sendTo[i].indexOf("js") > -1){
				yh = org.getYhInfoList(sendTo[i].substring(2),"js");
				for(int j = 0; j < yh.size(); j++){
					sendSet.add(((Map)yh.get(j)).get("sj"));
				}
			}
			else if(sendTo[i].indexOf("yh") > -1){
				yh = org.getYhInfoList(sendTo[i].substring(2),"yh");
				for(int j = 0; j < yh.size(); j++){
					sendSet.add(((Map)yh.get(j)).get("sj"));
				}
			}
			else if(sendTo[i].indexOf("zb") > -1){
				// Address-book entries use "sjhm", skip null values and a null list, and are
				// trimmed.
				Ab ab = new Ab();
				yh = ab.getMobile(sendTo[i].substring(2));
				if(yh!=null){
				for(int j = 0; j < yh.size(); j++){
					if(((Map)yh.get(j)).get("sjhm") != null)
					sendSet.add(((Map)yh.get(j)).get("sjhm").toString().trim());
				}
				}
			}
			else{
			// Plain tokens are added untrimmed; the HashSet drops duplicates and does not keep
			// input order, so batches follow set order.
			sendSet.add(sendTo[i]);
			}
		}
		sendSet.remove(null);//members without a mobile number are skipped
		return sendSet;
	}
	
	//分析收件人号码，分别加入到联通、移动、电信中
	private void analysePhone(String phone){
		// A number is kept only when the lookup returns a map with ifsend "1"; company "0", "1" or
		// "2" picks the buffer and any other value drops it.
		map = wh.checkSmsSendPhone(phone);
		if(map != null && map.get("ifsend").toString().equals("1")){
			if(map.get("company").toString().equals("0"))
				sendToUni += phone + ",";
			else if(map.get("company").toString().equals("1"))
				sendToMob += phone + ",";
			else if(map.get("company").toString().equals("2"))
				sendToTel += phone + ",";
		}
	
	}
	
	private boolean insertSend(String tableName){
		JdbcTemplate jt = this.getJtN();
		int c = 0;
		try{
			String db_type = "";
			// If the database type cannot be read, mysql syntax is used.
			try{
				db_type = SysPara.getDbType();
			}catch(Exception e){
				db_type = "mysql";
			}
			// mmsid is placed into the SQL text directly; the other 18 values are bound to
			// placeholders in column order, with SendTime last for SubmitTime.
			int mmsid = this.getNextId();
			//各字段值以参数方式传入
			Object[] args = new Object[]{
					String.valueOf(mms.getTaskId()), String.valueOf(mms.getTaskType()),
					String.valueOf(mms.getCreator()),
					String.valueOf(mms.getVaspId()), String.valueOf(mms.getVasId()),
					String.valueOf(mms.getServiceCode()),
					String.valueOf(mms.getSender()), String.valueOf(mms.getSendTo()),
					String.valueOf(mms.getLinkId()), String.valueOf(mms.getMessageClass()),
					String.valueOf(mms.getSubject()),
					String.valueOf(mms.getPriority()), String.valueOf(mms.getDeliveryReportReq()),
					String.valueOf(mms.getReadReplyReq()), mms.getSendTimes(),
					String.valueOf(mms.getStatusCode()),
					String.valueOf(mms.getStatusText()), String.valueOf(mms.getSendTime())};
			// Only the createtime function differs between branches, except that the last branch
			// parses SubmitTime with to_date, so SendTime must match that pattern.
			if(db_type.equals("sqlserver")){
				c = jt.update(new StringBuilder()
				        .append("insert into ").append(tableName)
						.append("(mmsid,taskId,tasktype,creator,vaspid,vasid,servicecode,sender,sendto,linkid,messageclass,subject,priority,deliveryReportReq,readReplyReq,SendTimes,StatusCode,StatusText,createtime,SubmitTime)")
						.append("values(").append(mmsid).append(",")
						.append("?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,")
						.append("getdate(),?)").toString(), args);
			}
			else if(db_type.equals("mysql")){
				c = jt.update(new StringBuilder().append("insert into ").append(tableName)
						.append("(mmsid,taskId,tasktype,creator,vaspid,vasid,servicecode,sender,sendto,linkid,messageclass,subject,priority,deliveryReportReq,readReplyReq,SendTimes,StatusCode,StatusText,createtime,SubmitTime)")
						.append("values(").append(mmsid).append(",")
						.append("?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,")
						.append("now(),?)").toString(), args);
			}
			else{
				c = jt.update(new StringBuilder().append("insert into ").append(tableName)
						.append("(mmsid,taskId,tasktype,creator,vaspid,vasid,servicecode,sender,sendto,linkid,messageclass,subject,priority,deliveryReportReq,readReplyReq,SendTimes,StatusCode,StatusText,createtime,SubmitTime)")
						.append("values(").append(mmsid).append(",")
						.append("?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,")
						.append("sysdate,to_date(?,'yyyy-mm-dd hh24:mi:ss'))").toString(), args);
			}
		
		}catch(Exception e){
			// The error is printed and c stays 0, so false is returned and run stops with an
			// exception.
			System.out.println(e.toString());
		}
		
		return c > 0;
	}
	
	/**
	 * Sets the task row's status by taskId and reports whether any row changed; any exception
	 * gives false.
	 */
	private boolean editStatus(String status){
		int temp = 0;
		try{
			JdbcTemplate jt=this.getJtN();
			StringBuilder b=new StringBuilder();
			b.append("update t_dx_MMS_TASK set status=?")
			.append(" where taskid=?");
			temp=jt.update(b.toString(), new Object[]{status, String.valueOf(mms.getTaskId())});
		}catch(Exception e){
			e.printStackTrace();
		}
		return temp > 0;
	}

	public MMSInfo getMms() {
		return mms;
	}

	public void setMms(MMSInfo mms) {
		this.mms = mms;
	}
}
