/*
 * Deletes a regular file by path. Directories and missing paths return false and nothing is
 * removed.
 */
package mivovan.ict.dx.mms;

import java.io.File;

/**
 * 文件操作
 */
public class OperateFile {

	/** 删除文件，返回是否已删除 */
	public static boolean deletefile(String path) {
		File file = new File(path);
		return file.isFile() && file.delete();
	}
}
