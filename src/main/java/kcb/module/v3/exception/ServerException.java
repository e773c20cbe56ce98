/*
 * An OkCertException with code SERVER_ERROR, so message "x" reads "[[[CODE:31]]]:x".
 */
package kcb.module.v3.exception;

public class ServerException extends OkCertException {

	private static final long serialVersionUID = -7344830386508850674L;
	
	public ServerException(String message) {
		super(message, SERVER_ERROR);
	}
	
	

}
