/*
 * Puts the URL before the message, e.g. ("timeout", "u") gives "[[[CODE:50]]]:u | timeout".
 */
package kcb.module.v3.exception;

public class HttpException extends OkCertException {

	private static final long serialVersionUID = -8525599242492084491L;
	
	public HttpException(String message, String url) {
		super(url + " | " + message, CODE_HTTP_ERROR);
	}
	
	

}
