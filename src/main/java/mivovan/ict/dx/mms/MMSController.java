/*
 * Serves group multimedia-message requests at one URL, with each handler chosen by the "method"
 * parameter and each returning a "jsonView" model built from the request map. SendMMS joins the
 * recipients from several request fields into one comma list. It splits the HTML content into
 * frames on "<hr />" and into lines on "<br />", copies the referenced images into a per-message
 * timestamp directory, writes the text lines to .txt files and builds a SMIL document listing
 * them. It then checks the size limit, optionally uploads the directory by FTP, stores the message
 * through MMS, and starts or schedules the send. The other handlers query results, details and
 * content, delete sends, and list or delete template images; isInsideFolder keeps image copies and
 * template deletions within a base folder.
 */
package mivovan.ict.dx.mms;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

import mivovan.ict.base.quartz.QuartzApi;
import mivovan.ict.dx.account.Account;
import mivovan.ict.dx.unit.FileFTPUpload;
import mivovan.ict.dx.unit.OperatingXML;
import mivovan.ict.util.Guid;
import mivovan.ict.util.Log;
import mivovan.ict.util.LogItem;
import mivovan.ict.util.RequestUtil;
import mivovan.ict.util.SysPara;

@Controller
@RequestMapping("/dx/mms/default.do")
public class MMSController{
	/**
	 * 发送集团彩信
	 * @param request
	 * @return
	 */
	@RequestMapping(params="method=SendMMS")
	public ModelAndView SendMMS(HttpServletRequest request) {
		// The request map doubles as the response model; handlers put a "result" key into it or
		// replace it with the map a DAO call returns.
		Map map = RequestUtil.getMap(request);
		String mypath = "";
		String filepath = "";
		String ftpflag = "1";
		try {
			String issend = "";
			try {
				// If the parameter lookup throws, sending counts as disabled; any value other than
				// "N" lets the send proceed.
				issend = SysPara.getValue("dx_mms_issend");
			} catch (Exception e) {
				issend = "N";
			}

			if (issend.equals("N")) {
				map.put("result", false);
				return new ModelAndView("jsonView",map);
			}
			String proPath = request.getRealPath("/");
			// Drops the trailing separator so the lastIndexOf("/") further down yields the parent
			// directory, e.g. "/srv/webapps/ROOT/" becomes "/srv/webapps/ROOT" and then
			// "/srv/webapps".
			proPath = proPath.substring(0, proPath.length() - 1);
			String yhid = request.getAttribute("yhid").toString();
			MMSFileInfo mmsFile = null;
			List files = new ArrayList();
			MMSInfo mms = new MMSInfo();
			mms.setTaskType("");
			
			mms.setTaskId("");
			mms.setCreator(yhid);
			StringBuffer sendto = new StringBuffer();
			String zzml = request.getParameter("fsfw_zzml");
			if (!(zzml == null || zzml.trim().equals(""))) {
				// A comma is added only when sendto is already non-empty, so there is no leading
				// comma; e.g. fsfw_zzml "a", an empty pritxl and srhm "b" give "a,b".
				sendto.append(zzml);
			}
			String grtxl = request.getParameter("pritxl");
			if (!(grtxl == null || grtxl.trim().equals(""))) {
				if (!sendto.toString().trim().equals("")) {
					sendto.append(",");
				}
				sendto.append(grtxl);
			}
			String khtxl = map.get("khtxl").toString();
			if (!(khtxl == null || khtxl.trim().equals(""))) {
				if (!sendto.toString().trim().equals("")) {
					sendto.append(",");
				}
				sendto.append(khtxl);
			}
			String ggtxl = request.getParameter("pubtxl");
			if (!(ggtxl == null || ggtxl.trim().equals(""))) {
				if (!sendto.toString().trim().equals("")) {
					sendto.append(",");
				}
				sendto.append(ggtxl);
			}
			ggtxl = map.get("fsfw_pubtxl").toString();
			if (!(ggtxl == null || ggtxl.trim().equals(""))) {
				String[] ggtxllist = ggtxl.split(",");
				for (int i = 0; i < ggtxllist.length; i++) {
					// Only entries of fsfw_pubtxl starting with "zb" are added; an entry shorter
					// than two characters makes substring throw, and the outer catch returns
					// "false".
					if (ggtxllist[i].substring(0, 2).equals("zb")) {
						if (!sendto.toString().trim().equals("")) {
							sendto.append(",");
						}
						sendto.append(ggtxllist[i]);
					}
				}
			}
			if (!(request.getParameter("srhm") == null || request
					.getParameter("srhm").trim().equals(""))) {
				if (!sendto.toString().trim().equals("")) {
					sendto.append(",");
				}
				sendto.append(request.getParameter("srhm"));
			}
			mms.setSendTo(sendto.toString());
			mms.setVasId(OperatingXML.getAccount());
			mms.setSubject(request.getParameter("txtSub"));
			// The "imm" type sends now, stamped with the current time. Any other type takes fssj
			// as given, which is later parsed with the same pattern to schedule the job.
			if (request.getParameter("type").equals("imm")) {
				Date dt = new Date();
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				mms.setSendTime(df.format(dt));
			} else {
				mms.setSendTime(request.getParameter("fssj"));
			}
			mms.setSendCc("");
			mms.setSendBCc("");
			mms.setMessageClass("Informational");
			mms.setPriority(2);
			// Decodes the listed HTML entities in order; because "&amp;" is replaced after "&lt;",
			// the text "&amp;lt;" ends up as "&lt;" rather than "<".
			String content = map.get("mmscontent").toString()
					.replace("&ldquo;", "“").replace("&rdquo;", "”")
					.replace("&nbsp;", " ").replace("&times;", "×")
					.replace("&divide;", "÷").replace("&quot;", "\"")
					.replace("&lt;", "<").replace("&gt;", ">")
					.replace("&amp;", "&").replace("&copy;", "©")
					.replace("&reg;", "®");
			mms.setContent(content);
			String[] frames = content.split("<hr />");
			String[] lines = null;
			String[] imgs = null;
			String imgPath = "";
			String tempTxt = "";
			int filei = 1;
			boolean hasText = false;
			File f = null;
			PrintStream out = null;
			FileInputStream input = null;
			FileOutputStream output = null;
			byte[] bt = new byte[4096];
			int t = 0;
			String fileName = "";
			String suffix = "";
			// Fixed layout: the image region spans 383 px from the top and the text region starts
			// at 383 with height 165, which together fill the 548 px root.
			StringBuffer smil = new StringBuffer(
					"<?xml version='1.0' encoding='UTF-8'?>"
							+ "<smil xmlns='http://www.w3.org/2000/SMIL20/CR/Language'>"
							+ "<head>"
							+ "<layout>"
							+ "<root-layout width='481' height='548' background-color='#ffffff'/>"
							+ "<region id='Image0' width='481' height='383' left='0' top='0' fit='fill'/>"
							+ "<region id='Text0' width='481' height='165' left='0' top='383' fit='scroll'/>"
							+ "</layout>" + "</head>" + "<body>");
			
			try {
				mypath = SysPara.getValue("dx_mms_file");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Falls back to d:\smil\ when the setting is missing or empty; mkdir creates only the
			// last directory level.
			if (mypath == null || mypath.equals("")) {
				mypath = "d:\\smil\\";
			}
			f = new File(mypath);
			if (!f.isDirectory()) {
				f.mkdir();
			}
			Calendar c = Calendar.getInstance();
			String time = c.getTimeInMillis() + "";
			try {
				ftpflag = SysPara.getValue("dx_ftp_flag");
			} catch (Exception e) {
				ftpflag = "1";
			}
			// With FTP enabled, the path recorded in each file entry is the FTP dir plus yhid plus
			// the timestamp; otherwise it is the local message directory.
			if (ftpflag.equals("1")) {
				String ftpdir=SysPara.getValue("dx_ftp_dir");
				filepath=ftpdir + yhid + "/" + time + "//";
			}else {
				filepath = mypath + time + "//";
			}			
			// From here on, mypath is the per-message directory named by the millisecond
			// timestamp, and all files of this message are written there.
			mypath = mypath + time;
			f = new File(mypath);
			if (!f.isDirectory()) {
				f.mkdir();
			}
			for (int k = 0; k < frames.length; k++) {
				if (frames[k].trim().equals("")) {
					continue;
				}
				// hasText is reset per frame, so each frame gets at most one text file; later text
				// lines in the same frame are appended to it.
				hasText = false;
				smil.append("<par>");
				lines = frames[k].split("<br />");
				for (int i = 0; i < lines.length; i++) {
					if (lines[i].trim().equals("")) {
						continue;
					}
					fileName = "";
					suffix = "";
					tempTxt = "";
					imgs = null;
					if (lines[i].indexOf("<img") > -1) {
						// Splitting on "<img" leaves text before the first tag, plus one piece per
						// tag; pieces with "src=" are treated as images and the others as text.
						imgs = lines[i].split("<img");
						for (int j = 0; j < imgs.length; j++) {
							if (imgs[j].trim().equals("")) {
								continue;
							}
							if (imgs[j].indexOf("src=") > -1) {
								// The +5 skips `src="` so imgPath starts at the image URL.
								imgPath = imgs[j].substring(imgs[j]
										.indexOf("src=") + 5);
								if (imgPath.indexOf("alt=\"\"") > -1) {
									imgPath = imgPath.replace("alt=\"\"", "");
								}
								// Cuts two characters before "/>", dropping the closing quote and
								// space, e.g. `/UserFiles/a.jpg" />tail` gives `/UserFiles/a.jpg`.
								String path = imgPath.substring(0, imgPath
										.indexOf("/>") - 2);
								if (path.indexOf(request.getParameter("myurl")) > -1) {
									path = path.replace(request
											.getParameter("myurl"), "");
								}
								if (path.indexOf("\"") > -1) {
									path = path.replace("\"", "");
								}
								// Paths under /userfiles/, in any letter case, are resolved inside
								// the ROOT webapp; the substring needs a path of at least 11
								// characters.
								if (path.substring(0, 11).toLowerCase().equals(
										"/userfiles/")) {
									path = "/ROOT" + path;
								}
								String webapps = proPath.substring(0, proPath.lastIndexOf("/"));
								// A path that resolves outside the webapps directory throws, so
								// the outer catch logs it and returns "false".
								if (!isInsideFolder(new File(webapps), new File(webapps + path))) {
									throw new IOException("图片不在应用目录内：" + path);
								}
								input = new FileInputStream(webapps + path);
								suffix = path.substring(path.lastIndexOf("."));
								// filei numbers every file of the message across frames, with
								// images and text sharing one counter, e.g. 1.jpg, 2.txt, then
								// 3.png in the next frame; the same number goes into Xh.
								fileName = filei + suffix;
								output = new FileOutputStream(mypath + "/"
										+ fileName);
								while ((t = input.read(bt)) > 0) {
									output.write(bt, 0, t);
								}
								input.close();
								output.close();
								smil
										.append("<img src='" + fileName
												+ "' region='Image0' dur='5s'/>");
								// Any text after the tag's "/>" is collected into tempTxt and
								// written to the frame's text file.
								if (!imgPath.substring(
										imgPath.indexOf("/>") + 2).equals("")) {
									tempTxt = tempTxt
											+ imgPath.substring(imgPath
													.indexOf("/>") + 2);
								}
								mmsFile = new MMSFileInfo();
								mmsFile.setFilePath(filepath);
								mmsFile.setContentID(fileName);
								mmsFile.setContentLocation(fileName);
								mmsFile.setFileName(fileName);
								mmsFile.setXh(filei);
								// The content type is picked by exact lower-case suffix; any other
								// suffix sets no content type.
								if (suffix.equals(".jpg")
										|| suffix.equals(".jpeg")) {
									mmsFile.setContentType("image/jpeg");
								} else if (suffix.equals(".gif")) {
									mmsFile.setContentType("image/gif");
								} else if (suffix.equals(".bmp")) {
									mmsFile.setContentType("image/bmp");
								} else if (suffix.equals(".png")) {
									mmsFile.setContentType("image/png");
								}
								files.add(mmsFile);
								filei++;
							} else {
								tempTxt = tempTxt + imgs[j];
							}
						}
					}
					// Text is written when the line has no image or the image pieces left some
					// text; the first such line in a frame creates the text file and its <text>
					// entry.
					if (lines[i].indexOf("<img") < 0
							|| !tempTxt.trim().equals("")) {
						if (!hasText) {
							hasText = true;
							suffix = ".txt";
							fileName = filei + suffix;
							f = new File(mypath + "/" + fileName);
							f.createNewFile();
							smil.append("<text src='" + fileName
									+ "' region='Text0'  dur='5s'/>");
							mmsFile = new MMSFileInfo();
							mmsFile.setFilePath(filepath);
							mmsFile.setContentID(fileName);
							mmsFile.setContentLocation(fileName);
							mmsFile.setFileName(fileName);
							mmsFile.setXh(filei);
							mmsFile.setContentType("text/plain");
							files.add(mmsFile);
							filei++;
						}
						if (f != null) {
							// The file is opened in append mode, so the lines of one frame are
							// concatenated without separators.
							out = new PrintStream(new BufferedOutputStream(
									new FileOutputStream(f, true)));
							if (!tempTxt.trim().equals("")) {
								out.print(tempTxt);
							} else {
								out.print(lines[i]);
							}
							out.close();
						}
					}
				}
				smil.append("</par>");
			}
			// With no image or text file, no SMIL is written and "false" is returned; the message
			// directory is left in place.
			if (files.size() < 1) {
				map.put("result", "false");
				return new ModelAndView("jsonView",map);
			}
			smil.append("</body></smil>");
			// 0.smil sorts ahead of the numbered files, and its entry later gets Xh 0.
			File smilFile = new File(mypath + "/0.smil");
			smilFile.createNewFile();
			if (smilFile != null) {
				FileOutputStream smilOutput = new FileOutputStream(smilFile);
				smilOutput.write(smil.toString().getBytes());
				smilOutput.close();
			}
			smilFile = new File(mypath);
			String[] filelist = smilFile.list();
			int filesize = 0;
			File delfile = null;
			// the message directory must not exceed 100 KB in total
			for (int i = 0; i < filelist.length; i++) {
				// Adds up file sizes until the total passes 100 KB (102400 bytes); stopping early
				// is enough because only the over-limit test matters.
				if (filesize > 100 * 1024) {
					break;
				} else {
					delfile = new File(mypath + "/" + filelist[i]);
					filesize += delfile.length();
				}
			}
			if (filesize > 100 * 1024) {
				// Files are deleted only when FTP is enabled; without FTP they stay on disk and
				// only "false" is returned.
				for (int i = 0; i < filelist.length; i++) {
					delfile = new File(mypath + "/" + filelist[i]);
					if (ftpflag.equals("1")) {
						delfile.delete();
					}
				}
				if (ftpflag.equals("1")) {
					smilFile.delete();
				}
				map.put("result", "false");
				return new ModelAndView("jsonView",map);
			}
			if (ftpflag.equals("1")) {
				FileFTPUpload ftp = new FileFTPUpload();
				// The whole message directory is uploaded under yhid; if the upload fails, nothing
				// is stored.
				if(!ftp.uploadManyFile(mypath, yhid)){
					map.put("result", "false");
					return new ModelAndView("jsonView",map);
				}
			}
			MMSFileInfo smilInfo = new MMSFileInfo();
			smilInfo.setContentID("0.smil");
			smilInfo.setContentLocation("0.smil");
			smilInfo.setFileName("0.smil");
			smilInfo.setXh(0);
			smilInfo.setContentType("application/smil");
			smilInfo.setFilePath(filepath);
			// The SMIL entry is added last, after the size check and the upload.
			files.add(smilInfo);

			MMS mmsDao = new MMS();
			map = mmsDao.createMMS(mms, files, false);
			if (map.get("result").toString().equals("true")) {
				// Immediate sends run TaskMMS on a new thread without waiting for it. Scheduled
				// sends add a one-off Quartz job at the send time only when dx_task_type is "2",
				// and a scheduling error is only printed.
				if (request.getParameter("type").equals("imm")) {
					TaskMMS task = new TaskMMS();
					task.setMms(mms);
					Thread thread = new Thread(task);
					thread.start();

				} else {
					try {
						if (SysPara.getValue("dx_task_type").equals("2")) {
							QuartzApi qa = new QuartzApi();
							Map jobParams = new HashMap();
							jobParams.put("taskid", mms.getTaskId());
							SimpleDateFormat df = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							qa.addSimpJobOnce(df.parse(mms.getSendTime()),
									TaskMMSInvalidate.class, jobParams, false, "task_mms-"
											+ mms.getTaskId());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception in the flow yields "false" and an error log item under a fresh guid.
			map.put("result", "false");
			
			String guid=Guid.get();
			LogItem logItem=new LogItem();
			logItem.setMethod("mmsTask");
			logItem.setLogid(guid);
			logItem.setLevel("error");
			logItem.setDesc("定时分解彩信时出现异常");
			logItem.setContent(e.toString());
			Log.write(logItem);
		}
		return new ModelAndView("jsonView",map);
	}
	/**
	 * 获取彩信发送结果列表
	 * @param request
	 * @return
	 */
	@RequestMapping(params="method=getMMSResultList")
	public ModelAndView getMMSResultList(HttpServletRequest request) {
		Map map=RequestUtil.getMap(request);
		MMS mms=new MMS();
		String send_type="";
		try {
			send_type=SysPara.getValue("dx_send_type_uni");
		} catch (Exception e) {
			// If the lookup fails, "1" is used; any other value returns the request map unchanged.
			send_type="1";
		}
		if(send_type.equals("1")){
			map=mms.getMMSResultList(map);
		}
		return new ModelAndView("jsonView",map);
	}
	/**
	 * 获取彩信的分发发送结果
	 * @param request
	 * @return
	 */
	@RequestMapping(params="method=sendResult")
	public ModelAndView getMMSResult(HttpServletRequest request) {
		MMS mms=new MMS();
		Map map=RequestUtil.getMap(request);
		String send_type="";
		try {
			send_type=SysPara.getValue("dx_send_type_uni");
		} catch (Exception e) {
			// Here a failed lookup gives "mysql", which is not "1", so no result is queried.
			send_type="mysql";
		}
		if(send_type.equals("1")){
			map=mms.getMMSResult(map);
		}
		return new ModelAndView("jsonView",map);
	}
	/**
	 * 获取彩信发送详情
	 * @param request
	 * @return 
	 */
	@RequestMapping(params="method=getMMSSendDeil")
	public ModelAndView getMMSSendDeil(HttpServletRequest request) {
		Map map=RequestUtil.getMap(request);
		MMS mms = new MMS();
		// taskid must be present, since toString on a missing key throws.
		map=mms.getMMSSendDeil(map.get("taskid").toString());
		return new ModelAndView("jsonView",map);
	}

	/**
	 * 获取彩信内容
	 * @param request
	 * @return
	 */
	@RequestMapping(params="method=getMMSSendContent")
	public ModelAndView getMMSSendContent(HttpServletRequest request) {
		Map map=RequestUtil.getMap(request);
		MMS mms = new MMS();
		map=mms.getMMSContent(map.get("taskid").toString());
		return new ModelAndView("jsonView",map);
	}
	/**
	 * 删除已发彩信
	 * @param request
	 * @return
	 */
	@RequestMapping(params="method=deleteSend")
	public ModelAndView deleteSend(HttpServletRequest request) {
		Map map=RequestUtil.getMap(request);
		MMS mms = new MMS();
		map=mms.deleteSend(map);
		return new ModelAndView("jsonView",map);
	}
	/**
	 * 获得彩信模板
	 * @param request
	 * @return
	 */
	@RequestMapping(params="method=getModelPric")
	public ModelAndView getModelPric(HttpServletRequest request) {
		List<Map> list = new ArrayList<Map>();
		Map map = null;
		String yhid=RequestUtil.getMap(request).get("yhid").toString();
		String flag = request.getParameter("flag");
		String proPath = request.getRealPath("/");
		// For a real path ending in "\root\" (any case), drops five characters so images resolve
		// under the parent, e.g. "C:\tomcat\webapps\ROOT\" becomes "C:\tomcat\webapps\".
		if(proPath.substring(proPath.length()-6).trim().toLowerCase().equals("\\root\\")){
			proPath=proPath.substring(0, proPath.length()-5);
		}
		String imagPath = "";
		// Flag "0" selects the shared template folder and "1" the user's own folder; any other
		// value leaves imagPath empty, so proPath itself is listed.
		if (flag.equals("0")) {
			imagPath = "/UserFiles/Image/sdunisiimagemodel/";
		} else if (flag.equals("1")) {
			imagPath = "/UserFiles/Image/" + yhid + "/";
		}
		File f = new File(proPath + imagPath);		
		String[] files = f.list();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				map = new HashMap();
				map.put("file", files[i]);			
				list.add(map);
			}
		} else {
			// A missing directory yields a list holding a single null entry.
			list.add(null);
		}
		map = new HashMap();
		map.put("account", OperatingXML.getAccount());
		map.put("balance", "a");
		map.put("yh", yhid);
		map.put("list", list);
		return new ModelAndView("jsonView",map);
	}
	/**
	 * 获得彩信模板通过账号查询
	 * @param request
	 * @return
	 */
	@RequestMapping(params="method=getModelPricAccount")
	public ModelAndView getModelPricAccount(HttpServletRequest request) {
		List<Map> list = new ArrayList<Map>();
		Map map = null;
		String yhid=RequestUtil.getMap(request).get("yhid").toString();
		String proPath = request.getRealPath("/");
		File f = new File(proPath
				+ "/UserFiles/Image/sdunisiimagemodel/");
		String[] files = f.list();
		for (int i = 0; i < files.length; i++) {
			map = new HashMap();
			map.put("file", files[i]);
			list.add(map);
		}
		Account acc = new Account();
		map = acc.getMyAccountByYhid(yhid, "uni");
		// The account value from Account is also exposed under "accounts".
		map.put("accounts", map.get("account"));
		map.put("list", list);
		return new ModelAndView("jsonView",map);
	}
	/**
	 * 删除选中彩信模板
	 * @param request
	 * @return
	 */
	@RequestMapping(params="method=delModelImg")
	public ModelAndView delModelImg(HttpServletRequest request) {
		List<Map> list = new ArrayList<Map>();
		Map map = null;
		String yhid = RequestUtil.getMap(request).get("yhid").toString();
		String flag = request.getParameter("flag");
		String iname = request.getParameter("iname");
		String proPath = request.getRealPath("/");
		String imagPath = "";
		if(proPath.substring(proPath.length()-6).trim().toLowerCase().equals("\\root\\")){
			proPath=proPath.substring(0, proPath.length()-5);
		}
		if (flag.equals("0")) {
			imagPath = "/UserFiles/Image/sdunisiimagemodel/";
		} else if (flag.equals("1")) {
			imagPath = "/UserFiles/Image/" + yhid + "/";
		}
		try {
			// Deletes only when the resolved path lies inside the image folder; exceptions are
			// swallowed and the refreshed listing is returned anyway.
			if (isInsideFolder(new File(proPath + imagPath), new File(proPath
					+ imagPath + iname))) {
				OperateFile.deletefile(proPath + imagPath + iname);
			}
		} catch (Exception e) {

		}
		File f = new File(proPath + imagPath);
		String[] files = f.list();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				map = new HashMap();
				map.put("file", files[i]);
				list.add(map);
			}
		} else {
			list.add(null);
		}
		map = new HashMap();
		map.put("account", OperatingXML.getAccount());
		map.put("balance", "a");
		map.put("yh", yhid);
		map.put("list", list);
		return new ModelAndView("jsonView",map);
	}

	/**
	 * Canonical paths resolve ".." and links. The appended separator keeps "/a/img2/x" from
	 * matching base "/a/img", and the folder itself does not count as inside.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
}
