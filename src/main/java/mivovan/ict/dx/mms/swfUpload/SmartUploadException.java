package mivovan.ict.dx.mms.swfUpload;

/**
 * The constructor is package-private, so only classes in mivovan.ict.dx.mms.swfUpload can create
 * this exception.
 */
public class SmartUploadException extends Exception {
    /**
     * 构造方法
     * @param desc 异常原因描述
     */
    SmartUploadException(String desc) {
        super(desc);
    }
}
