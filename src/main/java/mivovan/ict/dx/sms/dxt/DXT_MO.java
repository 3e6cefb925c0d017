/*
 * Polls an HTTP endpoint for one account's incoming messages, then parses the XML reply and stores
 * each message. run needs url, spid and pwd set first: it posts a form body, reads the reply into
 * the xml field and passes it to dxtrec. dxtrec may forward each message to the package handler
 * and the announcement handler, depending on system parameters, before inserting it into
 * T_DX_DXT_MO and t_dx_sms_task_receive. qdrec and zbrec read the same xml field for other reply
 * layouts, and analyseSendTo expands a recipient string into a set of numbers.
 */
package mivovan.ict.dx.sms.dxt;

import java.io.DataInputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

import mivovan.ict.dx.adv.zhyy.AdvSms;
import mivovan.ict.dx.hfcl.SmsHfclYewuTool;
import mivovan.ict.dx.org.dx_Org_pub;
import mivovan.ict.dx.unit.SysData;
import mivovan.ict.util.BaseUtil;
import mivovan.ict.util.JspJsonData;
import mivovan.ict.util.LogItem;
import mivovan.ict.util.SysPara;

public class DXT_MO extends BaseUtil implements Runnable{
	/**
	 * Shared between run and the parsers; a parser reads whatever was last stored here by run or
	 * setXml.
	 */
	private String xml;
	private String url="";
	private String spid="";
	private String pwd="";
	JspJsonData jjd;
	LogItem logItem;
	
	public void run(){
		logItem = new LogItem();
		logItem.setClassName(this.getClass().getName());
		jjd = new JspJsonData();
		String CORPID;
		String CPPW;
		
		try{
			URL url = new URL(this.url);
			CORPID = this.spid;
			CPPW = this.pwd;

			URLConnection connection = url.openConnection();
			connection.setDoOutput(true);
			// The request body is sent in GB2312.
			OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream() , "GB2312");
			
			// RECVMSGID is sent empty.
			out.write("COMMANDID=01&CORPID="+CORPID+"&CPPW="+CPPW+"&RECVMSGID=");
			out.flush();
			out.close();
			
			// DataInputStream.readLine turns each byte into one char and drops line breaks, so the
			// lines are joined without separators and multi-byte text arrives byte by byte, which
			// is why content is re-decoded as gbk later.
			DataInputStream in = new DataInputStream( connection.getInputStream() );
			String inline = "";
			StringBuffer str = new StringBuffer();
			//解析返回值
			while( (inline = in.readLine()) != null ){
				str.append(inline);
	    	}
			in.close();
		
			System.out.println("str:"+str.toString());
			// A blank reply ends the poll with no database writes.
			if(str.toString().trim().equals("")) return;
			xml=str.toString();
			//解析xml,并将返回的结果放到数据库
			dxtrec(this.spid);
			
		}
		catch(Exception e){
			String msg = "短信通上行短信数据存放时出现异常:" + e.toString(); 
			log.error(msg);
		}	
	}

	@SuppressWarnings("unchecked")
	private void dxtrec(String account){
		try{
			String db_type = SysPara.getDbType();
			
			StringReader read = new StringReader(xml);  
			InputSource source = new InputSource(read);  
			SAXBuilder sb = new SAXBuilder();  
			//不解析外部实体
			sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = sb.build(source);  
			Element root = doc.getRootElement();       //指向根节点
			
			List child=root.getChildren();
			Element et=null;
			// The first child is treated as a status element: if it is named msgstatus and its
			// value is not "message" (case and spaces ignored), the reply is dropped. A first
			// child with any other name lets processing continue, but it is still skipped because
			// messages are read from index 1.
			if(child.size()>0){
				et=(Element) child.get(0);
				if(et.getName().trim().toLowerCase().equals("msgstatus")){
					if(!et.getValue().toLowerCase().trim().equals("message")) return;
				}
			}
			
			List sms=null;
			Element smset=null;
			// These are declared outside the message loop, so they keep the previous message's
			// value until a matching child overwrites them.
			String usernumber="";
			String content="";
			String createtime="";
			String smsid="";
				
			for(int i=1;i<child.size();i++){
				// Each message has its own try, so a failure prints a stack trace and moves on;
				// handler calls made before the failing insert are not undone.
				try{//一条短信出错时继续处理其余短信
				et=(Element) child.get(i);
				sms=et.getChildren();
				for(int j=0;j<sms.size();j++){
					smset=(Element) sms.get(j);
					if(smset.getName().trim().toLowerCase().equals("phone")){
						usernumber=smset.getValue();
						// Strips a leading "86", so "86123" becomes "123"; a phone value shorter
						// than two characters throws here and only that message is skipped.
						if(usernumber.subSequence(0,2).equals("86")){
							usernumber=usernumber.substring(2);
						}
					}
					else if(smset.getName().trim().toLowerCase().equals("content")){
						content=smset.getValue();
						// Reverses the byte-per-char reading: the chars are turned back into their
						// original bytes and decoded as gbk.
						content= new String(content.getBytes("ISO8859_1"),"gbk");
					}
					else if(smset.getName().trim().toLowerCase().equals("recvtime")){
						createtime=smset.getValue();
					}
					else if(smset.getName().trim().toLowerCase().equals("smsid")){
						smsid=smset.getValue();
					}
				}
				//处理是否有套餐
				String yw =SysPara.getValue("dx_enable_yewu");
				if(yw.trim().equals("1")){
					SmsHfclYewuTool.dealSmsYewu(content,usernumber);
				}
				
				//公告
				String adv_f=SysPara.getValue("dx_enable_adv");
				if(adv_f.trim().equals("1")){
					AdvSms adv = new AdvSms();
					// The full-width ＃ is replaced only when announcements are enabled, and
					// because content is reassigned, the stored message also carries the ASCII #.
					if(content.indexOf("＃")>=0){
						content=content.replace("＃", "#");
					}
					adv.DealSMS(content, usernumber, account);
				}				
				// A new id is taken for every message in both database branches.
				int id=new SysData().getNextId("dx_dxt_mo_id");
				//存放返回的数据
				if(db_type.equals("oracle")){
					// In the Oracle branch, recvtime must match 'yyyy-mm-dd hh24:mi:ss' for
					// to_date, and the receive row's ID comes from SEQ_DXT_MO. Here the columns
					// are SENDER/RECEIVER, not USER_NUMBER/SP_NUMBER.
					this.getJtN().update("INSERT INTO T_DX_DXT_MO(ID,SMSID,SENDER,RECEIVER,MESSAGE,STATUS,RECVTIME,CREATE_TIME)VALUES(?,?,?,?,?,?,to_date(?,'yyyy-mm-dd hh24:mi:ss'),?)",
							new Object[]{id, smsid, usernumber, account, content, 0, createtime, new Date()});
					this.getJtN().update("insert into t_dx_sms_task_receive(ID,USER_NUMBER,MESSAGE_CONTENT,CREATE_TIME,Deal_time) values(SEQ_DXT_MO.nextval,?,?,?,to_date(?,'yyyy-mm-dd hh24:mi:ss'))",
							new Object[] {usernumber, content,new Date(), createtime});
				}
				else{
					// recvtime is bound as a plain string, and the receive insert supplies no ID
					// column.
					this.getJtN().update("INSERT INTO T_DX_DXT_MO(ID,SMSID,USER_NUMBER,SP_NUMBER,MESSAGE,STATUS,RECVTIME,CREATE_TIME)VALUES(?,?,?,?,?,?,?,?)",
							new Object[]{id, smsid, usernumber, account, content, 0, createtime, new Date()});
					this.getJtN().update("insert into t_dx_sms_task_receive(USER_NUMBER,MESSAGE_CONTENT,CREATE_TIME,Deal_time) values(?,?,?,?)",
							new Object[] {usernumber, content,new Date(), createtime});
				}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unused")
	private void qdrec(){
		try{
			StringReader read = new StringReader(xml);  
			InputSource source = new InputSource(read);  
			SAXBuilder sb = new SAXBuilder();  
			//不解析外部实体
			sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = sb.build(source);  
			Element root = doc.getRootElement();       //指向根节点
			
			List child=root.getChildren();
			Element et=null;
			if(child.size()>0){
				et=(Element) child.get(0);
				if(et.getName().trim().toLowerCase().equals("msgstatus")){
					if(!et.getValue().toLowerCase().trim().equals("message")) return;
				}
			}
			
			List sms=null;
			Element smset=null;
			String usernumber="";
			String content="";
			String createtime="";
				
			for(int i=1;i<child.size();i++){
				et=(Element) child.get(i);
				sms=et.getChildren();
				for(int j=0;j<sms.size();j++){
					smset=(Element) sms.get(j);
					if(smset.getName().trim().toLowerCase().equals("phone")){
						usernumber=smset.getValue();
						if(usernumber.subSequence(0,2).equals("86")){
							usernumber=usernumber.substring(2);
						}
					}
					else if(smset.getName().trim().toLowerCase().equals("content")){
						content=smset.getValue();
						content= new String(content.getBytes("ISO8859_1"),"gbk");
					}
					else if(smset.getName().trim().toLowerCase().equals("recvtime")){
						createtime=smset.getValue();
					}
				}
				
				//存放返回的数据
				this.getJtN().update("insert into t_dx_sms_task_receive(USER_NUMBER,MESSAGE_CONTENT,CREATE_TIME,Deal_time) values(?,?,?,?)",
						new Object[] {usernumber, content, createtime, createtime});
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void zbrec(){
		try{
			StringReader read = new StringReader(xml);  
			InputSource source = new InputSource(read);  
			SAXBuilder sb = new SAXBuilder();  
			//不解析外部实体
			sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = sb.build(source);  
			Element root = doc.getRootElement();       //指向根节点
			
			List child=root.getChildren();
			Element et=null;
			if(child.size()>0){
				et=(Element) child.get(0);
				if(et.getName().trim().toLowerCase().equals("response")){
					// The first child named response must parse as an int; a value below 1 drops
					// the reply, and a non-numeric value throws and is caught below.
					if(Integer.parseInt(et.getValue())<1) return;
				}
			}
			
			List sms=null;
			Element smset=null;
			String usernumber="";
			String content="";
			String createtime="";
				
			for(int i=1;i<child.size();i++){
				et=(Element) child.get(i);
				sms=et.getChildren();
				for(int j=0;j<sms.size();j++){
					smset=(Element) sms.get(j);
					if(smset.getName().trim().toLowerCase().equals("phone")){
						usernumber=smset.getValue();
						if(usernumber.subSequence(0,2).equals("86")){
							usernumber=usernumber.substring(2);
						}
					}
					else if(smset.getName().trim().toLowerCase().equals("content")){
						content=smset.getValue();
						content= new String(content.getBytes("ISO8859_1"),"gbk");
					}
					else if(smset.getName().trim().toLowerCase().equals("sendtime")){
						createtime=smset.getValue();
					}
				}
				
				//存放返回的数据
				this.getJtN().update("insert into t_dx_sms_task_receive(USER_NUMBER,MESSAGE_CONTENT,CREATE_TIME,Deal_time) values(?,?,?,?)",
						new Object[] {usernumber, content, createtime, createtime});
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	@SuppressWarnings("unused")
	private Set analyseSendTo(String str) {
		// Splits on both the ASCII and the full-width comma. Each token is tested for "bm", "gw",
		// "js" and then "yh" anywhere in it, and its first two characters are cut off as the id.
		// For example, "bm12" adds the "sj" value of each user from getYhInfoList("12","bm"),
		// "yh5" adds "5", and other tokens are added as they stand. The set removes duplicates.
		String[] sendTo = str.replace("，",",").split(",");

		Set sendSet = new HashSet();
		dx_Org_pub org = new dx_Org_pub();
		List yh = null;
		/*
		 * 处理后，如果有部门，取部门中的人，如果有角色，则取角色中的人，如果有个人，则获取个人id，并去掉重复的
		 */
		for (int i = 0; i < sendTo.length; i++) {
			if (sendTo[i].indexOf("bm") > -1) {
				yh = org.getYhInfoList(sendTo[i].substring(2),"bm");
				for(int j=0;j<yh.size();j++){
					sendSet.add(((Map)yh.get(j)).get("sj"));
				}
			} else if (sendTo[i].indexOf("gw") > -1) {
				yh = org.getYhInfoList(sendTo[i].substring(2),"gw");
				for(int j=0;j<yh.size();j++){
					sendSet.add(((Map)yh.get(j)).get("sj"));
				}
			} else if (sendTo[i].indexOf("js") > -1) {
				yh = org.getYhInfoList(sendTo[i].substring(2),"js");
				for(int j=0;j<yh.size();j++){
					sendSet.add(((Map)yh.get(j)).get("sj"));
				}
			} else if (sendTo[i].indexOf("yh") > -1) {
				sendSet.add(sendTo[i].substring(2));
			} else {
				sendSet.add(sendTo[i]);
			}
		}
		return sendSet;
	}
	
	
	
	public String getXml() {
		return xml;
	}
	public void setXml(String xml) {
		this.xml = xml;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getSpid() {
		return spid;
	}
	public void setSpid(String spid) {
		this.spid = spid;
	}
	public String getPwd() {
		return pwd;
	}
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

}
