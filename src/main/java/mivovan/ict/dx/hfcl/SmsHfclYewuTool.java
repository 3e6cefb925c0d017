/*
 * Routes an incoming SMS to handler classes chosen by regex rules cached in memory. A static
 * initializer loads the active rows of t_sms_hfcl into a shared list and picks the SQL dialect
 * from the db_type parameter. dealSmsYewu resolves the sender's organisation id from the user
 * table or, failing that, the student table. It then full-matches the text against each rule of
 * that organisation and calls dealSmsContent by reflection on each matching class that passes
 * isLegalYewuClass. updateRule, addRule and deleteRule edit the same static list, so a rule change
 * applies to the next message processed.
 */
package mivovan.ict.dx.hfcl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import mivovan.ict.util.BaseUtil;
import mivovan.ict.util.Db;
import mivovan.ict.util.Guid;
import mivovan.ict.util.SysPara;

/**
 * 根据短信内容和手机号，判断内容所属业务，分派给相应的业务类处理。
 */
public class SmsHfclYewuTool extends BaseUtil{
    /**
     * 业务类配置参数（匹配规则）。
     */
    private static List<Map> ywlCfgList = new ArrayList<Map>();
    
    /**
     * 数据库类型。
     * 0：Mysql
     * 1：Oracle
     * 2：SQLServer
     */
    private static int databaseType = 0;
    
    static{
        try{
            // Only rows with zt_dm=1 are loaded; each row map is one rule, read later through keys
            // such as guid, zzid, mc, bds and ywl.
            ywlCfgList = Db.getJtN().queryForList("select * from t_sms_hfcl where zt_dm=1");
        }catch(Exception e){
            // On failure the list stays empty, so no message matches any rule until addRule or
            // updateRule adds one.
            StringBuffer sb = new StringBuffer(256);
            sb.append("初始化失败，查询数据库表格t_sms_hfcl时发生异常：").append(e.toString());
            log.error(sb.toString());
        }
        
        try{
            // Any exception here, including a NullPointerException when getValue returns null, is
            // swallowed and leaves databaseType at 0; an unrecognised value also keeps 0, so MySQL
            // syntax is used.
            String dbType = SysPara.getValue("db_type");
            if(dbType.equals("mysql")){
                databaseType = 0;
            }else if(dbType.equals("oracle")){
                databaseType = 1;
            }else if(dbType.equals("sqlserver")){
                databaseType = 2;
            }
        }catch(Exception e){
        }
    }
    
    
    /**
     * 处理短信内容。
     * 1.根据手机号，从用户表（找不到时从学生表）中查询出相应的用户id和组织id。
     * 2.如果查不到用户，写日志，按默认组织id继续匹配规则。
     * 3.短信符合同组织的业务规则且业务类处理成功，写日志，结果为true。
     * 4.业务类处理失败或业务类名错误，写日志。
     * @param smsContent 短信内容
     * @param phoneNO 手机号
     * @return 处理成功，返回true；未处理、处理失败等情况，返回false。
     */
    public static boolean dealSmsYewu(String smsContent,String phoneNO){
        // Becomes true once any matching handler returns without exception; a later failure does
        // not reset it.
        boolean isDealed = false;
        int matchTimes = 0;  //短信符合规则的次数
        // If neither lookup succeeds, zzid stays "0" and sendYhid stays empty, so only rules
        // stored with zzid 0 are tried.
        String zzid = "0";   //短信用户所属组织id
        String sendYhid = "";  //发送短信的用户id
        String sql = "";
        /*
         * 先从用户表中查找，若找不到再从学生表中查找。找到后，更新zzid变量。
         */
        try{
            // Each dialect limits the lookup to one row: LIMIT for MySQL, ROWNUM for Oracle, TOP
            // for any other databaseType.
            if(SmsHfclYewuTool.databaseType == 0){
                sql = "select zzid,yhid from t_org_yh where sj=? limit 0,1";
            }else if(SmsHfclYewuTool.databaseType == 1){
                sql = "select zzid,yhid from t_org_yh where sj=? and rownum<=1";
            }else{
                sql = "select top 1 zzid,yhid from t_org_yh where sj=?";
            }
            Map yhMap = Db.getJtN().queryForMap(sql, phoneNO);
            zzid = yhMap.get("zzid").toString();
            sendYhid = yhMap.get("yhid").toString();
        }catch(Exception e){
            // Any exception from the user-table query, or a null zzid or yhid column, lands here
            // and retries against the student table, which uses the columns sjh and xh.
            if(SmsHfclYewuTool.databaseType == 0){
                sql = "select zzid,xh from t_edu_xs where sjh=? limit 0,1";
            }else if(SmsHfclYewuTool.databaseType == 1){
                sql = "select zzid,xh from t_edu_xs where sjh=? and rownum<=1";
            }else{
                sql = "select top 1 zzid,xh from t_edu_xs where sjh=?";
            }
            try{
                // If zzid is read but xh is null, zzid keeps the student's value while sendYhid
                // stays as it was.
                Map xsMap = Db.getJtN().queryForMap(sql, phoneNO);
                zzid = xsMap.get("zzid").toString();
                sendYhid = xsMap.get("xh").toString();
            }catch(Exception ex){
                StringBuffer sb = new StringBuffer(256);
                sb.append("未知短信用户，没有从数据库中查到短信用户id。短信内容：").append(smsContent);
                sb.append("，手机号：").append(phoneNO);
                sb.append("。发生异常：").append(ex.toString());
                log.warn(sb.toString());
            }
        }
        
        // Every rule is checked rather than stopping at the first match, so one message can be
        // handled by several classes, in list order.
        ListIterator<Map> ywlCfgListItr = SmsHfclYewuTool.ywlCfgList.listIterator();
        while(ywlCfgListItr.hasNext()){
            Map curYwlCfg = ywlCfgListItr.next();
            
            /*
             * 只处理与当前用户组织结构相同的配置信息。
             */
            if(!zzid.equals(curYwlCfg.get("zzid").toString())){
                continue;
            }
            
            // Rules reaching here share the sender's zzid, compared as strings, so a numeric
            // column value 5 matches the sender's "5".
            String ruleExpr = curYwlCfg.get("bds").toString();
            // testRuleExpr needs the whole text to match; a PatternSyntaxException from an invalid
            // bds is not caught here and leaves dealSmsYewu, ending the loop.
            boolean flag = SmsHfclYewuTool.testRuleExpr(ruleExpr,smsContent);
            if(flag){ //短信符合某个业务规则
                matchTimes++;
                String ywlRuleName = curYwlCfg.get("mc").toString();
                String ywlClassName = curYwlCfg.get("ywl").toString();
                String shortUuid = Guid.get();  //短流水号
                
                // The class must reach SmsHfclYewu through its interfaces or superclasses;
                // otherwise only an error is logged and no instance is created.
                if(SmsHfclYewuTool.isLegalYewuClass(ywlClassName)){  //如果是合法的业务类
                    try{
                        Class ywlClass = Class.forName(ywlClassName);
                        // A new instance is created for each matching message, which needs an
                        // accessible no-argument constructor; the class must expose a public
                        // dealSmsContent taking four Strings, passed the text, phone, sender id
                        // and the rule's pattern.
                        Object ywlInstanceObj = ywlClass.newInstance();
                        Method ywlDealMethod = ywlClass.getMethod("dealSmsContent", String.class,String.class,String.class,String.class);
                        Object ywlResultObj = ywlDealMethod.invoke(ywlInstanceObj, smsContent,phoneNO,sendYhid,ruleExpr);
                        isDealed = true;
                        StringBuffer sb = new StringBuffer(256);
                        sb.append("业务处理成功，短信内容：").append(smsContent);
                        sb.append("，手机号：").append(phoneNO);
                        sb.append("，用户id：").append(sendYhid);
                        sb.append("。由业务‘").append(ywlRuleName).append("'的类<").append(ywlClassName).append(">处理");
                        sb.append("。返回结果：").append(ywlResultObj);
                        log.info(sb.toString());
                    }catch(Exception e){
                        // Any reflection or handler exception is logged, the loop moves on to the
                        // next rule and isDealed is left unchanged.
                        StringBuffer sb = new StringBuffer(256);
                        sb.append("业务处理失败，短信内容：").append(smsContent);
                        sb.append("，手机号：").append(phoneNO);
                        sb.append("，用户id：").append(sendYhid);
                        sb.append("。由业务‘").append(ywlRuleName).append("'的类<").append(ywlClassName).append(">处理");
                        sb.append("。发生异常：").append(e.toString());
                        log.error(sb.toString());
                    }
                }else{
                    StringBuffer sb = new StringBuffer(256);
                    sb.append("业务处理失败，短信内容：").append(smsContent);
                    sb.append("，手机号：").append(phoneNO);
                    sb.append("，用户id：").append(sendYhid);
                    sb.append("。由业务‘").append(ywlRuleName).append("'的类<").append(ywlClassName).append(">处理");
                    sb.append("。业务类名错误！");
                    log.error(sb.toString());
                }
            } //if(flag){ //短信符合某个业务规则
        } //while(ywlCfgListItr.hasNext()){
        return isDealed;
    }
    
    
    /**
     * 判断类是否存在（能否按全名加载）。
     * @param className 类名
     * @return 类存在，则返回true；否则返回false。
     */
    public static boolean isClassExist(String className){
        // Class.forName also initialises the class on first load; only ClassNotFoundException maps
        // to false, so errors from a static initializer propagate.
        try{
            Class.forName(className);
            return true;
        }catch(ClassNotFoundException e){
            return false;
        }
    }
    
    /**
     * 判断业务类是否合法。业务类合法的标准有两条：<br>
     * 1.类（或其接口的接口）实现了接口SmsHfclYewu；<br>
     * 2.类的某个父类实现了接口SmsHfclYewu。<br>
     * 满足其中一条，则返回true；否则返回false。
     * @param className 类名
     * @return 合法的业务类，则返回true；否则返回false。
     */
    public static boolean isLegalYewuClass(String className){
        boolean isLegal = false;
        try{
            String szInterface = SmsHfclYewu.class.getName();
            Class ywwuClass = Class.forName(className);
            Class[] face = ywwuClass.getInterfaces();
            // Each direct interface is compared by name with SmsHfclYewu, then its parent
            // interfaces, recursing on every parent interface so deeper chains also count.
            for(int i=0;i<face.length;i++){
                if(face[i].getName().equals(szInterface)){
                    isLegal = true;
                    break;
                }
                
                //检查接口的接口。
                Class[] faceDeep = face[i].getInterfaces();
                for(int j=0;j<faceDeep.length;j++){
                    String faceDeepName = faceDeep[j].getName();
                    
                    //当前接口的接口，就是接口SmsHfclYewu，匹配成功。
                    if(faceDeepName.equals(szInterface)){
                        isLegal = true;
                        // This break leaves only the inner loop; the outer loop keeps running but
                        // isLegal stays true.
                        break;
                    }
                    
                    //递归检查类是否实现了SmsHfclYewu接口。
                    if(isLegalYewuClass(faceDeepName)){
                        return true;
                    }
                }
            }
            
            //判断完所有接口后，还没有匹配，则递归判断父类是否实现了业务接口。
            if(isLegal == false){
                // The recursion climbs superclasses until getSuperclass returns null, as for
                // Object or an interface, where the result is false.
                if(ywwuClass.getSuperclass() != null){
                    isLegal = isLegalYewuClass(ywwuClass.getSuperclass().getName());
                }
            }
        }catch(ClassNotFoundException e){
            // Only the lookup of className itself can land here, so an unloadable name yields
            // false.
            return isLegal;
        }
        return isLegal;
    }
    
    
    /**
     * 判断一个字符串是否是合法的正则表达式。
     * @param patternString 正则表达式字符串
     * @return 是合法的正则表达式，则返回true；否则返回false。
     */
    public static boolean isLegalRegularExpr(String patternString){
        // Only syntax errors give false; a null pattern makes Pattern.compile throw
        // NullPointerException.
        try{
            Pattern.compile(patternString);
            return true;
        }catch(PatternSyntaxException e){
            return false;
        } 
    }
    
    /**
     * 判断字符串是否完整匹配正则表达式。
     * @param expr 正则表达式
     * @param content 字符串
     * @return 如果字符串符合正则表达式，则返回true；否则返回false。
     */
    public static boolean testRuleExpr(String expr,String content){
        // The pattern is compiled on every call, and matches() requires the entire content to
        // match: \d+ accepts "123" but not "a123".
        Pattern pattern = Pattern.compile(expr);
        Matcher matcher = pattern.matcher(content);
        return matcher.matches();
    }
    
    /**
     * 更新定义的业务处理规则。
     * @param guid 业务处理规则的唯一id
     * @param ruleMap 规则参数
     * @return 成功则返回true；否则返回false。
     */
    public static boolean updateRule(String guid,Map ruleMap){
        // Only the first rule with this guid is changed, in place, and only its mc, bds and ywl;
        // zzid and the other fields keep their values. Only the in-memory list is touched.
        boolean updated = false;
        ListIterator<Map> ywlCfgListItr = SmsHfclYewuTool.ywlCfgList.listIterator();
        while(ywlCfgListItr.hasNext()){
            Map curYwlCfg = ywlCfgListItr.next();
            // Each rule needs a non-null guid here, or toString throws NullPointerException.
            String curGuid = curYwlCfg.get("guid").toString();
            if(!curGuid.equals(guid)){
                continue;
            }
            curYwlCfg.put("mc", ruleMap.get("mc"));
            curYwlCfg.put("bds", ruleMap.get("bds"));
            curYwlCfg.put("ywl", ruleMap.get("ywl"));
            updated = true;
            break;
        }
        
        //在list中没有搜索到指定的规则，则添加一条新规则
        if(!updated){
            // An unknown guid becomes a new rule, so the method returns true either way.
            return SmsHfclYewuTool.addRule(guid,ruleMap);
        }
        return updated;
    }
    
    
    /**
     * 增加新的业务处理规则。
     * @param guid 业务处理规则的唯一id
     * @param ruleMap 规则参数
     * @return 成功则返回true；否则返回false。
     */
    public static boolean addRule(String guid,Map ruleMap){
        // A new map is built from the listed keys of ruleMap; keys missing from ruleMap are stored
        // with null values.
        Map newRuleMap = new HashMap();
        newRuleMap.put("guid", guid);
        newRuleMap.put("zzid", ruleMap.get("zzid"));
        newRuleMap.put("bmid", ruleMap.get("bmid"));
        newRuleMap.put("gwid", ruleMap.get("gwid"));
        newRuleMap.put("yhid", ruleMap.get("yhid"));
        newRuleMap.put("mc", ruleMap.get("mc"));
        newRuleMap.put("bds", ruleMap.get("bds"));
        newRuleMap.put("ywl", ruleMap.get("ywl"));
        newRuleMap.put("bz", ruleMap.get("bz"));
        // zt_dm 1 matches the filter used at load time; the rule is appended, so it is checked
        // after the rules loaded at startup.
        newRuleMap.put("cjsj", new Date());
        newRuleMap.put("zt_dm", Integer.valueOf(1));
        SmsHfclYewuTool.ywlCfgList.add(newRuleMap);
        return true;
    }
    
    
    /**
     * 根据指定的业务规则guid，删除相应的业务规则。
     * @param guid 业务规则id
     * @return 删除成功，返回true；否则返回false。
     */
    public static boolean deleteRule(String guid){
        // Ids arrive as a comma-separated list, possibly quoted: "'a','b'" becomes "a,b" and then
        // ["a","b"].
        guid = guid.replace("'","");
        String[] ruleId = guid.split(",");
        int delCount = 0;  //删除的次数
        ListIterator<Map> ywlCfgListItr = SmsHfclYewuTool.ywlCfgList.listIterator();
        while(ywlCfgListItr.hasNext()){
            Map curYwlCfg = ywlCfgListItr.next();
            String curGuid = curYwlCfg.get("guid").toString();
            // Removal goes through the iterator so the scan stays valid; each list entry whose
            // guid equals any id is removed and counted once.
            for(int i=0;i<ruleId.length;i++){
                if(curGuid.equals(ruleId[i])){
                    ywlCfgListItr.remove();
                    delCount++;
                    break;
                }
            }
        }
        // True only when removals equal the id count: for ids a,b with only a present, delCount is
        // 1 of 2 and the result is false, though a is still removed. Duplicate ids in the input or
        // duplicate guids in the list also change the count.
        if(delCount == ruleId.length){
            return true;
        }else{
            return false;
        }
    }
}
