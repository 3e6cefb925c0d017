/*
 * Handles inbound text messages for interactive campaigns. DealSMS wraps a message in a
 * DeliverBean and matches it against the active rows of T_DX_ADV_LIST, either by the SP port
 * number it arrived on or by a leading keyword, and hands the matched AdvListBean to an
 * AdvSmsDealThread. The advSmsDeal methods each apply one voting policy: one vote, changeable
 * vote, unlimited votes, or up to vote_num votes. They share the same checks on validity window,
 * unsolicited voting, option range and option count. Every outcome, accepted or rejected, becomes
 * one row in T_DX_ADV_TASK_RECEIVE, and only rows with VALID_FLAG 'Y' count as earlier votes,
 * while per-option tallies live in T_DX_ADV_OPTIONS.
 */
package mivovan.ict.dx.adv.zhyy;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import mivovan.ict.dx.org.Ab;
import mivovan.ict.dx.org.dx_Org_pub;
import mivovan.ict.dx.sms.SMS;
import mivovan.ict.dx.unit.SysData;
import mivovan.ict.util.BaseUtil;
import mivovan.ict.util.SysPara;

/**
 * Every query and update goes through getJtN(), which is not declared here and so comes from
 * BaseUtil or above.
 */
public class AdvSms extends BaseUtil {

    private static final Log log = LogFactory.getLog(AdvSms.class);

    /**
     * Picks the SP number configured in SysPara for the number pattern the phone matches. The four
     * patterns have disjoint prefixes, so the order of the tests does not change the result. For
     * example 13912345678 matches the second pattern and yields dx_moi_sp, while a land-line form
     * and any unmatched number both fall back to dx_uni_sp. Any exception, including one from a
     * null phone or from SysPara, is swallowed and the method then returns the empty string.
     */
    public String getSpNum(String phone) {

        String SpNumber = "";
        // Each mobile pattern is a three-digit prefix, an optional hyphen, then eight digits, so
        // 11 digits in all; the land-line pattern is 0 plus two or three digits, then seven or
        // eight digits.
        String uni_s = "^(?:13[012]|145|15[56]|18[56])-?\\d{8}$";// 验证格式
        String moi_s = "^(?:13[456789]|147|15[012789]|18[78])-?\\d{8}$";
        String tel_s = "^(?:133|153|189)-?\\d{8}$";
        String xlt_s = "^(0\\d{2,3})-?\\d{7,8}$";
        try {
            if (phone.matches(uni_s)) {
                SpNumber = SysPara.getValue("dx_uni_sp");
            } else if (phone.matches(moi_s)) {
                SpNumber = SysPara.getValue("dx_moi_sp");
            } else if (phone.matches(tel_s)) {
                SpNumber = SysPara.getValue("dx_tel_sp");
            } else if (phone.matches(xlt_s)) {
                SpNumber = SysPara.getValue("dx_uni_sp");
            } else {
                SpNumber = SysPara.getValue("dx_uni_sp");
            }
        } catch (Exception e) {

        } catch (Throwable e) {

        }
        return SpNumber;
    }

    //处理收到的短信
    public void DealSMS(String content, String phone, String SpNumber) {
        // Runs isSmsAdv first and only then builds the full AdvListBean. Both read the same active
        // campaign list with the same filter and order, so matchingSmsAdv returns the row that
        // isSmsAdv accepted. A message that matches no campaign is dropped without any record. The
        // voting work runs on a newly started thread, so this method returns before any vote is
        // tallied or reply sent.
        DeliverBean deliverbean = new DeliverBean();
        deliverbean.setMessageContent(content);
        deliverbean.setUserNumber(phone);
        deliverbean.setSpNumber(SpNumber);
        if (new AdvSms().isSmsAdv(deliverbean)) {
            AdvListBean advListBean = new AdvSms().matchingSmsAdv(deliverbean);
            if (advListBean != null) {
                AdvSmsDealThread advSmsDealThread = new AdvSmsDealThread();
                advSmsDealThread.setAdvListBean(advListBean);
                advSmsDealThread.setDeliverBean(deliverbean);
                advSmsDealThread.start();
            }
        }
    }

    //判断是否是短信互动类信息
    public boolean isSmsAdv(DeliverBean db) {

        // Only campaigns with ZT_DM '1' whose window contains the database's NOW() are considered.
        // They are ordered latest-ending first and, on ties, highest ADVID first, and the first
        // row that matches decides.
        String sql = "SELECT KEY_VALUE,KEY_TYPE FROM T_DX_ADV_LIST WHERE ZT_DM='1' AND NOW()>=YXSJQ AND NOW()<=YXSJZ ORDER BY YXSJZ DESC,ADVID DESC";

        List list = getJtN().queryForList(sql);

        Map map = null;
        AdvListBean advbean = null;

        for (int i = 0; i < list.size(); i++) {

            map = (Map) list.get(i);


            String content = db.getMessageContent();
            String key_value = map.get("key_value").toString().trim();
            String key_type = map.get("key_type").toString().trim();

            //短信端口类型
            if (key_type.equals(AdvConstants.KEY_TYPE_1)) {

                // Port-type match: the sender's SP number from getSpNum with key_value appended
                // must equal the number the message was sent to. If SysPara gives 1234 and
                // key_value is 56, only messages to 123456 match.
                String spnum = new AdvSms().getSpNum(db.getUserNumber()) + key_value;
                if (spnum.equals(db.getSpNumber())) {
                    return true;
                }
            } else if (key_type.equals(AdvConstants.KEY_TYPE_2)) { //关键字类型
                // Keyword match: the keyword plus '#' must start the message, ignoring case.
                // regionMatches gives false when the message is shorter, so key 'VOTE' matches
                // 'vote#2' but not 'vote' or 'voter#2'.
                key_value = key_value + "#";
                if (key_value.regionMatches(true, 0, content, 0, key_value.length())) {
                    return true;
                }
            }
        }

        return false;

    }

    //互动类短信信息匹配
    public AdvListBean matchingSmsAdv(DeliverBean db) {
        // Repeats the selection of isSmsAdv with all columns so the first matching row can be
        // copied into an AdvListBean; returns null when no row matches.
        String sql = "SELECT * FROM T_DX_ADV_LIST WHERE ZT_DM='1' AND NOW()>=YXSJQ AND NOW()<=YXSJZ ORDER BY YXSJZ DESC,ADVID DESC";
        Map map = null;
        AdvListBean advbean = null;

        List list = getJtN().queryForList(sql);
        for (int i = 0; i < list.size(); i++) {

            map = (Map) list.get(i);

            String content = db.getMessageContent();
            String key_value = map.get("key_value").toString().trim();
            String key_type = map.get("key_type").toString().trim();

            if (key_type.equals(AdvConstants.KEY_TYPE_1)) {//短信端口类型
                advbean = new AdvListBean();

                // For port-type campaigns the bean's key_value holds the full composed SP number,
                // not the raw column. The bean is created before the comparison and is simply
                // replaced on a mismatch.
                advbean.setKey_value(new AdvSms().getSpNum(db.getUserNumber()) + key_value);
                if (advbean.getKey_value().equals(db.getSpNumber())) {
                    advbean.setAdv_desc(map.get("adv_desc").toString());
                    advbean.setAdv_name(map.get("adv_name").toString());
                    advbean.setAdv_type(map.get("adv_type").toString());
                    // Numeric columns are parsed from their text with parseInt, and every copied
                    // column goes through toString, so each of them must be non-null.
                    advbean.setAdvid(Integer.parseInt(map.get("advid").toString()));
                    advbean.setContent(map.get("content").toString());
                    advbean.setKey_type(map.get("key_type").toString());
                    advbean.setMax_option_num(Integer.parseInt(map.get("max_option_num").toString()));
                    advbean.setOption_num(Integer.parseInt(map.get("option_num").toString()));
                    advbean.setVote_num(Integer.parseInt(map.get("vote_num").toString()));
                    advbean.setVote_return(map.get("vote_return").toString());
                    advbean.setYxsjq(map.get("yxsjq").toString());
                    advbean.setYxsjz(map.get("yxsjz").toString());
                    advbean.setZdhf_content(map.get("zdhf_content").toString());
                    advbean.setZdhf_flag(map.get("zdhf_flag").toString());
                    advbean.setZdtp_command(map.get("zdtp_command").toString());
                    advbean.setZdtp_flag(map.get("zdtp_flag").toString());
                    advbean.setCreator(map.get("creator").toString());
                    // The bean's wxzdhf_flag is filled from the wxdxhf_flag column; it decides
                    // whether rejection notices are texted back.
                    advbean.setWxzdhf_flag(map.get("wxdxhf_flag").toString());

                    return advbean;
                }
            } else if (key_type.equals(AdvConstants.KEY_TYPE_2)) { //关键字类型
                // key_value was trimmed above for the match, but the bean below stores the
                // untrimmed column value.
                key_value = key_value + "#";
                if (key_value.regionMatches(true, 0, content, 0, key_value.length())) {
                    advbean = new AdvListBean();
                    advbean.setAdv_desc(map.get("adv_desc").toString());
                    advbean.setAdv_name(map.get("adv_name").toString());
                    advbean.setAdv_type(map.get("adv_type").toString());
                    advbean.setAdvid(Integer.parseInt(map.get("advid").toString()));
                    advbean.setContent(map.get("content").toString());
                    advbean.setKey_type(map.get("key_type").toString());
                    advbean.setKey_value(map.get("key_value").toString());
                    advbean.setMax_option_num(Integer.parseInt(map.get("max_option_num").toString()));
                    advbean.setOption_num(Integer.parseInt(map.get("option_num").toString()));
                    advbean.setVote_num(Integer.parseInt(map.get("vote_num").toString()));
                    advbean.setVote_return(map.get("vote_return").toString());
                    advbean.setYxsjq(map.get("yxsjq").toString());
                    advbean.setYxsjz(map.get("yxsjz").toString());
                    advbean.setZdhf_content(map.get("zdhf_content").toString());
                    advbean.setZdhf_flag(map.get("zdhf_flag").toString());
                    advbean.setZdtp_command(map.get("zdtp_command").toString());
                    advbean.setZdtp_flag(map.get("zdtp_flag").toString());
                    advbean.setCreator(map.get("creator").toString());
                    advbean.setWxzdhf_flag(map.get("wxdxhf_flag").toString());

                    return advbean;
                }
            }
        }

        return null;
    }

    //处理单选类短信信息
    public void advSmsDeal_1(AdvListBean advListBean, DeliverBean deliverBean) {
        // Single-vote policy: a user may hold only one accepted record per campaign, and later
        // messages get the already-voted notice. Checks run in a fixed order: window, earlier-vote
        // count, unsolicited-vote rule, option range, then option count. The first check that
        // fails saves a record with VALID_FLAG 'N' and its notice, then returns, so tallies change
        // only when every check passes.
        AdvTaskReceiveBean advTaskReceiveBean = new AdvTaskReceiveBean();
        // One options bean is reused for every tally update; only advid and option_name change
        // between calls.
        AdvListOptionsBean advListOptionsBean = new AdvListOptionsBean();

        advTaskReceiveBean.setUser_number(deliverBean.getUserNumber());
        advTaskReceiveBean.setSp_number(deliverBean.getSpNumber());
        advTaskReceiveBean.setMessage_content(deliverBean.getMessageContent());
        advTaskReceiveBean.setAdvid(advListBean.getAdvid());

        String message = deliverBean.getMessageContent();
        // split drops trailing empty strings, so 'K#1#' gives [K, 1]. An empty middle part, as in
        // 'K##1', reaches parseInt and is rejected as an unrecognised option.
        String[] messages = message.split("#");

        int result = 0;

        //判断投票时效
        try {
            // The bounds come from yxsjq and yxsjz in yyyy-MM-dd HH:mm:ss form and are compared
            // with the JVM clock, whereas the selection query used the database's NOW(). A bound
            // that does not parse lands in the catch below.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date dateQ = sdf.parse(advListBean.getYxsjq());
            Date dateZ = sdf.parse(advListBean.getYxsjz());
            Date date = new Date();
            // A message exactly at either bound is inside the window, since only strictly after
            // the end or strictly before the start rejects.
            if (date.after(dateZ) || date.before(dateQ)) {
                String msg = "当前不在投票的有效时间段内，投票无效。";
                advTaskReceiveBean.setValid_flag("N");
                advTaskReceiveBean.setValid_content(msg);
                recive_task_save(advTaskReceiveBean);

                if (advListBean.getWxzdhf_flag().equalsIgnoreCase("Y")) {
                    SMS smssend = new SMS();
                    smssend.sendSMS(msg, deliverBean.getSpNumber(), deliverBean.getUserNumber(), null);
                }
                return;
            }
        } catch (Exception e) {
            // A bound that fails to parse saves a rejected record with no VALID_CONTENT and sends
            // no notice.
            advTaskReceiveBean.setValid_flag("N");
            recive_task_save(advTaskReceiveBean);
            return;
        }

        // Only 'Y' records count, so earlier rejected attempts do not block a new vote.
        if (findCount(advTaskReceiveBean) == 0) {
            // When zdtp_flag is exactly 'N', only numbers with a row for this campaign in
            // T_DX_ADV_TASK_SEND_MX may vote.
            if (advListBean.getZdtp_flag().equals("N") && findCountAdvTaskSend(advTaskReceiveBean) <= 0) {
                String msg = "不允许主动投票，投票无效。";
                if (advListBean.getWxzdhf_flag().equalsIgnoreCase("Y")) {
                    SMS smssend = new SMS();
                    smssend.sendSMS(msg, deliverBean.getSpNumber(), deliverBean.getUserNumber(), null);
                }
                advTaskReceiveBean.setValid_flag("N");
                advTaskReceiveBean.setValid_content(msg);
                recive_task_save(advTaskReceiveBean);

                return;
            }


            int begin = 0;
            // Port-type messages hold only options, while keyword-type messages start with the
            // keyword, so parsing skips index 0 for them. 'VOTE#2#3' on a keyword gives options 2
            // and 3, as does '2#3' on a port.
            if (advListBean.getKey_type().equals(AdvConstants.KEY_TYPE_1)) {
                begin = 0;
            } else {
                begin = 1;
            }
            // Option checks and tallies apply only when adv_type equals ADV_TYPE_VOTE, ignoring
            // case. Other types go straight to saving an accepted record holding the raw message.
            if (advListBean.getAdv_type().equalsIgnoreCase(AdvConstants.ADV_TYPE_VOTE)) {//单选

                // Every option must parse as an integer from 1 to option_num inclusive. With
                // option_num 4, a '5', '0' or 'a' rejects the whole message.
                for (int i = begin; i < messages.length; i++) {
                    try {
                        result = Integer.parseInt(messages[i]);
                        if (result < 1 || result > advListBean.getOption_num()) {
                            String msg = "投票选项有误（存在不可识别的选项），本次投票无效。";

                            if (advListBean.getWxzdhf_flag().equalsIgnoreCase("Y")) {
                                SMS smssend = new SMS();
                                smssend.sendSMS(msg, deliverBean.getSpNumber(), deliverBean.getUserNumber(), null);
                            }
                            advTaskReceiveBean.setValid_flag("N");
                            advTaskReceiveBean.setValid_content(msg);
                            recive_task_save(advTaskReceiveBean);

                            return;
                        }
                    } catch (Exception e) {
                        String msg = "投票选项有误（存在不可识别的选项），本次投票无效。";

                        if (advListBean.getWxzdhf_flag().equalsIgnoreCase("Y")) {
                            SMS smssend = new SMS();
                            smssend.sendSMS(msg, deliverBean.getSpNumber(), deliverBean.getUserNumber(), null);
                        }
                        advTaskReceiveBean.setValid_flag("N");
                        advTaskReceiveBean.setValid_content(msg);
                        recive_task_save(advTaskReceiveBean);

                        return;
                    }
                }

                //内容中选项数大于 最大选项数
                if (advListBean.getMax_option_num() > 0 && begin + advListBean.getMax_option_num() < messages.length) {
                    String msg = "投票的选项数有误（超出允许的最大选项数），本次投票无效。";

                    if (advListBean.getWxzdhf_flag().equalsIgnoreCase("Y")) {
                        SMS smssend = new SMS();
                        smssend.sendSMS(msg, deliverBean.getSpNumber(), deliverBean.getUserNumber(), null);
                    }
                    advTaskReceiveBean.setValid_flag("N");
                    advTaskReceiveBean.setValid_content(msg);
                    recive_task_save(advTaskReceiveBean);

                    return;
                }

                // Tallies are touched only after all options passed, so parseInt cannot fail here.
                // Each option adds one vote, so a repeated option is counted twice.
                for (int i = begin; i < messages.length; i++) {
                    result = Integer.parseInt(messages[i]);
                    advListOptionsBean.setAdvid(advListBean.getAdvid());
                    advListOptionsBean.setOption_name(result);
                    option_vote_add(advListOptionsBean);
                }
            }
            // This 'Y' row is what later makes findCount non-zero for the user.
            advTaskReceiveBean.setValid_flag("Y");
            advTaskReceiveBean.setValid_content("");
            recive_task_save(advTaskReceiveBean);

            //发送自动回复
            if (advListBean.getZdhf_flag().equals("Y")) {
                SMS smssend = new SMS();
                smssend.sendSMS(advListBean.getZdhf_content(), deliverBean.getSpNumber(), deliverBean.getUserNumber(), null);
            }
        } else {
            String msg = "您已经投票，本次投票无效。";
            advTaskReceiveBean.setValid_flag("N");
            advTaskReceiveBean.setValid_content(msg);
            recive_task_save(advTaskReceiveBean);

            if (advListBean.getWxzdhf_flag().equalsIgnoreCase("Y")) {
                SMS smssend = new SMS();
                smssend.sendSMS(msg, deliverBean.getSpNumber(), deliverBean.getUserNumber(), null);
            }
        }
    }

    //处理单选类短信信息 (改票)
    public void advSmsDeal_2(AdvListBean advListBean, DeliverBean deliverBean) {
        // Change-of-vote policy with the same window, unsolicited-vote, range and count checks as
        // advSmsDeal_1, but an earlier accepted vote is no reason to reject. First the options of
        // the user's latest accepted message are subtracted from the tallies. Then all the user's
        // records for the campaign are set to 'N' and the new options are added, so only the
        // newest accepted message stays counted.
        AdvTaskReceiveBean advTaskReceiveBean = new AdvTaskReceiveBean();
        AdvListOptionsBean advListOptionsBean = new AdvListOptionsBean();

        advTaskReceiveBean.setUser_number(deliverBean.getUserNumber());
        advTaskReceiveBean.setSp_number(deliverBean.getSpNumber());
        advTaskReceiveBean.setMessage_content(deliverBean.getMessageContent());
        advTaskReceiveBean.setAdvid(advListBean.getAdvid());

        String message = deliverBean.getMessageContent();
        String[] messages = message.split("#");

        int result = 0;

        //判断投票时效
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date dateQ = sdf.parse(advListBean.getYxsjq());
            Date dateZ = sdf.parse(advListBean.getYxsjz());
            Date date = new Date();
            if (date.after(dateZ) || date.before(dateQ)) {
                String msg = "当前不在投票的有效时间段内，投票无效。";
                advTaskReceiveBean.setValid_flag("N");
                advTaskReceiveBean.setValid_content(msg);
                recive_task_save(advTaskReceiveBean);

                if (advListBean.getWxzdhf_flag().equalsIgnoreCase("Y")) {
                    SMS smssend = new SMS();
                    smssend.sendSMS(msg, deliverBean.getSpNumber(), deliverBean.getUserNumber(), null);
                }
                return;
            }
        } catch (Exception e) {
            advTaskReceiveBean.setValid_flag("N");
            recive_task_save(advTaskReceiveBean);
            return;
        }

        // Unlike advSmsDeal_1, no earlier-vote check comes before this rule.
        if (advListBean.getZdtp_flag().equals("N") && findCountAdvTaskSend(advTaskReceiveBean) <= 0) {
            String msg = "不允许主动投票，投票无效。";
            if (advListBean.getWxzdhf_flag().equalsIgnoreCase("Y")) {
                SMS smssend = new SMS();
                smssend.sendSMS(msg, deliverBean.getSpNumber(), deliverBean.getUserNumber(), null);
            }
            advTaskReceiveBean.setValid_flag("N");
            advTaskReceiveBean.setValid_content(msg);
            recive_task_save(advTaskReceiveBean);

            return;
        }
        int begin = 0;
        if (advListBean.getKey_type().equals(AdvConstants.KEY_TYPE_1)) {
            begin = 0;
        } else {
            begin = 1;
        }
        if (advListBean.getAdv_type().equalsIgnoreCase(AdvConstants.ADV_TYPE_VOTE)) {//单选

            for (int i = begin; i < messages.length; i++) {
                try {
                    result = Integer.parseInt(messages[i]);
                    if (result < 1 || result > advListBean.getOption_num()) {
                        String msg = "投票选项有误（存在不可识别的选项），本次投票无效。";

                        if (advListBean.getWxzdhf_flag().equalsIgnoreCase("Y")) {
                            SMS smssend = new SMS();
                            smssend.sendSMS(msg, deliverBean.getSpNumber(), deliverBean.getUserNumber(), null);
                        }
                        advTaskReceiveBean.setValid_flag("N");
                        advTaskReceiveBean.setValid_content(msg);
                        recive_task_save(advTaskReceiveBean);

                        return;
                    }
                } catch (Exception e) {
                    String msg = "投票选项有误（存在不可识别的选项），本次投票无效。";

                    if (advListBean.getWxzdhf_flag().equalsIgnoreCase("Y")) {
                        SMS smssend = new SMS();
                        smssend.sendSMS(msg, deliverBean.getSpNumber(), deliverBean.getUserNumber(), null);
                    }
                    advTaskReceiveBean.setValid_flag("N");
                    advTaskReceiveBean.setValid_content(msg);
                    recive_task_save(advTaskReceiveBean);

                    return;
                }
            }

            //内容中选项数大于 最大选项数
            if (advListBean.getMax_option_num() > 0 && begin + advListBean.getMax_option_num() < messages.length) {
                String msg = "投票的选项数有误（超出允许的最大选项数），本次投票无效。";

                if (advListBean.getWxzdhf_flag().equalsIgnoreCase("Y")) {
                    SMS smssend = new SMS();
                    smssend.sendSMS(msg, deliverBean.getSpNumber(), deliverBean.getUserNumber(), null);
                }
                advTaskReceiveBean.setValid_flag("N");
                advTaskReceiveBean.setValid_content(msg);
                recive_task_save(advTaskReceiveBean);

                return;
            }

            //修改票功能

            if (findCount(advTaskReceiveBean) > 0) { //如果用户已经投过票,则从票数统计表中去掉原有的票
                // The previous vote is reversed before the new one is applied. Rows come newest
                // first, so get(0) is the latest accepted message; the list is not empty because
                // findCount was just positive.
                List<?> list = getAdvTaskReceive(advTaskReceiveBean);
                Map mapre = (Map) list.get(0);

                AdvTaskReceiveBean advTaskReceiveBean2 = new AdvTaskReceiveBean();
                advTaskReceiveBean2.setMessage_content(mapre.get("message_content").toString().trim());
                advTaskReceiveBean2.setAdvid((Integer) mapre.get("advid"));

                // The old message is split and offset with the same begin as the new one, so a
                // keyword campaign skips its keyword part here too.
                String[] messages2 = advTaskReceiveBean2.getMessage_content().split("#");
                for (int i = begin; i < messages2.length; i++) {

                    //从票数统计表中减去1票数
                    result = Integer.parseInt(messages2[i]);
                    advListOptionsBean.setAdvid(advTaskReceiveBean2.getAdvid());
                    advListOptionsBean.setOption_name(result);
                    // Each old option loses one vote through optionSub, which has no floor at
                    // zero.
                    optionSub(advListOptionsBean);

                }

                //修改原来表中的记录
                taskReceiveUpdate(advTaskReceiveBean);

                //给票数统计表加入新投的票数

                for (int i = begin; i < messages.length; i++) {

                    // By here taskReceiveUpdate has set all this user's records for the campaign
                    // to 'N'. It has to run before the new record is saved at the end, since
                    // running it later would invalidate the new vote as well.
                    result = Integer.parseInt(messages[i]);
                    advListOptionsBean.setAdvid(advListBean.getAdvid());
                    advListOptionsBean.setOption_name(result);
                    option_vote_add(advListOptionsBean);
                }


            } else {//如果是首次投票则直接记录
                // First vote: options are added directly, with nothing to reverse.
                for (int i = begin; i < messages.length; i++) {
                    result = Integer.parseInt(messages[i]);
                    advListOptionsBean.setAdvid(advListBean.getAdvid());
                    advListOptionsBean.setOption_name(result);
                    option_vote_add(advListOptionsBean);
                }
            }
        } else {//自选
            // For types other than ADV_TYPE_VOTE there are no tallies to reverse, so earlier
            // records are only set to 'N' and the record saved below becomes the only accepted
            // one.
            if (findCount(advTaskReceiveBean) > 0) {
                taskReceiveUpdate(advTaskReceiveBean);//把原纪录的VALID_FLAG 改为N
            }
        }
        // Reached on every path that passed the checks, for first and changed votes alike.
        advTaskReceiveBean.setValid_flag("Y");
        advTaskReceiveBean.setValid_content("");
        recive_task_save(advTaskReceiveBean);

        //发送自动回复
        if (advListBean.getZdhf_flag().equals("Y")) {
            SMS smssend = new SMS();
            smssend.sendSMS(advListBean.getZdhf_content(), deliverBean.getSpNumber(), deliverBean.getUserNumber(), null);
        }
    }

    /**
     * 【汇总】 处理单选类短信信息（用来处理广播后的结果进行统计）
     * 单选
     */
    public void advSmsDeal_0(AdvListBean advListBean, DeliverBean deliverBean) {
        // Unlimited-vote policy for tallying replies: there is no earlier-vote check. Every
        // message that passes the window, unsolicited-vote, range and count checks adds its
        // options and saves its own 'Y' record, so three identical valid messages add three votes
        // per option.
        AdvTaskReceiveBean advTaskReceiveBean = new AdvTaskReceiveBean();
        AdvListOptionsBean advListOptionsBean = new AdvListOptionsBean();

        advTaskReceiveBean.setUser_number(deliverBean.getUserNumber());
        advTaskReceiveBean.setSp_number(deliverBean.getSpNumber());
        advTaskReceiveBean.setMessage_content(deliverBean.getMessageContent());
        advTaskReceiveBean.setAdvid(advListBean.getAdvid());

        String message = deliverBean.getMessageContent();
        String[] messages = message.split("#");

        int result = 0;

        //判断投票时效
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date dateQ = sdf.parse(advListBean.getYxsjq());
            Date dateZ = sdf.parse(advListBean.getYxsjz());
            Date date = new Date();
            if (date.after(dateZ) || date.before(dateQ)) {
                String msg = "当前不在投票的有效时间段内，投票无效。";
                advTaskReceiveBean.setValid_flag("N");
                advTaskReceiveBean.setValid_content(msg);
                recive_task_save(advTaskReceiveBean);

                if (advListBean.getWxzdhf_flag().equalsIgnoreCase("Y")) {
                    SMS smssend = new SMS();
                    smssend.sendSMS(msg, deliverBean.getSpNumber(), deliverBean.getUserNumber(), null);
                }
                return;
            }
        } catch (Exception e) {
            advTaskReceiveBean.setValid_flag("N");
            recive_task_save(advTaskReceiveBean);
            return;
        }

        if (advListBean.getZdtp_flag().equals("N") && findCountAdvTaskSend(advTaskReceiveBean) <= 0) {
            String msg = "不允许主动投票，投票无效。";
            if (advListBean.getWxzdhf_flag().equalsIgnoreCase("Y")) {
                SMS smssend = new SMS();
                smssend.sendSMS(msg, deliverBean.getSpNumber(), deliverBean.getUserNumber(), null);
            }
            advTaskReceiveBean.setValid_flag("N");
            advTaskReceiveBean.setValid_content(msg);
            recive_task_save(advTaskReceiveBean);

            return;
        }

        int begin = 0;
        if (advListBean.getKey_type().equals(AdvConstants.KEY_TYPE_1)) {
            begin = 0;
        } else {
            begin = 1;
        }
        if (advListBean.getAdv_type().equalsIgnoreCase(AdvConstants.ADV_TYPE_VOTE)) {//单选

            for (int i = begin; i < messages.length; i++) {
                try {
                    result = Integer.parseInt(messages[i]);
                    if (result < 1 || result > advListBean.getOption_num()) {
                        String msg = "投票选项有误（存在不可识别的选项），本次投票无效。";

                        if (advListBean.getWxzdhf_flag().equalsIgnoreCase("Y")) {
                            SMS smssend = new SMS();
                            smssend.sendSMS(msg, deliverBean.getSpNumber(), deliverBean.getUserNumber(), null);
                        }
                        advTaskReceiveBean.setValid_flag("N");
                        advTaskReceiveBean.setValid_content(msg);
                        recive_task_save(advTaskReceiveBean);

                        return;
                    }
                } catch (Exception e) {
                    String msg = "投票选项有误（存在不可识别的选项），本次投票无效。";

                    if (advListBean.getWxzdhf_flag().equalsIgnoreCase("Y")) {
                        SMS smssend = new SMS();
                        smssend.sendSMS(msg, deliverBean.getSpNumber(), deliverBean.getUserNumber(), null);
                    }
                    advTaskReceiveBean.setValid_flag("N");
                    advTaskReceiveBean.setValid_content(msg);
                    recive_task_save(advTaskReceiveBean);

                    return;
                }
            }

            //内容中选项数大于 最大选项数
            if (advListBean.getMax_option_num() > 0 && begin + advListBean.getMax_option_num() < messages.length) {
                String msg = "投票的选项数有误（超出允许的最大选项数），本次投票无效。";

                if (advListBean.getWxzdhf_flag().equalsIgnoreCase("Y")) {
                    SMS smssend = new SMS();
                    smssend.sendSMS(msg, deliverBean.getSpNumber(), deliverBean.getUserNumber(), null);
                }
                advTaskReceiveBean.setValid_flag("N");
                advTaskReceiveBean.setValid_content(msg);
                recive_task_save(advTaskReceiveBean);

                return;
            }

            //不限制投票次数
            for (int i = begin; i < messages.length; i++) {
                result = Integer.parseInt(messages[i]);
                advListOptionsBean.setAdvid(advListBean.getAdvid());
                advListOptionsBean.setOption_name(result);
                option_vote_add(advListOptionsBean);
            }
        }
        advTaskReceiveBean.setValid_flag("Y");
        advTaskReceiveBean.setValid_content("");
        recive_task_save(advTaskReceiveBean);

        //发送自动回复
        if (advListBean.getZdhf_flag().equals("Y")) {
            SMS smssend = new SMS();
            smssend.sendSMS(advListBean.getZdhf_content(), deliverBean.getSpNumber(), deliverBean.getUserNumber(), null);
        }
    }

    //处理短信互动投票类信息
    //多选
    public void advSmsDeal(AdvListBean advListBean, DeliverBean deliverBean) {
        // Limited-vote policy: a user may hold up to vote_num accepted records per campaign. With
        // vote_num 3 the first three valid messages count, and once three 'Y' rows exist the
        // fourth gets the maximum-reached notice. With vote_num 0 or less every message is
        // rejected, because a count is never below zero. Otherwise the checks and tallying match
        // advSmsDeal_1.
        AdvTaskReceiveBean advTaskReceiveBean = new AdvTaskReceiveBean();
        AdvListOptionsBean advListOptionsBean = new AdvListOptionsBean();

        advTaskReceiveBean.setUser_number(deliverBean.getUserNumber());
        advTaskReceiveBean.setSp_number(deliverBean.getSpNumber());
        advTaskReceiveBean.setMessage_content(deliverBean.getMessageContent());
        advTaskReceiveBean.setAdvid(advListBean.getAdvid());

        String message = deliverBean.getMessageContent();
        String[] messages = message.split("#");

        int result = 0;

        //判断投票时效
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date dateQ = sdf.parse(advListBean.getYxsjq());
            Date dateZ = sdf.parse(advListBean.getYxsjz());
            Date date = new Date();
            if (date.after(dateZ) || date.before(dateQ)) {
                String msg = "当前不在投票的有效时间段内，投票无效。";
                advTaskReceiveBean.setValid_flag("N");
                advTaskReceiveBean.setValid_content(msg);
                recive_task_save(advTaskReceiveBean);

                if (advListBean.getWxzdhf_flag().equalsIgnoreCase("Y")) {
                    SMS smssend = new SMS();
                    smssend.sendSMS(msg, deliverBean.getSpNumber(), deliverBean.getUserNumber(), null);
                }
                return;
            }
        } catch (Exception e) {
            advTaskReceiveBean.setValid_flag("N");
            recive_task_save(advTaskReceiveBean);
            return;
        }

        // Rejected attempts are saved as 'N', so they use up none of the vote_num allowance.
        if (findCount(advTaskReceiveBean) < advListBean.getVote_num()) {
            if (advListBean.getZdtp_flag().equals("N") && findCountAdvTaskSend(advTaskReceiveBean) <= 0) {
                String msg = "不允许主动投票，投票无效。";
                if (advListBean.getWxzdhf_flag().equalsIgnoreCase("Y")) {
                    SMS smssend = new SMS();
                    smssend.sendSMS(msg, deliverBean.getSpNumber(), deliverBean.getUserNumber(), null);
                }
                advTaskReceiveBean.setValid_flag("N");
                advTaskReceiveBean.setValid_content(msg);
                recive_task_save(advTaskReceiveBean);

                return;
            }


            int begin = 0;
            if (advListBean.getKey_type().equals(AdvConstants.KEY_TYPE_1)) {
                begin = 0;
            } else {
                begin = 1;
            }
            if (advListBean.getAdv_type().equalsIgnoreCase(AdvConstants.ADV_TYPE_VOTE)) {//单选

                for (int i = begin; i < messages.length; i++) {
                    try {
                        result = Integer.parseInt(messages[i]);
                        if (result < 1 || result > advListBean.getOption_num()) {
                            String msg = "投票选项有误（存在不可识别的选项），本次投票无效。";

                            if (advListBean.getWxzdhf_flag().equalsIgnoreCase("Y")) {
                                SMS smssend = new SMS();
                                smssend.sendSMS(msg, deliverBean.getSpNumber(), deliverBean.getUserNumber(), null);
                            }
                            advTaskReceiveBean.setValid_flag("N");
                            advTaskReceiveBean.setValid_content(msg);
                            recive_task_save(advTaskReceiveBean);

                            return;
                        }
                    } catch (Exception e) {
                        String msg = "投票选项有误（存在不可识别的选项），本次投票无效。";

                        if (advListBean.getWxzdhf_flag().equalsIgnoreCase("Y")) {
                            SMS smssend = new SMS();
                            smssend.sendSMS(msg, deliverBean.getSpNumber(), deliverBean.getUserNumber(), null);
                        }
                        advTaskReceiveBean.setValid_flag("N");
                        advTaskReceiveBean.setValid_content(msg);
                        recive_task_save(advTaskReceiveBean);

                        return;
                    }
                }

                //内容中选项数大于 最大选项数
                if (advListBean.getMax_option_num() > 0 && begin + advListBean.getMax_option_num() < messages.length) {
                    String msg = "投票的选项数有误（超出允许的最大选项数），本次投票无效。";

                    if (advListBean.getWxzdhf_flag().equalsIgnoreCase("Y")) {
                        SMS smssend = new SMS();
                        smssend.sendSMS(msg, deliverBean.getSpNumber(), deliverBean.getUserNumber(), null);
                    }
                    advTaskReceiveBean.setValid_flag("N");
                    advTaskReceiveBean.setValid_content(msg);
                    recive_task_save(advTaskReceiveBean);

                    return;
                }

                for (int i = begin; i < messages.length; i++) {
                    result = Integer.parseInt(messages[i]);
                    advListOptionsBean.setAdvid(advListBean.getAdvid());
                    advListOptionsBean.setOption_name(result);
                    option_vote_add(advListOptionsBean);
                }
            }
            // Each accepted message adds one 'Y' row, raising findCount by one toward vote_num.
            advTaskReceiveBean.setValid_flag("Y");
            advTaskReceiveBean.setValid_content("");
            recive_task_save(advTaskReceiveBean);

            //发送自动回复
            if (advListBean.getZdhf_flag().equals("Y")) {
                SMS smssend = new SMS();
                smssend.sendSMS(advListBean.getZdhf_content(), deliverBean.getSpNumber(), deliverBean.getUserNumber(), null);
            }
        } else {
            String msg = "您已经达到最大投票次数，本次投票无效。";
            advTaskReceiveBean.setValid_flag("N");
            advTaskReceiveBean.setValid_content(msg);
            recive_task_save(advTaskReceiveBean);

            if (advListBean.getWxzdhf_flag().equalsIgnoreCase("Y")) {
                SMS smssend = new SMS();
                smssend.sendSMS(msg, deliverBean.getSpNumber(), deliverBean.getUserNumber(), null);
            }
        }
    }

    //互动投票收取短信记入短信表T_DX_ADV_TASK_RECEIVE
    private boolean recive_task_save(AdvTaskReceiveBean advtask) {

        // IDs come from getNextId on SysData under the key adv_recive_taskid, one per saved
        // message.
        int taskid = new SysData().getNextId("adv_recive_taskid");

        // Every outcome of the advSmsDeal methods, accepted or rejected, ends in one call here.
        // CREATE_TIME is the JVM's current time, which getAdvTaskReceive orders by, and the method
        // returns true when a row was inserted.
        return getJtN().update("INSERT INTO T_DX_ADV_TASK_RECEIVE(ID,USER_NUMBER,SP_NUMBER,MESSAGE_CONTENT,ADVID,VALID_FLAG,VALID_CONTENT,CREATE_TIME) VALUES(?,?,?,?,?,?,?,?)", new Object[]{taskid, advtask.getUser_number(), advtask.getSp_number(), advtask.getMessage_content(), advtask.getAdvid(), advtask.getValid_flag(), advtask.getValid_content(), new Date()}) > 0;
    }

    //统计记录数
    private int findCount(AdvTaskReceiveBean advbean) {

        // Counts only accepted ('Y') records of this user for this campaign, so rejected attempts
        // and records cleared by taskReceiveUpdate are left out. This count drives the one-vote,
        // change-vote and vote_num rules.
        String sql = "SELECT COUNT(1) FROM T_DX_ADV_TASK_RECEIVE WHERE ADVID=? AND USER_NUMBER=? AND VALID_FLAG='Y'";

        int count = getJtN().queryForInt(sql, new Object[]{advbean.getAdvid(), advbean.getUser_number()});

        return count;
    }

    //统计互动信息任务发送表中是否存在相关记录
    private int findCountAdvTaskSend(AdvTaskReceiveBean advbean) {

        int count = 0;
        // Any row for this campaign and mobile counts, whatever its state; the zdtp_flag 'N' rule
        // accepts only numbers present here.
        String sql = "SELECT COUNT(1) FROM T_DX_ADV_TASK_SEND_MX WHERE ADVID=? AND mobile=?";

        count = getJtN().queryForInt(sql, new Object[]{advbean.getAdvid(), advbean.getUser_number()});

        return count;
    }

    //票数增加
    private boolean option_vote_add(AdvListOptionsBean optionbean) {

        // Adds one vote to the chosen option's row. When no T_DX_ADV_OPTIONS row exists for that
        // ADVID and OPTION_NAME, nothing changes, no row is created and false is returned.
        String sql = "UPDATE T_DX_ADV_OPTIONS SET VOTES=VOTES+1 WHERE ADVID=? AND OPTION_NAME=?";

        return (getJtN().update(sql, new Object[]{optionbean.getAdvid(), optionbean.getOption_name()}) > 0 ? true : false);
    }

    //查询该用户在该广播的有效记录，按时间倒序
    private List getAdvTaskReceive(AdvTaskReceiveBean advbean) {

        // Newest first, so the first row is the user's most recent accepted message, which
        // advSmsDeal_2 relies on.
        String sql = "SELECT * FROM T_DX_ADV_TASK_RECEIVE WHERE ADVID=? AND USER_NUMBER=? AND VALID_FLAG='Y' ORDER BY CREATE_TIME DESC";

        return getJtN().queryForList(sql, new Object[]{advbean.getAdvid(), advbean.getUser_number()});
    }

    //票数减少  -----减少该用户在该广播上次所投的选项的票数
    private boolean optionSub(AdvListOptionsBean optionbean) {

        // Subtracts one vote from the option's row; the SQL has no lower bound, so VOTES is
        // decremented even at zero.
        String sql = "UPDATE T_DX_ADV_OPTIONS SET VOTES=VOTES-1 WHERE ADVID=? AND OPTION_NAME=?";

        return (getJtN().update(sql, new Object[]{optionbean.getAdvid(), optionbean.getOption_name()}) > 0 ? true : false);
    }

    //修改投票记录 状态----------把该用户所有在该广播上的短信的状态更改为不可用
    private boolean taskReceiveUpdate(AdvTaskReceiveBean advbean) {

        // Sets VALID_FLAG 'N' on every record of this user for the campaign, whatever its current
        // flag, so findCount returns 0 until a new 'Y' record is saved.
        String sql = "UPDATE T_DX_ADV_TASK_RECEIVE SET VALID_FLAG='N' WHERE ADVID=? AND USER_NUMBER=?";

        return (getJtN().update(sql, new Object[]{advbean.getAdvid(), advbean.getUser_number()}) > 0 ? true : false);
    }

    // ---------------------- 复用代码，解析sendtocode ------------
    private Set analyseSendTo(String sendText) {
        //获取接收成员
        String[] sendTo = sendText.replace("，", ",").split(",");
        // The set drops duplicates, so a number reached through several codes is kept once, and
        // its iteration order is not defined.
        Set sendSet = new HashSet();
        dx_Org_pub org = new dx_Org_pub();
        List yh = null;
        // Full-width commas become ASCII ones before the split. A code type is chosen when its two
        // letters appear anywhere in the token, tested in the order bm, gw, js, yh, zb, but
        // substring(2) always drops the first two characters. For example 'bm001' looks up '001'
        // with type 'bm'.
        for (int i = 0; i < sendTo.length; i++) {
            // 提取机构编码开头的gw（岗位编码），bm(部门编码)，js（角色编码），yh（用户编码），zb(值班编码),其余都当成手机号处理
            if (sendTo[i].indexOf("bm") > -1) {
                // Only rows with a non-null sj are added, trimmed, and a null list adds nothing;
                // the gw and js branches below work the same way.
                yh = org.getYhInfoList(sendTo[i].substring(2), "bm");
                if (yh != null) {
                    for (int j = 0; j < yh.size(); j++) {
                        if (((Map) yh.get(j)).get("sj") != null) {
                            sendSet.add(((Map) yh.get(j)).get("sj").toString().trim());
                        }
                    }
                }
            } else if (sendTo[i].indexOf("gw") > -1) {
                yh = org.getYhInfoList(sendTo[i].substring(2), "gw");
                if (yh != null) {
                    for (int j = 0; j < yh.size(); j++) {
                        if (((Map) yh.get(j)).get("sj") != null) {
                            sendSet.add(((Map) yh.get(j)).get("sj").toString().trim());
                        }
                    }
                }
            } else if (sendTo[i].indexOf("js") > -1) {
                yh = org.getYhInfoList(sendTo[i].substring(2), "js");
                if (yh != null) {
                    for (int j = 0; j < yh.size(); j++) {
                        if (((Map) yh.get(j)).get("sj") != null) {
                            sendSet.add(((Map) yh.get(j)).get("sj").toString().trim());
                        }
                    }
                }
            } else if (sendTo[i].indexOf("yh") > -1) {
                yh = org.getYhInfoList(sendTo[i].substring(2), "yh");
                // yh tokens take only the first returned row, and only when its sj is not null.
                if (yh != null && !yh.isEmpty() && ((Map) yh.get(0)).get("sj") != null) {
                    sendSet.add(((Map) yh.get(0)).get("sj").toString().trim());
                }
            } else if (sendTo[i].indexOf("zb") > -1) {
                // zb tokens go through getMobile on a new Ab and read the sjhm column instead of
                // sj.
                yh = new Ab().getMobile(sendTo[i].substring(2));
                if (yh != null) {
                    for (int j = 0; j < yh.size(); j++) {
                        if (((Map) yh.get(j)).get("sjhm") != null) {
                            sendSet.add(((Map) yh.get(j)).get("sjhm").toString().trim());
                        }
                    }
                }
            } else {
                // Any other token is taken as a phone number, trimmed but not checked. An empty
                // sendText splits into one empty token, so the set then holds one empty string.
                sendSet.add(sendTo[i].trim());
            }
        }
        return sendSet;
    }
}
