package mivovan.ict.dx.mms.swfUpload;

/**
 * 上传表单参数（SmartUpload 未被调用，仅为编译保留）
 */
public class Request {
}
