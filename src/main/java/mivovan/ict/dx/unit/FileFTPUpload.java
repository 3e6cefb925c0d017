/*
 * Uploads local files or whole folder trees to an FTP server whose address and login come from
 * SysPara. connectServer lazily creates and logs in one shared FTPClient. uploadFile and
 * makeDirectory act in the client's current working directory, so a connection and a directory
 * must be set first. uploadManyFile builds the remote tree by moving that directory, while
 * fileUpload wraps a single upload with connect and disconnect.
 */
package mivovan.ict.dx.unit;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPReply;

import mivovan.ict.util.SysPara;

public class FileFTPUpload {  

	/**
	 * These defaults are used only when the SysPara lookups below throw.
	 */
	private String UserName = "test";
	private String Password = "test";
	private String Ip = "172.16.10.33";
	private int Port = 21;
	public FTPClient ftpClient = null;
	public final int  BINARY_FILE_TYPE =  2; 
	public final int ASCII_FILE_TYPE = 0; 

	public boolean fileUpload(String path) {
		boolean flag = false;  
		try {
			// Uploads under the local file name into the directory reached at login, then
			// disconnects in finally whatever the outcome.
			this.connectServer();
			flag = this.uploadFile(path, "");
		} catch (Exception e) {
			System.out.println(e.toString());
		} finally {
			this.closeConnect();
		}
		return flag;
	}
	
	
	/**
	 * 配置ftp客户端FTPClient的服务器系统类型(UNIX)及语言。
	 */
	private FTPClientConfig getFtpConfig() {
		FTPClientConfig ftpConfig = new FTPClientConfig(FTPClientConfig.SYST_UNIX);
		ftpConfig.setServerLanguageCode("ISO-8859-1");
		return ftpConfig;
	}
	
	public boolean connectServer() {
		boolean flag = true;
		// Only the first call builds and logs in a client; later calls return true without
		// checking the existing one.
		if (ftpClient == null) {
			try {
				this.ftpClient = new FTPClient();
				this.ftpClient.setControlEncoding("GBK");
				ftpClient.setDefaultPort(Port);
				ftpClient.configure(this.getFtpConfig());
				try {
					// If one lookup throws, it and the ones after it keep their current values.
					Ip = SysPara.getValue("dx_ftp_ip");
					UserName = SysPara.getValue("dx_ftp_username");
					Password = SysPara.getValue("dx_ftp_password");
				}catch (Exception e) {
				}
				ftpClient.connect(Ip);
				ftpClient.login(UserName, Password);
				ftpClient.setDefaultPort(Port);
				// The reply code is that of the login command, so a rejected login disconnects and
				// yields false.
				int reply = ftpClient.getReplyCode();		
				// The data timeout is 120000 ms, i.e. two minutes.
				ftpClient.setDataTimeout(120000);
				if (!FTPReply.isPositiveCompletion(reply)) {
					ftpClient.disconnect();
					System.err.println("FTP server refused connection.");
					flag = false;
				} 
				} catch (SocketException e) {
					flag = false;
					e.printStackTrace();
					System.err.println("登录ftp服务器【" + Ip + "】失败,连接超时！");
				} catch (IOException e) {
					flag = false;
					e.printStackTrace();
					System.err.println("登录ftp服务器【" + Ip + "】失败，FTP服务器无法打开！");
				}
		}
		return flag;
	}
	
	/**
	 * ftp uploadFile 函数参数说明 第一个：路径+文件名 第二个：上传文件的名称
	 */
	public boolean uploadFile(String localFile,String newFileName) {
		// Returns false when storeFile reports failure or an exception is thrown (printed).
		boolean flag = true;
		try {
			// Binary type keeps file bytes unchanged, and passive mode makes the client open the
			// data connections.
			ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
			ftpClient.enterLocalPassiveMode(); 
			ftpClient.setFileTransferMode(FTPClient.STREAM_TRANSFER_MODE); // 流传输模式
			File file = new File(localFile); 
			InputStream input = new FileInputStream(file);
			if(input==null){
				System.out.println("本地文件不存在");
			}
			// A blank target name falls back to the local name, e.g. "/tmp/a.txt" is stored as
			// "a.txt".
			if(newFileName.trim().equals("")) newFileName=file.getName();
			flag = ftpClient.storeFile(newFileName, input);
			if (flag) {
				System.out.println("upload File succeed");
			} else {
				System.out.println("upload File false");
			}

			input.close();

		} catch (IOException e) {
			flag = false;
			e.printStackTrace();
		} catch (Exception e) {
			flag = false;
			e.printStackTrace();
		}
		
		return flag;
	}
	
	/**
	 * Enters or creates yhid, then a folder named after the last segment of localFile, and uploads
	 * every file there. Subdirectories recurse with the same yhid, then return to this folder.
	 * Returns false at the first folder or file that fails; the call that connected disconnects
	 * in finally.
	 */
	public boolean uploadManyFile(String localFile,String yhid) {
		boolean flag =true;
		// Only the outermost call, which found no client yet, disconnects in finally; recursive
		// calls reuse its connection.
		boolean connecting = ftpClient == null;
		try {
			this.connectServer();
			//先判断文件夹是否存在
			if(!ftpClient.changeWorkingDirectory(yhid)){//当前目录不存在
				if(!makeDirectory(yhid)){
					return false;
				}
				this.ftpClient.changeWorkingDirectory(yhid);
			}
			// Both separators are accepted, e.g. "/data/out/batch" gives "batch".
			String dir=localFile.replace("/", "\\");
			dir=dir.substring(dir.lastIndexOf("\\")+1);
			if(!ftpClient.changeWorkingDirectory(dir)){//当前目录不存在
				if(!makeDirectory(dir)){
					return false;
				}
				ftpClient.changeWorkingDirectory(dir);
			}
			
			File file = new File(localFile);
			// listFiles returns null when localFile is not a directory, and the resulting
			// exception makes the method return false.
			File[] files=file.listFiles();
			for(int i=0;i<files.length;i++){
				if(files[i].isDirectory()){
					flag=uploadManyFile(files[i].getAbsolutePath(),yhid);
					// The recursive call entered yhid and then the subfolder, both relative to
					// this folder, so two parent changes return here. For example, batch becomes
					// batch/u1/sub and then batch again.
					ftpClient.changeToParentDirectory();
					ftpClient.changeToParentDirectory();
				}else{
					flag=uploadFile(files[i].getAbsolutePath(),"");
				}
				if(!flag){
					return flag;
				}
			}
			return flag;
			
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}finally{
			if(connecting){
				this.closeConnect();
			}
		}
	}
	
	/**
	 * Returns the server's result, and if an exception is thrown it is printed and false is
	 * returned.
	 */
	public boolean makeDirectory(String dir){
		boolean flag =true;
		try{
			// The folder is created relative to the current working directory.
			flag= ftpClient.makeDirectory(dir);
			if (flag) {
				System.out.println("make Directory "+dir+" succeed");

			} else {

				System.out.println("make Directory "+dir+" false");
			}
		}catch(Exception e){
			flag = false;
			e.printStackTrace();
		}
		return flag;
	}
	
	public void changeWorkingDirectory(String directory) {
          try{
        	  this.connectServer();
              // The server's answer is not checked, so a missing directory goes unnoticed here.
              ftpClient.changeWorkingDirectory(directory);
          }catch(IOException ioe){
               ioe.printStackTrace();
          }
     }
	
	public void closeConnect() {  
		try {  
			if (this.ftpClient != null) {  
				// Disconnects without a logout command; any error is only printed.
				this.ftpClient.disconnect();  
			}  
		} catch (Exception e) {  
			e.printStackTrace();  
		}  
	} 
	
}
