/*
 * Holds the details of one file of a multimedia message: an ordinal, the file's path and name on
 * disk, and the content type, content id and content location that describe it. All fields are
 * plain getter and setter pairs.
 */
package mivovan.ict.dx.mms;

/**
 * 彩信的一个文件（帧文本、图片或 SMIL）
 */
public class MMSFileInfo {
	private int xh;
	/**
	 * String fields start as empty strings. They become null only if a setter is given null.
	 */
	private String filePath = "";
	private String fileName = "";
	private String contentType = "";
	private String contentID = "";
	private String contentLocation = "";

	public int getXh() {
		return xh;
	}

	public void setXh(int xh) {
		this.xh = xh;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getContentID() {
		return contentID;
	}

	public void setContentID(String contentID) {
		this.contentID = contentID;
	}

	public String getContentLocation() {
		return contentLocation;
	}

	public void setContentLocation(String contentLocation) {
		this.contentLocation = contentLocation;
	}
}
