/*
 * Every constructor and method here throws java.lang.Error with a fixed message, so creating an
 * instance fails before any other instance member is reached. The static encodeFileName fails in
 * the same way. Error is not a subclass of Exception, so callers catching Exception, IOException,
 * ServletException or SmartUploadException do not intercept it; only a catch of Error or Throwable
 * does. The checked exceptions in the throws clauses still have to be caught or declared by
 * callers, though none of them is ever thrown.
 */
package mivovan.ict.dx.mms.swfUpload;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SmartUpload {
	/**
	 * No instance finishes construction, so these fields never get past their default values of
	 * null, 0 or false.
	 */
	protected byte[] m_binArray;

	protected HttpServletRequest m_request;

	protected HttpServletResponse m_response;

	protected ServletContext m_application;

	private int m_totalBytes;

	private int m_currentIndex;

	private int m_startData;

	private int m_endData;

	private String m_boundary;

	private long m_totalMaxFileSize;
	private long m_maxFileSize;
	private Vector m_deniedFilesList;
	private Vector m_allowedFilesList;

	private boolean m_denyPhysicalPath;

	private boolean m_forcePhysicalPath;

	private String m_contentDisposition;

	/**
	 * These static constants can be read without an instance, unlike every other member.
	 */
	public static final int SAVE_AUTO = 0;

	public static final int SAVE_VIRTUAL = 1;

	public static final int SAVE_PHYSICAL = 2;

	private Files m_files;

	private Request m_formRequest;
	private String chartSet;

	/**
	 * A subclass constructor must call this one, so subclassing does not avoid the Error either.
	 */
	public SmartUpload() {
		throw new Error("Unresolved compilation problems: \n\tThe import javax.servlet.jsp.JspWriter cannot be resolved\n\tThe import javax.servlet.jsp.PageContext cannot be resolved\n\tPageContext cannot be resolved to a type\n\tJspWriter cannot be resolved to a type\n");
	}

	/**
	 * Being final, init cannot be overridden to replace this behaviour; the same holds for
	 * initialize.
	 */
	public final void init(ServletConfig config) throws ServletException {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void service(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		throw new Error("Unresolved compilation problem: \n");
	}

	public final void initialize(ServletConfig config, HttpServletRequest request,
			HttpServletResponse response) throws ServletException {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void upload() throws SmartUploadException, IOException,
			ServletException {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Neither save overload delegates to the other; each throws on its own.
	 */
	public int save(String destPathName) throws SmartUploadException, IOException,
			ServletException {
		throw new Error("Unresolved compilation problem: \n");
	}

	public int save(String destPathName, int option) throws SmartUploadException,
			IOException, ServletException {
		throw new Error("Unresolved compilation problem: \n");
	}

	public int getSize() {
		throw new Error("Unresolved compilation problem: \n");
	}

	public byte getBinaryData(int index) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public Files getFiles() {
		throw new Error("Unresolved compilation problem: \n");
	}

	public Request getRequest() {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * All four downloadFile overloads throw directly rather than calling the fuller one.
	 */
	public void downloadFile(String sourceFilePathName) throws SmartUploadException,
			IOException, ServletException {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void downloadFile(String sourceFilePathName, String contentType)
			throws SmartUploadException, IOException, ServletException {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void downloadFile(String sourceFilePathName, String contentType, String destFileName)
			throws SmartUploadException, IOException, ServletException {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void downloadFile(String sourceFilePathName, String contentType, String destFileName, int blockSize)
			throws SmartUploadException, IOException, ServletException {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void downloadField(ResultSet rs, String columnName, String contentType,
			String destFileName) throws SQLException, IOException, ServletException {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void fieldToFile(ResultSet rs, String columnName, String destFilePathName)
			throws SQLException, SmartUploadException, IOException,
			ServletException {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Private helpers can only be reached through an instance, which can never be built.
	 */
	private String getDataFieldValue(String dataHeader, String fieldName) {
		throw new Error("Unresolved compilation problem: \n");
	}

	private String getFileExt(String fileName) {
		throw new Error("Unresolved compilation problem: \n");
	}

	private String getContentType(String dataHeader) {
		throw new Error("Unresolved compilation problem: \n");
	}

	private String getTypeMIME(String contentType) {
		throw new Error("Unresolved compilation problem: \n");
	}

	private String getSubTypeMIME(String contentType) {
		throw new Error("Unresolved compilation problem: \n");
	}

	private String getContentDisp(String dataHeader) {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void getDataSection() {
		throw new Error("Unresolved compilation problem: \n");
	}

	private String getDataHeader() {
		throw new Error("Unresolved compilation problem: \n");
	}

	private String getFileName(String filePathName) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void setDeniedFilesList(String deniedFilesList) throws SQLException,
			IOException, ServletException {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void setAllowedFilesList(String allowedFilesList) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void setDenyPhysicalPath(boolean deny) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void setForcePhysicalPath(boolean force) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void setContentDisposition(String contentDisposition) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void setTotalMaxFileSize(long totalMaxFileSize) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void setMaxFileSize(long maxFileSize) {
		throw new Error("Unresolved compilation problem: \n");
	}

	protected String getPhysicalPath(String filePathName, int option) throws IOException {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void uploadInFile(String destFilePathName) throws SmartUploadException,
			IOException {
		throw new Error("Unresolved compilation problem: \n");
	}

	private boolean isVirtual(String pathName) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public String getChartSet() {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void setChartSet(String chartSet) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * Static, so it is reachable without an instance, but it throws the same Error.
	 */
	public static String encodeFileName(String fileName) throws  IOException {
		throw new Error("Unresolved compilation problem: \n");		
	}

	public String getPath() {
		throw new Error("Unresolved compilation problem: \n");
	}
}
