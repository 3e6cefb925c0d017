/*
 * Turns a servlet request into a flat string map of its parameters plus the signed-in user's yhid
 * and zzid, and checks that an uploaded file's path lies inside the temporary directory.
 */
package mivovan.ict.util;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import mivovan.ict.util.cache.Cache;

/**
 * 请求参数（多值以逗号连接）加上当前登录用户的 yhid 与 zzid
 */
public class RequestUtil {
	public static Map getMap(HttpServletRequest request) {
		Map map = new HashMap();
		Enumeration<String> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			map.put(name, String.join(",", request.getParameterValues(name)));
		}
		// This runs after the parameter loop, so a submitted parameter named yhid or zzid is
		// overwritten by the attribute's values.
		Object yhid = request.getAttribute("yhid");
		if (yhid != null) {
			map.put("yhid", yhid.toString());
			Object zzid = Cache.getUserInfo(yhid.toString(), "zzid");
			map.put("zzid", zzid == null ? "" : zzid.toString());
		}
		return map;
	}

	/** 上传的文件：路径须在上传的临时目录（java.io.tmpdir）之内 */
	public static File uploadFile(String path) throws IOException {
		File file = new File(path).getCanonicalFile();
		// Path.startsWith compares whole name elements of both canonical paths, so a sibling such
		// as tmp2 does not pass for tmp.
		if (!file.toPath().startsWith(new File(System.getProperty("java.io.tmpdir")).getCanonicalFile().toPath())) {
			throw new IOException("文件不在上传目录内：" + path);
		}
		return file;
	}
}
