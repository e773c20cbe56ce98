/*
 * An OkCertException with code CODE_HMAC_MISMATCH, so message "x" reads "[[[CODE:44]]]:x".
 */
package kcb.module.v3.exception;

public class HmacMismatchException extends OkCertException {

	private static final long serialVersionUID = -4885905875212903633L;
	
	public HmacMismatchException(String message) {
		super(message, CODE_HMAC_MISMATCH);
	}
	
	

}
