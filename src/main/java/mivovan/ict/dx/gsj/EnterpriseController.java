/*
 * Maps two request variants on one path, chosen by the method parameter, to Enterprise. Each
 * variant uses a new Enterprise and renders the returned map through the "jsonView" view.
 */
package mivovan.ict.dx.gsj;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

import mivovan.ict.util.RequestUtil;

@Controller
@RequestMapping("/dx/enterprise.do")
public class EnterpriseController {
	@RequestMapping(params = "method=getenterpriselist")
	public ModelAndView getEnterpriseList(HttpServletRequest request) throws UnsupportedEncodingException {
		Enterprise ent = new Enterprise();
		return new ModelAndView("jsonView",ent.getEnterpriseList(RequestUtil.getMap(request)));
	}
	@RequestMapping(params = "method=getenterprise")
	public ModelAndView getEnterprise(HttpServletRequest request) throws UnsupportedEncodingException {
		Map map=RequestUtil.getMap(request);
		Enterprise ent = new Enterprise();
		// If the request map has no regno entry, toString on null throws NullPointerException
		// before the lookup runs.
		return new ModelAndView("jsonView",ent.getEnterprise(map.get("regno").toString()));
	}
}
