/*
 * Serves the short-message account endpoints under /dx/account.do, picking the handler by the
 * "method" request parameter. Each handler copies the request parameters into a Map with
 * RequestUtil.getMap, creates a new Account, passes the map or single values to it, and renders
 * whatever comes back through the "jsonView" view. Money fields cross a unit boundary here:
 * saveAccount and accountRecharge turn yuan typed on the page into fen (multiply by 100), while
 * init and getAccountRechargeHis turn stored fen back into yuan (divide by 100).
 */
package mivovan.ict.dx.account;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

import mivovan.ict.util.RequestUtil;

/**
 * 短信平台账户操作Controller
 */
@Controller
@RequestMapping("/dx/account.do")
public class AccountController
{
	/**
	 * Assigned only by init; every other handler works on its own local Account.
	 */
	Account account=null;
	
	/**
	 * 获取指定账户的所属下级账户
	 * @param request
	 * @return ModelAndView(jsonView)
	 * @throws UnsupportedEncodingException
	 */
	@RequestMapping(params="method=getAccounts")
	public ModelAndView getAccounts(HttpServletRequest request) throws UnsupportedEncodingException
	{
		Account account=new Account();		
		return new ModelAndView("jsonView",account.getAccounts(RequestUtil.getMap(request)));
	}
	
	/**
	 * 获取指定的account
	 * @param request
	 * @return ModelAndView(jsonView)
	 * @throws UnsupportedEncodingException
	 */
	@RequestMapping(params="method=getAccount")
	public ModelAndView getAccount(HttpServletRequest request) throws UnsupportedEncodingException
	{
		Map map=RequestUtil.getMap(request);
		Account account=new Account();
		// A request without "accountid" fails here with a NullPointerException from toString.
		return new ModelAndView("jsonView",account.getAccountByID(map.get("accountid").toString()));
	}
	
	/**
	 * 账户页面约展示时的默认加载方法，包含当前账户被分配的账户参数信息和相关参数
	 * @param request
	 * @return  ModelAndView(jsonView)
	 * @throws UnsupportedEncodingException
	 */
	@RequestMapping(params="method=init")
	public ModelAndView init(HttpServletRequest request) throws UnsupportedEncodingException
	{
		Map map=RequestUtil.getMap(request);
		
		this.account=new Account();
		
		// All four parameters must be present, or toString throws before any lookup is made.
		Map resmap=account.getMyAccount(map.get("lxid").toString(), 
										map.get("flag").toString(), 
										map.get("type_mobile").toString(), 
										map.get("type_channel").toString()); 
		// When no own account exists and the channel type is "sp", the reply carries only the
		// parent account found from the first three parameters. When no account exists for any
		// other channel type, the model is null.
		if(resmap==null && map.get("type_channel").toString().trim().equals("sp"))
		{
			resmap=new HashMap();
			resmap.put("parent_account", account.getAccount(map.get("lxid").toString(), 
												map.get("flag").toString(), 
												map.get("type_mobile").toString()));		
		}
		else
		{
			if(resmap!=null)
			{
				// The form data replaces the request map from here on; warnfee is stored in fen,
				// so 1500 is sent to the page as 15.0.
				map=(Map)resmap.get("formData");
				//余额预警由分转成元
				map.put("warnfee", Float.parseFloat(map.get("warnfee").toString())/100);
				resmap.put("formData", map);				
			}
		}
		return new ModelAndView("jsonView",resmap);
	}
	
	/**
	 * 保存新增或编辑的账户信息
	 * @param request
	 * @return ModelAndView(jsonView)
	 */
	@RequestMapping(params="method=saveAccount")
	public ModelAndView saveAccount(HttpServletRequest request)
	{
		Map map=RequestUtil.getMap(request);
		Account account=new Account();
		//余额预警由元转成分
		map.put("warnfee", Math.round(Double.parseDouble(map.get("warnfee").toString())*100));
		
		//验证accountid是否存在值判断是新增或是编辑
		if(!map.get("accountid").toString().trim().equals(""))
		{
			// Any non-blank accountid selects editing; a blank one creates a new account, and a
			// missing one throws before either branch.
			return new ModelAndView("jsonView",account.editAccount(map));
		}
		else
		{
			return new ModelAndView("jsonView",account.saveAccount(map));
		}
	}
	
	/**
	 * 删除指定的短信账户
	 * @param request
	 * @return ModelAndView(jsonView)
	 */
	@RequestMapping(params="method=delAccount")
	public ModelAndView delAccount(HttpServletRequest request)
	{
		Map map=RequestUtil.getMap(request);
		Account account=new Account();
		return new ModelAndView("jsonView",account.delAccount(map));
	}
	
	/**
	 * 账户充值
	 * @param request
	 * @return ModelAndView(jsonView)
	 */
	@RequestMapping(params="method=accountRecharge")
	public ModelAndView accountRecharge(HttpServletRequest request)
	{
		Map map=RequestUtil.getMap(request);
		//充值由元转成分
		map.put("jine", Integer.parseInt(map.get("jine").toString())*100);
		Account account=new Account();
		return new ModelAndView("jsonView",account.accountRecharge(map));
	}
	
	/**
	 * 获取短信账户的充值历史
	 * @param request
	 * @return ModelAndView(jsonView)
	 */
	@RequestMapping(params="method=getAccountRechargeHis")
	public ModelAndView getAccountRechargeHis(HttpServletRequest request)
	{
		Map map=RequestUtil.getMap(request);
		
		Account account=new Account();
		
		Map tempmap=account.getRechargeList(map);
		
		// The balance is read in fen and then overwritten in place with its yuan value, so 12345
		// ends up as 123.45.
		tempmap.put("balance",account.getAccountBalance(map.get("accountid").toString()));
		
		//余额由分转成元
		tempmap.put("balance", Double.parseDouble(tempmap.get("balance").toString())/100);
		
		// The zhid parameter is echoed back unchanged for the page.
		tempmap.put("zhid", map.get("zhid"));
				
		return new ModelAndView("jsonView",tempmap);
	}
}
