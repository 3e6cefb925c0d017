package mivovan.ict.dx.khz;

/**
 * 客户信息
 * 
 */
public class KHInfo {
	
	private String Creator = ""; /*创建人ID*/
	private String kh_name = ""; /*客户名称*/
	private String kh_sex = "";  /*客户性别*/
	private String kh_ds = "";  /*地市*/
	private String kh_lb = "";   /*客户类别*/
	private String kh_email = "";   /*邮箱*/
	private String kh_gddh = "";   /*固定电话*/
	private String kh_fax = "";    /*传真*/
	private String kh_phone = "";    /*移动电话*/
	private String kh_address = "";    /*通信地址*/
	private String kh_bz = ""; /*备注*/
	private String kh_hy = ""; /*行业*/
	private String kh_sfz = ""; /*身份证*/
	
	
	
	/**
	 * @return the creator
	 */
	public String getCreator() {
		return Creator;
	}

	/**
	 * @param creator the creator to set
	 */
	public void setCreator(String creator) {
		Creator = creator;
	}

	/**
	 * @return the kh_name
	 */
	public String getKh_name() {
		return kh_name;
	}
	
	/**
	 * @param kh_name the kh_name to set
	 */
	public void setKh_name(String kh_name) {
		this.kh_name = kh_name;
	}
	
	/**
	 * @return the kh_sex
	 */
	public String getKh_sex() {
		return kh_sex;
	}
	
	/**
	 * @param kh_sex the kh_sex to set
	 */
	public void setKh_sex(String kh_sex) {
		this.kh_sex = kh_sex;
	}
	
	/**
	 * @return the kh_ds
	 */
	public String getKh_ds() {
		return kh_ds;
	}
	
	/**
	 * @param kh_ds the kh_ds to set
	 */
	public void setKh_ds(String kh_ds) {
		this.kh_ds = kh_ds;
	}
	
	/**
	 * @return the kh_lb
	 */
	public String getKh_lb() {
		return kh_lb;
	}
	
	/**
	 * @param kh_lb the kh_lb to set
	 */
	public void setKh_lb(String kh_lb) {
		this.kh_lb = kh_lb;
	}
	
	/**
	 * @return the kh_email
	 */
	public String getKh_email() {
		return kh_email;
	}
	
	/**
	 * @param kh_email the kh_email to set
	 */
	public void setKh_email(String kh_email) {
		this.kh_email = kh_email;
	}
	
	/**
	 * @return the kh_gddh
	 */
	public String getKh_gddh() {
		return kh_gddh;
	}
	
	/**
	 * @param kh_gddh the kh_gddh to set
	 */
	public void setKh_gddh(String kh_gddh) {
		this.kh_gddh = kh_gddh;
	}
	
	/**
	 * @return the kh_fax
	 */
	public String getKh_fax() {
		return kh_fax;
	}
	
	/**
	 * @param kh_fax the kh_fax to set
	 */
	public void setKh_fax(String kh_fax) {
		this.kh_fax = kh_fax;
	}
	
	/**
	 * @return the kh_phone
	 */
	public String getKh_phone() {
		return kh_phone;
	}
	
	/**
	 * @param kh_phone the kh_phone to set
	 */
	public void setKh_phone(String kh_phone) {
		this.kh_phone = kh_phone;
	}
	
	/**
	 * @return the kh_address
	 */
	public String getKh_address() {
		return kh_address;
	}
	
	/**
	 * @param kh_address the kh_address to set
	 */
	public void setKh_address(String kh_address) {
		this.kh_address = kh_address;
	}
	
	/**
	 * @return the kh_bz
	 */
	public String getKh_bz() {
		return kh_bz;
	}
	
	/**
	 * @param kh_bz the kh_bz to set
	 */
	public void setKh_bz(String kh_bz) {
		this.kh_bz = kh_bz;
	}
	
	/**
	 * @return the kh_hy
	 */
	public String getKh_hy() {
		return kh_hy;
	}
	
	/**
	 * @param kh_hy the kh_hy to set
	 */
	public void setKh_hy(String kh_hy) {
		this.kh_hy = kh_hy;
	}
	
	/**
	 * @return the kh_sfz
	 */
	public String getKh_sfz() {
		return kh_sfz;
	}
	
	/**
	 * @param kh_sfz the kh_sfz to set
	 */
	public void setKh_sfz(String kh_sfz) {
		this.kh_sfz = kh_sfz;
	}
	
	
}
