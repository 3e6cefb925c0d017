/*
 * Handles the combined-application short-message endpoints under /dx/adv.do, choosing the handler
 * by the "method" parameter; most handlers hand the request map or an advid to a new Adv and
 * return its result through "jsonView". advSMSSend carries the main flow. It checks that SMS
 * sending is enabled, builds an SMSInfo with a task id and creator, and chooses the sender
 * accounts. It joins the recipient lists, submits the message through Adv.advSMSSend, and only on
 * a "true" result starts an AdvTaskSMS on a new thread with the same SMSInfo. getAdvSendList
 * shortens long message texts before the list is shown.
 */
package mivovan.ict.dx.adv;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

import mivovan.ict.dx.sms.SMS;
import mivovan.ict.dx.sms.SMSInfo;
import mivovan.ict.util.RequestUtil;
import mivovan.ict.util.SysPara;

/**
 * 综合应用Controller
 */
@Controller
@RequestMapping("/dx/adv.do")
public class AdvController 
{
	/**
	 * 综合应用保存到草稿
	 * @param request
	 * @return ModelAndView(jsonView)
	 * @throws UnsupportedEncodingException
	 */
	@RequestMapping(params="method=saveadv")
	public ModelAndView saveAdv(HttpServletRequest request) throws UnsupportedEncodingException
	{
		Adv adv=new Adv();
		return new ModelAndView("jsonView",adv.saveAdv(RequestUtil.getMap(request)));
	}
	
	/**
	 * 编辑已存在的草稿
	 * @param request
	 * @return ModelAndView(jsonView)
	 * @throws UnsupportedEncodingException
	 */
	@RequestMapping(params="method=editadv")
	public ModelAndView editAdv(HttpServletRequest request) throws UnsupportedEncodingException
	{
		Adv adv=new Adv();
		return new ModelAndView("jsonView",adv.editAdv(RequestUtil.getMap(request)));
	}
	
	/**
	 * 删除短信草稿
	 * @param request
	 * @return ModelAndView(jsonView)
	 * @throws UnsupportedEncodingException
	 */
	@RequestMapping(params="method=deladv")
	public ModelAndView delAdv(HttpServletRequest request) throws UnsupportedEncodingException
	{
		Adv adv=new Adv();
		return new ModelAndView("jsonView",adv.delAdv(RequestUtil.getMap(request)));
	}
	
	/**
	 * 获取指定的短信草稿
	 * @param request
	 * @return ModelAndView(jsonView)
	 */
	@RequestMapping(params="method=getadv")
	public ModelAndView getAdv(HttpServletRequest request) throws UnsupportedEncodingException
	{
		Adv adv=new Adv();
		// A missing advid is passed on as null rather than failing here.
		return new ModelAndView("jsonView",adv.getAdv((String)RequestUtil.getMap(request).get("advid")));
	}
	
	/**
	 * 获取短信草稿列表
	 * @param request
	 * @return ModelAndView(jsonView)
	 * @throws UnsupportedEncodingException
	 */
	@RequestMapping(params="method=getadvlist")
	public ModelAndView getAdvList(HttpServletRequest request) throws UnsupportedEncodingException
	{
		Adv adv=new Adv();
		return new ModelAndView("jsonView",adv.getAdvList(RequestUtil.getMap(request)));
	}
	
	/**
	 * 获取指定短信草稿的对应短信内容
	 * @param request
	 * @return ModelAndView(jsonView)
	 * @throws UnsupportedEncodingException
	 */
	@RequestMapping(params="method=getadvContent")
	public ModelAndView getadvContent(HttpServletRequest request) throws UnsupportedEncodingException
	{
		Adv adv=new Adv();
		return new ModelAndView("jsonView",adv.getadvContent((String)RequestUtil.getMap(request).get("advid")));
	}
	
	/**
	 * 综合应用短信发送
	 * @param request
	 * @return ModelAndView(jsonView)
	 * @throws UnsupportedEncodingException
	 */
	@RequestMapping(params="method=advsmssend")
	public ModelAndView advSMSSend(HttpServletRequest request) throws UnsupportedEncodingException
	{
		// These three lookups sit outside the try block, so a missing yhid, advid or votetype
		// throws out of the handler instead of producing a JSON failure.
		Map map=RequestUtil.getMap(request);
		
		String yhid=map.get("yhid").toString();//指定的发送用户
		
		String advid=map.get("advid").toString();
		
		/* 
		 * 投票类型，“1”为纯投票。
		 * 若为纯投票则使用系统母账号发送短信，因此使用“sp”作为发送账号类型
		 */		
		String votetype=map.get("votetype").toString();		
				 
		Adv adv=new Adv();
		SMS dao=new SMS();
		
		try 
		{
			//首先判定短信网关是否启用
			if(!dao.isSend())
			{
				map.put("result", false);
				map.put("msg", "未启用短信发送功能");
				return new ModelAndView("jsonView",map);
			}
			
			// This single SMSInfo is filled in step by step and later shared with the background
			// task.
			SMSInfo sms=new SMSInfo();
			
			//设置TaskID
			sms.setTaskID();					
			//设置发送人账号
			sms.setCreator(yhid);			 
			
			//纯投票调用接口进行短信发送			
			if(votetype.equals("1"))
			{			
				//获取区分值
				Map map_value=adv.getAdvKV(advid);
				// A null or blank key value aborts the send; otherwise it is trimmed and appended
				// to each of the three configured sender prefixes. No account ids are set in this
				// branch.
				if(map_value.get("key_value")==null || map_value.get("key_value").toString().trim().equals(""))
				{
					map.put("result", false);
					map.put("msg", "获取综合应用时区分值出现异常");
					return new ModelAndView("jsonView",map);	
				}
				String kz_v=map_value.get("key_value").toString().trim();
				
				//设置参数中默认设置的参数
				sms.setSender_uni(SysPara.getValue("dx_uni_sp")+kz_v);
				sms.setSender_mob(SysPara.getValue("dx_moi_sp")+kz_v);
				sms.setSender_tel(SysPara.getValue("dx_tel_sp")+kz_v);				
			}
			//其他类型使用指定用户的三网账户发送
			else
			{				
				// The uni, mob and tel accounts are looked up in that order, and the first
				// non-blank "error" stops the send with that error text as the message. If
				// "accountid" or "account" is missing in any of them, the NullPointerException is
				// caught below as a generic failure.
				Map map_uni=dao.getSendAccount(yhid, "uni");
				if(map_uni.get("error")!=null && !map_uni.get("error").toString().trim().equals(""))
				{
					map.put("result", false);
					map.put("msg", map_uni.get("error").toString());
					return new ModelAndView("jsonView",map);
				}
				
				Map map_mob=dao.getSendAccount(yhid, "mob");
				if(map_mob.get("error")!=null && !map_mob.get("error").toString().trim().equals(""))
				{
					map.put("result", false);
					map.put("msg", map_mob.get("error").toString());
					return new ModelAndView("jsonView",map);
				}
				
				Map map_tel=dao.getSendAccount(yhid, "tel");
				if(map_tel.get("error")!=null && !map_tel.get("error").toString().trim().equals(""))
				{
					map.put("result", false);
					map.put("msg", map_tel.get("error").toString());
					return new ModelAndView("jsonView",map);
				}
				sms.setAccountid_uni(map_uni.get("accountid").toString());
				sms.setAccountid_mob(map_mob.get("accountid").toString());
				sms.setAccountid_tel(map_tel.get("accountid").toString());
				
				sms.setSender_uni(map_uni.get("account").toString());
				sms.setSender_mob(map_mob.get("account").toString());
				sms.setSender_tel(map_tel.get("account").toString());
			}
			
//			短信内容
			sms.setMessage(map.get("dynr").toString());
			
//			登记发送任务使用的收件人列表
			StringBuffer sendto=new StringBuffer();			
			
//			1)政治面貌短信发送列表
			String zzml=(String)map.get("fsfw_zzml");
			if(zzml!=null && !zzml.trim().equals(""))
			{
				sendto.append(zzml);
			}
			
//			2)个人通讯录
			String grtxl=(String)map.get("pritxl");
			if(grtxl!=null && !grtxl.trim().equals(""))
			{
				if(!sendto.toString().trim().equals(""))
				{
					sendto.append(",");
				}
				sendto.append(grtxl);
			}
			
//			3)公共通讯录
			String ggtxl=(String)map.get("pubtxl");
			if(ggtxl!=null && !ggtxl.trim().equals(""))
			{
				if(!sendto.toString().trim().equals(""))
				{
					sendto.append(",");
				}
				sendto.append(ggtxl);
			}
			
//			4)手工输入
			if(map.get("srhm")!=null && !map.get("srhm").toString().trim().equals(""))
			{
				if(!sendto.toString().trim().equals(""))
				{
					sendto.append(",");
				}
				sendto.append(map.get("srhm").toString());
			}
			
//			登记发送任务使用的收件人列表
			sms.setReceiver(sendto.toString());
			
			//向短信网关发送短信
			map=adv.advSMSSend(sms,map.get("advid").toString());
			
			// The value is compared as text, so both Boolean true and the string "true" start the
			// task.
			if(map.get("result").toString().equals("true"))
			{
				AdvTaskSMS task=new AdvTaskSMS();
				task.setSms(sms);
				task.setAdvid(advid);
				// The handler returns without waiting for the thread, so nothing that happens in
				// the background task changes this response.
				Thread thread=new Thread(task);
				thread.start();				
			}
			
		} 
		catch (Exception e) 
		{
			// Every exception inside the try ends here with result false added to whatever map is
			// current; the stack trace is only printed.
			map.put("result", false);
			map.put("msg", "发送失败");
			e.printStackTrace();
		}
		
		return new ModelAndView("jsonView",map);
	}
	
	/**
	 * 获取综合应用的短信发送列表
	 * @param request
	 * @return ModelAndView(jsonView)
	 * @throws UnsupportedEncodingException
	 */
	@RequestMapping(params="method=getadvsendlist")
	public ModelAndView getAdvSendList(HttpServletRequest request) throws UnsupportedEncodingException	
	{
		Adv adv=new Adv();
		Map map = adv.getAdvSendList(RequestUtil.getMap(request));
		
		// The result must contain gridData, then table_list, then an ArrayList under data.
		// Otherwise a cast or null error escapes, since this handler has no try block.
		ArrayList list=(ArrayList)((Map)((Map)map.get("gridData")).get("table_list")).get("data");
		
		if(list.size()>0)
		{
			Map pagemap=(Map)((Map)((Map)map.get("gridData")).get("table_list")).get("page");
			
			Map maptemp=null;
			
			for(int i=0;i<list.size();i++)
			{
				maptemp=(Map)list.get(i);
				if(maptemp.get("message")!=null)
				{
					//List页面展示的短信内容简化显示
					maptemp.put("message", maptemp.get("message"));
					// Texts longer than 45 characters keep their first 45 characters plus six
					// dots, so a 60-character message shows 45 characters followed by "......".
					if(maptemp.get("message").toString().length()>45)
					{
						maptemp.put("message",maptemp.get("message").toString().substring(0, 45)+"......");	
					}				
					list.set(i, maptemp);
				}				
			}
			
			// gridData is rebuilt with only table_list holding data and page, so any other keys in
			// the old gridData or table_list are dropped.
			Map mapdata=new HashMap();
			mapdata.put("data", list);
			
			Map maptab=new HashMap();
			mapdata.put("page", pagemap);
			
			maptab.put("table_list", mapdata);
			map.put("gridData", maptab);
		}
			
		return new ModelAndView("jsonView",map);
	}
	
	/**
	 * 获取投票结果
	 * @param request
	 * @return ModelAndView(jsonView)
	 * @throws UnsupportedEncodingException	 
	 */
	@RequestMapping(params="method=getadvvoteresult")
	public ModelAndView getAdvVoteResult(HttpServletRequest request) throws UnsupportedEncodingException	 
	{
		Adv adv=new Adv();
		// A missing advid throws a NullPointerException from toString.
		return new ModelAndView("jsonView",adv.getAdvVoteResult(((String)RequestUtil.getMap(request).get("advid")).toString()));		
	}
	
	/**
	 * 获取调查问卷结果
	 * @param request
	 * @return ModelAndView(jsonView)
	 * @throws UnsupportedEncodingException
	 */
	@RequestMapping(params="method=getadvsurveyresult")
	public ModelAndView getAdvSurveyResult(HttpServletRequest request) throws UnsupportedEncodingException
	{
		Adv adv=new Adv();
		return new ModelAndView("jsonView",adv.getAdvSurveyResult(RequestUtil.getMap(request)));
	}
	
	/**
	 * 获取指定短信的详细发送信息列表
	 * @param request
	 * @return ModelAndView(jsonView)
	 * @throws UnsupportedEncodingException
	 */
	@RequestMapping(params="method=getSendDeil")
	public ModelAndView getSendDeil(HttpServletRequest request) throws UnsupportedEncodingException
	{
		Map map=RequestUtil.getMap(request);
		Adv adv=new Adv();
		// The reply holds only Adv's detail for the task id; the request parameters are not echoed
		// back.
		map=adv.getSendDeil(map.get("taskid").toString());
		return new ModelAndView("jsonView",map);
	}
}
