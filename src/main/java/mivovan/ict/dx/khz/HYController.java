/*
 * Spring MVC controller at /dx/khz_hy.do that picks a handler from the method request parameter.
 * Each handler turns the request parameters into a map with RequestUtil.getMap and passes it to a
 * new HY. Most handlers render the returned map through the "jsonView" view, while getmyhy
 * forwards to a JSP.
 */
package mivovan.ict.dx.khz;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

import mivovan.ict.util.RequestUtil;

/**
 * 行业Controller
 */
@Controller
@RequestMapping("/dx/khz_hy.do")
public class HYController {
	/**
	 * Every handler reassigns this field with a new HY, so each request gets its own result
	 * builder.
	 */
	HY hy=null;
	  @RequestMapping(params="method=hyinsert")
	  public ModelAndView hyInsert(HttpServletRequest request){
		  Map map=RequestUtil.getMap(request);
		  hy=new HY();
		  map=hy.hyInsert(map);
		  return new ModelAndView("jsonView",map);
	  }
	  
	  @RequestMapping(params="method=hyedit")
	  public ModelAndView hyEdit(HttpServletRequest request){
		  Map map=RequestUtil.getMap(request);
		  hy=new HY();
		  map=hy.hyEdit(map);
		  return new ModelAndView("jsonView",map);
	  }
	  
	  @RequestMapping(params="method=hydel")
	  public ModelAndView hyDel(HttpServletRequest request){
		  Map map=RequestUtil.getMap(request);
		  hy=new HY();
		  map=hy.hyDel(map);
		  return new ModelAndView("jsonView",map);
	  }
	  
	  @RequestMapping(params="method=getmyhy")
	  public String getMyHY(HttpServletRequest request, ModelMap map){
		Map _map = RequestUtil.getMap(request);
		hy=new HY();
		map.addAttribute("hy_list", hy.getMyHy(_map));
		// Any tree parameter, whatever its value, picks the check page; without it the plain
		// organize page is shown.
		if(_map.get("tree")!=null){
			return "/dx/khz/hy/hy_organize_check.jsp";
		}else{
			return "/dx/khz/hy/hy_organize.jsp";
		}
	  }
	  @RequestMapping(params="method=gethylist")
	  public ModelAndView getHYList(HttpServletRequest request){
		  Map map=RequestUtil.getMap(request);
		  hy=new HY();
		  map=hy.getHyList(map);
		  return new ModelAndView("jsonView",map);
	  }
	  
	  /**
		 * 根据上级行业ID获取下级行业
		 * @param request
		 * @return
		 */
		@RequestMapping(params="method=gethybysjid")
		public ModelAndView getHYBySJID(HttpServletRequest request){
			Map map=RequestUtil.getMap(request);
			hy=new HY();
			map=hy.getHYBySJID(map);
			return new ModelAndView("jsonView",map);
		}
		/**
		 * 获取行业明细
		 * @param request
		 * @return
		 */
		@RequestMapping(params="method=gethydetail")
		public ModelAndView getHYDetail(HttpServletRequest request){
			Map map=RequestUtil.getMap(request);
			hy=new HY();
			// hyid is required, because a missing value throws on toString before HY is reached.
			map=hy.getHYDetail(map.get("hyid").toString());
			return new ModelAndView("jsonView",map);
		}
}
