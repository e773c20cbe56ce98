/*
 * An OkCertException with code CODE_RSASIGN_MISMATCH, so message "x" reads "[[[CODE:47]]]:x".
 */
package kcb.module.v3.exception;

public class RSAsignMismatchException extends OkCertException {

	private static final long serialVersionUID = 2794976823892015785L;
	
	public RSAsignMismatchException(String message) {
		super(message, CODE_RSASIGN_MISMATCH);
	}
	
	

}
