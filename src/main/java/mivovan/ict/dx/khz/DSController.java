/*
 * Routes requests on /dx/khz_ds.do by their "method" parameter to matching DS operations. Each
 * handler copies the request parameters into a map with RequestUtil and creates a new DS to run
 * the call. It then returns the result map to the "jsonView" view, or for getmyds puts the tree
 * list into the model and returns a JSP path.
 */
package mivovan.ict.dx.khz;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

import mivovan.ict.util.RequestUtil;

@Controller
@RequestMapping("/dx/khz_ds.do")
public class DSController {
	
	/**
	 * Holds the DS made by the most recent request; every handler assigns a new one before using
	 * it.
	 */
	DS ds = null;
	
	/**
	 * 地市添加
	 * @param request{yhid,sjid,mc,bz}
	 * @return
	 */
	@RequestMapping(params={"method=dsinsert"})
	public ModelAndView dsInsert(HttpServletRequest request){
		Map map = RequestUtil.getMap(request);
		// A fresh DS per request gives each call its own result holder.
		ds = new DS();
		map = ds.dsInsert(map);
		return new ModelAndView("jsonView",map);
	}
	
	/**
	 * 地市修改
	 * @param request{dsid,_sjid,mc,bz}
	 * @return
	 */
	@RequestMapping(params={"method=dsedit"})
	public ModelAndView dsEdit(HttpServletRequest request){
		Map map = RequestUtil.getMap(request);
		ds = new DS();
		map = ds.dsEdit(map);
		return new ModelAndView("jsonView",map);
	}
	
	/**
	 * 删除地市，判断该地市下是否有下级地市，有则不能删除，并提示用户。
	 * @param request{ds_dsid(要删除的地市ID)}
	 * @return
	 */
	@RequestMapping(params={"method=dsdel"})
	public ModelAndView dsDel(HttpServletRequest request){
		Map map = RequestUtil.getMap(request);
		ds = new DS();
		map = ds.dsDel(map);
		return new ModelAndView("jsonView",map);
	}
	
	/**
	 * 主页上得到的地市树,树形控件用的数据
	 * @param request{yhid} 得到哪个用户的地市树
	 */
	@RequestMapping(params={"method=getmyds"})
	public String  getMyDS(HttpServletRequest request,ModelMap map){		
		Map _map = RequestUtil.getMap(request);		
		ds = new DS();
		map.addAttribute("ds_list", ds.getMyDS(_map));
		
		// Any "tree" parameter, whatever its value, selects the checkbox tree page.
		if(_map.get("tree")!=null){
			return "/dx/khz/ds/ds_organize_check.jsp";
		}
		return "/dx/khz/ds/ds_organize.jsp";//客户资源模块主页上,通用用
		
	}
	
	/**
	 * 设置页面（地市列表）
	 * @param request
	 * @return
	 */
	@RequestMapping(params={"method=getdslist"})
	public ModelAndView getDSList(HttpServletRequest request){		
		Map map = RequestUtil.getMap(request);		
		ds = new DS();
		map = ds.getDSList(map);
		return new ModelAndView("jsonView",map);
	}
	
	/**
	 * 设置页面（地市弹出框内列表）
	 * @param request
	 * @return
	 */
	@RequestMapping(params={"method=getdsbysjid"})
	public ModelAndView getDSBySJID(HttpServletRequest request){		
		Map map = RequestUtil.getMap(request);		
		ds = new DS();
		map = ds.getDSBySJID(map);
		return new ModelAndView("jsonView",map);
	}
	
	/**
	 * 得到某个地市信息
	 * @param request{dsid(要得到的地市ID)}
	 * @return
	 */
	@RequestMapping(params={"method=getdsdetail"})
	public ModelAndView getDSDetail(HttpServletRequest request){		
		Map map = RequestUtil.getMap(request);		
		ds = new DS();
		// "dsid" must be present; without it, toString on null throws before DS is called.
		map = ds.getDSDetail(map.get("dsid").toString());
		return new ModelAndView("jsonView",map);
	}
}
