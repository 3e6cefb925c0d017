/*
 * Spring controller mapped to /dx/khz_kh.do that picks a handler by the "method" request
 * parameter. Most handlers turn the request parameters into a Map with RequestUtil.getMap, pass it
 * to a new KH and render KH's result map through the "jsonView" view. getDSAndLB and getMyKH
 * instead fill JSP pages with dropdown lists or the customer list. The Excel import reads sheet 0
 * one row at a time, checks and converts each column, saves each accepted row through KH.KHImport
 * and builds a summary of saved and rejected rows.
 */
package mivovan.ict.dx.khz;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jxl.Sheet;
import jxl.Workbook;

import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

import mivovan.ict.util.RequestUtil;
import mivovan.ict.util.SysPara;

/**
 * 客户控制器
 * 
 */
@Controller
@RequestMapping(value = "/dx/khz_kh.do")
public class KHController {
	/**
	 * Each handler except the Excel import assigns a new KH here before using it. The import
	 * declares its own local KH instead. Spring controllers are singletons by default, so every
	 * request sees this one field.
	 */
	KH kh = null;
	/**
	 * 新增客户客户信息
	 * 
	 * @param request
	 * @return
	 */
	@RequestMapping(params = "method=khinsert")
	public ModelAndView khInsert(HttpServletRequest request) {
		Map map = RequestUtil.getMap(request);
		kh = new KH();
		map = kh.khInsert(map);

		return new ModelAndView("jsonView", map);
	}

	/**
	 * 修改客户信息
	 * 
	 * @param request
	 * @return
	 */
	@RequestMapping(params = "method=khedit")
	public ModelAndView khEdit(HttpServletRequest request) {
		Map map = RequestUtil.getMap(request);
		kh = new KH();
		map = kh.khEdit(map);

		return new ModelAndView("jsonView", map);
	}

	/**
	 * 删除客户信息
	 * 
	 * @param request
	 * @return
	 */
	@RequestMapping(params = "method=khdel")
	public ModelAndView khDel(HttpServletRequest request) {
		Map map = RequestUtil.getMap(request);
		kh = new KH();
		map = kh.khDel(map);

		return new ModelAndView("jsonView", map);
	}

	/**
	 * 获取客户所有信息
	 * 
	 * @param request
	 * @return
	 */
	@RequestMapping(params = "method=getkhlist")
	public ModelAndView getKHList(HttpServletRequest request) {
		Map map = RequestUtil.getMap(request);
		kh = new KH();
		map = kh.getKHList(map);

		return new ModelAndView("jsonView", map);
	}

	/**
	 * 获取往来单位地市,类别,行业信息
	 * 
	 * @param request
	 * @return
	 */
	@RequestMapping(params = "method=getdsandlb")
	public ModelAndView getDSAndLB(HttpServletRequest request) {
		Map map = RequestUtil.getMap(request);
		Map _map = new HashMap();

		DS ds = new DS();
		_map.put("ds_list", ds.getMyDSSel(map));

		LB lb = new LB();
		_map.put("lb_list", lb.getMyLBSel(map));

		HY hy = new HY();
		_map.put("hy_list", hy.getMyHYSel(map));

		return new ModelAndView("/dx/khz/kh/kh_insert.jsp", _map);
	}

	/**
	 * 获取客户信息(供组织显示)
	 * 
	 * @param request
	 * @return
	 */
	@RequestMapping(params = "method=getmykh")
	public String getMyKH(HttpServletRequest request, ModelMap map) {
		Map _map = RequestUtil.getMap(request);

		kh = new KH();
		map.addAttribute("kh_list", kh.getMyKH(_map));

		// Any "tree" parameter selects the check page, whatever its value.
		if (_map.get("tree") != null) {
			return "/dx/khz/kh/kh_organize_check.jsp";
		} else {
			return "/dx/khz/kh/kh_organize.jsp";
		}

	}

	/**
	 * 客户详细信息
	 * 
	 * @param request
	 * @return
	 */
	@RequestMapping(params = "method=getkhdetail")
	public ModelAndView getKHDetail(HttpServletRequest request) {
		Map map = RequestUtil.getMap(request);
		kh = new KH();
		// Only the khid value is passed to KH, so a request without khid fails at toString. The
		// request map is then replaced by KH's result.
		map = kh.getKHDetail(map.get("khid").toString());

		return new ModelAndView("jsonView", map);
	}

	/**
	 * 导入客户EXCEL信息
	 * 
	 * @param request
	 * @return
	 */
	@RequestMapping(params = "method=ImportKhExcel")
	public ModelAndView ImportKhExcel(HttpServletRequest request) {
		Map map = RequestUtil.getMap(request);
		try {

			String path = request.getParameter("excelpath");

			File file = RequestUtil.uploadFile(path);
			InputStream in = new FileInputStream(file);
			Workbook book = null;

			// c counts saved rows and error counts rejected rows. errorStr collects one
			// comma-terminated reason per rejected row.
			int c = 0;
			int error = 0;
			String errorStr = "";

			// 客户属性变量
			try {
				book = Workbook.getWorkbook(in);
				Sheet sheet = book.getSheet(0);

				int rows = sheet.getRows();

				// Only a session message is set here. With 0 rows, or only the header row, the
				// loop never runs and the summary reports 0 imported.
				if (rows < 1) {
					request.getSession().setAttribute("msg", "Excel中没有数据");
				}

				String yhid = "";
				String name = "";
				String sex = "";
				String ds = "";
				String lb = "";
				String email = "";
				String gddh = "";
				String fax = "";
				String phone = "";
				String address = "";
				String bz = "";
				String hy = "";
				String sfz = "";

				// This local KH hides the field and is used for every lookup, check and save in
				// the loop.
				KH kh = new KH();
				yhid = map.get("yhid").toString();
				// One KHInfo is reused for all rows. Every setter runs before each KHImport call,
				// so no value carries over from an earlier row.
				KHInfo khinfo = new KHInfo();
				// Row 0 is skipped as a header. Columns: 0 name, 1 sex, 2 city (ds), 3 category
				// (lb), 4 email, 5 phone (gddh), 6 fax, 7 mobile, 8 address, 9 remark, 10 industry
				// (hy), 11 ID number (sfz).
				for (int i = 1; i < rows; i++) {

					// 客户名称
					name = sheet.getCell(0, i).getContents();
					if (name == null || name.trim().equals("")) {
						error++;
						errorStr += "客户姓名不能为空,";
						continue;
					}

					// 客户性别
					sex = sheet.getCell(1, i).getContents();
					// A blank sex becomes "1", "男" becomes "1" and "女" becomes "0". Anything else
					// rejects the row, and so does padded text such as " 男", because the
					// comparison is not trimmed.
					if (sex == null || sex.trim().equals("")) {
						// 默认男
						sex = "1";
					} else {
						if (sex.equals("男")) {
							sex = "1";
						} else if (sex.equals("女")) {
							sex = "0";
						} else {
							error++;
							errorStr += "性别[" + sex.trim() + "]不正确,";
							continue;
						}
					}

					// The setting is read again for every row. If reading it throws, "1,2,3,4"
					// turns on all three lookups.
					String dx_khz_qx = "";
					try {
						dx_khz_qx = SysPara.getValue("dx_khz_qx");
					} catch (Exception ex) {
						dx_khz_qx = "1,2,3,4";
					}
					// indexOf is a substring test, so a setting of "12" turns on both "1" (city)
					// and "2" (industry).
					if (dx_khz_qx.indexOf("1") > -1) {
						//地市
						ds = sheet.getCell(2, i).getContents();
						if (ds != null && !ds.trim().equals("")) {
							String ds_old = ds;
							// idHq turns a name into an id for type "1". An empty result rejects
							// the row. A blank cell skips the lookup and is stored as blank.
							ds = kh.idHq(ds.trim(), "1");
							if (ds.equals("")) {
								error++;
								errorStr += "地市[" + ds_old + "]转换错误,";
								continue;
							}
						}
					}

					if (dx_khz_qx.indexOf("2") > -1) {
						// 行业
						hy = sheet.getCell(10, i).getContents();
						if (hy != null && !hy.trim().equals("")) {
							String hy_old = hy;
							hy = kh.idHq(hy.trim(), "2");
							if (hy.equals("")) {
								error++;
								errorStr += "行业[" + hy_old + "]转换错误,";
								continue;
							}
						}
					}

					if (dx_khz_qx.indexOf("3") > -1) {
						// 类别
						lb = sheet.getCell(3, i).getContents();
						if (lb != null && !lb.trim().equals("")) {
							String lb_old = lb;
							lb = kh.idHq(lb.trim(), "3");
							if (lb.equals("")) {
								error++;
								errorStr += "类别[" + lb_old + "]转换错误,";
								continue;
							}
						}
					}

					// 邮箱地址
					email = sheet.getCell(4, i).getContents();
					// Email, phone, fax and ID number are format-checked only when they are
					// non-blank.
					if (email != null && !email.trim().equals("") && !kh.IfTrue("email", email.trim())) {
						error++;
						errorStr += "邮箱地址[" + email + "]格式不正确,";
						continue;
					}
					// 家庭电话
					gddh = sheet.getCell(5, i).getContents();
					if (gddh != null && !gddh.trim().equals("") && !kh.IfTrue("gddh", gddh.trim())) {
						error++;
						errorStr += "家庭电话[" + gddh + "]格式不正确,";
						continue;
					}
					// 传真
					fax = sheet.getCell(6, i).getContents();
					if (fax != null && !fax.trim().equals("") && !kh.IfTrue("fax", fax.trim())) {
						error++;
						errorStr += "传真[" + fax + "]格式不正确,";
						continue;
					}

					// 移动电话
					phone = sheet.getCell(7, i).getContents();
					if (phone != null && !phone.trim().equals("") && !kh.IfTrue("phone", phone.trim())) {
						error++;
						errorStr += "移动电话[" + phone + "]格式不正确,";
						continue;
					}

					// The mobile number is also required, so a blank one rejects the row even
					// though it passed the format check above.
					if (phone == null || phone.trim().equals("")) {
						error++;
						errorStr += "移动电话为空,";
						continue;
					}

					// 通信地址
					address = sheet.getCell(8, i).getContents();

					// 备注
					bz = sheet.getCell(9, i).getContents();

					// 身份证
					sfz = sheet.getCell(11, i).getContents();
					if (sfz != null && !sfz.trim().equals("") && !kh.IfSfzTrue(sfz.trim())) {
						error++;
						errorStr += "身份证[" + sfz + "]格式不正确,";
						continue;
					}

					khinfo.setCreator(yhid);
					khinfo.setKh_name(name.trim());
					khinfo.setKh_sex(sex);
					khinfo.setKh_ds(ds);
					khinfo.setKh_lb(lb);
					khinfo.setKh_email(email.trim());
					khinfo.setKh_gddh(gddh.trim());
					khinfo.setKh_fax(fax.trim());
					khinfo.setKh_phone(phone.trim());
					khinfo.setKh_address(address.trim());
					khinfo.setKh_bz(bz.trim());
					khinfo.setKh_sfz(sfz.trim());
					khinfo.setKh_hy(hy.trim());
					// map is replaced by KHImport's result, which must hold "result" and, on
					// failure, "msg". The map finally returned is the last saved row's result with
					// msg_xq added.
					map = kh.KHImport(khinfo, false);
					if (map.get("result").toString().equals("true")) {
						c++;
					} else {
						error++;
						errorStr += "客户名称为[" + name.trim() + "]行" + map.get("msg").toString() + ",";
						continue;
					}
				}
				// For example, 3 saved and 1 bad sex value gives
				// "其中成功导入[3]条，失败[1]条，失败原因：性别[x]不正确,".
				if (error > 0) {
					map.put("msg_xq", "其中成功导入[" + c + "]条，失败[" + error + "]条，失败原因：" + errorStr);
				} else {
					map.put("msg_xq", "成功导入[" + c + "]条!");
				}
			} catch (Exception e) {
				// 导入中断，文件在finally中释放
				map.put("result", false);
				// Rows saved before the exception stay saved, and c reports how many there were.
				map.put("msg_xq", "导入中断，已成功导入[" + c + "]条");
				e.printStackTrace();
			} finally {
				if (book != null) {
					book.close();
				}
				in.close();
				// The uploaded file is deleted whether the import finished or was interrupted.
				file.delete();
			}

		} catch (Exception e) {
			// This catch covers failures before the inner try, such as a failed upload or an
			// unopenable file, and leaves msg_xq empty.
			map.put("result", false);
			map.put("msg_xq", "");
			e.printStackTrace();
		}
		return new ModelAndView("jsonView", map);
	}
}
