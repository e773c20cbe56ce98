/*
 * An OkCertException with code CODE_ENCRYPT, so message "x" reads "[[[CODE:45]]]:x".
 */
package kcb.module.v3.exception;

public class EncryptException extends OkCertException {

	private static final long serialVersionUID = -8704728473543133586L;
	
	public EncryptException(String message) {
		super(message, CODE_ENCRYPT);
	}
	
	

}
