/*
 * Manages SMS accounts: it creates, edits and deletes account rows, each paired by id with a
 * balance row, lists accounts page by page for a user, records top-ups, and works out which
 * account a user or department sends through. The balance and the top-up amount are stored as
 * whole units and divided by 100 when shown on pages, while getAccountBalance and warning work on
 * the stored figure. Most page-facing methods replace the shared jjd field with a fresh
 * JspJsonData and return its getData() map, so a reply never carries data from an earlier call.
 * Account lookup uses a trailing "_" on a department id to mean "look for a department account"; a
 * personal lookup falls back to the user's parent department.
 */
package mivovan.ict.dx.account;

import java.util.Date;
import java.util.List;
import java.util.Map;

import mivovan.ict.base.org.Org;
import mivovan.ict.base.quartz.QuartzApi;
import mivovan.ict.bean.PageBean;
import mivovan.ict.dx.org.OrgTree;
import mivovan.ict.dx.sms.SMS;
import mivovan.ict.dx.sms.SMSInfo;
import mivovan.ict.dx.sms.TaskSMS;
import mivovan.ict.dx.unit.OperatingXML;
import mivovan.ict.dx.unit.SysData;
import mivovan.ict.util.BaseUtil;
import mivovan.ict.util.Db;
import mivovan.ict.util.JspJsonData;
import mivovan.ict.util.SysPara;

/**
 * <p>
 * 功能描述：与帐号相关的业务操作</p>
 */
public class Account extends BaseUtil {

    /**
     * 前台页面UI交互类
     */
    JspJsonData jjd;

    /**
     * 功能描述：添加帐号
     *
     * @param data 页面收集的帐号数据
     * @return 页面交互信息
     */
    public Map saveAccount(Map data) {
        // Takes a new id from SysData's "account_id" sequence and writes the account row, then a
        // balance row with the same id starting at 0. getAccountByID and getAccounts inner-join on
        // that balance row, so an account without one would not show up in either. The creator
        // column takes the page's yhid, and createtime is the current time. A missing "account"
        // value throws at toString() and is reported as a failure.
        jjd = new JspJsonData();
        try {
            // 获取系统自增长ID
            int accountid = new SysData().getNextId("account_id");

            //添加帐号基本信息
            getJtN().update("insert into t_dx_account_list(accountid,"
                    + "account,parent_account,lxdm,lxid,type_mobile,type_channel,description,"
                    + "smsfee,mmsfee,warnfee,dxt_pwd,dxt_license,dxt_url,dxt_sourceaddr,lxr,phone,creator,createtime)"
                    + " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    new Object[]{accountid, data.get("account").toString().trim(), data.get("parent_account"),
                        data.get("lxdm"), data.get("lxid"), data.get("type_mobile"), data.get("type_channel"),
                        data.get("description"),
                        data.get("smsfee"), data.get("mmsfee"), data.get("warnfee"), data.get("dxt_pwd"),
                        data.get("dxt_license"), data.get("dxt_url"), data.get("dxt_sourceaddr"), data.get("lxr"),
                        data.get("phone"), data.get("yhid"),new Date()
                    });
            
            //初始化帐号余额
            getJtN().update("insert into t_dx_account_balance(accountid,balance)"
                    + " values(?,?)",
                    new Object[]{accountid,0});

            // 返回消息提示
            jjd.setResult(true, "添加成功");

            //短信通帐号变更时置标志
            if(data.get("type_channel").toString().equals("dxt")) {
                // Raised only after both inserts succeed and only for the "dxt" channel, so other
                // code reading SysData.sp_edit can see that a dxt account changed.
                mivovan.ict.dx.unit.SysData.sp_edit=true;
            }
        } catch (Exception e) {
            // Any exception turns into a plain failure message for the page; the detail goes only
            // to the log.
            jjd.setResult(false, "添加失败");
            String msg = "添加帐号时出现异常:" + e.toString();
            log.error(msg);
        }
        return jjd.getData();
    }

    /**
     * 功能描述：修改帐号信息
     *
     * @param map 页面收集的帐号数据
     * @return 页面交互信息
     */
    public Map editAccount(Map map) {
        // Overwrites every column of the row matching accountid, including creator and createtime,
        // which become the editing user and the current time rather than the original values. The
        // balance row is not touched.
        jjd = new JspJsonData();
        
        try {
             //修改帐号基本信息
            getJtN().update("update t_dx_account_list set account=?,parent_account=?,lxdm=?,lxid=?,type_mobile=?,type_channel=?,description=?,"
                    + "smsfee=?,mmsfee=?,warnfee=?,dxt_pwd=?,dxt_license=?,dxt_url=?,dxt_sourceaddr=?,lxr=?,phone=?,creator=?,createtime=? where accountid=?",
                    new Object[]{map.get("account").toString().trim(), map.get("parent_account"), map.get("lxdm"), 
                        map.get("lxid"), map.get("type_mobile"), map.get("type_channel"), map.get("description"),
                        map.get("smsfee"), map.get("mmsfee"), map.get("warnfee"),map.get("dxt_pwd"),
                        map.get("dxt_license"),map.get("dxt_url"),map.get("dxt_sourceaddr"), map.get("lxr"), 
                        map.get("phone"),map.get("yhid"),new Date(), map.get("accountid")
                    });
            jjd.setResult(true, "修改成功");
            // Same flag as in saveAccount, set only after the update succeeds on a dxt account.
            if(map.get("type_channel").toString().equals("dxt")) {
                mivovan.ict.dx.unit.SysData.sp_edit=true;
            }
        } catch (Exception e) {
            // 返回消息提示
            jjd.setResult(false, "修改失败");
            String msg = "修改帐号时出现异常:" + e.toString();
            log.error(msg);
        }
        return jjd.getData();
    }

    /**
     * 功能描述：删除帐号信息
     *
     * @param map 参加删除的帐号数据
     * @return 页面交互信息
     */
    public Map delAccount(Map map) {
        System.out.println(map);
        // accountids holds "~"-separated ids, e.g. "7~9" deletes accounts 7 and 9 one after the
        // other. Rows removed before an exception stay removed, and the page is told the whole
        // delete failed.
        jjd = new JspJsonData();
        try {
            //获取帐号ID
            String[] accountids = map.get("accountids").toString().split("~");
            String msg = "删除帐号，帐号ID:" + accountids;
            log.error(msg);
            // One QuartzApi serves every id in the loop.
            QuartzApi qa=new QuartzApi();
            String channel="";
            for (int i = 0; i < accountids.length; i++) {
                // The channel is read before the rows are deleted, because the job decision below
                // needs it once the account row is gone.
                channel=getJtN().queryForObject("SELECT TYPE_CHANNEL FROM t_dx_account_list WHERE ACCOUNTID=?",new Object[]{accountids[i]},String.class);
                //删除余额
                getJtN().update("delete from t_dx_account_balance where accountid=?", new Object[]{accountids[i]});
                // The balance row is removed first. Only when the account row itself was deleted
                // (update count above 0) is the dxt polling job, named "MyupSMS_" plus the id,
                // removed from the scheduler.
                if(getJtN().update("delete from t_dx_account_list where accountid=?", new Object[]{accountids[i].trim()})>0) {
                    //定时移除 JOB
                    if(channel.trim().equals("dxt")) qa.deleteJob("MyupSMS_"+accountids[i],null);
                }
            }
            // 返回消息提示
            jjd.setResult(true, "删除成功");
        } catch (Exception e) {
            // 返回消息提示
            e.printStackTrace();
            jjd.setResult(false, "删除失败");
            String msg = "删除帐号时出现异常:" + e.toString();
            log.error(msg);
        }
        return jjd.getData();
    }

    /**
     * 功能描述：根据帐号ID,获取帐号信息
     *
     * @param accountid 帐号ID
     * @return 页面交互信息
     */
    public Map getAccountByID(String accountid) {
        // Joins the account with its balance row, takes the first match and puts it in the page
        // form. With no match the reply has no form data, and an exception is only logged.
        Map map = null;
        jjd = new JspJsonData();
        try {
            // 执行sql语句获取返回的帐号数据。
            List list = getJtN().queryForList("SELECT S.*,B.BALANCE FROM t_dx_account_list S,t_dx_account_balance B"
                    + " WHERE B.ACCOUNTID=S.ACCOUNTID AND S.ACCOUNTID=?", new Object[]{accountid});
            if (list != null && list.size() > 0) {
                map = (Map) list.get(0);
                //数据库中金额是以分为单位保存的
                map.put("balance", Float.parseFloat(map.get("balance").toString()) / 100);
                jjd.setForm(map);
            }
        } catch (Exception e) {
            String msg = "根据帐号获取帐号信息时出现异常:" + e.toString();
            log.error(msg);
        }
        return jjd.getData();
    }

    /**
     * 功能描述：查询帐号基本信息列表
     *
     * @param map 页面条件数据
     * @return grid结果
     */
    public Map getAccounts(Map map) {
        // Builds one of several SQL texts: an administrator sees all accounts, and any other user
        // sees department accounts of their parent department and its sub-departments plus
        // personal accounts of users under them. The optional filters are added to both the row
        // query and the count query, and the result goes into the "table_list" grid.
        String sqlWhere = "";
        try {
            // Each filter is added only when present and not blank. Single quotes are doubled so
            // the value stays inside its quoted literal, e.g. O'Neil becomes O''Neil.
            if (map.get("q_type_mobile") != null && !map.get("q_type_mobile").toString().trim().equals("")) {
                sqlWhere += " and a.type_mobile ='" + map.get("q_type_mobile").toString().replace("'", "''") + "'";
            }
            if (map.get("q_type_channel") != null && !map.get("q_type_channel").toString().trim().equals("")) {
                sqlWhere += " and a.type_channel ='" + map.get("q_type_channel").toString().replace("'", "''") + "'";
            }
            if (map.get("q_account") != null && !map.get("q_account").toString().trim().equals("")) {
                sqlWhere += " and a.account like'%" + map.get("q_account").toString().replace("'", "''") + "%'";
            }

            // The db_type setting selects the CASE syntax: simple CASE for SQL Server and the
            // default, searched CASE for Oracle.
            String dbtype = SysPara.getValue("db_type");
            String sql = "";
            String sqlcount = "";
            String bmid = "";
            //管理员查看所有的帐号列表
            if (new Org().isAdmin(map.get("yhid").toString())) {
                // The CASE columns turn stored codes into display text: the carrier code, the
                // channel code, the owner name looked up by lxdm/lxid, and the account kind.
                sql = "select a.accountid,b.balance,a.account,a.smsfee,a.mmsfee,a.phone,a.warnfee,case a.type_mobile "
                        + "when 'uni' then '联通' when'mob'then'移动' when'tel' then '电信' end as type_mobile,"
                        + "case a.type_channel when'dxt'then '短信通'when 'sp'then 'SP' end as type_channel,"
                        + " case a.lxdm when 'dep' then (select mc from t_org_bm where bmid=a.lxid) "
                        + "when 'yh' then (select xm from t_org_yh where yhid=a.lxid) "
                        + " end as mc,case a.lxdm when 'dep' then '部门帐号' when 'yh' then '个人帐号' when'2' then '业务帐号' end as type,a.lxr from t_dx_account_list a,"
                        + "t_dx_account_balance b where b.accountid=a.accountid";
                if (dbtype.equals("oracle")) {
                    sql = "select a.accountid,b.balance,a.account,a.smsfee,a.mmsfee,a.phone,a.warnfee,"
                            + "case when a.type_mobile='uni' then '联通' when a.type_mobile='mob'then'移动'"
                            + " when  a.type_mobile='tel' then '电信' end as type_mobile,"
                            + "case when a.type_channel='dxt'then '短信通'when a.type_channel='sp'then 'SP' end as type_channel,"
                            + "case  when a.lxdm='dep' then (select mc from t_org_bm where bmid=a.lxid) "
                            + "when a.lxdm='yh' then (select xm from t_org_yh where yhid=a.lxid) "
                            + " end as mc,case  when a.lxdm='dep' then '部门帐号' when a.lxdm='yh' then '个人帐号' "
                            + "when a.lxdm='2' then '业务帐号' end as type,a.lxr from t_dx_account_list a,"
                            + "t_dx_account_balance b where b.accountid=a.accountid";
                }
                // The admin count has "where 1=1" so that sqlWhere, which always starts with "
                // and", can be appended directly.
                sqlcount = "select count(1) from t_dx_account_list a where 1=1";
            } else  {
                
                //获取我的帐号列表
               List<Map> _list=getJtN().queryForList("select sjbmid from t_org_tree where guid=? and lx_dm=204", new Object[]{map.get("yhid")});
                //获取我的父部门ID(平级时)
                if(_list.size()>0){
                    // sjbmid is the parent department of the user's tree node (lx_dm 204).
                    bmid=(String)_list.get(0).get("sjbmid");
                    //没有部门则直接退出
                    if("0".equals(bmid)) {
                        // "0" means the user hangs under no department, so an empty reply is
                        // returned before any grid is built.
                        jjd = new JspJsonData();
                        return jjd.getData();
                    }
                    String bmid_list = new Org().getChildrenByBmid(bmid);
                    
                    // Turns a comma list into the inside of a quoted IN list: "11,12" becomes
                    // "11','12", which gives in('11','12','5') once the outer quotes and the
                    // parent bmid 5 are added.
                    bmid_list = bmid_list.replaceAll(",", "','");
                    // User ids are gathered from the sub-departments and the parent department
                    // together. The result is placed in the IN list unwrapped, so
                    // getChildrenByYhid is expected to return it already quoted.
                    String yhid_list = new OrgTree().getChildrenByYhid(bmid_list + "','" + bmid);
                    // The three branches share the same ownership condition and differ only in
                    // dialect. The default branch also leaves out the lxr column.
                    if (dbtype.equals("sqlserver")) {
                        sql = "select a.accountid,b.balance,a.account,a.smsfee,a.mmsfee,a.phone,a.warnfee,case a.type_mobile "
                                + "when 'uni' then '联通' when'mob'then'移动' when'tel' then '电信' end as type_mobile,"
                                + "case a.type_channel when'dxt'then '短信通'when 'sp'then 'SP' end as type_channel,"
                                + " case a.lxdm when 'dep' then (select mc from t_org_bm where bmid=a.lxid) "
                                + "when 'yh' then (select xm from t_org_yh where yhid=a.lxid) "
                                + " end as mc,case a.lxdm when 'dep' then '部门帐号' when 'yh' then '个人帐号' when'2' then '业务帐号' end as type,a.lxr from t_dx_account_list a,t_dx_account_balance b where b.accountid=a.accountid and ((a.lxdm='dep' and a.lxid in('" + bmid_list + "','" + bmid + "')) or(a.lxdm='yh' and lxid in(" + yhid_list + ")))";
                        sqlcount = "select count(1) "
                                + " from t_dx_account_list a where ((a.lxdm='dep' and a.lxid in('" + bmid_list + "','" + bmid + "')) or(a.lxdm='yh' and lxid in(" + yhid_list + ")))";
                    } else if (dbtype.equals("oracle")) {
                        // Same as the SQL Server text but using searched CASE, the form used for
                        // Oracle.
                        sql = "select a.accountid,b.balance,a.account,a.smsfee,a.mmsfee,a.phone,a.warnfee,"
                                + "case when a.type_mobile='uni' then '联通' when a.type_mobile='mob'then'移动' "
                                + "when  a.type_mobile='tel' then '电信' end as type_mobile,"
                                + "case when a.type_channel='dxt'then '短信通'when a.type_channel='sp'then 'SP' end as type_channel,"
                                + "case  when a.lxdm='dep' then (select mc from t_org_bm where bmid=a.lxid) "
                                + "when a.lxdm='yh' then (select xm from t_org_yh where yhid=a.lxid) "
                                + " end as mc,case  when a.lxdm='dep' then '部门帐号' when a.lxdm='yh' then '个人帐号' "
                                + "when a.lxdm='2' then '业务帐号' end as type,a.lxr from t_dx_account_list a,"
                                + "t_dx_account_balance b where b.accountid=a.accountid and ((a.lxdm='dep' and a.lxid in('" + bmid_list + "','" + bmid + "')) or(a.lxdm='yh' and lxid in(" + yhid_list + ")))";
                        // Unlike the other branches, the Oracle count wraps the ownership
                        // condition in a subquery on t_org_tree rows with lx_dm '201'.
                        sqlcount = "select count(1) from t_dx_account_list a "
                                + "where  a.bmid in(select lxid from t_org_tree where lx_dm='201' and ((a.lxdm='dep' and a.lxid in('" + bmid_list + "','" + bmid + "')) or(a.lxdm='yh' and lxid in(" + yhid_list + "))))";
                    } else {
                        sql = "select a.accountid,b.balance,a.account,a.smsfee,a.mmsfee,a.phone,a.warnfee,case a.type_mobile "
                                + "when 'uni' then '联通' when'mob'then'移动' when'tel' then '电信' end as type_mobile,"
                                + "case a.type_channel when'dxt'then '短信通'when 'sp'then 'SP' end as type_channel,"
                                + " case a.lxdm when 'dep' then (select mc from t_org_bm where bmid=a.lxid) "
                                + "when 'yh' then (select xm from t_org_yh where yhid=a.lxid) "
                                + " end as mc,case a.lxdm when 'dep' then '部门帐号' when 'yh' then '个人帐号' "
                                + "when'2' then '业务帐号' end as type from t_dx_account_list a,"
                                + "t_dx_account_balance b where b.accountid=a.accountid"
                                + " and ((a.lxdm='dep' and a.lxid in('" + bmid_list + "','" + bmid + "')) or(a.lxdm='yh' and lxid in(" + yhid_list + ")))";
                        sqlcount = "select count(1) from t_dx_account_list a where ((a.lxdm='dep' and a.lxid in('" + bmid_list + "','" + bmid + "')) or (a.lxdm='yh' and lxid in(" + yhid_list + ")))";

                    }
                }
            }
            // A fresh reply object for the grid. Each user-scope branch leaves its SQL ready in
            // sql and sqlcount.
            jjd = new JspJsonData();
            PageBean page = new PageBean();
            // page_goto picks the page, which is 10 rows long. The named parameters are the whole
            // request map.
            page.setPageGoto((String) map.get("page_goto"));
            page.setPageSize("10");
            // Ordering by accountid keeps page boundaries stable between requests.
            page.setSql(sql + sqlWhere + " order by accountid");
            page.setCountSql(sqlcount + sqlWhere);
            page.setNamedParameters(map);
            List _list=null;
            // An error while paging is dropped, which leaves _list null, so no grid is set and the
            // reply goes back without table data.
            try {
            _list = Db.getPageData(page);
            }catch(Exception e){
            }
            if (_list != null && _list.size() > 0) {
                Map m = null;
                for (int j = 0; j < _list.size(); j++) {
                    m = (Map) _list.get(j);
                    
                    //格式化后重新设置
                    m.put("balance", Double.parseDouble(m.get("balance").toString()) / 100);
                    // Each row is written back after its balance is divided by 100, e.g. 2500
                    // becomes 25.0 as a double.
                    _list.set(j, m);
                }
                jjd.setGrid("table_list", _list, page);

            }
        } catch (Exception e) {
            String msg = "获取帐号信息时出现异常:" + e.toString();
            log.error(msg);
        }
        return jjd.getData();
    }

    /**
     * 功能描述：获取部门账号
     *
     * @param id 部门ID或用户ID
     * @param flag 类型（dep为部门）
     * @param type_mobile 运营商
     * @return 该部门上级或该部门账号
     */
    public String getAccount(String id, String flag, String type_mobile) {
        // Resolves an account name for sending. For any flag other than "dep", the user's parent
        // department is looked up and the search is repeated as a department with "_" appended.
        String account = "";
        try {
            // flag must not be null, or the call throws and an empty string is returned.
            if (!flag.equals("dep")) {
                String bm_id = getJtN().queryForObject("select sjbmid from t_org_tree  where lx_dm='204' and lxid=?", new Object[]{id}, String.class);
                account = getAccount(bm_id + "_", "dep", type_mobile);
            }
            else {
                // A trailing "_" means "search this department". Without it the configured public
                // account for the carrier is used. Example: "42_" becomes "42". If department 42
                // has no account, the call repeats with "42", which has no "_" and so returns the
                // public account.
                if (id.indexOf("_") > -1) {
                    if (id.indexOf("_") > -1) {
                        // Only the part after the last "_" is cut off, so "a_b_" becomes "a_b".
                        // When nothing matches, the next round cuts again to "a" before ending at
                        // the public account.
                        id = id.substring(0, id.lastIndexOf("_"));
                    }
                    // Counting first means the single-value query below runs only when a matching
                    // row exists.
                    int count = getJtN().queryForInt("select count(1) from t_dx_account_list s where s.lxdm=? and type_mobile=? and s.lxid=?",
                            new Object[]{flag, type_mobile, id});
                    if (count > 0) {
                        account = getJtN().queryForObject("select s.account from t_dx_account_list s where s.lxdm=? and type_mobile=? and s.lxid=?",
                                new Object[]{flag, type_mobile, id}, String.class);
                    } else {
                        // Passing the already stripped id moves one step toward the public-account
                        // branch.
                        account = getAccount(id, flag, type_mobile);
                    }
                } else {
                    //获取配置的公共账号
                    account = OperatingXML.getAccount(type_mobile);
                }
            }
        } catch (Exception e) {
            String msg = " 获取部门上级帐号时出现异常:" + e.toString();
            log.error(msg);
        }
        return account;
    }

    /**
     * 功能描述：获取部门或个人账号
     *
     * @param id 部门ID或用户ID
     * @param flag 类型
     * @param type_mobile 运营商
     * @param type_channel 通道类型
     * @return 帐号信息，不存在时返回null
     */
    public Map getMyAccount(String id, String flag, String type_mobile, String type_channel) {
        // Looks up the account owned by id with the given owner type, carrier and channel. It
        // returns null when there is none, and also when the lookup throws, because map then stays
        // null.
        jjd = new JspJsonData();
        Map map = null;
        try {
            //获取本部门或本人账号是否存在
            int count = getJtN().queryForInt("select count(1) from  t_dx_account_list where lxid=? and lxdm=? and type_mobile=? and type_channel=?",
                    new Object[]{id,flag, type_mobile,type_channel});
            // Counting first avoids calling queryForMap when no row matches.
            if (count < 1) {
                return null;
            }
            map=getJtN().queryForMap("select * from t_dx_account_list where lxid=? and lxdm=? and type_mobile=? and type_channel=?",
                    new Object[]{id,flag, type_mobile,type_channel});
        } catch (Exception e) {
            String msg = "获取部门或个人帐号根据部门或个人ID时出现异常:" + e.toString();
            log.error(msg);
        }
        // Only a found row is wrapped in the reply map, so callers can test the result for null.
        if(map!=null){
            jjd.setForm(map);
            return jjd.getData();
        }
        return null;
    }

    /**
     * 功能描述：获取部门账号
     *
     * @param bmid 部门ID（以"_"结尾）
     * @param typemobile 运营商
     * @return 帐号信息
     */
    public Map getAccount(String bmid, String typemobile) {
        // Finds the department account for a "_"-suffixed department id, joined with its balance.
        // Unlike the three-argument getAccount, there is no public-account fallback: a miss
        // repeats the search with the stripped id, which has no "_", and null is returned.
        Map map = null;
        try {
            // Without a "_" nothing is queried and map stays null.
            if (bmid.indexOf("_") > -1) {
                if (bmid.indexOf("_") > -1) {
                    bmid = bmid.substring(0, bmid.lastIndexOf("_"));
                }
                int count = getJtN().queryForInt("select count(1) from t_dx_account_list s where s.lxdm='dep' and type_mobile=? and s.lxid=?", new Object[]{typemobile, bmid});
                if (count > 0) {
                    map = getJtN().queryForMap("select s.accountid,s.account,B.BALANCE from t_dx_account_list s,t_dx_account_balance B "
                            + "where B.ACCOUNTID=S.ACCOUNTID AND s.lxdm='dep' and type_mobile=? and s.lxid=?", new Object[]{typemobile, bmid});
                } else {
                    // Example: "42_" with no match repeats with "42", which skips the "_" branch
                    // and yields null.
                    map = getAccount(bmid, typemobile);
                }
            }
        } catch (Exception e) {
            String msg = "获取部门上级帐号时出现异常:" + e.toString();
            log.error(msg);
        }
        return map;
    }

    /**
     * 功能描述：获取我的个人帐号或我的部门账号(通过用户ID)
     *
     * @param yhid 用户ID
     * @param type_mobile 运营商
     * @return 帐号信息
     */
    public Map getMyAccountByYhid(String yhid, String type_mobile) {
        // Prefers the user's own personal account for the carrier. Otherwise it uses the account
        // of the user's parent department in the org tree. The resulting map holds ACCOUNT,
        // ACCOUNTID and BALANCE, with the balance in stored units, not divided.
        Map map = null;
        try {
            if (getJtN().queryForInt("SELECT COUNT(1) FROM t_dx_account_list WHERE LXDM='yh' AND LXID=? AND TYPE_MOBILE=?", new Object[]{yhid, type_mobile}) > 0) {
                map = getJtN().queryForMap("SELECT  ACCOUNT,S.ACCOUNTID,BALANCE FROM t_dx_account_list S,t_dx_account_balance B"
                        + " WHERE S.ACCOUNTID=B.ACCOUNTID AND LXDM='yh' AND LXID=? AND TYPE_MOBILE=?", new Object[]{yhid, type_mobile});
            } else {
                // The "_" suffix makes getAccount treat the parent id as a department to search.
                String bmid = getJtN().queryForObject("select sjbmid from t_org_tree where lx_dm=204 and lxid=?", new Object[]{yhid}, String.class);
                map = getAccount(bmid + "_", type_mobile);
            }
        } catch (Exception e) {
            String msg = "获取我的帐号根据用户ID (发送时使用)时出现异常:" + e.toString();
            log.error(msg);
        }
        return map;
    }

    /**
     * 功能描述：帐号充值
     *
     * @param map 充值数据
     * @return 页面交互信息
     */
    public Map accountRecharge(Map map) {
        try {
            // xh comes from getNextId inherited from BaseUtil and becomes the key of the recharge
            // log row.
            int xh = this.getNextId();
            jjd = new JspJsonData();
            // The log row is written before the balance changes. je stores jine as entered, in the
            // same stored unit as the balance.
            getJtN().update("insert into  t_dx_account_recharge(xh,accountid,je,creator,createtime)values("
                    + xh + ",?,?,?,?)", new Object[]{map.get("accountid"), map.get("jine"), map.get("yhid"), new Date()});
            // jine is parsed as an int and added in the database, so the new balance is computed
            // there from the current value. Example: balance 300 plus jine 1000 gives 1300.
            getJtN().update("update  t_dx_account_balance set balance=balance+" + Integer.parseInt(map.get("jine").toString()) + " where accountid=?", new Object[]{map.get("accountid").toString().trim()});
            jjd.setResult(true, "充值成功");
        } catch (Exception e) {
            jjd.setResult(false, "充值失败");
            String msg = "帐号充值时出现异常:" + e.toString();
            log.error(msg);
        }
        return jjd.getData();
    }

    /**
     * 功能描述：帐号余额
     *
     * @param zhid 帐号ID
     * @return 余额
     */
    public int getAccountBalance(String zhid) {
        // Returns the stored balance without dividing by 100. It returns 0 when the query throws.
        int balance = 0;
        try {
            // The id is trimmed so ids with surrounding spaces from the page still match.
            balance = getJtN().queryForInt("select balance from t_dx_account_balance where accountid=?", new Object[]{zhid.trim()});
        } catch (Exception e) {
            String msg = "获取帐号余额时出现异常:" + e.toString();
            log.error(msg);
        }
        return balance;
    }

    /**
     * 功能描述：帐号充值记录
     *
     * @param map 查询条件
     * @return 页面交互信息
     */
    public Map getRechargeList(Map map) {
        // Lists the top-ups of one account, newest first, five per page, joined with the creator's
        // name for the "table_list1" grid. The date filter depends on which bounds are filled in.
        jjd = new JspJsonData();
        try {
            String sqlWhere = "";
            PageBean page = new PageBean();
            page.setPageGoto((String) map.get("page_goto"));
            page.setPageSize("5");
            //开始修改查询条件
            if ((map.get("begintime") != null && !map.get("begintime").toString().trim().equals("")) || (map.get("endtime") != null && !map.get("endtime").toString().trim().equals(""))) {
                // Only a start date gives "createtime > start", only an end date gives "createtime
                // < end", and both give an inclusive BETWEEN. Dates are compared as string
                // literals with quotes doubled.
                if (!(map.get("begintime").toString().trim().equals("")) && (map.get("endtime").toString().trim().equals(""))) {
                    sqlWhere += " and b.createtime >'" + map.get("begintime").toString().replace("'", "''") + "'";
                } else if (map.get("begintime").toString().trim().equals("") && !map.get("endtime").toString().trim().equals("")) {
                    sqlWhere += " and b.createtime <'" + map.get("endtime").toString().replace("'", "''") + "'";
                } else {
                    sqlWhere += " and b.createtime between '" + map.get("begintime").toString().replace("'", "''") + "' and '" + map.get("endtime").toString().replace("'", "''") + "'";
                }
            }
            //将分页条件语句以及查询的数据条件传入到PageBean中
            page.setSql("select b.accountid,b.je,b.createtime,b.creator,y.xm from t_dx_account_recharge b,t_org_yh y where y.yhid=b.creator and b.accountid='" + String.valueOf(map.get("accountid")).replace("'", "''") + "' " + sqlWhere + " order by b.createtime desc");
            // The count query repeats the same joins and filters so the page count matches the
            // listed rows.
            page.setCountSql("select count(1) from t_dx_account_recharge b,t_org_yh y " + " where y.yhid=b.creator and b.accountid='" + String.valueOf(map.get("accountid")).replace("'", "''") + "'  " + sqlWhere + " ");
            page.setNamedParameters(map);
            List _list = null;
        try {
            // A paging error is dropped here and leaves _list null for the check below.
            _list = Db.getPageData(page);
        }catch(Exception e){
        }
            if (_list.size() > 0) {
                Map m = null;
                for (int j = 0; j < _list.size(); j++) {
                    m = (Map) _list.get(j);
                    //格式化后重新设置
                    m.put("je", Float.parseFloat(m.get("je").toString()) / 100);
                    // Each row's je is shown divided by 100 as a float, e.g. 1000 becomes 10.0.
                    _list.set(j, m);
                }
            }
            // The grid is set even when no rows came back, so the page gets an empty table
            // together with its paging data.
            jjd.setGrid("table_list1", _list, page);
        } catch (Exception e) {
            String msg = "查询充值记录时出现异常:" + e.toString();
            log.error(msg);
        }
        return jjd.getData();
    }

    /**
     * 功能描述：帐户余额低于警戒值时发送短信告知该充值了
     *
     * @param accountid 帐号ID
     * @return 标志（当前总为false）
     */
    public boolean warning(String accountid) {
        // Sends an "under warning level" SMS to the account's contact phone when warnfee is above
        // the stored balance. It always returns false, whatever happens.
        boolean flag = false;
        try {
            // Both sides are in stored units. Example: warnfee 500 and balance 300 give c = 1,
            // while a balance of 500 or more gives 0 and nothing is sent.
            int c = getJtN().queryForInt("select count(1) from t_dx_account_list where accountid=? and warnfee>(select balance from t_dx_account_balance where accountid=?)"
                    , new Object[]{accountid,accountid});
            if (c > 0) {
                // The phone column of the account row becomes the single receiver.
                String phone = getJtN().queryForObject("select phone from t_dx_account_list where accountid=?", new Object[]{accountid}, String.class);
                SMSInfo sms = new SMSInfo();
                sms.setMessage("您好，您的帐户余额已低于警戒值，请及时充值！");
                sms.setReceiver(phone);
                sms.setCreator("admin");

                //设置任务ID字段
                sms.setTaskID();
                //任务类型字段
                sms.setTaskType("");
                // SMSSend's reply map is checked for a "result" of "true" before anything else
                // happens.
                Map map = new SMS().SMSSend(sms);

                //判断短信是否发送成功
                if (map.get("result").toString().equals("true")) {
                    // On success the same SMSInfo is handed to a TaskSMS running on a new thread,
                    // so warning returns without waiting for delivery.
                    TaskSMS task = new TaskSMS();
                    task.setSms(sms);
                    Thread thread = new Thread(task);
                    //启动短信发送线程
                    thread.start();
                }
            }
        } catch (Exception e) {
            String msg = "判断帐号余额是否低于警戒值时出现异常:" + e.toString();
            log.error(msg);
        }
        return flag;
    }
}
