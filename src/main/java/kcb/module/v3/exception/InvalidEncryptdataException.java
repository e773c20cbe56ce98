/*
 * An OkCertException with code CODE_INVALID_ENCRYPTDATA, so message "x" reads "[[[CODE:42]]]:x".
 */
package kcb.module.v3.exception;

public class InvalidEncryptdataException extends OkCertException {

	private static final long serialVersionUID = 8459563328019891451L;
	
	public InvalidEncryptdataException(String message) {
		super(message, CODE_INVALID_ENCRYPTDATA);
	}
	
	

}
