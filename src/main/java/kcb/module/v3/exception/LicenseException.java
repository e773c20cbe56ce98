/*
 * Builds its code as "10" followed by an optional detail code from the constants below:
 * FILE_NOT_FOUND gives getCode() "1081", while the one-argument constructor keeps plain "10".
 */
package kcb.module.v3.exception;

public class LicenseException extends OkCertException {

	private static final long serialVersionUID = -4083621513802146338L;
	public static final String FILE_NOT_FOUND = "81";
	public static final String SIGN_ERROR = "82";
	public static final String VERIFY_ERROR = "83";
	public static final String CPCD_LEN_ERROR = "84";
	
	public LicenseException(String message, String code) {
		super(message, LICENSE_EXCEPTION+code);
	}
	
	public LicenseException(String message) {
		super(message, LICENSE_EXCEPTION);
	}

}
