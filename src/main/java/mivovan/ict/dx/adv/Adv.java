/*
 * Manages SMS vote and survey campaigns stored in T_DX_ADV_LIST, along with their numbered options
 * in T_DX_ADV_OPTIONS, the sends recorded in T_DX_ADV_TASK_SEND and the replies read from
 * T_DX_ADV_TASK_RECEIVE. Saving and editing first reject a keyword or extension code that clashes
 * with another active campaign in an overlapping validity window, or with an SP sub-account id,
 * and only then write rows. Deleting only sets ZT_DM to '0'. The list views page through
 * named-parameter SQL built from the caller's map, ten rows at a time. Every public method except
 * getAdvKV reports through the shared jjd field, which it first replaces with a fresh JspJsonData
 * and then returns as getData().
 */
package mivovan.ict.dx.adv;

import java.util.Date;
import java.util.List;
import java.util.Map;

import mivovan.ict.bean.PageBean;
import mivovan.ict.dx.adv.zhyy.AdvConstants;
import mivovan.ict.dx.org.Ab;
import mivovan.ict.dx.sms.SMSInfo;
import mivovan.ict.dx.unit.OperatingXML;
import mivovan.ict.dx.unit.SysData;
import mivovan.ict.util.BaseUtil;
import mivovan.ict.util.Db;
import mivovan.ict.util.JspJsonData;
import mivovan.ict.util.SysPara;

/**
 * 综合应用信息接口
 * 
 * @file Adv.java
 */
public class Adv extends BaseUtil {

	/**
	 * Response builder shared by the public methods: each one assigns a new instance before
	 * writing a result, form or grid into it, so the field holds state only for the call that is
	 * running.
	 */
	JspJsonData jjd;

	/**
	 * 添加综合应用信息
	 * 
	 * @param map
	 *            综合应用信息
	 * @return Map 添加结果
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	public Map saveAdv(Map map) {
		// Fills in "0" so the OPTION_NUM column always gets a value; the caller's map is changed
		// in place.
		if (map.get("option_num") == null)
			map.put("option_num", "0");
		try {
			jjd = new JspJsonData();
			// KEY_TYPE_1 routes to the extension-code checks, which query KEY_TYPE '1'; every
			// other value uses the keyword branch, which queries KEY_TYPE '2'. A missing key_type
			// throws here and ends in the generic failure below.
			if (map.get("key_type").toString().trim().equals(AdvConstants.KEY_TYPE_1)) {
				String sptype_uni = "";
				String sptype_moi = "";
				String sptype_tel = "";
				String sp_uni = "";
				String sp_moi = "";
				String sp_tel = "";
				String send_type = "";
				// If any lookup throws, all four values are reset together: no per-carrier account
				// checks run and the send type counts as "1", so the extension-code path goes on.
				try {
					sptype_uni = SysPara.getValue("dx_multi_account_uni");
					sptype_moi = SysPara.getValue("dx_multi_account_mob");
					sptype_tel = SysPara.getValue("dx_multi_account_tel");
					send_type = SysPara.getValue("dx_send_type_uni");
				} catch (Exception e) {
					sptype_uni = "N";
					sptype_moi = "N";
					sptype_tel = "N";
					send_type = "1";
				}

				// Extension codes are allowed only when dx_send_type_uni is "1"; otherwise the
				// method returns before touching the database.
				if (!send_type.trim().equals("1")) {
					jjd.setResult(false, "非SP帐号禁止使用扩展子码区分方式，请选择关键字");
					return jjd.getData();
				}

				// For each carrier whose flag is "Y", the account from OperatingXML is joined with
				// key_value and looked up as an SPID. For example, account "A" with key "12"
				// queries SPID "A12", and any match rejects the code.
				if (sptype_uni.equals("Y")) {
					sp_uni = OperatingXML.getAccount("uni");
					if (getJtN().queryForInt("SELECT COUNT(1) FROM T_DX_SP_LIST WHERE SPID=?",
							new Object[] { sp_uni + map.get("key_value") }) > 0) {
						jjd.setResult(false, "联通扩展号码与联通子帐号重复，请修改扩展号码");
						return jjd.getData();
					}
				}

				if (sptype_moi.equals("Y")) {
					sp_moi = OperatingXML.getAccount("mob");
					if (getJtN().queryForInt("SELECT COUNT(1) FROM T_DX_SP_LIST WHERE SPID=?",
							new Object[] { sp_moi + map.get("key_value") }) > 0) {
						jjd.setResult(false, "移动扩展号码与移动子帐号重复，请修改扩展号码");
						return jjd.getData();
					}
				}

				if (sptype_tel.equals("Y")) {
					sp_tel = OperatingXML.getAccount("tel");
					if (getJtN().queryForInt("SELECT COUNT(1) FROM T_DX_SP_LIST WHERE SPID=?",
							new Object[] { sp_tel + map.get("key_value") }) > 0) {
						jjd.setResult(false, "电信扩展号码与电信子帐号重复，请修改扩展号码");
						return jjd.getData();
					}
				}

				String sql = "SELECT COUNT(1) FROM T_DX_ADV_LIST WHERE ZT_DM='1' AND KEY_TYPE='1' AND KEY_VALUE=?";

				String db_type = "";
				try {
					// If the database type cannot be read, the plain-placeholder form of the
					// overlap test is used.
					db_type = SysPara.getDbType();
				} catch (Exception e) {
					db_type = "mysql";
				}
				// On Oracle each bound time goes through to_date with 'yyyy-mm-dd hh24:mi:ss', so
				// yxsjq and yxsjz must be strings in that layout. For example, a new window of
				// 09:00–10:00 inside an existing 08:00–12:00 passes the first two tests but is
				// caught by the third, because 09:00 lies between 08:00 and 12:00.
				if (db_type.equals("oracle")) {
					sql += " AND (YXSJQ BETWEEN to_date(?,'yyyy-mm-dd hh24:mi:ss') AND to_date(?,'yyyy-mm-dd hh24:mi:ss')"
							+ " OR YXSJZ BETWEEN to_date(?,'yyyy-mm-dd hh24:mi:ss') AND to_date(?,'yyyy-mm-dd hh24:mi:ss')"
							+ " OR to_date(?,'yyyy-mm-dd hh24:mi:ss') BETWEEN YXSJQ AND YXSJZ) ";
				} else {
					// An active row with the same key clashes when its start or its end falls
					// inside the new yxsjq–yxsjz window, or its window holds the new start
					// (BETWEEN includes both ends).
					sql += " AND (YXSJQ BETWEEN ? AND ? OR YXSJZ BETWEEN ? AND ? OR ? BETWEEN YXSJQ AND YXSJZ)";
				}

				// Bind order must match the placeholders: key_value first, then the start/end pair
				// once for YXSJQ and once for YXSJZ, then the start once more.
				if (getJtN().queryForInt(sql, new Object[] { map.get("key_value"), map.get("yxsjq"),
						map.get("yxsjz"), map.get("yxsjq"), map.get("yxsjz"), map.get("yxsjq") }) > 0) {
					jjd.setResult(false, "扩展子码重复，请修改扩展子码");
					return jjd.getData();
				}
			} else {
				// The keyword branch runs no send-type or SP-account checks; only the same
				// active-row overlap test applies, limited to KEY_TYPE '2'.
				String sql = "SELECT COUNT(1) FROM T_DX_ADV_LIST WHERE ZT_DM='1' AND  KEY_TYPE='2' AND KEY_VALUE=?";

				String db_type = "";
				try {
					db_type = SysPara.getDbType();
				} catch (Exception e) {
					db_type = "mysql";
				}
				if (db_type.equals("oracle")) {
					sql += " AND (YXSJQ BETWEEN to_date(?,'yyyy-mm-dd hh24:mi:ss') AND to_date(?,'yyyy-mm-dd hh24:mi:ss')"
							+ " OR YXSJZ BETWEEN to_date(?,'yyyy-mm-dd hh24:mi:ss') AND to_date(?,'yyyy-mm-dd hh24:mi:ss')"
							+ " OR to_date(?,'yyyy-mm-dd hh24:mi:ss') BETWEEN YXSJQ AND YXSJZ) ";
				} else {
					sql += " AND (YXSJQ BETWEEN ? AND ? OR YXSJZ BETWEEN ? AND ? OR ? BETWEEN YXSJQ AND YXSJZ)";
				}

				if (getJtN().queryForInt(sql, new Object[] { map.get("key_value"), map.get("yxsjq"),
						map.get("yxsjz"), map.get("yxsjq"), map.get("yxsjz"), map.get("yxsjq") }) > 0) {
					jjd.setResult(false, "关键字重复，请修改关键字");
					return jjd.getData();
				}
			}
			// The next id comes from the "adv_id" sequence in SysData and is drawn only after
			// every check has passed.
			int adv_id = new SysData().getNextId("adv_id");
			int i = 1;
			// Vote options are read from option1, option2 and so on, stopping at the first one
			// that is missing or blank. For example, "A", "B", "" gives two rows named "1" and "2"
			// with 0 votes, and an option4 after that gap is ignored.
			if (map.get("adv_type").toString().trim().equals(AdvConstants.ADV_TYPE_VOTE)) {
				String option = "";
				while (map.get("option" + i) != null
						&& !(option = map.get("option" + i).toString().trim()).equals("")) {
					getJtN().update(
							"INSERT INTO T_DX_ADV_OPTIONS(" + "ADVID," + "OPTION_NAME," + "OPTION_VALUE," + "VOTES)"
									+ "VALUES(?,?,?,0)",
							new Object[] { String.valueOf(adv_id), String.valueOf(i), option });
					i++;
				}
			}
			// Twenty-one columns take twenty-one values in the same order. WXDXHF_FLAG is filled
			// from the form key wxzdhf_flag, CONTENT from send_content and CREATOR from yhid; the
			// row is stamped with the current time and ZT_DM 1.
			getJtN().update(
					"INSERT INTO T_DX_ADV_LIST(" + "ADVID," + "ADV_NAME," + "ADV_DESC," + "ADV_TYPE," + "KEY_TYPE,"
							+ "KEY_VALUE," + "OPTION_NUM," + "MAX_OPTION_NUM," + "VOTE_NUM," + "VOTE_RETURN,"
							+ "YXSJQ," + "YXSJZ," + "WXDXHF_FLAG," + "ZDTP_FLAG," + "ZDTP_COMMAND," + "ZDHF_FLAG,"
							+ "ZDHF_CONTENT," + "CONTENT," + "CREATOR," + "CREATETIME," + "ZT_DM)" + "VALUES("
							+ "?,?,?,?,?,?,?,?,?,?,?,?," + "?,?,?,?,?,?,?,?,?" + ")",
					new Object[] { adv_id, map.get("adv_name"), map.get("adv_desc"), map.get("adv_type"),
							map.get("key_type"), map.get("key_value"), map.get("option_num"),
							map.get("max_option_num"), map.get("vote_num"), map.get("vote_return"),
							map.get("yxsjq"), map.get("yxsjz"), map.get("wxzdhf_flag"), map.get("zdtp_flag"),
							map.get("zdtp_command"), map.get("zdhf_flag"), map.get("zdhf_content"),
							map.get("send_content"),
							map.get("yhid"), new Date(), 1 });
			jjd.setResult(true, "添加成功");
		} catch (Exception e) {
			// Any exception, including a NullPointerException from a missing adv_type or key_type,
			// ends here; only its toString is logged.
			jjd.setResult(false, "添加失败");
			String msg = "添加综合应用信息时出现异常:" + e.toString();
			log.error(msg);
		}
		return jjd.getData();
	}

	/**
	 * 修改综合应用信息
	 * 
	 * @param map
	 *            综合应用信息
	 * @return Map 修改结果
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	public Map editAdv(Map map) {
		// Gives OPTION_NUM a value as in saveAdv, again writing into the caller's map.
		if (map.get("option_num") == null)
			map.put("option_num", "0");
		try {
			jjd = new JspJsonData();
			// Edits are refused once any send row carries this advid in LINK_ID1 (advSMSSend
			// stores it there) or once any valid reply exists for it; both checks run before the
			// key validation.
			if (getJtN().queryForInt("SELECT COUNT(1) FROM T_DX_ADV_TASK_SEND WHERE LINK_ID1=?",
					new Object[] { String.valueOf(map.get("advid")) }) > 0) {
				jjd.setResult(false, "该短信已发送过，禁止修改！");
				return jjd.getData();
			}
			if (getJtN().queryForInt(
					"SELECT COUNT(1) FROM T_DX_ADV_TASK_RECEIVE WHERE ADVID=? AND VALID_FLAG='Y'",
					new Object[] { map.get("advid") }) > 0) {
				jjd.setResult(false, "该应用短信已有用户参与，禁止修改！");
				return jjd.getData();
			}
			// The same checks as in saveAdv follow, but each overlap query adds ADVID<>? so the
			// campaign being edited never clashes with its own row.
			if (map.get("key_type").toString().trim().equals(AdvConstants.KEY_TYPE_1)) {
				String mysp = "";
				String sptype_uni = "";
				String sptype_moi = "";
				String sptype_tel = "";
				String sp_uni = "";
				String sp_moi = "";
				String sp_tel = "";
				String send_type = "";
				try {
					sptype_uni = SysPara.getValue("dx_multi_account_uni");
					sptype_moi = SysPara.getValue("dx_multi_account_mob");
					sptype_tel = SysPara.getValue("dx_multi_account_tel");
					send_type = SysPara.getValue("dx_send_type_uni");
				} catch (Exception e) {
					sptype_uni = "N";
					sptype_moi = "N";
					sptype_tel = "N";
					send_type = "1";
				}
				if (!send_type.trim().equals("1")) {
					jjd.setResult(false, "非SP帐号禁止使用扩展子码区分方式，请选择关键字");
					return jjd.getData();
				}
				if (sptype_uni.equals("Y")) {
					sp_uni = OperatingXML.getAccount("uni");
					if (getJtN().queryForInt("SELECT COUNT(1) FROM T_DX_SP_LIST WHERE SPID=?",
							new Object[] { sp_uni + map.get("key_value") }) > 0) {
						jjd.setResult(false, "联通扩展号码与联通子帐号重复，请修改扩展号码");
						return jjd.getData();
					}
				}

				if (sptype_moi.equals("Y")) {
					sp_moi = OperatingXML.getAccount("mob");
					if (getJtN().queryForInt("SELECT COUNT(1) FROM T_DX_SP_LIST WHERE SPID=?",
							new Object[] { sp_moi + map.get("key_value") }) > 0) {
						jjd.setResult(false, "移动扩展号码与移动子帐号重复，请修改扩展号码");
						return jjd.getData();
					}
				}

				if (sptype_tel.equals("Y")) {
					sp_tel = OperatingXML.getAccount("tel");
					if (getJtN().queryForInt("SELECT COUNT(1) FROM T_DX_SP_LIST WHERE SPID=?",
							new Object[] { sp_tel + map.get("key_value") }) > 0) {
						jjd.setResult(false, "电信扩展号码与电信子帐号重复，请修改扩展号码");
						return jjd.getData();
					}
				}

				String sql = "SELECT COUNT(1) FROM T_DX_ADV_LIST WHERE ZT_DM='1' AND  KEY_TYPE='1' AND ADVID<>? AND KEY_VALUE=?";

				String db_type = "";
				try {
					db_type = SysPara.getDbType();
				} catch (Exception e) {
					db_type = "mysql";
				}
				if (db_type.equals("oracle")) {
					sql += " AND (YXSJQ BETWEEN to_date(?,'yyyy-mm-dd hh24:mi:ss') AND to_date(?,'yyyy-mm-dd hh24:mi:ss')"
							+ " OR YXSJZ BETWEEN to_date(?,'yyyy-mm-dd hh24:mi:ss') AND to_date(?,'yyyy-mm-dd hh24:mi:ss')"
							+ " OR to_date(?,'yyyy-mm-dd hh24:mi:ss') BETWEEN YXSJQ AND YXSJZ) ";
				} else {
					sql += " AND (YXSJQ BETWEEN ? AND ? OR YXSJZ BETWEEN ? AND ? OR ? BETWEEN YXSJQ AND YXSJZ)";
				}

				// Bind order is advid first, then key_value, then the five time values in the
				// order described for saveAdv.
				if (getJtN().queryForInt(sql, new Object[] { String.valueOf(map.get("advid")), map.get("key_value"),
						map.get("yxsjq"), map.get("yxsjz"), map.get("yxsjq"), map.get("yxsjz"), map.get("yxsjq") }) > 0) {
					jjd.setResult(false, "扩展子码重复，请修改扩展子码");
					return jjd.getData();
				}
			} else {
				String sql = "SELECT COUNT(1) FROM T_DX_ADV_LIST WHERE ZT_DM='1' AND  KEY_TYPE='2' AND ADVID<>? AND KEY_VALUE=?";

				String db_type = "";
				try {
					db_type = SysPara.getDbType();
				} catch (Exception e) {
					db_type = "mysql";
				}
				if (db_type.equals("oracle")) {
					sql += " AND (YXSJQ BETWEEN to_date(?,'yyyy-mm-dd hh24:mi:ss') AND to_date(?,'yyyy-mm-dd hh24:mi:ss')"
							+ " OR YXSJZ BETWEEN to_date(?,'yyyy-mm-dd hh24:mi:ss') AND to_date(?,'yyyy-mm-dd hh24:mi:ss')"
							+ " OR to_date(?,'yyyy-mm-dd hh24:mi:ss') BETWEEN YXSJQ AND YXSJZ) ";
				} else {
					sql += " AND (YXSJQ BETWEEN ? AND ? OR YXSJZ BETWEEN ? AND ? OR ? BETWEEN YXSJQ AND YXSJZ)";
				}

				if (getJtN().queryForInt(sql, new Object[] { String.valueOf(map.get("advid")), map.get("key_value"),
						map.get("yxsjq"), map.get("yxsjz"), map.get("yxsjq"), map.get("yxsjz"), map.get("yxsjq") }) > 0) {
					jjd.setResult(false, "关键字重复，请修改关键字");
					return jjd.getData();
				}
			}
			String adv_id = map.get("advid").toString();
			// Builds a text of the options from adv_desc. For example, description "Q" with
			// options A and B gives "Q;1、A;2、B"; a blank description gives "1、A;2、B" with no
			// leading separator.
			StringBuffer sms_content = new StringBuffer(map.get("adv_desc").toString());
			int i = 1;
			if (map.get("adv_type").toString().trim().equals(AdvConstants.ADV_TYPE_VOTE)) {
				// For votes, every stored option is deleted and rewritten from the form, numbered
				// again from 1 with votes reset to 0. For other types the existing option rows are
				// left as they are.
				getJtN().update("DELETE FROM T_DX_ADV_OPTIONS WHERE ADVID=?", new Object[] { adv_id });
				String option = "";
				while (map.get("option" + i) != null
						&& !(option = map.get("option" + i).toString().trim()).equals("")) {
					getJtN().update(
							"INSERT INTO T_DX_ADV_OPTIONS(ADVID,OPTION_NAME,OPTION_VALUE,VOTES)VALUES(?,?,?,?)",
							new Object[] { adv_id, i, option, 0 });
					if (!sms_content.toString().trim().equals(""))
						sms_content.append(";");
					sms_content.append(i + "、" + option);

					i++;
				}
			}
			// The update overwrites CREATOR and CREATETIME with the editing user and the current
			// time. ZT_DM is not set, so a deleted campaign stays deleted.
			getJtN().update(
					"UPDATE T_DX_ADV_LIST SET " + "ADV_NAME=?," + "ADV_DESC=?," + "ADV_TYPE=?," + "KEY_TYPE=?,"
							+ "KEY_VALUE=?," + "OPTION_NUM=?," + "MAX_OPTION_NUM=?," + "VOTE_NUM=?,"
							+ "VOTE_RETURN=?," + "YXSJQ=?," + "YXSJZ=?," + "WXDXHF_FLAG=?," + "ZDTP_FLAG=?,"
							+ "ZDTP_COMMAND=?," + "ZDHF_FLAG=?," + "ZDHF_CONTENT=?," + "CONTENT=?,"
							+ "CREATOR=?," + "CREATETIME=? " + "WHERE ADVID=?",
					new Object[] { map.get("adv_name"), map.get("adv_desc"), map.get("adv_type"),
							map.get("key_type"), map.get("key_value"), map.get("option_num"),
							map.get("max_option_num"), map.get("vote_num"), map.get("vote_return"),
							map.get("yxsjq"), map.get("yxsjz"), map.get("wxzdhf_flag"), map.get("zdtp_flag"),
							map.get("zdtp_command"), map.get("zdhf_flag"), map.get("zdhf_content"),
							map.get("send_content"),
							map.get("yhid"), new Date(), adv_id });
			jjd.setResult(true, "修改成功");
		} catch (Exception e) {
			jjd.setResult(false, "修改失败");
			String msg = "修改综合应用信息时出现异常:" + e.toString();
			log.error(msg);
		}
		return jjd.getData();
	}

	/**
	 * 删除综合应用信息
	 * 
	 * @param map
	 *            综合应用信息ID
	 * @return Map 删除结果
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	public Map delAdv(Map map) {
		try {
			jjd = new JspJsonData();
			// Ids may be separated by "~" or ",". For example, "3~ 5,7" becomes "3,5,7" and then
			// three trimmed ids. Because split keeps empty parts, "3~" yields "3" plus an empty
			// string, and both are bound.
			String advids = map.get("advids").toString().replace("~", ",");
			String msg = "删除综合应用信息ID:" + advids;
			log.error(msg);
			// A blank id list skips the update but still reports success.
			if (!advids.trim().equals("")) {
				String[] ids = advids.split(",", -1);
				for (int k = 0; k < ids.length; k++)
					ids[k] = ids[k].trim();
				// One placeholder per id keeps every id a bound value. Rows are only marked ZT_DM
				// '0', and their options and send records remain.
				getJtN().update("UPDATE T_DX_ADV_LIST SET ZT_DM='0' WHERE ADVID IN(" + placeholders(ids.length) + ")",
						(Object[]) ids);
			}
			jjd.setResult(true, "删除成功");
		} catch (Exception e) {
			jjd.setResult(false, "删除失败");
			String msg = "删除综合应用信息时出现异常:" + e.toString();
			log.error(msg);
		}
		return jjd.getData();
	}

	/**
	 * 根据ID获取综合应用信息
	 * 
	 * @param advid
	 *            综合应用信息ID
	 * @return Map 综合应用信息
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	public Map getAdv(String advid) {
		Map map = null;
		jjd = new JspJsonData();
		try {
			// Only the first matching row is used. When no row matches, no form is set and the
			// returned data carries none.
			List list = getJtN().queryForList("SELECT * FROM T_DX_ADV_LIST WHERE ADVID=?", new Object[] { advid });
			if (list != null && list.size() > 0)
				map = (Map) list.get(0);
			if (map != null) {
				// For votes, an "options" array of OPTION_VALUE strings is added in OPTION_NAME
				// order; it is empty when the campaign has no options.
				if (map.get("adv_type").toString().equals(AdvConstants.ADV_TYPE_VOTE)) {
					list = getJtN().queryForList(
							"SELECT * FROM T_DX_ADV_OPTIONS WHERE ADVID=? ORDER BY OPTION_NAME ASC", new Object[] { advid });
					if (list != null) {
						Map _map = null;
						String[] options = new String[list.size()];
						for (int i = 0; i < list.size(); i++) {
							_map = (Map) list.get(i);
							options[i] = (String) _map.get("option_value");
						}
						map.put("options", options);
					}
				}
				jjd.setForm(map);
			}
		} catch (Exception e) {
			String msg = "根据ID综合应用信息时出现异常:" + e.toString();
			log.error(msg);
		}
		return jjd.getData();
	}

	/**
	 * 根据ID获取综合应用信息
	 * 
	 * @param advid
	 *            综合应用信息ID
	 * @return Map 综合应用信息
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	public Map getadvContent(String advid) {
		Map map = null;
		jjd = new JspJsonData();
		try {
			// CONTENT is read under the alias dynr and stored back as its toString. A null CONTENT
			// throws here, is logged, and leaves the form unset; when no row exists the form is
			// set to null.
			List list = getJtN()
					.queryForList("SELECT content as dynr FROM T_DX_ADV_LIST WHERE ADVID=?", new Object[] { advid });
			if (list != null && list.size() > 0) {
				map = (Map) list.get(0);
				String dynr = map.get("dynr").toString();
				map.put("dynr", dynr);
			}
			jjd.setForm(map);
		} catch (Exception e) {
			String msg = "根据ID综合应用信息时出现异常:" + e.toString();
			log.error(msg);
		}
		return jjd.getData();
	}

	/**
	 * 获取综合应用信息列表
	 * 
	 * @param map
	 *            查询条件和翻页信息
	 * @return Map 综合应用信息列表
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	public Map getAdvList(Map map) {
		try {
			StringBuffer sql = new StringBuffer("SELECT * FROM T_DX_ADV_LIST WHERE ZT_DM='1'");
			StringBuffer sqlcount = new StringBuffer("SELECT COUNT(1) FROM T_DX_ADV_LIST WHERE ZT_DM='1'");
			// Each filter is added only when its value is non-blank, and always to both the data
			// and count SQL so the page total matches the rows. The values are read by name from
			// this same map.
			if (map.get("qname") != null && !map.get("qname").toString().trim().equals("")) {
				// The name filter is wrapped in % on both sides, so it matches anywhere in
				// ADV_NAME.
				map.put("qname_like", "%" + map.get("qname").toString() + "%");
				sql.append(" AND ADV_NAME LIKE :qname_like");
				sqlcount.append(" AND ADV_NAME LIKE :qname_like");
			}
			if (map.get("qadvtype") != null && !map.get("qadvtype").toString().trim().equals("")) {
				// Putting back the toString turns the filter value into a String before it is
				// bound.
				map.put("qadvtype", map.get("qadvtype").toString());
				sql.append(" AND ADV_TYPE =:qadvtype");
				sqlcount.append(" AND ADV_TYPE =:qadvtype");
			}
			if (map.get("qyxsjq") != null && !map.get("qyxsjq").toString().trim().equals("")) {
				map.put("qyxsjq", map.get("qyxsjq").toString());
				sql.append(" AND YXSJQ>=:qyxsjq");
				sqlcount.append(" AND YXSJQ>=:qyxsjq");
			}
			if (map.get("qyxsjz") != null && !map.get("qyxsjz").toString().trim().equals("")) {
				map.put("qyxsjz", map.get("qyxsjz").toString());
				sql.append(" AND YXSJZ<=:qyxsjz");
				sqlcount.append(" AND YXSJZ<=:qyxsjz");
			}
			jjd = new JspJsonData();
			PageBean page = new PageBean();
			// Pages are fixed at ten rows, and the newest-first order is appended only to the data
			// query.
			page.setPageGoto((String) map.get("page_goto"));
			page.setPageSize("10");
			page.setSql(sql.toString() + " order by CREATETIME DESC");
			page.setCountSql(sqlcount.toString());
			page.setNamedParameters(map);
			List _list = null;
			// A paging failure is swallowed and leaves _list null, which is still passed to
			// setGrid.
			try {
				_list = Db.getPageData(page);
			} catch (Exception e) {
			}
			if (_list != null && _list.size() > 0) {
				// Adds display labels. adv_type_name is the vote label only for ADV_TYPE_VOTE and
				// the survey label otherwise. key_type is replaced by its label, and its code
				// survives as key_type_dm "1" or "2".
				for (int i = 0; i < _list.size(); i++) {
					map = (Map) _list.get(i);
					if (map.get("adv_type").toString().equals(AdvConstants.ADV_TYPE_VOTE)) {
						map.put("adv_type_name", "短信投票");
					}else{
						map.put("adv_type_name", "社会调查");
					}
					if (map.get("key_type").toString().equals(AdvConstants.KEY_TYPE_1)) {
						map.put("key_type_dm", "1");
						map.put("key_type", "扩展子码");
					}else{
						map.put("key_type_dm", "2");
						map.put("key_type", "关键字");
					}
				}
			}
			jjd.setGrid("table_list", _list, page);
		} catch (Exception e) {
			String msg = "获取综合应用信息列表时出现异常:" + e.toString();
			log.error(msg);
		}
		return jjd.getData();
	}

	/**
	 * 发送短信,向发送到表中插入记录
	 * 
	 * @param sms
	 *            短信
	 * @return Map 发送结果
	 */
	@SuppressWarnings("unused")
	public Map advSMSSend(SMSInfo sms, String advid) {
		try {
			jjd = new JspJsonData();
			// Records one send row with both create_time and submit_time set to now. The advid is
			// stored in link_id1, which editAdv and getAdvSendList look up.
			getJtN().update(
					"insert into T_DX_ADV_TASK_SEND"
							+ "(taskID,creator,create_time,submit_time,sender_uni,sender_mob,sender_tel,accountid_uni,"
							+ "accountid_mob,accountid_tel,receiver,message,service_id,status,link_id1,link_id2)"
							+ "values(?,?,?,?,?,?,?,?," + "?,?,?,?,?,?,?,?)",
					new Object[] { sms.getTaskID(), sms.getCreator(), new Date(), new Date(), sms.getSender_uni(),
							sms.getSender_mob(), sms.getSender_tel(), sms.getAccountid_uni(), sms.getAccountid_mob(),
							sms.getAccountid_tel(), sms.getReceiver(), sms.getMessage(), sms.getService_id(),
							sms.getStatus(), advid, sms.getLink_id2() });
			jjd.setResult(true, "发送成功");
		} catch (Exception e) {
			String msg = " 综合应用短信发送时出现异常:" + e.toString();
			log.error(msg);
		}
		return jjd.getData();
	}

	/**
	 * 查看发送历史信息列表
	 * 
	 * @param map
	 *            查询条件和翻页信息
	 * @return Map 发送历史列表
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	public Map getAdvSendList(Map map) {
		List _list = null;
		PageBean page = new PageBean();
		try {
			jjd = new JspJsonData();
			// The advid is bound as a String; a missing advid becomes the text "null".
			map.put("advid", String.valueOf(map.get("advid")));
			StringBuffer sql = new StringBuffer(
					"SELECT A.*,(SELECT XM FROM T_ORG_YH Y WHERE Y.YHID=A.CREATOR) AS XM FROM T_DX_ADV_TASK_SEND A WHERE LINK_ID1=:advid");
			StringBuffer sqlcount = new StringBuffer(
					"SELECT COUNT(1) FROM T_DX_ADV_TASK_SEND A WHERE LINK_ID1=:advid");
			// A time filter is added when either bound is non-blank, and a missing bound is first
			// stored as "". Only a start gives an exclusive create_time > start, only an end gives
			// an exclusive < end, and both give an inclusive BETWEEN.
			if (((map.get("cx_sjq") != null && !map.get("cx_sjq").toString().trim().equals(""))
					|| (map.get("cx_sjz") != null && !map.get("cx_sjz").toString().trim().equals("")))) {
				map.put("cx_sjq", map.get("cx_sjq") == null ? "" : map.get("cx_sjq"));
				map.put("cx_sjz", map.get("cx_sjz") == null ? "" : map.get("cx_sjz"));
				String db_type = "";
				try {
					db_type = SysPara.getDbType();
				} catch (Exception e) {
					db_type = "mysql";
				}
				if (db_type.equals("oracle")) {
					if (!map.get("cx_sjq").toString().trim().equals("")
							&& map.get("cx_sjz").toString().trim().equals("")) {
						map.put("cx_sjq", map.get("cx_sjq").toString());
						sql.append(" and A.create_time >to_date(:cx_sjq,'yyyy-mm-dd hh24:mi:ss')");
						sqlcount.append(" and A.create_time >to_date(:cx_sjq,'yyyy-mm-dd hh24:mi:ss')");
					} else if (map.get("cx_sjq").toString().trim().equals("")
							&& !map.get("cx_sjz").toString().trim().equals("")) {
						map.put("cx_sjz", map.get("cx_sjz").toString());
						sql.append(" and A.create_time <to_date(:cx_sjz,'yyyy-mm-dd hh24:mi:ss')");
						sqlcount.append(" and A.create_time <to_date(:cx_sjz,'yyyy-mm-dd hh24:mi:ss')");
					} else {
						map.put("cx_sjq", map.get("cx_sjq").toString());
						map.put("cx_sjz", map.get("cx_sjz").toString());
						sql.append(" and A.create_time between to_date(:cx_sjq,'yyyy-mm-dd hh24:mi:ss')"
								+ " and to_date(:cx_sjz,'yyyy-mm-dd hh24:mi:ss')");
						sqlcount.append(" and A.create_time between to_date(:cx_sjq,'yyyy-mm-dd hh24:mi:ss')"
								+ " and to_date(:cx_sjz,'yyyy-mm-dd hh24:mi:ss')");
					}
				} else {
					if (!map.get("cx_sjq").toString().trim().equals("")
							&& map.get("cx_sjz").toString().trim().equals("")) {
						map.put("cx_sjq", map.get("cx_sjq").toString());
						sql.append(" and A.create_time >:cx_sjq");
						sqlcount.append(" and A.create_time >:cx_sjq");
					} else if (map.get("cx_sjq").toString().trim().equals("")
							&& !map.get("cx_sjz").toString().trim().equals("")) {
						map.put("cx_sjz", map.get("cx_sjz").toString());
						sql.append(" and A.create_time <:cx_sjz");
						sqlcount.append(" and A.create_time <:cx_sjz");
					} else {
						map.put("cx_sjq", map.get("cx_sjq").toString());
						map.put("cx_sjz", map.get("cx_sjz").toString());
						sql.append(" and A.create_time between :cx_sjq and :cx_sjz");
						sqlcount.append(" and A.create_time between :cx_sjq and :cx_sjz");
					}
				}
			}
			page.setPageGoto((String) map.get("page_goto"));
			page.setPageSize("10");
			page.setSql(sql.toString() + " order by create_time DESC");
			page.setCountSql(sqlcount.toString());
			page.setNamedParameters(map);
			// Unlike getAdvList, a paging failure here reaches the outer catch. The grid is still
			// set afterwards, with a null list.
			_list = Db.getPageData(page);
		} catch (Exception e) {
			String msg = " 获取发送列表时出现异常:" + e.toString();
			log.error(msg);
		}
		jjd.setGrid("table_list", _list, page);
		return jjd.getData();
	}

	/**
	 * 根据advid获取综合应用投票结果列表
	 * 
	 * @param advid
	 *            综合应用ID
	 * @return Map 综合应用投票结果
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	public Map getAdvVoteResult(String advid) {
		List list = null;
		try {
			jjd = new JspJsonData();
			// Percentages are computed in two passes over the option rows. The first pass sums
			// every option's votes as a float.
			list = getJtN().queryForList("SELECT * FROM T_DX_ADV_OPTIONS WHERE ADVID=? ORDER BY OPTION_NAME ASC",
					new Object[] { advid });
			Map map = null;
			if (list != null && list.size() > 0) {
				float count = 0.0f;
				for (int i = 0; i < list.size(); i++) {
					map = (Map) list.get(i);
					count += Float.parseFloat(map.get("votes").toString());
				}
				// bfb is votes / total * 100. For example, votes of 1 and 3 give a total of 4 and
				// values of 25.0 and 75.0. Options with "0" votes get the integer 0, which also
				// avoids dividing by a zero total.
				for (int i = 0; i < list.size(); i++) {
					map = (Map) list.get(i);
					if (!map.get("votes").toString().equals("0")) {
						map.put("bfb", (Float.parseFloat(map.get("votes").toString()) / count) * 100);
					} else {
						map.put("bfb", 0);
					}
				}
			}
		} catch (Exception e) {
			String msg = "获取投票短信结果时出现异常:" + e.toString();
			log.error(msg);
		}
		// The vote grid is set without a page, so all options come back at once.
		jjd.setGrid("table_list2", list, null);
		return jjd.getData();
	}

	/**
	 * 根据advid获取综合应用调查结果列表
	 * 
	 * @param map
	 *            综合应用ID和翻页信息
	 * @return Map 综合应用调查结果列表
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	public Map getAdvSurveyResult(Map map) {
		List _list = null;
		PageBean page = new PageBean();
		try {
			jjd = new JspJsonData();
			page.setPageGoto((String) map.get("page_goto"));
			page.setPageSize("10");
			map.put("advid", String.valueOf(map.get("advid")));
			// Only valid replies are listed, sorted by message text, ten per page.
			page.setSql("SELECT * FROM T_DX_ADV_TASK_RECEIVE WHERE ADVID=:advid"
					+ " AND VALID_FLAG='Y' ORDER BY MESSAGE_CONTENT");
			page.setCountSql("SELECT COUNT(1) FROM T_DX_ADV_TASK_RECEIVE WHERE ADVID=:advid"
					+ " AND VALID_FLAG='Y'");
			page.setNamedParameters(map);
			try {
				_list = Db.getPageData(page);
			} catch (Exception e) {
			}
			if (_list != null && _list.size() > 0) {
				for (int i = 0; i < _list.size(); i++) {
					map = (Map) _list.get(i);
					// Since the query keeps only VALID_FLAG 'Y', every listed row is relabelled
					// "是"; set puts the same map object back in its place.
					if (map.get("valid_flag").toString().equals("Y")) {
						map.put("valid_flag", "是");
					} else {
						map.put("valid_flag", "否");
					}
					_list.set(i, map);
				}
			}
		} catch (Exception e) {
			String msg = "获取投票短信结果时出现异常:" + e.toString();
			log.error(msg);
		}
		jjd.setGrid("table_list3", _list, page);
		return jjd.getData();
	}

	/**
	 * 根据ID获取综合应用key_value
	 * 
	 * @param advid
	 *            综合应用信息ID
	 * @return Map 综合应用信息
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	public Map getAdvKV(String advid) {
		Map map = null;
		try {
			// Unlike the other lookups, this returns the raw row map with trimmed key_type and
			// key_value, or null when no row exists or the query fails.
			List list = getJtN().queryForList("SELECT KEY_TYPE,KEY_VALUE FROM T_DX_ADV_LIST WHERE ADVID=?",
					new Object[] { advid });
			if (list != null && list.size() > 0) {
				map = (Map) list.get(0);
				String key_type = map.get("key_type").toString().trim();
				String key_value = map.get("key_value").toString().trim();
				map.put("key_type", key_type);
				map.put("key_value", key_value);
			}
		} catch (Exception e) {
			String msg = "根据ID综合应用key_value时出现异常:" + e.toString();
			log.error(msg);
		}
		return map;
	}

	/**
	 * 根据接收的任务id，查询短信统计，发送短信的详细信息
	 * 
	 * @param taskid
	 * @return Map
	 */
	@SuppressWarnings("unused")
	public Map getSendDeil(String taskid) {
		jjd = new JspJsonData();
		try {
			Map map = getJtN().queryForMap(
					"select message,receiver,create_time,submit_time from T_DX_ADV_TASK_SEND where taskid=?",
					new Object[] { taskid });
			// Each comma-separated receiver token is classified by the first marker it contains,
			// tested in the order bm, gw, js, yh, zb. For tokens with a unit marker, the text
			// after the first "_" is kept and the marker removed, and the result is collected as
			// an org guid. For example, "yh_C" yields "C".
			String[] sendto = map.get("receiver").toString().split(",");
			StringBuffer org1 = new StringBuffer();
			StringBuffer tel = new StringBuffer();
			for (int i = 0; i < sendto.length; i++) {
				if (sendto[i].indexOf("bm") > -1) {
					if (sendto[i].indexOf("_") > -1)
						sendto[i] = sendto[i].substring(sendto[i].indexOf("_") + 1);
					if (!org1.toString().trim().equals(""))
						org1.append(",");
					// After that stripping, a department token that still contains "_" keeps only
					// its last segment. For example, "bm_x_y" becomes "x_y" and then "y".
					if (sendto[i].replace("bm", "").indexOf("_") > -1) {
						org1.append(sendto[i].replace("bm", "").substring(
								sendto[i].replace("bm", "").lastIndexOf("_") + 1));
					} else {
						org1.append(sendto[i].replace("bm", ""));
					}
				} else if (sendto[i].indexOf("gw") > -1) {
					if (sendto[i].indexOf("_") > -1)
						sendto[i] = sendto[i].substring(sendto[i].indexOf("_") + 1);
					if (!org1.toString().trim().equals(""))
						org1.append(",");
					org1.append(sendto[i].replace("gw", ""));
				}else if (sendto[i].indexOf("js") > -1) {
					if (sendto[i].indexOf("_") > -1)
						sendto[i] = sendto[i].substring(sendto[i].indexOf("_") + 1);
					if (!org1.toString().trim().equals(""))
						org1.append(",");
					org1.append(sendto[i].replace("js", ""));
				}else if (sendto[i].indexOf("yh") > -1) {
					if (sendto[i].indexOf("_") > -1)
						sendto[i] = sendto[i].substring(sendto[i].indexOf("_") + 1);
					if (!org1.toString().trim().equals(""))
						org1.append(",");
					org1.append(sendto[i].replace("yh", ""));
				} else if (sendto[i].indexOf("zb") > -1) {
					// A group token loses its first two characters before the name lookup. For
					// example, "zbD" looks up "D" and is shown as "(组别)" plus the name; a blank
					// name adds nothing.
					String name = new Ab().getZBName(sendto[i].substring(2));
					if (!name.trim().equals("")) {
						if (!tel.toString().trim().equals(""))
							tel.append(",");
						tel.append("(组别)" + name);
					}
				} else {
					// Tokens with no marker, such as plain phone numbers, are kept as they are.
					if (!tel.toString().trim().equals(""))
						tel.append(",");
					tel.append(sendto[i]);
				}
			}

			if (!org1.toString().trim().equals("")) {
				// Collected guids are swapped for their tree names (mc). The IN query has no ORDER
				// BY, so the names follow the query result rather than receiver order, and guids
				// with no match drop out.
				String[] guids = org1.toString().split(",", -1);
				@SuppressWarnings("unchecked")
				List list = getJtN()
						.queryForList("select mc from t_org_tree where guid in(" + placeholders(guids.length) + ")",
								(Object[]) guids);
				org1 = new StringBuffer();
				for (int i = 0; i < list.size(); i++) {
					if (!org1.toString().trim().equals(""))
						org1.append(",");
					org1.append(((Map) list.get(i)).get("mc"));
				}
			}
			// The final "name" field lists the org names first, followed by the phone and group
			// entries, separated by commas.
			if (!tel.toString().trim().equals("")) {
				if (!org1.toString().trim().equals(""))
					org1.append(",");
				org1.append(tel.toString());
			}
			map.put("name", org1.toString());
			jjd.setForm(map);
		} catch (Exception e) {
			e.printStackTrace();
			String msg = "获取短信详细时出现异常:" + e.toString();
			log.error(msg);
		}
		return jjd.getData();
	}

	/**
	 * Returns count question marks joined by commas, so 3 gives "?,?,?" and 0 gives "". Both
	 * callers pass at least one, because they call it only for non-blank input that splits into
	 * one or more parts.
	 */
	private String placeholders(int count) {
		StringBuffer sb = new StringBuffer();
		for (int k = 0; k < count; k++) {
			if (k > 0)
				sb.append(",");
			sb.append("?");
		}
		return sb.toString();
	}

}
