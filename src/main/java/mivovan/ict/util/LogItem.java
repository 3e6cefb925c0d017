/*
 * Holds the fields of one log entry. They are package-private so that Log reads them directly. All
 * start empty except level, which starts as info, so an entry whose level is never set logs at
 * info.
 */
package mivovan.ict.util;

/**
 * 一条业务日志
 */
public class LogItem {
	String className = "";
	String method = "";
	String level = "info";
	String desc = "";
	String content = "";
	String logid = "";
	String yhid = "";

	public void setClassName(String className) {
		this.className = className;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setLogid(String logid) {
		this.logid = logid;
	}

	public void setYhid(String yhid) {
		this.yhid = yhid;
	}
}
