/*
 * Unchecked exception for business-level failures, carrying a message and optionally the
 * underlying cause.
 */
package mivovan.ict.exception;

/**
 * 业务异常：在没有 throws 声明的方法中抛出，因此为非受检异常
 */
public class ServiceException extends RuntimeException {

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
