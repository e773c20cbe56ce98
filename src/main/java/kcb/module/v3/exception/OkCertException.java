/*
 * A checked exception that stores a code string and also writes it into the message text, so
 * callers can read the code from getCode() or from the message. Subclasses pass one of the
 * constants below, sometimes with a detail code appended.
 */
package kcb.module.v3.exception;

public class OkCertException extends Exception {

	private static final long serialVersionUID = 3628181357117139532L;
	//code(2)+detailed code(2)
	public static final String LICENSE_EXCEPTION = "10"; 
	public static final String PARAM_EXCEPTION = "20"; 
	public static final String MESSAGE_EXCEPTION = "30"; 
	public static final String SERVER_ERROR = "31"; 
	public static final String CODE_INVALID_KEY = "41";
	public static final String CODE_INVALID_ENCRYPTDATA = "42";
	public static final String CODE_INVALID_LENGTH = "43";
	public static final String CODE_HMAC_MISMATCH = "44";
	public static final String CODE_ENCRYPT = "45";
	public static final String CODE_DECRYPT = "46";
	public static final String CODE_RSASIGN_MISMATCH = "47";
	public static final String CODE_HTTP_ERROR = "50";
	public static final String CODE_HTTP_TIMEOVER = "51";
	public static final String CODE_RUNTIME_EXCEPTION = "99";
	public static final String CODE_INVALID_ALGORITHM = "3003";
	private String code;
	
	/**
	 * With no code given, the code falls back to CODE_RUNTIME_EXCEPTION ("99").
	 */
	public OkCertException(String message) {
		this(message, OkCertException.CODE_RUNTIME_EXCEPTION);
	}
	
	/**
	 * The message becomes "[[[CODE:" + code + "]]]:" + message, e.g. ("x", "45") gives
	 * "[[[CODE:45]]]:x"; a null code is printed as "null".
	 */
	public OkCertException(String message, String code) {
		super("[[[CODE:"+code+"]]]:"+message);
		this.code = code;
	}
	
	public String getCode() {
		return this.code;
	}

}
