/*
 * Spring MVC handlers under /dx/ab/default.do, selected by the method request parameter, that fill
 * the model for the address-book and organisation tree pages. Each handler takes the user id from
 * the request attribute yhid and passes it to Ab or OrgTree. The resulting lists go into the
 * model, which is rendered by tree.jsp, depTree.jsp or jsonView.
 */
package mivovan.ict.dx.org;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

import mivovan.ict.util.RequestUtil;

/**
 * 组织机构管理页面控制器
 * 
 */

@Controller
@RequestMapping(value="/dx/ab/default.do")
public class DxOrgController {
	/**
	 * 加载信息列表树
	 * @param request
	 * @param map
	 * @return
	 */
	@RequestMapping(params={"method=query_pub_tree"})
	public String query_pub_tree(HttpServletRequest request, ModelMap map) {
		// The model map is handed to Ab, which keeps a reference to it.
		Ab ab=new Ab(map);
		String show=request.getParameter("show")==null?"":request.getParameter("show");
		// show is checked for "zb" and "yh" independently. For example, show=zb,yh adds both
		// zb_list and yh_list, and an absent show adds neither.
		if(show.indexOf("zb") >=0){
			map.addAttribute("zb_list", ab.getPubZBTree(request.getAttribute("yhid").toString()));
		}
		if(show.indexOf("yh") >=0){
			map.addAttribute("yh_list", ab.getPubTree(request.getAttribute("yhid").toString()));
		}
		return "/org/organize/tree.jsp";
	}
	
	@RequestMapping(params={"method=query_pri_tree"})
	public String query_pri_tree(HttpServletRequest request, ModelMap map) {
		Ab ab=new Ab(map);
		
		map.addAttribute("yh_list", ab.getPriTree(request.getAttribute("yhid").toString()));
		return "/org/organize/tree.jsp";
	}
	
	/**
	 * 查询客户的族、行业、人员类别等
	 * @param request
	 * @param map
	 * @return
	 */
	@RequestMapping(params={"method=query_pri_tree2"})
	public ModelAndView query_pri_tree2(HttpServletRequest request, ModelMap map) {
		 // Ab is built before yhid is added below, so its yhid field holds whatever the map had at
		 // this point. getKhTree reads yhid from the map at call time instead.
		 Ab ab=new Ab(map);

		 // These attributes must be added before getKhTree runs, because Ab reads dsstr, hystr,
		 // lbstr, khstr and yhid from this same map.
		 map.addAttribute("dsstr", request.getParameter("dsstr"));
		 map.addAttribute("hystr",request.getParameter("hystr"));
		 map.addAttribute("lbstr", request.getParameter("lbstr"));
		 map.addAttribute("khstr",request.getParameter("khstr"));
		 map.addAttribute("org_yhid",request.getAttribute("yhid"));
		 map.addAttribute("yhid",request.getAttribute("yhid"));
		
		 map.addAttribute("g_all_list", ab.getKhTree(map));
		// The whole model is passed to the view, including the echoed filter strings and both user
		// id entries.
		return  new ModelAndView("jsonView",map);
	}
	
	/**
	 * 显示树形组织机构
	 * @param request
	 * @return
	 */
	@RequestMapping(params={"method=toAccountTree"})
	public ModelAndView toAccountTree(HttpServletRequest request) {
		Map map=RequestUtil.getMap(request);
		OrgTree otree=new OrgTree();
		String yhid=request.getAttribute("yhid").toString();
		// flag "dep" limits the tree to lx_dm '201' nodes. Any other flag passes "", so
		// getTreeInfo adds no type filter.
		if(map.get("flag").toString().trim().equals("dep")){
			map.put("list", otree.getTreeInfo(yhid, "201"));
		}else{
			map.put("list", otree.getTreeInfo(yhid, ""));
		}
		return new ModelAndView("/dx/account/depTree.jsp",map);
	}
}
