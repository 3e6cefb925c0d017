/*
 * Posts a COMMANDID=03 status-report request to the URL in dx_dxt_recvSmrs and reads the XML
 * reply. It then has dxtrec parse that reply and, for each report in it, insert a t_dx_dxt_rpt row
 * and bump report_flag on the matching t_dx_dxt_mt row. RptSms stores the reply in the xml field
 * before calling dxtrec, which reads it from there, so the two share that field.
 */
package mivovan.ict.dx.sms.dxt;

import java.io.DataInputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.springframework.jdbc.core.JdbcTemplate;
import org.xml.sax.InputSource;

import mivovan.ict.util.Db;
import mivovan.ict.util.Guid;
import mivovan.ict.util.JspJsonData;
import mivovan.ict.util.Log;
import mivovan.ict.util.LogItem;
import mivovan.ict.util.SysPara;

//运营商接口
public class TaskRptSms {

	/**
	 * Holds the last reply body; dxtrec reads it, and RptSms returns it.
	 */
	private String xml;
	JspJsonData jjd;
	LogItem logItem;

	// 通过短信宝解析Id,提交SP
	public String RptSms(int smsid, String corpid, String cppw,String license) {
		
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String sendTime = sDateFormat.format(new Date());
		this.logItem=new LogItem();
		logItem.setClassName(this.getClass().getName());
		jjd=new JspJsonData();
		String dxturl="";
		
		try {
			
				int newid=0;
				
				// The SMSID sent is one below the given id, e.g. smsid 501 is sent as SMSID=500.
				newid=smsid-1;
				dxturl = SysPara.getValue("dx_dxt_recvSmrs");
				URL url = new URL(dxturl);
				URLConnection connection = url.openConnection();
				connection.setDoOutput(true);
				// The body is form-style parameters encoded as GB2312, with each value appended as
				// given.
				OutputStreamWriter out = new OutputStreamWriter(connection
						.getOutputStream(), "GB2312");
				out.write(new StringBuilder()
				.append("COMMANDID=03&CORPID=").append(corpid).append("&CPPW=").append(cppw).
				append("&SMSID=").append(newid).append("&LICENSE=").append(license)
				.toString());
				out.flush();
				out.close();
				DataInputStream in = new DataInputStream(connection
						.getInputStream());
				// 读取返回值
				String inline="";
				StringBuffer str = new StringBuffer();
				// Lines are joined without separators, so a two-line reply "<a>" and "<b>" becomes
				// "<a><b>".
				while ((inline = in.readLine()) != null ){
					str.append(inline);//读取短信宝返回值
				}
				in.close();
				System.out.println("str:" + str.toString());
				// A blank reply returns "" without touching the database.
				if(str.toString().trim().equals("")){
					return "";
				}
				xml = str.toString();
				dxtrec();
			
		} catch (Exception e) {

			e.printStackTrace();
			String guid = Guid.get();
			logItem.setMethod("TaskUpSMS");
			logItem.setLogid(guid);
			logItem.setLevel("error");
			logItem.setDesc(" 状态报告存放数据表时出现异常");
			logItem.setContent(e.toString());
			Log.write(logItem);
		}
		// Returns the reply body. If an exception occurs before the body is stored, this returns
		// whatever xml already held, which is null for a fresh instance.
		return xml;
	}

	// 短信宝状态报告插入数据库;
	private void dxtrec() {
		try {

			JdbcTemplate jt = null;
			StringReader read = new StringReader(xml);
			// 创建新的输入源SAX 解析器将使用 InputSource 对象来确定如何读取 XML 输入
			InputSource source = new InputSource(read);
			// 创建一个新的SAXBuilder
			SAXBuilder sb = new SAXBuilder();
			// 不解析外部实体
			sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// 通过输入源构造一个Document
			Document doc = sb.build(source);
			// 取的根元素
			Element root = doc.getRootElement();
			// 得到根元素所有子元素的集合
			List child = root.getChildren();
			Element et = null;
			// The first child acts as a header: if it is named msgstatus and its text is not
			// "message" (case-insensitive), nothing is stored.
			if (child.size() > 0) {
				et = (Element) child.get(0);
				if (et.getName().trim().toLowerCase().equals("msgstatus")
						&& !et.getValue().toLowerCase().trim().equals("message")) {
					return;
				}
			}
			List sms = null;
			Element smset = null;
			String smsid = "";
			String status = "";
			String error = "";
			// Every child after the first is read as one report. Its smsid, stat and err children
			// fill the values; names are compared trimmed and lower-cased, and a value absent from
			// a report keeps the previous report's value.
			for (int i = 1; i < child.size(); i++) {
				et = (Element) child.get(i);// 循环依次得到子元素
				sms = et.getChildren();
				for (int j = 0; j < sms.size(); j++) {
					smset = (Element) sms.get(j);// 循环依次得到子元素
					if (smset.getName().trim().toLowerCase().equals("smsid")) {
						smsid = smset.getValue();
					} else if (smset.getName().trim().toLowerCase().equals(
							"stat")) {
						status = smset.getValue();
					} else if (smset.getName().trim().toLowerCase().equals(
							"err")) {
						error = smset.getValue();
					}
				}
				jt = Db.getJtN();
				Date date= new Date(); 
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
				String creatime=df.format(date);
				// The rpt row stops TaskGetId's query from picking this id again, and report_flag
				// counts the reports stored; both records use the same timestamp.
				int c = jt.update(
						"insert into t_dx_dxt_rpt (SMSID,ERROR_CODE,STATUS,CREATE_TIME) values(?,?,?,?)",
						new Object[] { smsid, error, status, creatime });
				c = jt.update(
						"update t_dx_dxt_mt set report_flag = report_flag+1, report_time = ? where id = ?",
						new Object[] { creatime, smsid });
			}

		} catch (Exception e) {
			// A parse or SQL error stops the remaining reports, and rows already written stay.
			e.printStackTrace();
		}
	}

    
}
