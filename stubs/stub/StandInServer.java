/*
 * A stand-in for the remote verification server, for tries and tests only; it is not that server.
 * It answers the three exchanges ("10" server key, "20"/"22" session key, "30"
 * business request) for real, with the library's own MessageHeader, License and crypto classes.
 *
 * Start: StandInServer [--https <PKCS12 keystore, password "changeit">] <port> <license file>...
 */
package stub;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import kcb.module.v3.License;
import kcb.module.v3.MessageHeader;
import kcb.module.v3.crypto.asymmetric.RSA;
import kcb.module.v3.crypto.asymmetric.key.ECCKeyGen;
import kcb.module.v3.crypto.asymmetric.key.RSAKeyGen;
import kcb.module.v3.crypto.hmac.Hmac;
import kcb.module.v3.crypto.messagedigest.MsgDigest;
import kcb.module.v3.crypto.symmetric.Symmetric;
import kcb.module.v3.exception.HmacMismatchException;
import kcb.module.v3.exception.OkCertException;
import kcb.module.v3.util.ArrayUtil;
import kcb.module.v3.util.PaddingUtil;

public class StandInServer implements HttpHandler {

	static final String UNKNOWN_SITE = "91", MISMATCH = "92", UNKNOWN_SESSION = "93", OTHER = "99";
	static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

	private static class Failure extends Exception {
		private static final long serialVersionUID = 1L;
		final String code;
		Failure(String code) {
			this.code = code;
		}
	}

	private static class Session {
		License site;
		byte[] sessKey;
		byte[] hashKey;
		byte[] SN; // the serial number the server sent last
	}

	private final Map<String, License> sites = new HashMap<String, License>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final RSAKeyGen rsaKeygen = new RSAKeyGen();
	private final RSA rsa = new RSA();
	private final Hmac hmac = Hmac.getInstance("SHA", "HmacSHA256");
	private final MsgDigest sha = MsgDigest.getInstance("SHA", "SHA-256");
	private final SecureRandom random = new SecureRandom();

	public StandInServer(String... licenseFiles) throws OkCertException {
		for (String file : licenseFiles) {
			License lic = new License();
			lic.loadFile(file);
			sites.put(lic.getCpCd(), lic);
		}
		rsaKeygen.keyGen();
	}

	public static void main(String[] args) throws Exception {
		String keystore = null;
		int first = 0;
		if (args.length > 1 && args[0].equals("--https")) {
			keystore = args[1];
			first = 2;
		}
		int port = Integer.parseInt(args[first]);
		serve(new StandInServer(Arrays.copyOfRange(args, first + 1, args.length)), port, keystore);
		System.out.println("Stand-in verification server on " + (keystore == null ? "http" : "https") + "://localhost:" + port + "/");
	}

	/** Serves handler on the loopback address, over https when a keystore is given; port 0 takes a free one. */
	public static HttpServer serve(HttpHandler handler, int port, String keystore) throws Exception {
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		HttpServer server;
		if (keystore == null) {
			server = HttpServer.create(address, 0);
		} else {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			InputStream is = new FileInputStream(keystore);
			try {
				ks.load(is, KEYSTORE_PASSWORD);
			} finally {
				is.close();
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, KEYSTORE_PASSWORD);
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(sc));
			server = https;
		}
		server.createContext("/", handler);
		server.start();
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buf = new byte[4096];
		for (int n = in.read(buf); n != -1; n = in.read(buf)) {
			body.write(buf, 0, n);
		}
		byte[] req = Base64.decodeBase64(body.toString("US-ASCII"));
		req = Arrays.copyOf(req, Math.max(24, req.length)); // a short request reads as zeros
		byte[] res;
		try {
			res = answer(req);
		} catch (Failure f) {
			res = header(req, f.code, 0);
		} catch (HmacMismatchException e) {
			res = header(req, MISMATCH, 0);
		} catch (Exception e) {
			res = header(req, OTHER, 0);
		}
		byte[] out = Base64.encodeBase64URLSafeString(res).getBytes("US-ASCII");
		exchange.sendResponseHeaders(200, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	private synchronized byte[] answer(byte[] req) throws Exception {
		String type = new String(req, 0, 2, "US-ASCII");
		MessageHeader header = new MessageHeader();
		header.readHeader(req);
		byte[] SN = header.getSN();
		byte[] body = ArrayUtil.copyOfRange(req, 24, req.length);
		byte[] answer;
		if (type.equals("10")) {
			answer = serverKey(SN, body);
		} else if (type.equals("20") || type.equals("22")) {
			answer = sessionKey(SN, body);
		} else if (type.equals("30")) {
			answer = result(SN, body);
		} else {
			throw new Failure(OTHER);
		}
		return concat(header(req, "00", answer.length), answer);
	}

	// "10": cpCd(12) type(2) iv(16) E(MK, iv, SN cpCd H(MK, SN cpCd))
	private byte[] serverKey(byte[] SN, byte[] body) throws Exception {
		License site = site(new String(body, 0, 12, "US-ASCII"));
		byte[] masterKey = site.getMasterKey();
		Symmetric symm = Symmetric.getInstance(site.getAlgorithmType());
		byte[] dec = symm.decrypt(masterKey, ArrayUtil.copyOfRange(body, 14, 30), ArrayUtil.copyOfRange(body, 30, body.length));
		hmac.verify(masterKey, ArrayUtil.copyOfRange(dec, 0, 20), ArrayUtil.copyOfRange(dec, 20, dec.length));
		checkSN(SN, dec);
		if (!new String(dec, 8, 12, "US-ASCII").equals(site.getCpCd())) throw new Failure(MISMATCH);

		byte[] msg = concat(new MessageHeader().incrementSerialNumber(SN), rsaKeygen.getPublicKey().getEncoded());
		return encrypt(symm, masterKey, concat(msg, hmac.sign(masterKey, msg)));
	}

	// "20"/"22": type(2) RSA(pubkey, SN cpCd SK) [clientEC(91) for types 04-06]
	private byte[] sessionKey(byte[] SN, byte[] body) throws Exception {
		String algotype = new String(body, 0, 2, "US-ASCII");
		byte[] dec = rsa.decrypt(rsaKeygen.getPrivateKey(), ArrayUtil.copyOfRange(body, 2, 258));
		Session session = new Session();
		session.site = site(new String(dec, 8, 12, "US-ASCII"));
		checkSN(SN, dec);
		byte[] masterKey = session.site.getMasterKey();
		byte[] sessKey = ArrayUtil.copyOfRange(dec, 20, 36);
		byte[] serverEC = new byte[0];
		if (algotype.equals("04") || algotype.equals("05") || algotype.equals("06")) {
			ECCKeyGen ecc = new ECCKeyGen();
			ecc.keyGen();
			byte[] sessKey2 = ecc.agreement(ecc.getPrivateKey(), ecc.byteToPubKey(ArrayUtil.copyOfRange(body, 258, body.length)));
			sessKey = sha.hash(concat(sessKey, sessKey2));
			serverEC = ecc.getPublicKey().getEncoded();
		}
		session.hashKey = ArrayUtil.copyOfRange(sha.hash(concat(masterKey, sessKey)), 0, 16);
		session.sessKey = ArrayUtil.copyOfRange(sessKey, 0, 16);
		session.SN = new MessageHeader().incrementSerialNumber(SN);
		byte[] SKID = new byte[32];
		random.nextBytes(SKID);
		sessions.put(Base64.encodeBase64String(SKID), session);

		byte[] enc = encrypt(Symmetric.getInstance(session.site.getAlgorithmType()), session.sessKey,
				concat(session.SN, hmac.sign(session.hashKey, session.SN)));
		return concat(concat(SKID, enc), serverEC);
	}

	// "30": SKID(32) iv(16) E(SK, iv, SN len data H(hashKey, SN len data))
	private byte[] result(byte[] SN, byte[] body) throws Exception {
		Session session = sessions.get(Base64.encodeBase64String(ArrayUtil.copyOfRange(body, 0, 32)));
		if (session == null) throw new Failure(UNKNOWN_SESSION);
		Symmetric symm = Symmetric.getInstance(session.site.getAlgorithmType());
		byte[] dec = symm.decrypt(session.sessKey, ArrayUtil.copyOfRange(body, 32, 48), ArrayUtil.copyOfRange(body, 48, body.length));
		int end = 12 + Integer.parseInt(new String(dec, 8, 4, "US-ASCII"));
		hmac.verify(session.hashKey, ArrayUtil.copyOfRange(dec, 0, end), ArrayUtil.copyOfRange(dec, end, dec.length));
		if (!Arrays.equals(SN, session.SN)) throw new Failure(MISMATCH);
		checkSN(SN, dec);

		JSONObject request = new JSONObject(new String(dec, 12, end - 12, "UTF-8"));
		JSONObject answer = new JSONObject();
		answer.put("RSLT_CD", "0000");
		answer.put("RSLT_MSG", "OK");
		answer.put("TX_SEQ_NO", request.get("TX_SEQ_NO"));
		answer.put("PARAMETER", request.get("PARAMETER"));
		byte[] data = answer.toString().getBytes("UTF-8");
		session.SN = new MessageHeader().incrementSerialNumber(SN);
		byte[] msg = concat(concat(session.SN, "N ".getBytes("US-ASCII")),
				concat(PaddingUtil.padLeftWithZero(String.valueOf(data.length), 4).getBytes("US-ASCII"), data));
		return encrypt(symm, session.sessKey, concat(msg, hmac.sign(session.hashKey, msg)));
	}

	private License site(String cpCd) throws Failure {
		License site = sites.get(cpCd);
		if (site == null) throw new Failure(UNKNOWN_SITE);
		return site;
	}

	private static void checkSN(byte[] SN, byte[] dec) throws Failure {
		if (!Arrays.equals(SN, ArrayUtil.copyOfRange(dec, 0, 8))) throw new Failure(MISMATCH);
	}

	// iv(16) E(key, iv, plain)
	private byte[] encrypt(Symmetric symm, byte[] key, byte[] plain) throws OkCertException {
		byte[] iv = new byte[16];
		random.nextBytes(iv);
		return concat(iv, symm.encrypt(key, iv, plain));
	}

	// The answer's header: the request's type, SN + 1 and system name, with this response code.
	private static byte[] header(byte[] req, String code, int bodyLength) throws IOException {
		MessageHeader header = new MessageHeader();
		header.readHeader(req);
		String SN;
		try {
			SN = new String(header.incrementSerialNumber(header.getSN()), "US-ASCII");
		} catch (NumberFormatException e) {
			SN = "00000000";
		}
		byte[] res = header.makeHeader(new String(req, 0, 2, "US-ASCII"), new String(req, 12, 6, "US-ASCII").trim(), SN, bodyLength);
		System.arraycopy(code.getBytes("US-ASCII"), 0, res, 2, 2);
		return res;
	}

	public static byte[] concat(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
}
