/*
 * Formats a LogItem into one line, logid [yhid] class.method: desc content. It writes that line to
 * the oplog logger at error, at warn, or at info for any other level, matching the level without
 * regard to case.
 */
package mivovan.ict.util;

import org.apache.commons.logging.LogFactory;

/**
 * 将业务日志按其级别写入应用日志
 */
public class Log {
	private static final org.apache.commons.logging.Log log = LogFactory.getLog("oplog");

	public static void write(LogItem item) {
		String text = new StringBuffer().append(item.logid).append(" [").append(item.yhid).append("] ")
				.append(item.className).append('.').append(item.method).append(": ").append(item.desc)
				.append(' ').append(item.content).toString();
		if ("error".equalsIgnoreCase(item.level)) {
			log.error(text);
		} else if ("warn".equalsIgnoreCase(item.level)) {
			log.warn(text);
		} else {
			log.info(text);
		}
	}
}
