/*
 * Routes /sms/hfcl.do requests to SmsHfcl actions by the "method" request parameter. Each handler
 * builds a new SmsHfcl from the request's parameter map, calls the matching action, and renders
 * the returned map through the "jsonView" view.
 */
package mivovan.ict.dx.hfcl;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

import mivovan.ict.util.RequestUtil;

/**
 * <h3>功能描述:</h3>
 * <p>短信回复处理规则维护</p>
 */
@Controller
@RequestMapping("/sms/hfcl.do")
public class SmsHfclController {

	
	/**
	 * <p>[查询规则列表]</p>
	 * 
	 * @param request
	 * @return ModelAndView
	 */
	@RequestMapping(params = "method=listRule")
	public ModelAndView listRule(HttpServletRequest request) {
		// A fresh SmsHfcl per request keeps its map and jjd response from being shared between
		// requests.
		SmsHfcl smsYewu = new SmsHfcl(RequestUtil.getMap(request));
		return new ModelAndView("jsonView", smsYewu.listRule());
	}
	
	/**
	 * <p>[按条件查询规则列表]</p>
	 * 
	 * @param request
	 * @return ModelAndView
	 */
	@RequestMapping(params="method=queryRule")
	public ModelAndView queryRule(HttpServletRequest request){
		SmsHfcl smsYewu = new SmsHfcl(RequestUtil.getMap(request));
		return new ModelAndView("jsonView",smsYewu.queryRule());
	}
	
	/**
	 * <p>[新增规则配置]</p>
	 * 
	 * @param request
	 * @return ModelAndView
	 */
	@RequestMapping(params="method=saveRule")
	public ModelAndView saveRule(HttpServletRequest request){
		SmsHfcl smsYewu = new SmsHfcl(RequestUtil.getMap(request));
		// saveRule and updateRule can throw ServiceException, which leaves this handler without a
		// jsonView response.
		return new ModelAndView("jsonView", smsYewu.saveRule());
	}
	
	/**
	 * <p>[更新规则配置]</p>
	 * 
	 * @param request
	 * @return ModelAndView
	 */
	@RequestMapping(params="method=updateRule")
	public ModelAndView updateRule(HttpServletRequest request){
		SmsHfcl smsYewu = new SmsHfcl(RequestUtil.getMap(request));
		return new ModelAndView("jsonView",smsYewu.updateRule());
	}
	
	/**
	 * <p>[删除规则配置]</p>
	 * 
	 * @param request
	 * @return ModelAndView
	 */
	@RequestMapping(params="method=deleteRule")
	public ModelAndView deleteRule(HttpServletRequest request){
		SmsHfcl smsYewu = new SmsHfcl(RequestUtil.getMap(request));
		return new ModelAndView("jsonView",smsYewu.deleteRule());
	}
	
	/**
	 * <p>[显示明细信息]</p>
	 * 
	 * @param request
	 * @return ModelAndView
	 */
	@RequestMapping(params="method=showRule")
	public ModelAndView showRule(HttpServletRequest request){
		SmsHfcl smsYewu = new SmsHfcl(RequestUtil.getMap(request));
		return new ModelAndView("jsonView",smsYewu.showRule());
	}
	
	/**
	 * Tests a rule expression against sample text without touching the table.
	 */
	@RequestMapping(params="method=bds_test")
	public ModelAndView bds_test(HttpServletRequest request){
		SmsHfcl smsYewu = new SmsHfcl(RequestUtil.getMap(request));
		return new ModelAndView("jsonView",smsYewu.bds_test());
	}
}
