package kcb.module.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import kcb.module.v3.crypto.hmac.Hmac;
import kcb.module.v3.crypto.symmetric.Symmetric;
import kcb.module.v3.exception.OkCertException;
import kcb.module.v3.net.HttpClient;
import kcb.module.v3.util.ArrayUtil;
import stub.StandInServer;

public class OkCertTest {

	static final String PARAM = "{\"TX_SEQ_NO\":\"TX0001\",\"NAME\":\"Hong\"}";

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandIn.start();
	}

	/** Calls as site V123400000 + type, whose license is given. */
	static JSONObject call(OkCert ok, String type, String license, String param) throws Exception {
		// With type "01" the site is "V12340000001", the 12-character cpCd of that type's license.
		// The system name "IDS_TEST" is accepted with a license whose SYSTEM_NAME is "IDS".
		return new JSONObject(ok.callOkCert("TEST", "V123400000" + type, "IDS_TEST", license, param));
	}

	static void assertCode(String code, ThrowingRunnable call) {
		// assertThrows fails the test when nothing or some other type is thrown, and it returns
		// the exception whose code is compared.
		assertEquals(code, assertThrows(OkCertException.class, call).getCode());
	}

	static String post(OkCert ok, String msg) throws Exception {
		// Sends one raw exchange message to the URL that OkCert holds after a call, and returns
		// the Base64 answer text.
		return new HttpClient().request(ok.getUrl(), msg, null, null, null, null, 5000, 5000, true, null);
	}

	@Test
	public void everyAlgorithmTypeGetsTheAnswer() throws Exception {
		for (String type : new String[] {"01", "02", "03", "04", "05", "06"}) {
			JSONObject answer = call(new OkCert(), type, StandIn.license(type, StandIn.http), PARAM);
			assertEquals(type, "0000", answer.getString("RSLT_CD"));
			assertEquals(type, "TX0001", answer.getString("TX_SEQ_NO"));
			assertEquals(type, "Hong", answer.getJSONObject("PARAMETER").getString("NAME"));
		}
	}

	@Test
	public void txSeqNoIsGeneratedWhenMissing() throws Exception {
		JSONObject answer = call(new OkCert(), "04", StandIn.license("04", StandIn.http), "{}");
		assertEquals(20, answer.getString("TX_SEQ_NO").length());
	}

	@Test
	public void licenseIsReadFromAnInputStream() throws Exception {
		String path = StandIn.license("01", StandIn.http);
		// Here the fourth argument is only a name, and the license content comes from the stream.
		String answer = new OkCert().callOkCert("TEST", "V12340000001", "IDS", "stream-license", PARAM, new FileInputStream(path));
		assertEquals("TX0001", new JSONObject(answer).getString("TX_SEQ_NO"));
	}

	@Test
	public void serverKeyIsReusedUntilAnAnswerSaysY() throws Exception {
		String license = StandIn.license("01", StandIn.http);
		OkCert ok = new OkCert();
		call(ok, "01", license, PARAM);
		int before = StandIn.requests.get();
		call(ok, "01", license, PARAM);
		// The first call fetched the server key. This one needs only the session-key and result
		// exchanges.
		assertEquals(2, StandIn.requests.get() - before); // session key and result only

		// a real answer, its flag set to "Y" with the session's own keys
		ok.setServerSK_RSA(post(ok, ok.getServerSK_RSA()));
		byte[] res = Base64.decodeBase64(post(ok, ok.getResult(ok.makeBizMsg(PARAM))));
		Symmetric symm = Symmetric.getInstance("01");
		// The answer is the 24-byte header, then a 16-byte IV, then the ciphertext.
		byte[] iv = ArrayUtil.copyOfRange(res, 24, 40);
		byte[] dec = symm.decrypt(ok.getSessKey(), iv, ArrayUtil.copyOfRange(res, 40, res.length));
		dec[8] = 'Y';
		byte[] msg = ArrayUtil.copyOfRange(dec, 0, dec.length - 32);
		byte[] mac = Hmac.getInstance("SHA", "HmacSHA256").sign(ok.getHashKey(), msg);
		byte[] enc = symm.encrypt(ok.getSessKey(), iv, StandInServer.concat(msg, mac));
		ok.setResult(Base64.encodeBase64URLSafeString(StandInServer.concat(ArrayUtil.copyOfRange(res, 0, 40), enc)));
		// After an answer flagged "Y", OkCert no longer holds the server's public key.
		assertFalse(ok.hasServerPubKey());

		before = StandIn.requests.get();
		call(ok, "01", license, PARAM);
		// With the key dropped, the call fetches it again: the server-key, session-key and result
		// exchanges make 3 requests.
		assertEquals(3, StandIn.requests.get() - before);
		assertTrue(ok.hasServerPubKey());
	}

	@Test
	public void alteredAnswersAreRejected() throws Exception {
		OkCert ok = new OkCert();
		call(ok, "01", StandIn.license("01", StandIn.http), PARAM);
		ok.setServerSK_RSA(post(ok, ok.getServerSK_RSA()));
		final byte[] res = Base64.decodeBase64(post(ok, ok.getResult(ok.makeBizMsg(PARAM))));
		final byte[] body = res.clone();
		// Byte 59 lies in the second ciphertext block. Decryption still succeeds, the decrypted
		// serial number in bytes 0 to 7 stays intact, and only the HMAC check fails, giving code
		// 44.
		body[40 + 16 + 3] ^= 1; // garbles the data
		assertCode("44", () -> ok.setResult(Base64.encodeBase64URLSafeString(body)));
		// Byte 11 is the last byte of the header's serial number (bytes 4 to 11). The body is
		// unaltered, and the expected code is 30.
		res[11] = (byte) (res[11] == '0' ? '1' : '0'); // the header's serial number
		assertCode("30", () -> ok.setResult(Base64.encodeBase64URLSafeString(res)));
	}

	@Test
	public void licenseCacheByPath() throws Exception {
		String license = StandIn.license("02", StandIn.http);
		OkCert ok = new OkCert();
		call(ok, "02", license, PARAM);
		assertTrue(ok.containsLicense(license));
		// A second OkCert still succeeds without the file, so the license cache found by path is
		// shared beyond one instance.
		new File(license).delete(); // the cached license still serves
		call(new OkCert(), "02", license, PARAM);
		ok.delLicense(license);
		assertFalse(ok.containsLicense(license));
		// Once the entry is removed and the file is gone, loading fails with 1081.
		assertCode("1081", () -> new OkCert().callOkCert("TEST", "V12340000002", "IDS", license, PARAM));
	}

	@Test
	public void protocol2typeIs20Or22() throws Exception {
		OkCert ok = new OkCert();
		String license = StandIn.license("01", StandIn.http);
		try {
			ok.setProtocol2type("22");
			call(ok, "01", license, PARAM);
			// The first two bytes of the decoded session-key message are its type.
			assertEquals("22", new String(Base64.decodeBase64(ok.getServerSK_RSA()), 0, 2));
			// Any type other than 20 or 22 is rejected with code 20. The finally block restores
			// 20.
			assertCode("20", () -> ok.setProtocol2type("21"));
		} finally {
			ok.setProtocol2type("20");
		}
	}

	@Test
	public void parameterErrors() throws Exception {
		String license = StandIn.license("01", StandIn.http);
		// An empty or null target, site code or system name gives 2010.
		assertCode("2010", () -> new OkCert().callOkCert("", "V12340000001", "IDS", license, PARAM));
		assertCode("2010", () -> new OkCert().callOkCert("TEST", "", "IDS", license, PARAM));
		assertCode("2010", () -> new OkCert().callOkCert("TEST", "V12340000001", null, license, PARAM));
		// A target of "LIVE" against the license's "TEST" gives 2015.
		assertCode("2015", () -> new OkCert().callOkCert("LIVE", "V12340000001", "IDS", license, PARAM));
		// A site code shorter than 12 characters gives 2011, and a parameter that is not JSON
		// gives 2021.
		assertCode("2011", () -> new OkCert().callOkCert("TEST", "V1234", "IDS", license, PARAM));
		assertCode("2021", () -> new OkCert().callOkCert("TEST", "V12340000001", "IDS", license, "not json"));
	}

	@Test
	public void licenseErrors() throws Exception {
		String license = StandIn.license("01", StandIn.http);
		// The site code "…09" does not match the license's "…01", which gives 2012.
		assertCode("2012", () -> new OkCert().callOkCert("TEST", "V12340000009", "IDS", license, PARAM));
		assertCode("2015", () -> new OkCert().callOkCert("DEV", "V12340000001", "IDS", license, PARAM));
		// The system name "PDS_TEST" does not fit the license's "IDS", which gives 2013.
		assertCode("2013", () -> new OkCert().callOkCert("TEST", "V12340000001", "PDS_TEST", license, PARAM));
		String type07 = StandIn.license("V12340000007", "TEST", "IDS", "07", StandIn.http);
		// An algorithm type of "07" gives 99.
		assertCode("99", () -> new OkCert().callOkCert("TEST", "V12340000007", "IDS", type07, PARAM));
		assertCode("1081", () -> new OkCert().callOkCert("TEST", "V12340000001", "IDS", license + ".missing", PARAM));
		String shortCpCd = StandIn.license("V1234", "TEST", "IDS", "01", StandIn.http);
		assertCode("1084", () -> new OkCert().callOkCert("TEST", "V12340000001", "IDS", shortCpCd, PARAM));
		// "[]" is JSON but not an object, so loading the license fails with code 10.
		assertCode("10", () -> new OkCert().callOkCert("TEST", "V12340000001", "IDS", "not-json", PARAM,
				new ByteArrayInputStream("[]".getBytes())));
	}

	@Test
	public void serverAndTransportErrors() throws Exception {
		String unknown = StandIn.license("V99990000000", "TEST", "IDS", "01", StandIn.http);
		assertCode("3191", () -> new OkCert().callOkCert("TEST", "V99990000000", "IDS", unknown, PARAM));
		ServerSocket free = new ServerSocket(0);
		// Binding and then closing a socket yields a port that nothing listens on, so the
		// connection is refused and the call fails with 50.
		free.close();
		String nobody = StandIn.license("01", "http://localhost:" + free.getLocalPort() + "/");
		assertCode("50", () -> new OkCert().callOkCert("TEST", "V12340000001", "IDS", nobody, PARAM));
	}
}
