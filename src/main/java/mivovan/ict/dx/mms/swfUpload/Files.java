package mivovan.ict.dx.mms.swfUpload;

/**
 * 上传文件集合（SmartUpload 未被调用，仅为编译保留）
 */
public class Files {
}
