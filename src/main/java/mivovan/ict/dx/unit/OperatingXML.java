/*
 * Maps a carrier code ("uni", "mob" or "tel") and a send type to an SP account name held in system
 * parameters. Send type "1" picks the carrier's own SP, "2" picks dx_dxt_spcorpid, and any other
 * value picks dx_other_spcorpid. Every overload returns "" if a lookup throws.
 */
package mivovan.ict.dx.unit;

import mivovan.ict.util.SysPara;

//根据SP配置文件的设置，确定走那个帐号
public class OperatingXML {
	
	/**
	 * 获取短信发送SP帐号
	 */
	public static String getAccount(){
		String account="";
		try{
			account=SysPara.getValue("dx_uni_sp");
		}catch(Exception e){
			
		}
		return account;
	}
	
	/**
	 * 根据号码类型确定SP
	 * @param mobiletype
	 * @return
	 */
	public static  String getAccount(String mobiletype){
		String account="";
		String sendtype="";
		try{
			// An unknown code leaves sendtype "", which falls through to dx_other_spcorpid. A null
			// code throws, which is caught and returns "".
			if(mobiletype.equals("uni")) {
				sendtype=SysPara.getValue("dx_send_type_uni");
			}else if(mobiletype.equals("mob")){
				sendtype=SysPara.getValue("dx_send_type_mob");
			}else if(mobiletype.equals("tel")){
				sendtype=SysPara.getValue("dx_send_type_tel");
			}
			// The send type is trimmed first, so " 2 " selects dx_dxt_spcorpid.
			if(sendtype.trim().equals("1")){
				if(mobiletype.equals("uni")){
					account=SysPara.getValue("dx_uni_sp");
				}else if(mobiletype.equals("mob")) {
					account=SysPara.getValue("dx_moi_sp");
				}else if(mobiletype.equals("tel")) {
					account=SysPara.getValue("dx_tel_sp");
				}
			}else if(sendtype.trim().equals("2")){
				account=SysPara.getValue("dx_dxt_spcorpid");
			}else{
				account=SysPara.getValue("dx_other_spcorpid");
			}
		}catch(Exception e){
			
		}
		return account;
	}
	
	/**
	 * 根据号码类型和帐号类型确定SP
	 * @param mobiletype
	 * @param sendtype  帐号类型
	 * @return
	 */
	public static  String getAccount(String mobiletype,String sendtype){
		String account="";
		try{
			// Here an unknown code with send type "1" returns "".
			if(sendtype.trim().equals("1")){
				if(mobiletype.equals("uni")){
					account=SysPara.getValue("dx_uni_sp");
				}else if(mobiletype.equals("mob")) {
					account=SysPara.getValue("dx_moi_sp");
				}else if(mobiletype.equals("tel")) {
					account=SysPara.getValue("dx_tel_sp");
				}
			}else if(sendtype.trim().equals("2")){
				account=SysPara.getValue("dx_dxt_spcorpid");
			}else{
				account=SysPara.getValue("dx_other_spcorpid");
			}
		}catch(Exception e){
			
		}
		return account;
	}

	

}
