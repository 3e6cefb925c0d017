/*
 * Routes requests to /dx/khz_lb.do onto LB according to the method parameter. Each handler turns
 * the request into a Map with RequestUtil, creates a new LB, calls the matching operation and
 * hands back its result. Most handlers render the returned map through the jsonView view. getmylb
 * instead puts the category rows into the model as lb_list and forwards to a JSP page.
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
@RequestMapping("/dx/khz_lb.do")
public class LBController {
    /**
     * Holds the LB of the latest call; each handler assigns a new instance before using it.
     */
    LB lb = null;

    /**
     * 方法说明：添加类别
     *
     * @param request
     * @return
     */
    @RequestMapping(params = "method=lbinsert")
    public ModelAndView lbInsert(HttpServletRequest request) {
        Map map = RequestUtil.getMap(request);
        lb = new LB();
        // The request map goes to LB as it is, so the parameter names yhid, sjid, mc and bz must
        // match what lbInsert reads.
        map = lb.lbInsert(map);
        return new ModelAndView("jsonView", map);
    }

    /**
     * 方法说明：编辑类别
     *
     * @param request
     * @return
     */
    @RequestMapping(params = "method=lbedit")
    public ModelAndView lbEdit(HttpServletRequest request) {
        Map map = RequestUtil.getMap(request);
        lb = new LB();
        map = lb.lbEdit(map);
        return new ModelAndView("jsonView", map);
    }

    /**
     * 方法说明：删除类别
     *
     * @param request
     * @return
     */
    @RequestMapping(params = "method=lbdel")
    public ModelAndView lbDel(HttpServletRequest request) {
        Map map = RequestUtil.getMap(request);
        lb = new LB();
        map = lb.lbDel(map);
        return new ModelAndView("jsonView", map);
    }

    /**
     * 方法说明：得到我能操作的类别，显示类别树
     *
     * @param request
     * @return
     */
    @RequestMapping(params = "method=getmylb")
    public String getMyLB(HttpServletRequest request, ModelMap map) {
        Map _map = RequestUtil.getMap(request);
        lb = new LB();
        // getMyLB returns its rows directly rather than a JSON map, so they go into the model for
        // the JSP.
        map.addAttribute("lb_list", lb.getMyLB(_map));

        //判读模式
        if (_map.get("tree") != null) {
            // A tree parameter of any value selects lb_organize_check.jsp; without it
            // lb_organize.jsp is used.
            return "/dx/khz/lb/lb_organize_check.jsp";
        }
        return "/dx/khz/lb/lb_organize.jsp";
    }

    /**
     * 方法说明：得到列表
     */
    @RequestMapping(params = "method=getlblist")
    public ModelAndView getLBList(HttpServletRequest request) {
        Map map = RequestUtil.getMap(request);
        lb = new LB();
        map = lb.getLBList(map);
        return new ModelAndView("jsonView", map);
    }

    /**
     * 方法说明：根据上级ID得到列表
     */
    @RequestMapping(params = "method=getlbbysjid")
    public ModelAndView getLBBySJID(HttpServletRequest request) {
        Map map = RequestUtil.getMap(request);
        lb = new LB();
        map = lb.getLBBySJID(map);
        return new ModelAndView("jsonView", map);
    }

    /**
     * 方法说明：得到信息详情
     */
    @RequestMapping(params = "method=getlbdetail")
    public ModelAndView getLBDetail(HttpServletRequest request) {
        Map map = RequestUtil.getMap(request);
        lb = new LB();
        // Only the lbid parameter is passed on; the rest of the request map is not used.
        map = lb.getLBDetail(map.get("lbid").toString());
        return new ModelAndView("jsonView", map);
    }
}
