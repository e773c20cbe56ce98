/*
 * Builds its code as "20" followed by a detail code: ParamException("m", NULL_ERROR) has getCode()
 * "2010" and the message "[[[CODE:2010]]]:m". The one-argument form keeps plain "20", with no
 * detail code.
 */
package kcb.module.v3.exception;

public class ParamException extends OkCertException {

	private static final long serialVersionUID = -5571113898126030019L;
	public static final String NULL_ERROR = "10";
	public static final String CPCD_LEN_ERROR = "11";
	public static final String CPCD_DIFFERENT = "12";
	public static final String SERVICE_ERROR = "13";
	public static final String TARGET_LEN_ERROR = "14";
	public static final String TARGET_ERROR = "15";
	public static final String MSG_LEN_ERROR = "16";
	public static final String JSON_LOAD_ERROR = "21";
	
	public ParamException(String message, String code) {
		super(message, PARAM_EXCEPTION+code);
	}
	
	public ParamException(String message) {
		super(message, PARAM_EXCEPTION);
	}

}
