/*
 * Checked exception that only wraps another throwable as its cause, adding no message.
 */
package br.com.selranix.license.exception;

public class ServiceException extends Exception {

	private static final long serialVersionUID = -4276828887335867490L;

	public ServiceException(Throwable e) {
		super(e);
	}
	
}
