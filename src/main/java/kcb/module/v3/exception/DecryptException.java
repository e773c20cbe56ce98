/*
 * An OkCertException with code CODE_DECRYPT, so message "x" reads "[[[CODE:46]]]:x".
 */
package kcb.module.v3.exception;

public class DecryptException extends OkCertException {

	private static final long serialVersionUID = 5853453554264315015L;
	
	public DecryptException(String message) {
		super(message, CODE_DECRYPT);
	}
	
	

}
