/*
 * An OkCertException with code CODE_INVALID_ALGORITHM, so message "x" reads "[[[CODE:3003]]]:x".
 */
package kcb.module.v3.exception;

public class InvalidAlgorithmException extends OkCertException {

	private static final long serialVersionUID = -1698317721117365778L;
	
	public InvalidAlgorithmException(String message) {
		super(message, CODE_INVALID_ALGORITHM);
	}
	
	

}
