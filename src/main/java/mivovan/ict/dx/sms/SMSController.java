/*
 * Spring MVC controller that serves many SMS operations on one URL, with the request parameter
 * "method" choosing the handler. The three send handlers first check SMS.isSend, then fetch sender
 * accounts through SMS.getSendAccount, where a non-blank "error" aborts with result false. They
 * then fill one SMSInfo per message and pass it to SMS.SMSSend. When that returns result "true",
 * the message is either handed to a new TaskSMS thread at once or registered as a one-shot Quartz
 * job running TaskSMSInvalidate under the name "task_sms-" plus the task id. The other handlers
 * pass the request map to an SMS method and render the returned map, some after shortening message
 * text for grid display.
 */
package mivovan.ict.dx.sms;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jxl.Sheet;
import jxl.Workbook;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

import mivovan.ict.base.Wh;
import mivovan.ict.base.quartz.QuartzApi;
import mivovan.ict.dx.sms.dxt.DXT_MO;
import mivovan.ict.util.RequestUtil;
import mivovan.ict.util.SysPara;

/**
 * Declares no fields; every handler builds its own SMS object, so no state is shared between
 * requests.
 */
@Controller
@RequestMapping("/dx/sms/default.do")
public class SMSController {
	/**
	 * method类型:发送短信
	 * @param request
	 * @return
	 */
	@RequestMapping(params="method=sendSMS")
	public ModelAndView sendSMS(HttpServletRequest request){
		// On an early return this same map is the JSON model, so the client gets its own request
		// values back with result and msg added.
		Map map = RequestUtil.getMap(request);
		
		System.out.println(map);
		/*
		 * 参数：yhid 用户id
		 *      dxlb_dm 短信类别
		 *      dynr 短信内容
		 *      isDS 是否定时
		 *      fssj 发送时间
		 *      fsfw_zzml 组织类别
		 *      pritxl 个人通讯录
		 *      pubtxl 公共通讯录
		 *      fsfw_pubtxl 公共通讯录选中部分
		 *      srhm	手动输入号码
		 * */
		String yhid = map.get("yhid").toString();
		//返回值
		Map tmap = null;
		try{
			SMS dao = new SMS();
			//是否启用短信发送功能
			if (!dao.isSend()){
				map.put("result", false);
				map.put("msg", "未启用短信发送功能");
				return new ModelAndView("jsonView",map);
			}
			SMSInfo sms = new SMSInfo();
			
			//获取短信账号
			tmap = dao.getSendAccount(yhid, "uni");
			if (tmap.get("error")!=null&&!tmap.get("error").toString().trim().equals("")){
				map.put("result", false);
				map.put("msg", tmap.get("error").toString());
				return new ModelAndView("jsonView",map);
			}
			// The account map is saved here because tmap is reassigned by the next lookup.
			Map map_uni = tmap;
			tmap = dao.getSendAccount(yhid, "mob");
			if (tmap.get("error")!=null&&!tmap.get("error").toString().trim().equals("")){
				map.put("result", false);
				map.put("msg", tmap.get("error").toString());
				return new ModelAndView("jsonView",map);
			}
			Map map_mob = tmap;
			tmap = dao.getSendAccount(yhid, "tel");
			if (tmap.get("error")!=null&&!tmap.get("error").toString().trim().equals("")){
				map.put("result", false);
				map.put("msg", tmap.get("error").toString());
				return new ModelAndView("jsonView",map);
			}
			Map map_tel = tmap;
			
			//发送内容
			sms.setMessage(map.get("dynr").toString());
			//短信业务码
			sms.setTaskType(map.get("dxlb_dm").toString());  
			//messageID
			sms.setTaskID();
			//创建人
			sms.setCreator(yhid);
			//各类账号信息
			sms.setAccountid_uni(map_uni.get("accountid").toString());
			sms.setAccountid_mob(map_mob.get("accountid").toString());
			sms.setAccountid_tel(map_tel.get("accountid").toString());
			sms.setSender_uni(map_uni.get("account").toString());
			sms.setSender_mob(map_mob.get("account").toString());
			sms.setSender_tel(map_tel.get("account").toString());
			//接收号码 Array
			StringBuffer sendto = new StringBuffer();
			//组织类别
			String zzml = map.get("fsfw_zzml").toString();
			if (zzml!=null&&!zzml.trim().equals("")){
				sendto.append(zzml);
			}
			//个人通讯录
			String grtxl = map.get("pritxl").toString();
			if (grtxl!=null&&!grtxl.trim().equals("")){
				if (!sendto.toString().trim().equals(""))
					sendto.append(",");
				sendto.append(grtxl);
			}
			//存在编辑通讯录
			if (map.get("khtxl")!=null){
				String khtxl = map.get("khtxl").toString();
				if(khtxl!=null && !khtxl.trim().equals("")){
					if(!sendto.toString().trim().equals(""))
						sendto.append(",");
					sendto.append(khtxl);
				}
			}
			//公共通讯录
			String ggtxl = map.get("pubtxl").toString();
			if (ggtxl!=null&&!ggtxl.trim().equals("")){
				if (!sendto.toString().trim().equals(""))
					sendto.append(",");
				sendto.append(ggtxl);
			}
			//公共通讯录选中 
			ggtxl = map.get("fsfw_pubtxl").toString();
			if (ggtxl!=null&&!ggtxl.trim().equals("")){
				String[] ggtxllist = ggtxl.split(",");
				for (int i = 0 ; i<ggtxllist.length ; i++){
					if (ggtxllist[i].substring(0,2).equals("zb")){
						if (!sendto.toString().trim().equals(""))
							sendto.append(",");
						sendto.append(ggtxllist[i]);
					}
				}
			}
			//手动输入号码
			if (map.get("srhm")!=null && !map.get("srhm").toString().trim().equals("")){
				if (!sendto.toString().trim().equals(""))
					sendto.append(",");
				sendto.append(map.get("srhm").toString());
			}
			//最大5000个号码
			if (sendto.toString().split(",").length<5000)
				sms.setReceiver(sendto.toString());
			else{
				map.put("result", false);
				map.put("msg", "接收号码不能超过5000个");
				return new ModelAndView("jsonView",map);
			}
			//时间类型
			if (map.get("isDS").toString().trim().equals("Y")){
				sms.setSubmit_Time(map.get("fssj").toString());
			}else{
				//发送时间
				Date dt = new Date();
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				sms.setSubmit_Time(df.format(dt));
			}
			// isDS is read here because the next statement replaces map with the result of
			// SMSSend.
			String isDS = map.get("isDS").toString().trim();
			//短信发送
			map = dao.SMSSend(sms);
			if (map.get("result").toString().equals("true")){
				//多线程发送短信
				if (isDS.equals("N")){
					//发送给多个号码
					if (sms.getReceiver().trim().equals("")){
						sms.setReceiver(sendto.toString());
					}
					TaskSMS task = new TaskSMS();
					task.setSms(sms);
					// The thread is started without being joined, so the reply reflects only
					// SMSSend and not what TaskSMS later does.
					Thread thread = new Thread(task);
					//开始发送短信
					thread.start();
				}else{
					QuartzApi qa = new QuartzApi();
					Map m = new HashMap();
					//加入任务ID
					m.put("taskid", sms.getTaskID());
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					// The submit time is parsed with yyyy-MM-dd HH:mm:ss. A fssj in another format
					// throws here after SMSSend has already run, and the catch then sets result
					// false.
					qa.addSimpJobOnce(df.parse(sms.getSubmit_Time()), TaskSMSInvalidate.class, m, false, "task_sms-"+sms.getTaskID());
				}
			}
			
			
		}catch(Exception e){
			// Exceptions, including those from missing parameters, end with result false and msg
			// 发送失败.
			map.put("result", false);
			map.put("msg", "发送失败");
			e.printStackTrace();
		}
		return new ModelAndView("jsonView",map);
	}
	
	/**
	 * Bulk send from an uploaded Excel file. Each row after the header gives the phone in column
	 * 0, the name in column 1 and the text in column 2, and each row gets its own SMSInfo and task
	 * id.
	 */
	@RequestMapping(params="method=sendSMSExcel")
	public ModelAndView sendSMSExcel(HttpServletRequest request){
		Map map = RequestUtil.getMap(request);
		String yhid = map.get("yhid").toString();
		InputStream in = null;
		File file = null;
		try{
			SMS sms = new SMS();
			//是否启用短信发送功能
			if (!sms.isSend()){
				map.put("result", false);
				map.put("msg", "未启用短信发送功能");
				return new ModelAndView("jsonView",map);
			}
			
			Map tmap = sms.getSendAccount(yhid, "uni");
			if (tmap.get("error")!=null&&!tmap.get("error").toString().trim().equals("")){
				map.put("result", false);
				map.put("msg", tmap.get("error").toString());
				return new ModelAndView("jsonView",map);
			}
			Map map_uni = tmap;
			tmap = sms.getSendAccount(yhid, "mob");
			if (tmap.get("error")!=null&&!tmap.get("error").toString().trim().equals("")){
				map.put("result", false);
				map.put("msg", tmap.get("error").toString());
				return new ModelAndView("jsonView",map);
			}
			Map map_mob = tmap;
			tmap = sms.getSendAccount(yhid, "tel");
			if (tmap.get("error")!=null&&!tmap.get("error").toString().trim().equals("")){
				map.put("result", false);
				map.put("msg", tmap.get("error").toString());
				return new ModelAndView("jsonView",map);
			}
			Map map_tel = tmap;
			
			System.out.println(request.getParameter("excelpath"));
			// The uploaded file and its stream are opened before the inner try, so the finally
			// block below can close and delete them.
			file = RequestUtil.uploadFile(request.getParameter("excelpath"));
			 in = new FileInputStream(file);
			 System.out.println(in);
			Workbook ws = null;
			int c = 0;
			int error = 0;
			String errorStr = "";
			try{
				// Only the first sheet of the workbook is read.
				ws = Workbook.getWorkbook(in);
				Sheet rs = ws.getSheet(0);
				if (rs.getRows()<1){
					request.getSession().setAttribute("msg", "Excel中没有数据");
				}
				//短信类别
				String tasktype = map.get("smstype").toString();
				
				//最大发送量
				String maxnum = SysPara.getValue("dx_uni_num");
				
				//发送时间
				String fssj = map.get("fssj").toString();
				SMSInfo smsinfo = null;
				//是否立即发送 0 - 是
				String fsfs = map.get("fsfs").toString();
				// fsfs "0" means send now, and fssj is replaced by the current time in yyyy/MM/dd
				// HH:mm:ss. Deferred rows keep the client's fssj, which the Quartz branch parses
				// as yyyy-MM-dd HH:mm:ss.
				if (fsfs.equals("0")){
					Date dt = new Date();
					DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					fssj = df.format(dt);
				}
				String phone = "";
				String mes = "";
				String name = "";
				String tablename = "";
				// Starts at 1 so the header row is skipped.
				for (int i = 1 ; i < rs.getRows();i++){
					smsinfo = new SMSInfo();
					//各类账号信息
					smsinfo.setAccountid_uni(map_uni.get("accountid").toString());
					smsinfo.setAccountid_mob(map_mob.get("accountid").toString());
					smsinfo.setAccountid_tel(map_tel.get("accountid").toString());
					smsinfo.setSender_uni(map_uni.get("account").toString());
					smsinfo.setSender_mob(map_mob.get("account").toString());
					smsinfo.setSender_tel(map_tel.get("account").toString());
					//创建人
					smsinfo.setCreator(yhid);
					//短信业务码
					smsinfo.setTaskType(tasktype);
					//短信发送时间
					smsinfo.setSubmit_Time(fssj);
					//messageID
					smsinfo.setTaskID();
					
					phone = rs.getCell(0, i).getContents();
					mes = rs.getCell(2, i).getContents();
					name = rs.getCell(1, i).getContents();

					// A blank phone cell is filled by looking up the name through sms.getPhone.
					if (phone==null||phone.trim().equals("")){
						phone = sms.getPhone(name);
					}
					// A row fails when the phone is still blank, the text is blank or the text is
					// longer than 500 characters, and its name is appended with a trailing comma.
					// Example: failing rows A and B give "A,B,".
					if (phone == null || phone.trim().equals("")|| mes==null || mes.trim().equals("") || mes.length()>500){
						error++;
						errorStr+=name+",";
					}else{
						smsinfo.setReceiver(phone);
						smsinfo.setMessage(mes);
						//执行发送
						map = sms.SMSSend(smsinfo);
						// Only rows where SMSSend returns "true" are counted in c. A row it
						// rejects is counted neither as success nor as error. Example: 10 rows
						// with 7 sent, 2 invalid and 1 rejected give 成功发送[7]条，失败[2]条.
						if (map.get("result").toString().equals("true")){
							//是否立即发送
							if (fsfs.equals("0")){
								//发送单条
								TaskSMS task = new TaskSMS();
								task.setSms(smsinfo);
								Thread thread = new Thread(task);
								//开始发送短信
								thread.start();
							}else{
								//稍后发送
								if (SysPara.getValue("dx_task_type").equals("2")){
									QuartzApi qa = new QuartzApi();
									Map m = new HashMap();
									//加入任务ID
									m.put("taskid", smsinfo.getTaskID());
									SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									qa.addSimpJobOnce(df.parse(smsinfo.getSubmit_Time()), TaskSMSInvalidate.class, m, false, "task_sms-"+smsinfo.getTaskID());
								}
							}
							c++;
						}
					}
				}
				map.put("msg_xq", "成功发送[" + c + "]条，失败[" + error + "]条" + (error > 0 ? "，失败名单：" + errorStr : ""));
			}catch(Exception e){
				//逐行发送出错时直接返回当前结果
				map.put("result", false);
				// An exception stops the loop at the current row. Rows already sent stay sent, and
				// the counts reached so far are reported.
				map.put("msg_xq", "发送中断，已成功发送[" + c + "]条，失败[" + error + "]条");
				e.printStackTrace();
			}finally{
				//释放占用服务器资源
				if (ws != null){
					// The workbook, the stream and the uploaded file are released whether or not
					// the loop finished.
					ws.close();
				}
				in.close();
				file.delete();
			}
		}catch(Exception e){
			
			// Errors outside the row loop, such as a failed upload, set result false without a
			// msg.
			map.put("result", false);
			e.printStackTrace();
		}
		return new ModelAndView("jsonView",map);
	}
	
	
	/**
	 * Replies to one incoming number, choosing a single carrier account from the number instead of
	 * loading all three.
	 */
	@RequestMapping(params="method=sendHFSMS")
	public ModelAndView sendHFSMS(HttpServletRequest request){
		Map map = RequestUtil.getMap(request);
		String yhid = map.get("yhid").toString();
		try{
			SMS dao = new SMS();
			//是否启用短信发送功能
			if (!dao.isSend()){
				map.put("result", false);
				return new ModelAndView("jsonView",map);
			}
			SMSInfo sms = new SMSInfo();
			
			//获取短信账号
			String type_mobile = "";
			Map tmap = new Wh().checkSmsSendPhone(map.get("user_number").toString());
			// Nothing is sent unless ifsend is "1". Company "0", "1" and "2" map to uni, mob and
			// tel; any other value leaves type_mobile empty for the account lookup.
			if (tmap.get("ifsend").toString().equals("1")){
				if (tmap.get("company").toString().equals("0")){
					type_mobile="uni";
				}else if (tmap.get("company").toString().equals("1")){
					type_mobile="mob";
				}else if(tmap.get("company").toString().equals("2")){
					type_mobile="tel";
				}
				
				Map accountMap = dao.getSendAccount(yhid, type_mobile);
				if (accountMap.get("error")!=null&&!accountMap.get("error").toString().trim().equals("")){
					map.put("result", false);
					map.put("msg", accountMap.get("error").toString());
					return new ModelAndView("jsonView",map);
				}
				
				//发送内容
				sms.setMessage(map.get("dynr").toString());
				//短信业务码
				sms.setTaskType("短信回复");  
				//messageID
				sms.setTaskID();
				
				// recvid must be an integer string. Otherwise parseInt throws and the request map
				// is returned without a result key.
				sms.setTaskid_recv(Integer.parseInt(map.get("recvid").toString()));
				//创建人
				sms.setCreator(yhid);
				//各类账号信息
				if (type_mobile.equals("uni")){
					sms.setAccountid_uni(accountMap.get("accountid").toString());
					sms.setSender_uni(accountMap.get("account").toString());
				}else if (type_mobile.equals("mob")){
					sms.setAccountid_mob(accountMap.get("accountid").toString());
					sms.setSender_mob(accountMap.get("account").toString());
				}else if (type_mobile.equals("tel")){
					sms.setAccountid_tel(accountMap.get("accountid").toString());
					sms.setSender_tel(accountMap.get("account").toString());
				}
				//接收号码
				sms.setReceiver(map.get("user_number").toString());
				//发送时间
				Date dt = new Date();
				// A reply always goes out immediately with the current time; this handler has no
				// scheduling branch.
				DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				sms.setSubmit_Time(df.format(dt));
				//短信发送
				map = dao.SMSSend(sms);
				if (map.get("result").toString().equals("true")){
					TaskSMS task = new TaskSMS();
					task.setSms(sms);
					Thread thread = new Thread(task);
					//开始发送短信
					thread.start();
				}
			}
			
		}catch(Exception e){
			// Failures are only printed, so the client receives whatever map held at that moment.
			e.printStackTrace();
		}
		return new ModelAndView("jsonView",map);
	}
	
	/**
	 * 已发短信查询列表
	 * @param request
	 * @return
	 */
	@RequestMapping(params="method=getSMSResultList")
	public ModelAndView getSMSResultList(HttpServletRequest request){
		Map map = RequestUtil.getMap(request);
		SMS sms = new SMS();
		// The SMS result is read at gridData.table_list, where "data" holds a list of row maps and
		// "page" holds paging data.
		map = sms.getSMSResultList(map);
		//处理数据
		try{
			ArrayList list = (ArrayList)((Map)((Map)map.get("gridData")).get("table_list")).get("data");
			if (list.size()>0){
				Map pagemap = (Map)((Map)((Map)map.get("gridData")).get("table_list")).get("page");
				Map maptemp = null;
				for (int i = 0 ; i < list.size();i++){
					maptemp = (Map)list.get(i);
					// The full text is kept under "mes", and "message" is cut to 15 characters
					// plus "......". Example: a 20-character text shows its first 15.
					maptemp.put("mes", maptemp.get("message"));
					if (maptemp.get("message").toString().length()>15){
						maptemp.put("message", maptemp.get("message").toString().substring(0,15)+"......");
					}
					list.set(i,maptemp);
				}
				// gridData is rebuilt with only table_list, which holds data and page, so any
				// other keys inside the old gridData are dropped.
				Map mapdata = new HashMap();
				mapdata.put("data", list);
				Map maptab = new HashMap();
				mapdata.put("page", pagemap);
				maptab.put("table_list",mapdata);
				map.put("gridData", maptab);
			}
		}catch(Exception e){
			
		}
		return new ModelAndView("jsonView",map);
	}
	
	@RequestMapping(params="method=getSMSSendDeil")
	public ModelAndView getSMSSendDeil(HttpServletRequest request){
		Map map = RequestUtil.getMap(request);
		SMS sms = new SMS();
		map = sms.getSMSSendDeil(map.get("taskid").toString());
		return new ModelAndView("jsonView",map);
	}
	
	/**
	 * 短信发送后的发送结果
	 * @param request
	 * @return
	 */
	@RequestMapping(params="method=sendResult")
	public ModelAndView getSMSResult(HttpServletRequest request){
		SMS sms = new SMS();
		Map map = RequestUtil.getMap(request);
		map = sms.getSMSResult(map);
		return new ModelAndView("jsonView",map);
	}
	
	/**
	 * 查询短信上行
	 * @param request
	 * @return
	 */
	@RequestMapping(params="method=getSMSUplinkUn")
	public ModelAndView getSMSUplinkUn(HttpServletRequest request){
		Map map = RequestUtil.getMap(request);
		try{
			SMS sms = new SMS();
			map = sms.getSMSUplinkUn(map);
			// Rows without message_content are left untouched. Other rows get the full text in
			// "message", the content cut to 30 characters, and "xm" from sms.getName of
			// user_number.
			ArrayList list = (ArrayList)((Map)((Map)map.get("gridData")).get("table_list")).get("data");
			if (list.size()>0){
				Map pagemap = (Map)((Map)((Map)map.get("gridData")).get("table_list")).get("page");
				Map maptemp = null;
				for (int i = 0 ; i < list.size();i++){
					maptemp = (Map)list.get(i);
					if (maptemp.get("message_content") != null){
						maptemp.put("message", maptemp.get("message_content"));
						if (maptemp.get("message_content").toString().length()>30){
							maptemp.put("message_content", maptemp.get("message_content").toString().substring(0,30)+"......");
						}
						maptemp.put("xm", sms.getName(maptemp.get("user_number").toString()));
						list.set(i,maptemp);
					}
				}
				Map mapdata = new HashMap();
				mapdata.put("data", list);
				Map maptab = new HashMap();
				mapdata.put("page", pagemap);
				maptab.put("table_list",mapdata);
				map.put("gridData", maptab);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return new ModelAndView("jsonView",map);
	}
	
	/**
	 * 删除发送
	 * @param request
	 * @return
	 */
	@RequestMapping(params="method=deleteSend")
	public ModelAndView deleteSend(HttpServletRequest request){
		Map map = RequestUtil.getMap(request);
		SMS sms = new SMS();
		map = sms.deleteSend(map);
		return new ModelAndView("jsonView",map);
	}
	
	@RequestMapping(params="method=deleteUplink")
	public ModelAndView deleteUplink(HttpServletRequest request){
		Map map = RequestUtil.getMap(request);
		SMS sms = new SMS();
		map = sms.deleteUplink(map);
		return new ModelAndView("jsonView",map);
	}
	
	/**
	 * 查询短信上行
	 * @param request
	 * @return
	 */
	@RequestMapping(params="method=getSMSUplinkUnDemo")
	public ModelAndView getSMSUplinkUnDemo(HttpServletRequest request){
		// Same reshaping as getSMSUplinkUn but cut at 10 characters, with no null check and no
		// catch, so any exception leaves the method.
		SMS sms = new SMS();
		Map map = RequestUtil.getMap(request);
		map = sms.getSMSUplinkUn(map);
		ArrayList list = (ArrayList)((Map)((Map)map.get("gridData")).get("table_list")).get("data");
		if (list.size()>0){
			Map pagemap = (Map)((Map)((Map)map.get("gridData")).get("table_list")).get("page");
			Map maptemp = null;
			for (int i = 0 ; i < list.size();i++){
				maptemp = (Map)list.get(i);
				maptemp.put("message", maptemp.get("message_content"));
				if (maptemp.get("message_content").toString().length()>10){
					maptemp.put("message_content", maptemp.get("message_content").toString().substring(0,10)+"......");
				}
				maptemp.put("xm", sms.getName(maptemp.get("user_number").toString()));
				list.set(i,maptemp);
			}
			Map mapdata = new HashMap();
			mapdata.put("data", list);
			Map maptab = new HashMap();
			mapdata.put("page", pagemap);
			maptab.put("table_list",mapdata);
			map.put("gridData", maptab);
		}
		return new ModelAndView("jsonView",map);
	}
	/**
	 * 短信上行详细
	 * @param request
	 * @return
	 */
	
	@RequestMapping(params="method=getSmsUplinkById")
	public ModelAndView getSmsUplinkById(HttpServletRequest request){
		SMS sms = new SMS();
		// The id is cast to String, and the model is rendered by a JSP view rather than jsonView.
		Map map = sms.getSMSUplink((String)RequestUtil.getMap(request).get("id"));
		return new ModelAndView("/sms/smsUplink_Detail.jsp",map);
	}
	
	/**
	 * 短信上行详细
	 * @param request
	 * @return
	 */
	
	@RequestMapping(params="method=getSmsUplinkByIdDemo")
	public ModelAndView getSmsUplinkByIdDemo(HttpServletRequest request){
		SMS sms = new SMS();
		Map map = sms.getSMSUplink((String)RequestUtil.getMap(request).get("id"));
		return new ModelAndView("/demo/smsUplink_Detail.jsp",map);
	}
	
	
	@RequestMapping(params="method=getSmsUpSearchById")
	public ModelAndView getSmsUpSearchById(HttpServletRequest request){
		SMS sms = new SMS();
		Map map = sms.getSMSUplink((String)RequestUtil.getMap(request).get("id"));
		return new ModelAndView("jsonView",map);
	}
	
	@RequestMapping(params="method=getMTSMSUplink")
	public ModelAndView getMTSMSUplink(HttpServletRequest request){
		DXT_MO taskup = new DXT_MO();
		// The three settings are read from SysPara for each request and given to DXT_MO before its
		// thread starts.
		taskup.setUrl(SysPara.getValue("dx_dxt_hfxx_Recurl"));
		taskup.setSpid(SysPara.getValue("dx_dxt_spcorpid"));
		taskup.setPwd(SysPara.getValue("dx_dxt_sploginpwd"));
		Thread thread = new Thread(taskup);
		//开始获取短信上行
		thread.start();
		// Returns at once with a null model; the thread's outcome is not reported to the client.
		return new ModelAndView("jsonView",null);
	}
	
	@RequestMapping(params="method=getSMSSendState")
	public ModelAndView getSMSSendState(HttpServletRequest request){
		Map map = RequestUtil.getMap(request);
		SMS sms = new SMS();
		// id, type_mobile and send_type are all required, because toString on a missing value
		// throws.
		map = sms.getSMSSendState(map.get("id").toString(),map.get("type_mobile").toString(),map.get("send_type").toString());
		return new ModelAndView("jsonView",map);
	}
	
	
	@RequestMapping(params="method=list")
	public ModelAndView list(HttpServletRequest request){
		SMS sms = new SMS();
		// Passes the whole request map to the matching SMS method and renders its map unchanged,
		// as do the category handlers below.
		return new ModelAndView("jsonView",sms.list(RequestUtil.getMap(request)));
	}
	@RequestMapping(params="method=dxlblist")
	public ModelAndView dxlblist(HttpServletRequest request){
		SMS sms = new SMS();
		return new ModelAndView("jsonView",sms.dxlbList(RequestUtil.getMap(request)));
	}
	/**
	 * 根据短信类别ID查询出此类别详细信息
	 * @param request
	 * @return
	 */
	@RequestMapping(params="method=queryDxlb")
	public ModelAndView queryDxlb(HttpServletRequest request){
		SMS sms = new SMS();
		return new ModelAndView("jsonView",sms.queryDxlb(RequestUtil.getMap(request)));
	}
	/**
	 * 保存短信类别
	 * @param request
	 * @return
	 */
	@RequestMapping(params="method=saveDxlb")
	public ModelAndView saveDxlb(HttpServletRequest request){
		SMS sms = new SMS();
		return new ModelAndView("jsonView",sms.saveDxlb(RequestUtil.getMap(request)));
	}
	/**
	 * 修改短信类别
	 * @param request
	 * @return
	 */
	@RequestMapping(params="method=updateDxlb")
	public ModelAndView updateDxlb(HttpServletRequest request){
		SMS sms = new SMS();
		return new ModelAndView("jsonView",sms.updateDxlb(RequestUtil.getMap(request)));
	}
	/**
	 * 删除短信类别
	 * @param request
	 * @return
	 */
	@RequestMapping(params="method=deleteDxlb")
	public ModelAndView deleteDxlb(HttpServletRequest request){
		SMS sms = new SMS();
		return new ModelAndView("jsonView",sms.deleteDxlb(RequestUtil.getMap(request)));
	}
	/**
	 * 显示启用
	 * @param request
	 * @return
	 */
	@RequestMapping(params="method=showDxlb")
	public ModelAndView showDxlb(HttpServletRequest request){
		// Like the other category handlers, adds no checks of its own, so validation rests with
		// SMS.showDxlb.
		SMS sms = new SMS();
		return new ModelAndView("jsonView",sms.showDxlb(RequestUtil.getMap(request)));
	}
}
