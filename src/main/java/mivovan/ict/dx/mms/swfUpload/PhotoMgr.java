/*
 * The constructor and both static methods throw java.lang.Error, so the class cannot be used;
 * catch blocks for Exception do not stop it.
 */
package mivovan.ict.dx.mms.swfUpload;

public final class PhotoMgr {
	public PhotoMgr() {
		throw new Error("Unresolved compilation problems: \n\tThe import javax.servlet.jsp.PageContext cannot be resolved\n\tPageContext cannot be resolved to a type\n");
	}

	public static void Rename(String filePath, String oldName, String newName) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public static String GetNewName() {
		throw new Error("Unresolved compilation problem: \n");
	}
}
