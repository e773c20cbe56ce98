/*
 * An OkCertException with code MESSAGE_EXCEPTION, so message "x" reads "[[[CODE:30]]]:x".
 */
package kcb.module.v3.exception;

public class MessageException extends OkCertException {

	private static final long serialVersionUID = 1120792661116300277L;
	
	public MessageException(String message) {
		super(message, MESSAGE_EXCEPTION);
	}
	
	

}
