/*
 * Manages a tree of contact categories stored in T_DX_CUSTOMER_RYLB. Each row points to its parent
 * through SJID and carries a GUID path built from its ancestors' ids. Most methods first read a
 * per-user scope from T_ORG_YH_SJQX with QX_DM=3. The user "admin", and any user whose scope is
 * "0" or cannot be read, works on every active category. Other users are limited to the subtree
 * whose GUID starts with their scoped category's GUID. Insert, edit, delete, paging and detail
 * return the map of a fresh JspJsonData, while the list methods return rows directly for trees and
 * selection widgets.
 */
package mivovan.ict.dx.khz;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mivovan.ict.bean.PageBean;
import mivovan.ict.dx.unit.SysData;
import mivovan.ict.util.BaseUtil;
import mivovan.ict.util.Db;
import mivovan.ict.util.JspJsonData;
import mivovan.ict.util.LogItem;

/**
 * 名称：通讯录_类别信息
 */
public class LB extends BaseUtil {
    /**
     * Suffix added after each id in a GUID. Because of it, the prefix pattern "1l%" cannot match a
     * category whose GUID starts "15l", so a GUID LIKE prefix test picks out one subtree and
     * nothing else.
     */
    private final String lb_prx = "l";
    /**
     * Result holder for the current call; each method that returns a JSON map replaces it with a
     * new instance before filling it.
     */
    JspJsonData jjd;
    LogItem logItem = new LogItem();

    public LB() {
        // Records this class's name on the log item.
        logItem.setClassName(this.getClass().getName());
    }

    /**
     * 方法说明：新加类别
     * 输入参数：SJID（上级ID，为0时加到根目录下），BZ（备注），MC（名称）
     */
    public Map lbInsert(Map map) {
        jjd = new JspJsonData();

        int count = 0;

        try {
            //判断，添加的类别在权限范围不
            String lbid = "";

            // Only the literal user id "admin" skips the scope checks below.
            if (!map.get("yhid").toString().equals("admin")) {
                //非系统管理员要判断权限

                try {
                    //分权人员的权限
                    lbid = getJtN().queryForObject("SELECT QXZ FROM T_ORG_YH_SJQX WHERE YHID=? AND QX_DM=3", new Object[]{map.get("yhid")}, String.class);
                } catch (Exception e) {
                    // Any failure reading the scope is treated as "0", which the checks below read
                    // as no restriction.
                    lbid = "0";
                }

                // A scoped user may not add a top-level category, that is one with SJID 0.
                if ((map.get("sjid").toString().equals("0") && !lbid.equals("0"))) {
                    //非管理员，不能创建空目录
                    jjd.setResult(false, "您不能创建权限范围外的类别！");
                    return jjd.getData();
                }

                // QXZ may hold comma-separated ids, hence FIND_IN_SET. The chosen parent passes if
                // its GUID starts with the GUID of any scoped category, e.g. parent GUID "3l_8l"
                // passes for scope "3" whose GUID is "3l".
                if (!lbid.equals("0") && getJtN().queryForInt("SELECT COUNT(1) FROM T_DX_CUSTOMER_RYLB C,T_DX_CUSTOMER_RYLB P WHERE C.LBID=? AND FIND_IN_SET(P.LBID,?)>0 AND C.GUID LIKE CONCAT(P.GUID,'%')", new Object[]{map.get("sjid"), lbid}) == 0) {//判断选择的类别在不在权限内

                    //选择的上级一定要在分权的类别之下
                    jjd.setResult(false, "您不能创建权限范围外的类别！");
                    return jjd.getData();
                }
            }

            //判读同一上级下这个类别名称是否存在
            int i_same = getJtN().queryForInt("SELECT COUNT(1) FROM T_DX_CUSTOMER_RYLB WHERE MC=? AND SJID=?", new Object[]{map.get("mc").toString().trim(), map.get("sjid")});
            // Names are compared after trimming and only among siblings of the same parent, so the
            // same name may appear under different parents.
            if (i_same > 0) {
                jjd.setResult(false, "类别名称重复");
                return jjd.getData();
            }

            //类ID号
            String lb_id = "" + new SysData().getNextId("lb_id");
            //类别GUID号

            String guid = lb_id;
            // The child's GUID extends its parent's, so the parent's GUID is read before the
            // insert. Worked example: new id 27 under a parent with GUID "3l" gives "3l_27l", and
            // at the root it gives "27l".
            if (!map.get("sjid").toString().equals("0")) {
                guid = getJtN().queryForObject("SELECT GUID FROM T_DX_CUSTOMER_RYLB WHERE LBID=?", new Object[]{map.get("sjid")}, String.class) + "_" + guid + lb_prx;
            } else {
                guid = guid + lb_prx;
            }

            // New rows start with XH=1 and ZT_DM=1; the list queries here only return rows with
            // ZT_DM=1.
            count = getJtN().update("INSERT INTO T_DX_CUSTOMER_RYLB(LBID,SJID,GUID,MC,CREATOR,XH,ZT_DM,BZ,CREATETIME)VALUES(?,?,?,?,?,1,1,?,?)",
                    //lbid   SJID        GUID    MC       CREATOR   BZ     CREATETIME
                    new Object[]{lb_id, map.get("sjid"), guid, map.get("mc").toString().trim(), map.get("yhid"), map.get("bz"), new Date()});
            if (count > 0) {
                jjd.setResult(true, "添加成功");
            } else {
                jjd.setResult(false, "添加失败！");
            }

            // The generated id is returned beside the result flag, also when the insert reported
            // zero rows.
            jjd.setExtend("lbid", lb_id);


        } catch (Exception e) {
            // Any exception, such as a failed parent GUID lookup, ends as the same generic failure
            // message.
            jjd.setResult(false, "添加失败！");
            e.printStackTrace();
        }
        return jjd.getData();
    }

    /**
     * 方法说明：编辑类别
     * 输入参数：需要修改类别的_SJID（是否是根目录，也就是上级是否是0），lbid（要修改的ID号），mc（名称），BZ（备注）
     */
    public Map lbEdit(Map map) {
        jjd = new JspJsonData();

        int count = 0;
        try {
            //判断编辑后的类别是否和已有类别重复
            int i_same = getJtN().queryForInt("SELECT COUNT(1) FROM T_DX_CUSTOMER_RYLB WHERE MC=? AND SJID=? AND LBID<>?", new Object[]{map.get("mc").toString().trim(), map.get("_sjid"), map.get("lbid")});
            if (i_same > 0) {
                jjd.setResult(false, "类别名称重复");
                return jjd.getData();
            }

            // Only name and note change; SJID and GUID are untouched, so an edit never moves a
            // category within the tree.
            count = getJtN().update("UPDATE T_DX_CUSTOMER_RYLB SET MC=?,BZ=? WHERE LBID=?",
                    //MC        BZ     LBID
                    new Object[]{map.get("mc").toString().trim(), map.get("bz"), map.get("lbid")});
            if (count > 0) {
                jjd.setResult(true, "修改成功");
            } else {
                jjd.setResult(false, "修改失败！");
            }

        } catch (Exception e) {
            jjd.setResult(false, "修改失败！");
            e.printStackTrace();
        }
        // The edited id is echoed back whether the update succeeded, failed or threw.
        jjd.setExtend("lbid", map.get("lbid"));

        return jjd.getData();
    }

    /**
     * 方法说明：删除类别
     */
    public Map lbDel(Map map) {
        jjd = new JspJsonData();
        //获得要删除的ID
        String lbids = map.get("lb_lbid").toString().replace("~", ",");

        //每个ID一个占位符
        String[] ids = lbids.split(",");
        // One placeholder per id, e.g. lb_lbid "3~5" becomes ids {"3","5"} and marks "?,?".
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            marks.append(i > 0 ? ",?" : "?");
        }

        //先判断要删除的类别下有无子类别
        if (getJtN().queryForInt("SELECT COUNT(1) FROM T_DX_CUSTOMER_RYLB WHERE SJID IN(" + marks + ")", ids) > 0) {

            // A child under any listed category blocks the whole batch, and nothing is deleted.
            jjd.setResult(false, "删除失败，有类别下的信息不为空，不能删除！");
        } else {
            // Rows are removed outright rather than marked through ZT_DM.
            int count = getJtN().update("DELETE FROM T_DX_CUSTOMER_RYLB WHERE LBID IN(" + marks + ")", ids);

            //修改返回结果
            if (count >= lbids.split(",").length) {
                // Success needs at least as many deleted rows as ids given. If some ids matched no
                // row, the call reports failure even though the rows it did find are gone.
                jjd.setResult(true, "删除成功！");
            } else {
                jjd.setResult(false, "删除失败！");
            }
        }
        return jjd.getData();
    }

    /**
     * 方法说明：得到我能操作的所有的类别
     */
    public List<Map> getMyLB(Map _map) {
        List<Map> list = null;
        // Rows come ordered by LBID, with no "all categories" entry, for the tree pages.
        if ("admin".equals(_map.get("yhid"))) {
            list = getJtN().queryForList("SELECT LBID,MC,SJID FROM T_DX_CUSTOMER_RYLB WHERE ZT_DM=1 ORDER BY LBID");
        } else {
            //得到分权人把我加到顶级目录下，获得我能操作的所有的类别

            String lbid = "";
            try {
                //分权人员的权限
                lbid = getJtN().queryForObject("SELECT QXZ FROM T_ORG_YH_SJQX WHERE YHID=? AND QX_DM=3", new Object[]{_map.get("yhid")}, String.class);
            } catch (Exception e) {
                lbid = "0";
            }

            if (lbid.equals("0")) {
                list = getJtN().queryForList("SELECT LBID,MC,SJID FROM T_DX_CUSTOMER_RYLB WHERE ZT_DM=1 ORDER BY LBID");
            } else {
                // QXZ is used here as a single id. Its GUID is the prefix for the user's subtree,
                // which includes that category itself.
                String guid = getJtN().queryForObject("SELECT GUID FROM T_DX_CUSTOMER_RYLB WHERE LBID=?", new Object[]{lbid}, String.class);
                list = getJtN().queryForList("SELECT LBID,MC,SJID FROM T_DX_CUSTOMER_RYLB WHERE ZT_DM=1 AND GUID LIKE'" + guid + "%' ORDER BY LBID");
            }
        }
        return list;
    }

    /**
     * 方法说明：得到我能操作的所有的类别,方便做一个选择类别列表
     */
    public List<Map> getMyLBSel(Map _map) {
        List<Map> list = null;
        if ("admin".equals(_map.get("yhid"))) {
            // Sorting by GUID puts each parent before its descendants and keeps every subtree
            // together, since a parent's GUID is a prefix of theirs.
            list = getJtN().queryForList("SELECT LBID,MC,SJID,GUID FROM T_DX_CUSTOMER_RYLB WHERE ZT_DM=1 ORDER BY GUID");
            //加一个，全部类别
            Map map = new HashMap();
            // A pseudo entry with lbid "0" is put first so the root can be chosen. Scoped users do
            // not get it, which matches lbInsert's refusal of SJID 0 for them.
            map.put("lbid", "0");
            map.put("mc", "所有类别");
            list.add(0, map);
        } else {
            //得到分权人把我加到顶级目录下，获得我能操作的所有的类别

            String lbid = "";
            try {
                //分权人员的权限
                lbid = getJtN().queryForObject("SELECT QXZ FROM T_ORG_YH_SJQX WHERE YHID=? AND QX_DM=3", new Object[]{_map.get("yhid")}, String.class);
            } catch (Exception e) {
                lbid = "0";
            }

            if (lbid.equals("0")) {
                list = getJtN().queryForList("SELECT LBID,MC,SJID,GUID FROM T_DX_CUSTOMER_RYLB WHERE ZT_DM=1 ORDER BY GUID");
                //加一个，全部类别
                Map map = new HashMap();
                map.put("lbid", "0");
                map.put("mc", "所有类别");
                list.add(0, map);
            } else {
                String guid = getJtN().queryForObject("SELECT GUID FROM T_DX_CUSTOMER_RYLB WHERE LBID=?", new Object[]{lbid}, String.class);
                list = getJtN().queryForList("SELECT LBID,MC,SJID,GUID FROM T_DX_CUSTOMER_RYLB WHERE ZT_DM=1 AND GUID LIKE'" + guid + "%' ORDER BY GUID");
            }
        }
        return list;
    }

    /**
     * 方法说明：得到列表
     */
    public Map getLBList(Map _map) {
        jjd = new JspJsonData();
        try {
            // Pages hold ten rows; page_goto picks the page, and the whole request map is given to
            // the paging query as named parameters.
            PageBean page = new PageBean();
            page.setPageGoto((String) _map.get("page_goto"));
            page.setPageSize("10");
            // The join replaces the creator id with the user's name (XM), so a category whose
            // creator has no T_ORG_YH row is not listed.
            StringBuffer sql = new StringBuffer("SELECT LBID,MC,CREATETIME,Y.XM AS CREATOR,L.BZ FROM T_DX_CUSTOMER_RYLB L,T_ORG_YH Y WHERE L.ZT_DM=1 AND L.CREATOR=Y.YHID ");
            StringBuffer sqlcount = new StringBuffer("SELECT COUNT(1) FROM T_DX_CUSTOMER_RYLB L,T_ORG_YH Y WHERE L.ZT_DM=1 AND L.CREATOR=Y.YHID ");

            if (!"admin".equals(_map.get("yhid"))) {
                //非系统管理员，需要加进权限
                String lbid = "";

                try {
                    //分权人员的权限
                    lbid = getJtN().queryForObject("SELECT QXZ FROM T_ORG_YH_SJQX WHERE YHID=? AND QX_DM=3", new Object[]{_map.get("yhid")}, String.class);
                } catch (Exception e) {
                    lbid = "0";
                }

                // The same GUID prefix filter goes on both the data and the count query, so the
                // page count matches the rows shown.
                if (!lbid.equals("0")) {
                    String guid = getJtN().queryForObject("SELECT GUID FROM T_DX_CUSTOMER_RYLB WHERE LBID=?", new Object[]{lbid}, String.class);
                    sql.append(" AND GUID LIKE'" + guid + "%'");
                    sqlcount.append(" AND GUID LIKE'" + guid + "%'");
                }
            }

            // ORDER BY is added only to the data query; the count query needs none.
            page.setSql(sql.toString() + " ORDER BY LBID");
            page.setCountSql(sqlcount.toString());
            page.setNamedParameters(_map);
            List _list = Db.getPageData(page);
            jjd.setGrid("table_list", _list, page);
        } catch (Exception e) {
            // On failure the returned map has neither a grid nor a result flag set by this method.
            e.printStackTrace();
        }

        return jjd.getData();
    }

    /**
     * 方法说明：根据上级ID得到列表
     */
    public Map getLBBySJID(Map _map) {
        jjd = new JspJsonData();
        try {

            // lbid is the parent whose direct children are listed; "0" lists the top-level
            // categories.
            String lbid = _map.get("lbid").toString();
            //用于拼入SQL字符串常量
            String lbidSql = lbid.replace("'", "''");
            PageBean page = new PageBean();
            page.setPageGoto((String) _map.get("page_goto"));
            page.setPageSize("10");
            StringBuffer sql = new StringBuffer("SELECT LBID,MC,CREATETIME,Y.XM AS CREATOR,L.BZ FROM T_DX_CUSTOMER_RYLB L,T_ORG_YH Y WHERE L.ZT_DM=1 AND L.CREATOR=Y.YHID AND SJID='" + lbidSql + "'");
            StringBuffer sqlcount = new StringBuffer("SELECT COUNT(1) FROM T_DX_CUSTOMER_RYLB L,T_ORG_YH Y WHERE L.ZT_DM=1 AND L.CREATOR=Y.YHID AND SJID='" + lbidSql + "'");

            //不是系统管理员的话，上面的lbid都要判断在不在权限范围内
            if (!"admin".equals(_map.get("yhid"))) {
                //非系统管理员，需要加进权限

                String _lbid = "";

                try {
                    //分权人员的权限——取出权限ID
                    _lbid = getJtN().queryForObject("SELECT QXZ FROM T_ORG_YH_SJQX WHERE QX_DM='3' AND YHID=?", new Object[]{_map.get("yhid")}, String.class);
                } catch (Exception e) {
                    _lbid = "0";
                }

                //有权限——但是lbid=0,要单独处理一下
                if ((!_lbid.equals("0")) && (lbid.equals("0"))) {
                    //权限中没有0类——说明是权限在LBID里面的
                    sql = new StringBuffer("SELECT LBID,MC,CREATETIME,Y.XM AS CREATOR,L.BZ FROM T_DX_CUSTOMER_RYLB L,T_ORG_YH Y WHERE L.ZT_DM=1 AND L.CREATOR=Y.YHID AND LBID='" + _lbid + "'");
                    sqlcount = new StringBuffer("SELECT COUNT(1) FROM T_DX_CUSTOMER_RYLB L,T_ORG_YH Y WHERE L.ZT_DM=1 AND L.CREATOR=Y.YHID AND LBID='" + _lbid + "'");
                }
            }

            // Unlike getLBList, no ORDER BY is added here.
            page.setSql(sql.toString());
            page.setCountSql(sqlcount.toString());
            page.setNamedParameters(_map);
            List _list = Db.getPageData(page);
            jjd.setGrid("table_list", _list, page);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jjd.getData();
    }

    /**
     * 方法说明：得到类别详情
     */
    public Map getLBDetail(String lbid) {
        jjd = new JspJsonData();
        // SJID is returned under the alias _SJID, while lbEdit takes the parent for its duplicate
        // check from an _sjid parameter.
        Map map = getJtN().queryForMap("SELECT LBID,SJID AS _SJID,MC,CREATETIME,BZ FROM T_DX_CUSTOMER_RYLB WHERE lbid=?", new Object[]{lbid});
        jjd.setForm(map);

        return jjd.getData();
    }

    /**
     * 要实现一个选择类别框，点了下拉框，所有他权限内的类别都会显示出来！
     * 同样，专门为了类别。jsp页面，做一个特殊的类别菜单
     * <p/>
     * 把一个类别的树上——永远只显示本人有权限的
     *
     * @param _map
     * @return
     */
    public List<Map> getMyLB_LB(Map _map) {
        List<Map> list = new ArrayList<Map>();

        String yhid_cx = "";

        // The user is taken from org_yhid when it can be read. If that key is absent, toString
        // fails and the caller's own yhid is used instead.
        try {
            //查询用户iD
            yhid_cx = _map.get("org_yhid").toString();
        } catch (Exception e) {
            //用户人员iD加上去
            yhid_cx = _map.get("yhid").toString();
        }

        // An empty user id yields only the "all categories" entry. Its keys are uppercase LBID and
        // MC, unlike the lowercase keys in getMyLBSel.
        if (yhid_cx.equals("")) {
            //没有用户的话，直接返回所有类别
            Map map = new HashMap();
            map.put("LBID", "0");
            map.put("MC", "所有类别");
            list.add(map);
            return list;
        }

        String lbid = "";

        try {
            //分权人员的权限
            lbid = getJtN().queryForObject("SELECT QXZ FROM T_ORG_YH_SJQX WHERE YHID=? AND QX_DM=3", new Object[]{yhid_cx}, String.class);
        } catch (Exception e) {
            lbid = "0";
        }

        // Here QXZ may list several ids separated by commas, which go straight into the IN list.
        if (!lbid.equals("0")) {
            //不是根管理员的权限

            //有可能一个人，拿到的是多个项目的权限
            List list_guid = getJtN().queryForList("SELECT GUID FROM T_DX_CUSTOMER_RYLB WHERE LBID IN (" + lbid + ")");
            String sqltemp = "";//sql组合用的，因为有多个id，所以要加入多个权限判断
            // One GUID prefix test per scoped category, joined by OR, e.g. GUIDs "3l" and "9l"
            // give GUID LIKE'3l%' OR GUID LIKE'9l%'.
            for (int i = 0; i < list_guid.size(); i++) {
                if (i > 0) {
                    //如果是第一次查，不用添加OR
                    sqltemp += " OR ";
                }
                Map map_guid = (Map) list_guid.get(i);
                sqltemp += "GUID LIKE'" + map_guid.get("GUID") + "%'";
            }

            String sql = "";
            // If none of the scoped ids exists, the filter is left out and every active category
            // is returned.
            if (!sqltemp.equals("")) {
                //有可能一个权限都没有（查出所有记录）
                sql = "AND (" + sqltemp + ") ";
            }

            //从最底层，取到了本人根节点，获得这些类别下的所有类别的类别
            list = getJtN().queryForList("SELECT LBID,MC,SJID,GUID FROM T_DX_CUSTOMER_RYLB WHERE ZT_DM=1 " + sql + " ORDER BY GUID");
            return list;
        }

        //是根管理员的人，权限是0，返回所有类别
        Map map = new HashMap();
        // An unrestricted user gets only this single "all categories" entry, not the full list of
        // rows.
        map.put("LBID", "0");
        map.put("MC", "所有类别");
        list.add(map);
        return list;
    }

    /**
     * 方法说明：得到我能操作的所有的类别,方便做一个选择类别列表
     * 注意：为了配合上代码修改DM
     */
    public List<Map> getMyLBSelDM(Map _map) {
        List<Map> list = null;
        if ("admin".equals(_map.get("yhid"))) {
            // Works like getMyLBSel, but LBID is renamed DM and the pseudo root entry uses the DM
            // key, for widgets that read a DM field.
            list = getJtN().queryForList("SELECT LBID AS DM,MC,SJID,GUID FROM T_DX_CUSTOMER_RYLB WHERE ZT_DM=1 ORDER BY GUID");
            //加一个，全部类别
            Map map = new HashMap();
            map.put("DM", "0");
            map.put("MC", "所有类别");
            list.add(0, map);
        } else {
            //得到分权人把我加到顶级目录下，获得我能操作的所有的类别

            String lbid = "";
            try {
                //分权人员的权限
                lbid = getJtN().queryForObject("SELECT QXZ FROM T_ORG_YH_SJQX WHERE YHID=? AND QX_DM=3", new Object[]{_map.get("yhid")}, String.class);
            } catch (Exception e) {
                lbid = "0";
            }

            if (lbid.equals("0")) {
                list = getJtN().queryForList("SELECT LBID AS DM,MC,SJID,GUID FROM T_DX_CUSTOMER_RYLB WHERE ZT_DM=1 ORDER BY GUID");
                //加一个，全部类别
                Map map = new HashMap();
                map.put("DM", "0");
                map.put("MC", "所有类别");
                list.add(0, map);
            } else {
                String guid = getJtN().queryForObject("SELECT GUID FROM T_DX_CUSTOMER_RYLB WHERE LBID=?", new Object[]{lbid}, String.class);
                list = getJtN().queryForList("SELECT LBID AS DM,MC,SJID,GUID FROM T_DX_CUSTOMER_RYLB WHERE ZT_DM=1 AND GUID LIKE'" + guid + "%' ORDER BY GUID");
            }
        }
        return list;
    }
}
