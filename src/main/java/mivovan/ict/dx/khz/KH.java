/*
 * Manages customer records in T_DX_CUSTOMER: adding, editing, deleting, paged listing, detail
 * lookup and bulk import, each returning the map built by a JspJsonData result. Add, edit and
 * import first reject a name already used within the same DSID, or a mobile number already used
 * anywhere, before writing the row. The listing builds a data query and a count query with the
 * same filters; which filters apply depends on the dx_khz_qx system parameter and on the DS, HY
 * and LB options the user may select. The remaining methods turn names into ids and check a user's
 * data rights in t_org_yh_sjqx, where qx_dm 1 to 4 pick the dimension and a qxz of "0" (or a
 * failed lookup) means no restriction. The jjd field is replaced at the start of every
 * map-returning method, so each call builds its result in that shared field.
 */
package mivovan.ict.dx.khz;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mivovan.ict.bean.PageBean;
import mivovan.ict.dx.unit.SysData;
import mivovan.ict.util.BaseUtil;
import mivovan.ict.util.Db;
import mivovan.ict.util.Guid;
import mivovan.ict.util.JspJsonData;
import mivovan.ict.util.Log;
import mivovan.ict.util.LogItem;
import mivovan.ict.util.SysPara;

/**
 * @description 客户管理
 */
public class KH extends BaseUtil {
	/**
	 * Result builder, recreated at the start of each map-returning method; its getData() map is
	 * what those methods return.
	 */
	JspJsonData jjd;
	/**
	 * Shared log entry; KHImport fills in the method, id, level and text before writing it.
	 */
	LogItem logItem = new LogItem();
	public KH() {
		// The class name is set once here, so every entry written from this instance carries it.
		logItem.setClassName(this.getClass().getName());
	}

	/**
	 * @description 添加客户
	 * @param map
	 *            客户信息
	 * @return 添加结果
	 */
	public Map khInsert(Map map) {
		jjd = new JspJsonData();

		int count = 0;
		try {
			// The name check uses the trimmed name and is limited to the same DSID, so equal names
			// in different DSIDs are allowed; a missing mc or mobile key throws and ends in the
			// catch below.
			if (getJtN().queryForInt("SELECT COUNT(1) FROM T_DX_CUSTOMER  WHERE MC=? AND DSID=?",
					new Object[] { map.get("mc").toString().trim(), map.get("khz_ds") }) > 0) {
				jjd.setResult(false, "客户名称重复");
				return jjd.getData();
			}
			if (getJtN().queryForInt("SELECT COUNT(1) FROM T_DX_CUSTOMER  WHERE MOBILE=? ",
					new Object[] { map.get("mobile").toString().trim() }) > 0) {
				jjd.setResult(false, "移动电话重复");
				return jjd.getData();
			}

			SysData sd = new SysData();
			// Next customer id from the "kh_id" sequence, turned into a string for the KHID
			// column.
			String kh_id = sd.getNextId("kh_id") + "";

			// Arguments must follow the column list one to one; yhid becomes CREATOR, the current
			// time becomes CREATETIME, and the form keys khz_ds, khz_hy and khz_lb fill DSID, HYID
			// and LBID.
			count = getJtN()
					.update("INSERT INTO T_DX_CUSTOMER(KHID,DSID,MC,SEX,ADDRESS,EMAIL,PHONE,MOBILE,FAX,QQ,MSN,BIRTHDAY,"
							+ "CREATOR,CREATETIME,BZ,hyid,lbid,sfz)VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
							new Object[] { kh_id, map.get("khz_ds"), map.get("mc").toString().trim(), map.get("sex"),
									map.get("address"), map.get("email"), map.get("phone"), map.get("mobile"),
									map.get("fax"), map.get("qq"), map.get("msn"), map.get("birthday"),
									map.get("yhid"), new Date(), map.get("bz"), map.get("khz_hy"),
									map.get("khz_lb"), map.get("sfz") });
			if (count > 0) {
				jjd.setResult(true, "添加成功");
			} else {
				jjd.setResult(false, "添加失败！");
			}
		} catch (Exception ex) {
			// Any exception, including a missing required key, only prints a stack trace and
			// reports failure.
			jjd.setResult(false, "添加失败！");
			ex.printStackTrace();

		}
		return jjd.getData();
	}

	/**
	 * @description 客户修改
	 * @param map
	 *            客户信息
	 * @return 修改结果
	 */
	public Map khEdit(Map map) {
		jjd = new JspJsonData();
		int count = 0;
		try {
			// The same two uniqueness checks as khInsert, except that KHID<>? excludes the record
			// being edited, so keeping its own name or mobile passes.
			if (getJtN().queryForInt("SELECT COUNT(1) FROM T_DX_CUSTOMER WHERE MC=? AND DSID=? AND KHID<>?",
					new Object[] { map.get("mc").toString().trim(), map.get("khz_ds"), map.get("khid") }) > 0) {
				jjd.setResult(false, "客户名称重复");
				return jjd.getData();
			}
			if (getJtN().queryForInt("SELECT COUNT(1) FROM T_DX_CUSTOMER WHERE MOBILE=? AND KHID<>?",
					new Object[] { map.get("mobile").toString().trim(), map.get("khid") }) > 0) {
				jjd.setResult(false, "移动电话重复");
				return jjd.getData();
			}
			// CREATOR and CREATETIME are left as they were; an unknown khid updates zero rows and
			// falls into the failure branch.
			count = getJtN().update(
					"UPDATE T_DX_CUSTOMER SET DSID=?,MC=?,SEX=?,ADDRESS=?,EMAIL=?,PHONE=?,MOBILE=?,FAX=?,"
							+ "QQ=?,MSN=?,BIRTHDAY=?,BZ=?,HYID=?,lbid=?,sfz=? WHERE KHID=?",
					new Object[] { map.get("khz_ds"), map.get("mc").toString().trim(), map.get("sex"),
							map.get("address"), map.get("email"), map.get("phone"), map.get("mobile"), map.get("fax"),
							map.get("qq"), map.get("msn"), map.get("birthday"), map.get("bz"), map.get("khz_hy"),
							map.get("khz_lb"), map.get("sfz"), map.get("khid") });
			if (count > 0) {
				jjd.setResult(true, "操作成功");
			} else {
				jjd.setResult(false, "修改失败！");
			}
		} catch (Exception ex) {
			jjd.setResult(false, "修改失败！");
			ex.printStackTrace();
		}
		return jjd.getData();
	}

	/**
	 * @description 删除客户
	 * @param map
	 *            客户id
	 * @return 删除结果
	 */
	public Map khDel(Map map) {
		jjd = new JspJsonData();
		// Ids may be separated by "~" or ","; for example "3~5,7" becomes ["3","5","7"].
		String[] khids = map.get("kh_khid").toString().replace("~", ",").split(",");
		List<Object> args = new ArrayList<Object>();
		// placeholders adds one bound parameter per id, so the IN list holds only "?" markers.
		int count = getJtN().update("DELETE FROM T_DX_CUSTOMER WHERE KHID IN(" + placeholders(khids, args) + ")",
				args.toArray());
		// Success needs at least as many deleted rows as ids given. If one of three ids does not
		// exist, count 2 < 3 reports failure even though two rows are gone; "5,5" deletes one row,
		// so 1 < 2 also fails.
		if (count >= khids.length) {
			jjd.setResult(true, "删除成功！");
		} else {
			jjd.setResult(false, "删除失败！");
		}
		return jjd.getData();
	}

	/**
	 * @description 客户查询
	 * @param _map
	 *            客户查询条件
	 * @return 查询结果
	 */
	@SuppressWarnings("unchecked")
	public Map getKHList(Map _map) {
		String dx_khz_qx = "";
		try {
			// Each of the characters "1", "2" and "3" in this parameter turns on the DS, HY or LB
			// filter; "13" enables DS and LB. A failed read leaves it empty and turns all three
			// off.
			dx_khz_qx = SysPara.getValue("dx_khz_qx");
		} catch (Exception e) {
			dx_khz_qx = "";
		}

		jjd = new JspJsonData();
		try {
			PageBean page = new PageBean();
			page.setPageGoto((String) _map.get("page_goto"));
			// Page size is fixed at 10; only the target page comes from the request.
			page.setPageSize("10");

			StringBuffer sql = new StringBuffer(
					"SELECT K.KHID,K.MC AS KHMC,K.CREATETIME,K.MOBILE,Y.XM AS CREATOR,K.PHONE FROM T_DX_CUSTOMER K,T_ORG_YH Y WHERE K.ZT_DM=1 AND Y.YHID=K.CREATOR ");

			// The count query must get exactly the same filters as the data query so the pager
			// total matches the rows; both keep only ZT_DM=1 customers whose creator exists in
			// T_ORG_YH.
			StringBuffer sqlcount = new StringBuffer(
					"SELECT COUNT(1) FROM T_DX_CUSTOMER K,T_ORG_YH Y WHERE K.ZT_DM=1  AND Y.YHID=K.CREATOR ");

			if (dx_khz_qx.indexOf("1") > -1) {
				// No DS chosen (absent, "0" or "") limits rows to the user's selectable DS ids;
				// otherwise the chosen one is bound by name as :ds.
				if (_map.get("ds") == null || _map.get("ds").toString().trim().equals("0")
						|| _map.get("ds").equals("")) {
					DS ds = new DS();
					List<Map> dslist = ds.getMyDSSel(_map);
					StringBuffer dsstr = new StringBuffer();
					for (Map map : dslist) {
						// Entries with dsid "0" are skipped, so they never enter the IN list.
						if (map.get("dsid").toString().equals("0")) {
							continue;
						}
						if (!dsstr.toString().trim().equals("")) {
							dsstr.append(",");
						}
						dsstr.append(map.get("dsid"));
					}
					// If no ids were gathered, no DS condition is added, which leaves customers of
					// every DS visible.
					if (!dsstr.toString().equals("") && dsstr.toString() != null) {
						sql.append(" AND k.DSID IN(" + dsstr.toString() + ")");
						sqlcount.append(" AND k.DSID IN(" + dsstr.toString() + ")");
					}
				} else {
					sql.append(" AND k.DSID=:ds");
					sqlcount.append(" AND k.DSID=:ds");
				}
			}
			if (dx_khz_qx.indexOf("2") > -1) {
				if (_map.get("hy") == null || _map.get("hy").toString().trim().equals("0")
						|| _map.get("hy").equals("")) {
					HY hy = new HY();
					List<Map> hylist = hy.getMyHYSel(_map);
					StringBuffer hystr = new StringBuffer();
					for (Map map : hylist) {
						if (map.get("hyid").toString().equals("0")) {
							continue;
						}
						if (!hystr.toString().trim().equals("")) {
							hystr.append(",");
						}
						hystr.append(map.get("hyid"));
					}
					if (!hystr.toString().equals("") && hystr.toString() != null) {
						// Unlike DS and LB, the HY filter also keeps customers whose HYID is empty
						// or null.
						sql.append(" AND (K.HYID IN(" + hystr.toString() + ") OR K.HYID='' OR K.HYID is null)");
						sqlcount.append(" AND (K.HYID IN(" + hystr.toString() + ") OR K.HYID='' OR K.HYID is null)");
					}
				} else {
					sql.append(" AND K.HYID=:hy");
					sqlcount.append(" AND K.HYID=:hy");
				}
			}
			if (dx_khz_qx.indexOf("3") > -1) {
				if (_map.get("lb") == null || _map.get("lb").toString().trim().equals("0")
						|| _map.get("lb").equals("")) {
					LB lb = new LB();
					List<Map> lblist = lb.getMyLBSel(_map);
					StringBuffer lbstr = new StringBuffer();
					for (Map map : lblist) {
						if (map.get("lbid").toString().equals("0")) {
							continue;
						}
						if (!lbstr.toString().trim().equals("")) {
							lbstr.append(",");
						}
						lbstr.append(map.get("lbid"));
					}
					if (!lbstr.toString().equals("") && lbstr.toString() != null) {
						sql.append(" AND K.LBID IN(" + lbstr.toString() + ")");
						sqlcount.append(" AND K.LBID IN(" + lbstr.toString() + ")");
					}
				} else {
					sql.append(" AND K.LBID=:lb");
					sqlcount.append(" AND K.LBID=:lb");
				}
			}
			// Optional filter on the creating user, bound as :_yhid.
			if (_map.get("_yhid") != null && !_map.get("_yhid").toString().trim().equals("")) {
				sql.append(" AND Y.YHID=:_yhid");
				sqlcount.append(" AND Y.YHID=:_yhid");
			}
			if (_map.get("khmc") != null && !_map.get("khmc").toString().trim().equals("")) {
				// Substring match on the name; the search text stays a bound parameter and is
				// wrapped in % by CONCAT.
				sql.append(" AND K.MC like CONCAT('%', :khmc, '%')");
				sqlcount.append(" AND K.MC like CONCAT('%', :khmc, '%')");
			}

			page.setSql(sql.toString());
			page.setCountSql(sqlcount.toString());
			// The whole request map supplies the named parameters, so :ds, :hy, :lb, :_yhid and
			// :khmc come from the keys with those names.
			page.setNamedParameters(_map);

			List _list = Db.getPageData(page);

			// Each option list is set twice, for the search field and for the edit form field.
			List selectds = new DS().getMyDSSelDM(_map);
			jjd.setSelect("ds", selectds);
			jjd.setSelect("khz_ds", selectds);

			List selecthy = new HY().getMyHYSelDM(_map);
			jjd.setSelect("hy", selecthy);
			jjd.setSelect("khz_hy", selecthy);

			List selectlb = new LB().getMyLBSelDM(_map);
			jjd.setSelect("lb", selectlb);
			jjd.setSelect("khz_lb", selectlb);

			jjd.setGrid("table_list", _list, page);
		} catch (Exception e) {
			// A failure anywhere in building or running the query reports this message instead of
			// a grid.
			jjd.setResult(false, "查询失败！");
			e.printStackTrace();
		}
		return jjd.getData();
	}

	/**
	 * @description 客户详情查询
	 * @param khid
	 *            客户id
	 * @return 查询结果
	 */
	public Map getKHDetail(String khid) {
		jjd = new JspJsonData();
		// Columns are aliased to the edit form's keys (KHZ_DS, KHZ_HY, KHZ_LB), and CREATOR
		// returns the creator's XM through a subquery. There is no catch, so lookup errors reach
		// the caller.
		Map map = getJtN().queryForMap(
				"SELECT KHID, DSID as KHZ_DS,MC,SEX,ADDRESS,EMAIL,PHONE,MOBILE,FAX,QQ,MSN,BIRTHDAY,(SELECT "
						+ "XM FROM T_ORG_YH WHERE YHID=K.CREATOR) AS CREATOR,CREATETIME,BZ,HYID AS KHZ_HY,LBID AS KHZ_LB,SFZ "
						+ "FROM T_DX_CUSTOMER K WHERE KHID=?",
				new Object[] { khid });
		jjd.setForm(map);
		return jjd.getData();
	}

	/**
	 * @description 获取符合条件的客户电话号码
	 * @param dsids
	 *            地市id
	 * @param lbids
	 *            类别id
	 * @return 客户电话号码List
	 */
	public List<Map> getKHMobile(String dsids, String lbids) {
		List<Map> list = null;
		// Only customers with a non-empty mobile are returned; dsids and lbids are comma-separated
		// id lists written into IN as given, and an empty string skips that filter.
		String sql = "SELECT MOBILE FROM T_DX_CUSTOMER WHERE MOBILE IS NOT NULL AND MOBILE<>''";
		if (!dsids.equals("")) {
			sql += " AND DSID IN(" + dsids + ")";
		}
		if (!lbids.equals("")) {
			sql += " AND LBID IN(" + lbids + ")";
		}
		list = getJtN().queryForList(sql);
		return list;
	}

	/**
	 * @description 地市名称转换为地市Id
	 * @param ds
	 *            地市名称
	 * @return 地市名称对应地市Id
	 */
	public String ChangeDS(String ds) {
		String ds_c = "";
		try {
			// Exact-name lookup; any exception from it, such as no matching row, yields "".
			ds_c = getJtN().queryForObject("SELECT DSID FROM T_DX_CUSTOMER_DS WHERE MC=?", new Object[] { ds },
					String.class);
		} catch (Exception ex) {
			ds_c = "";
		}
		return ds_c;
	}

	/**
	 * @description 类别名称转换为类别Id
	 * @param lb
	 *            类别名称
	 * @return 类别名称对应类别Id
	 */
	public String ChangeLB(String lb) {
		String lb_c = "";
		try {
			lb_c = getJtN().queryForObject("SELECT LBID FROM T_DX_CUSTOMER_RYLB WHERE MC=?", new Object[] { lb },
					String.class);
		} catch (Exception ex) {
			lb_c = "";
		}
		return lb_c;
	}

	/**
	 * @description 行业名称转换为行业Id
	 * @param hy
	 *            行业名称
	 * @return 行业名称对应行业Id
	 */
	public String ChangeHY(String hy) {
		String hy_c = "";
		try {
			hy_c = getJtN().queryForObject("SELECT HYID FROM T_DX_CUSTOMER_HY WHERE MC=?", new Object[] { hy },
					String.class);
		} catch (Exception ex) {
			hy_c = "";
		}
		return hy_c;
	}

	/**
	 * @description 地市验证
	 * @param yhid
	 *            用户id
	 * @param ds
	 *            地市名称
	 * @return 存在返回true
	 */
	public boolean IfDs(String yhid, String ds) {
		boolean isds = false;
		// The "admin" user passes if any active DS has this name.
		if ("admin".equals(yhid)) {
			// 管理员
			if (getJtN().queryForInt("SELECT COUNT(1) FROM T_DX_CUSTOMER_DS WHERE ZT_DM=1 AND MC=?",
					new Object[] { ds }) > 0) {
				isds = true;
			}
		} else {
			String dsid = "";
			try {
				dsid = getJtN().queryForObject("SELECT qxz FROM t_org_yh_sjqx WHERE YHID=? and qx_dm=1 ",
						new Object[] { yhid }, String.class);
			} catch (Exception e) {
				// No readable DS right (qx_dm=1) counts as "0", meaning unrestricted.
				dsid = "0";
			}
			if (dsid.equals("0")) {
				if (getJtN().queryForInt("SELECT COUNT(1) FROM T_DX_CUSTOMER_DS WHERE ZT_DM=1 AND MC=?",
						new Object[] { ds }) > 0) {
					isds = true;
				}
			} else {
				// The GUID of the permitted DS is used as a prefix, so a name passes only if its
				// active row's GUID starts with it; with GUID "A1", rows "A1" and "A1B2" match but
				// "A2" does not.
				String guid = getJtN().queryForObject("SELECT GUID FROM T_DX_CUSTOMER_DS WHERE DSID=?",
						new Object[] { dsid }, String.class);
				if (getJtN()
						.queryForInt("SELECT COUNT(1) FROM T_DX_CUSTOMER_DS WHERE ZT_DM=1 AND MC=? AND GUID LIKE ?",
								new Object[] { ds, guid + "%" }) > 0) {
					isds = true;
				}
			}
		}
		return isds;
	}

	/**
	 * @description 行业验证
	 * @param yhid
	 *            用户id
	 * @param hy
	 *            行业名称
	 * @return 存在返回true
	 */
	public boolean IfHy(String yhid, String hy) {
		boolean ishy = false;
		if ("admin".equals(yhid)) {
			// 管理员
			if (getJtN().queryForInt("SELECT COUNT(1) FROM T_DX_CUSTOMER_HY WHERE ZT_DM=1 AND MC=?",
					new Object[] { hy }) > 0) {
				ishy = true;
			}
		} else {
			String hyid = "";
			try {
				// Same scheme as IfDs, using the HY right (qx_dm=2) and the T_DX_CUSTOMER_HY
				// table.
				hyid = getJtN().queryForObject("SELECT qxz FROM t_org_yh_sjqx WHERE YHID=? and qx_dm=2 ",
						new Object[] { yhid }, String.class);
			} catch (Exception e) {
				hyid = "0";
			}
			if (hyid.equals("0")) {
				if (getJtN().queryForInt("SELECT COUNT(1) FROM T_DX_CUSTOMER_HY WHERE ZT_DM=1 AND MC=?",
						new Object[] { hy }) > 0) {
					ishy = true;
				}
			} else {
				String guid = getJtN().queryForObject("SELECT GUID FROM T_DX_CUSTOMER_HY WHERE HYID=?",
						new Object[] { hyid }, String.class);
				if (getJtN()
						.queryForInt("SELECT COUNT(1) FROM T_DX_CUSTOMER_HY WHERE ZT_DM=1 AND MC=? AND GUID LIKE ?",
								new Object[] { hy, guid + "%" }) > 0) {
					ishy = true;
				}
			}
		}
		return ishy;
	}

	/**
	 * @description 类别验证
	 * @param yhid
	 *            用户id
	 * @param lb
	 *            类别名称
	 * @return 存在返回true
	 */
	public boolean IfLb(String yhid, String lb) {
		boolean islb = false;
		if ("admin".equals(yhid)) {
			// 管理员
			if (getJtN().queryForInt("SELECT COUNT(1) FROM T_DX_CUSTOMER_RYLB WHERE ZT_DM=1 AND MC=?",
					new Object[] { lb }) > 0) {
				islb = true;
			}
		} else {
			String lbid = "";
			try {
				// Same scheme as IfDs, using the LB right (qx_dm=3) and the T_DX_CUSTOMER_RYLB
				// table.
				lbid = getJtN().queryForObject("SELECT qxz FROM t_org_yh_sjqx WHERE YHID=?  and qx_dm=3 ",
						new Object[] { yhid }, String.class);
			} catch (Exception e) {
				lbid = "0";
			}
			if (lbid.equals("0")) {
				if (getJtN().queryForInt("SELECT COUNT(1) FROM T_DX_CUSTOMER_RYLB WHERE ZT_DM=1 AND MC=?",
						new Object[] { lb }) > 0) {
					islb = true;
				}
			} else {
				String guid = getJtN().queryForObject("SELECT GUID FROM T_DX_CUSTOMER_RYLB WHERE LBID=?",
						new Object[] { lbid }, String.class);
				if (getJtN().queryForInt("SELECT COUNT(1) FROM  T_DX_CUSTOMER_RYLB WHERE ZT_DM=1 AND MC=? AND GUID LIKE ?",
						new Object[] { lb, guid + "%" }) > 0) {
					islb = true;
				}
			}
		}
		return islb;
	}

	/**
	 * @description 验证输入内容是否符合规则
	 * @param lx
	 *            验证类型:email-邮箱,gddh-固定电话,fax-传真,phone-手机
	 * @param str
	 *            验证字符串
	 * @return 符合true
	 */
	public boolean IfTrue(String lx, String str) {
		boolean isr = false;
		String rightGs = "";
		// An unknown lx leaves the pattern empty, which matches only an empty string.
		if (lx.equals("email")) {
			rightGs = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
		} else if (lx.equals("gddh") || lx.equals("fax")) {
			// Allows an optional "(86)"- or "086-"-style prefix, an optional area code such as
			// "(010)" or "010-", a 7 to 8 digit number not starting with 0, and an optional "-"
			// extension of 1 to 4 digits.
			rightGs = "^((\\(\\d{2,3}\\))|(\\d{3}\\-))?(\\(0\\d{2,3}\\)|0\\d{2,3}-)?[1-9]\\d{6,7}(\\-\\d{1,4})?$";
		} else if (lx.equals("phone")) {
			// Mobile: the same optional prefix, then "1" followed by exactly ten digits.
			rightGs = "^((\\(\\d{2,3}\\))|(\\d{3}\\-))?1\\d{10}$";
		}

		Pattern pattern = Pattern.compile(rightGs);
		Matcher matcher = pattern.matcher(str);
		// matches() requires the whole string to fit the pattern, including for the email pattern,
		// which has no anchors.
		isr = matcher.matches();
		return isr;
	}

	/**
	 * @description 身份证号验证
	 * @param str
	 *            身份证号码
	 * @return 符合true
	 */
	public boolean IfSfzTrue(String str) {
		boolean isr = false;
		String result = IDCard.IDCardValidate(str);
		// IDCardValidate returns "0" for a valid number; any other result counts as invalid.
		if (result.equals("0")) {
			isr = true;
		}
		return isr;
	}

	/**
	 * @description 客户导入
	 * @param khinfo
	 *            客户信息
	 * @return 添加结果
	 */
	public Map KHImport(KHInfo khinfo, boolean isDeduction) {
		jjd = new JspJsonData();

		int count = 0;
		try {

			// Same uniqueness checks as khInsert, but the values from khinfo are used without
			// trimming.
			if (getJtN().queryForInt("SELECT COUNT(1) FROM T_DX_CUSTOMER WHERE MC=? AND DSID=?",
					new Object[] { khinfo.getKh_name(), khinfo.getKh_ds() }) > 0) {
				jjd.setResult(false, "客户名称重复");
				return jjd.getData();
			}
			if (getJtN().queryForInt("SELECT COUNT(1) FROM T_DX_CUSTOMER  WHERE MOBILE=? ",
					new Object[] { khinfo.getKh_phone() }) > 0) {
				jjd.setResult(false, "移动电话重复");
				return jjd.getData();
			}
			SysData sd = new SysData();
			String kh_id = sd.getNextId("kh_id") + "";
			// QQ, MSN and BIRTHDAY are written as empty strings, since imported records do not
			// carry them.
			count = getJtN()
					.update("INSERT INTO T_DX_CUSTOMER(KHID,DSID,MC,SEX,ADDRESS,EMAIL,PHONE,MOBILE,FAX,QQ,MSN,BIRTHDAY,"
							+ "CREATOR,CREATETIME,BZ,HYID,LBID,SFZ)VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
							new Object[] { kh_id, khinfo.getKh_ds(), khinfo.getKh_name(), khinfo.getKh_sex(),
									khinfo.getKh_address(), khinfo.getKh_email(), khinfo.getKh_gddh(),
									khinfo.getKh_phone(), khinfo.getKh_fax(), "", "", "", khinfo.getCreator(),
									new Date(), khinfo.getKh_bz(), khinfo.getKh_hy(), khinfo.getKh_lb(),
									khinfo.getKh_sfz() });
			if (count > 0) {
				jjd.setResult(true, "导入成功");
			} else {
				jjd.setResult(false, "导入失败！");
			}
		} catch (Exception ex) {
			jjd.setResult(false, "导入失败");
			// Each failure is logged under a new id; the second setResult replaces the generic
			// message with the exception text for the caller.
			String logid = Guid.get();
			logItem.setMethod("KHImport");
			logItem.setLogid(logid);
			logItem.setLevel("error");
			logItem.setDesc("导入客户信息时出现异常");
			logItem.setContent(ex.toString());
			Log.write(logItem);
			jjd.setResult(false, "KH.KHImport异常:" + ex.toString());
		}

		return jjd.getData();
	}

	/**
	 * @description 获取权限内的所有客户
	 * @param _map
	 *            客户查询条件
	 * @return 客户list
	 */
	public List<Map> getMyKH(Map _map) {
		List<Map> list = null;
		// Rows show MC as "name-mobile" and carry a constant SJID of '0'.
		if ("admin".equals(_map.get("yhid"))) {
			// 管理员
			list = getJtN().queryForList(
					"SELECT KHID,CONCAT(MC,'-',MOBILE)AS MC,'0' as SJID FROM T_DX_CUSTOMER WHERE ZT_DM=1 ORDER BY KHID");
		} else {
			String khid = "";
			try {
				// The customer right (qx_dm=4) holds a comma-separated KHID list that goes
				// straight into IN; "0" or a failed read means all customers.
				khid = getJtN().queryForObject("SELECT qxz FROM t_org_yh_sjqx WHERE YHID=? and qx_dm=4 ",
						new Object[] { _map.get("yhid") }, String.class);
			} catch (Exception e) {
				khid = "0";
			}

			if (khid.equals("0")) {
				// 所有客户
				list = getJtN().queryForList(
						"SELECT KHID,CONCAT(MC,'-',MOBILE)AS MC,'0' as SJID FROM T_DX_CUSTOMER WHERE ZT_DM=1 ORDER BY KHID");
			} else {
				list = getJtN().queryForList("SELECT KHID,CONCAT(MC,'-',MOBILE)AS MC,'0' as SJID FROM "
						+ "T_DX_CUSTOMER WHERE ZT_DM=1 AND KHID IN(" + khid + ") ORDER BY KHID");
			}
		}
		return list;
	}

	/**
	 * @description 获取权限内的所有客户
	 * @param _map
	 *            客户查询条件
	 * @return 客户list
	 */
	public List<Map> getKHListLB(Map _map) {
		List<Map> list = null;
		if ("admin".equals(_map.get("yhid"))) {
			// 管理员
			list = getJtN().queryForList("SELECT KHID,MC FROM T_DX_CUSTOMER WHERE ZT_DM=1 ORDER BY KHID");
		} else {
			String hyid = "";
			try {
				hyid = getJtN().queryForObject("SELECT qxz FROM t_org_yh_sjqx WHERE YHID=? and qx_dm=4 ",
						new Object[] { _map.get("yhid") }, String.class);
			} catch (Exception e) {
				hyid = "0";
			}

			if (hyid.equals("0")) {
				// 所有客户
				list = getJtN().queryForList("SELECT KHID,MC FROM T_DX_CUSTOMER WHERE ZT_DM=1 ORDER BY KHID");
			} else {
				// The qx_dm=4 value is looked up as a KHID, and rows whose KHID starts with that
				// id are listed.
				String khid = getJtN().queryForObject("SELECT KHID FROM T_DX_CUSTOMER WHERE KHID=?", new Object[] { hyid },
						String.class);
				list = getJtN().queryForList(
						"SELECT KHID,MC FROM T_DX_CUSTOMER WHERE ZT_DM=1 AND KHID LIKE'" + khid + "%' ORDER BY KHID");
			}
		}
		// An empty result gets a single "all customers" entry with KHID "0".
		if (list == null || list.size() == 0) {
			Map map = new HashMap();
			map.put("KHID", "0");
			map.put("MC", "所有客户");
			list.add(map);
		}

		return list;
	}

	public List<Map> getKH_LB(Map _map) {
		List<Map> list = new ArrayList<Map>();
		String yhid_cx = "";
		try {
			// org_yhid is preferred; if it is absent, toString throws and the yhid key is used
			// instead.
			yhid_cx = _map.get("org_yhid").toString();
		} catch (Exception e) {
			yhid_cx = _map.get("yhid").toString();
		}
		if (yhid_cx.equals("")) {
			Map map = new HashMap();
			map.put("KHID", "0");
			map.put("MC", "所有客户");
			list.add(map);
			return list;
		}
		String khid = "";
		try {
			khid = getJtN().queryForObject("SELECT qxz FROM t_org_yh_sjqx WHERE YHID=? and qx_dm=4 ",
					new Object[] { yhid_cx }, String.class);
		} catch (Exception e) {
			khid = "0";
		}
		// An unrestricted user gets only the KHID "0" placeholder entry, not the actual customer
		// rows.
		if (khid.equals("0")) {
			// 所有客户
			Map map = new HashMap();
			map.put("KHID", "0");
			map.put("MC", "所有客户");
			list.add(map);
		} else {
			list = getJtN().queryForList("SELECT KHID,MC FROM T_DX_CUSTOMER WHERE ZT_DM=1 AND KHID IN(" + khid
					+ ") ORDER BY KHID");
		}
		return list;
	}

	/**
	 * @description 按名称获取id
	 * @param strOld
	 *            名称,多级以/分隔
	 * @param type
	 *            类型:1-地市,2-行业,3-类别
	 * @return 符合id
	 */
	public String idHq(String strOld, String type) {
		String str = "";
		String strTemp[] = null;
		String id = "0";
		// A "/" after the first character means a path. Each level is looked up by name under the
		// previous id, starting from sjid "0"; for "X/Y", X is found under 0, then Y under X's id.
		// A leading "/" goes to the single-name branch.
		if (strOld.indexOf("/") > 0) {
			strTemp = strOld.split("/");
			for (int i = 0; i < strTemp.length; i++) {
				try {
					if (type.equals("1")) {
						id = getJtN().queryForObject(" SELECT DSID FROM T_DX_CUSTOMER_DS WHERE MC=? and sjid=?",
								new Object[] { strTemp[i], id }, String.class);
					}
					if (type.equals("2")) {
						id = getJtN().queryForObject(" SELECT HYID FROM T_DX_CUSTOMER_HY WHERE MC=? and sjid=?",
								new Object[] { strTemp[i], id }, String.class);
					}
					if (type.equals("3")) {
						id = getJtN().queryForObject(" SELECT LBID FROM T_DX_CUSTOMER_RYLB WHERE MC=? and sjid=?",
								new Object[] { strTemp[i], id }, String.class);
					}
				} catch (Exception e) {

					// Any level that fails to resolve makes the whole path return "".
					return "";
				}

			}
		} else {
			try {
				if (type.equals("1")) {
					str = getJtN().queryForObject("SELECT DSID FROM T_DX_CUSTOMER_DS WHERE MC=? ",
							new Object[] { strOld }, String.class);
				}
				if (type.equals("2")) {
					str = getJtN().queryForObject(" SELECT HYID FROM T_DX_CUSTOMER_HY WHERE MC=? ",
							new Object[] { strOld }, String.class);
				}
				if (type.equals("3")) {
					str = getJtN().queryForObject(" SELECT LBID FROM T_DX_CUSTOMER_RYLB WHERE MC=? ",
							new Object[] { strOld }, String.class);
				}
				// A single name is matched regardless of parent; an unknown type returns "" here
				// but "0" in the path branch.
				return str;

			} catch (Exception e) {

				return "";
			}

		}

		return id;
	}

	/**
	 * Returns one "?" per value, comma-separated, and appends the trimmed values to args in the
	 * same order; ["3"," 5"] gives "?,?" and args [3, 5].
	 */
	private static String placeholders(String[] values, List<Object> args) {
		StringBuilder sb = new StringBuilder();
		for (String v : values) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append("?");
			args.add(v.trim());
		}
		return sb.toString();
	}

}
