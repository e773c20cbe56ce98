/*
 * An OkCertException with code CODE_INVALID_KEY, so message "x" reads "[[[CODE:41]]]:x".
 */
package kcb.module.v3.exception;

public class InvalidInitKeyException extends OkCertException {

	private static final long serialVersionUID = -7838008178166958201L;
	
	public InvalidInitKeyException(String message) {
		super(message, CODE_INVALID_KEY);
	}
	
	

}
