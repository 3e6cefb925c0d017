/*
 * Takes an SMS notification over HTTP and passes its content, sender and receiver to an
 * advertising handler and a business handler. Each handler runs only when its system parameter
 * equals "1". GET requests go through the same POST logic, and the reply is a short status text.
 */
package mivovan.ict.dx.servlet;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mivovan.ict.dx.adv.zhyy.AdvSms;
import mivovan.ict.dx.hfcl.SmsHfclYewuTool;
import mivovan.ict.util.SysPara;

public class YeWu extends HttpServlet {
 public void destroy() {
 super.destroy();
 }
 public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
 request.setCharacterEncoding("utf-8");
 doPost(request, response);
 }
 public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
 request.setCharacterEncoding("utf-8");
 String content = request.getParameter("content") == null ? "" : request.getParameter("content");
 // The content is URL-decoded once more after the container's own parameter decoding. Each "||" is
 // then turned into "&".
 content=URLDecoder.decode(content, "utf-8");
 System.out.println("content:"+content);
 String phone = request.getParameter("sender");
 System.out.println("sender:"+phone);
 content=content.replace("||", "&");
 String recvnum = request.getParameter("receiver");
 System.out.println("receiver:"+recvnum);
 if (recvnum==null){
 	recvnum="";
 }
 StringBuffer rtn=new StringBuffer();
 try
 {
 	String adv_f = SysPara.getValue("dx_enable_adv");
 	if(adv_f.trim().equals("1")){
 		AdvSms adv = new AdvSms();
 		adv.DealSMS(content, phone, recvnum);
 		rtn.append("adv ok!");
 	}
 	String yw = SysPara.getValue("dx_enable_yewu");
 	if(yw.trim().equals("1")){
 		SmsHfclYewuTool.dealSmsYewu(content, phone);
 		rtn.append("yewu ok!");
 	}
 	}
 	catch(Exception ex){
 		// If the advertising handler throws, the business handler is skipped and the body is
 		// "error!". A failure in the business handler gives "adv ok!error!".
 		rtn.append("error!");
 		ex.printStackTrace();
 	}
 	finally{
 	System.out.println(rtn.toString());
 	// The body is written even after an error, using the default charset. With both handlers on,
 	// it reads "adv ok!yewu ok!".
 	byte[] data=rtn.toString().getBytes();
	response.setStatus(HttpServletResponse.SC_OK);
	response.setContentType("application/octet-stream");
	OutputStream os = response.getOutputStream();
	os.write(data);
	os.close();
	}
 }
 public void init() throws ServletException {
 }
 
}
