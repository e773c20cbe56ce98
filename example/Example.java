import kcb.module.v3.OkCert;
import kcb.module.v3.exception.OkCertException;

/**
 * The library's one short example: Example <target> <cpCd> <svcName> <license file> <parameters as JSON>
 */
public class Example {

	public static void main(String[] args) {
		try {
			System.out.println(new OkCert().callOkCert(args[0], args[1], args[2], args[3], args[4]));
		} catch (OkCertException e) {
			System.out.println("OkCertException " + e.getCode() + ": " + e.getMessage());
		}
	}
}
