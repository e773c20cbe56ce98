package kcb.module.v3;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import kcb.module.v3.crypto.asymmetric.RSA;
import kcb.module.v3.crypto.asymmetric.key.ECCKeyGen;
import kcb.module.v3.crypto.asymmetric.key.RSAKeyGen;
import kcb.module.v3.crypto.hmac.Hmac;
import kcb.module.v3.crypto.messagedigest.MsgDigest;
import kcb.module.v3.crypto.symmetric.Symmetric;
import kcb.module.v3.crypto.symmetric.key.SymmetricKeyGen;
import kcb.module.v3.exception.HmacMismatchException;
import kcb.module.v3.exception.HttpException;
import kcb.module.v3.exception.MessageException;
import kcb.module.v3.exception.OkCertException;
import kcb.module.v3.exception.ParamException;
import kcb.module.v3.exception.ServerException;
import kcb.module.v3.net.HttpClient;
import kcb.module.v3.util.ArrayUtil;
import kcb.module.v3.util.ExceptionUtil;
import kcb.module.v3.util.PaddingUtil;
import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public class OkCert {
	/**
	 * Keyed by the license argument string; filled by getLicense, removed by delLicense, and
	 * shared by every instance.
	 */
	private static final Map<String, License> licMap = new HashMap<String, License>(); // in memory for license data
	private License lic = null;
	
	/**
	 * Set by setServerRSApubKey and cleared by setResult when the server flags the key for
	 * deletion; while it is null, the next callOkCert fetches it again.
	 */
	private static PublicKey serverRSApubKey = null; // in memory for RSA public key
	private PublicKey rsaPubKey = null; // this call's copy, kept if serverRSApubKey is deleted meanwhile
	private PublicKey localECCpubKey = null;
	private PrivateKey localECCpriKey = null;
	/**
	 * Taken from the license; it keys the HMAC and encryption of the public-key exchange and is
	 * hashed with the session key into hashKey.
	 */
	private byte[] masterKey = null;
	/**
	 * In RSA mode this is the random 16 bytes from getServerSK_RSA; in ECC mode it is the first 16
	 * bytes of SHA-256 over sessKey1 plus the agreed secret.
	 */
	private byte[] sessKey = null;
	/**
	 * Random 16 bytes sent RSA-encrypted in getServerSK_RSAECC and needed again in
	 * setServerSK_RSAECC to derive sessKey.
	 */
	private byte[] sessKey1 = null; // for ECC
	
	/**
	 * First 16 bytes of SHA-256(masterKey || sessKey); verifies the session reply and signs and
	 * verifies the result exchange.
	 */
	private byte[] hashKey = null;
	/**
	 * 32-byte session key identifier returned by the server and placed in front of the IV in the
	 * getResult request.
	 */
	private byte[] SKID = null;
	
	private static final Object syncServerRSApubKey = new Object();
	private static final Object syncLicMap = new Object();
	
	private String licensePath = null;
	
	private String algotype;
	private String cpCd;
	private String svcName;
	private String systemName;
	private String url = null;
	
	/**
	 * Overwritten by makeSN in every request builder, and after a session exchange by the server's
	 * incremented serial, which getResult then sends.
	 */
	private String SerialNumber;
	
	private SymmetricKeyGen symmKeyGen;
	private Symmetric symm;
	private Hmac hmac_sha;
	private MsgDigest md_sha;
	private RSA rsa; 
	private RSAKeyGen rsaKeygen;
	private ECCKeyGen eccKeygen;
	
	/**
	 * Message type for the session-key request header; it is static, so setProtocol2type changes
	 * it for every instance.
	 */
	private static  String protocol2type   = "20"; // {"20", "22"}
	/**
	 * Static, like sslProtocols, so a setter call applies to every later HTTP request made by any
	 * instance.
	 */
	private static String[] sslCiphers = null;
	private static String[] sslProtocols = null;
	
	private Proxy proxy = null;
	private Authenticator auth = null;
	private int connectTmout = 5000;
	private int readTmout = 10000;
	private boolean sslCertChk = true;
	private String handlerOpt = null;	
	private Map<String, String> httpHeaders = null;
	private boolean useECC = false;
	// Whether or not loading 'init' is used
	private boolean bInit = false;
	
	/**
	 * Fixed IV used only by encByMasterKey and decByMasterKey; its length also sizes newIV.
	 */
	private static final byte[] IV = new byte[] { 0 ,0 ,0 ,0 ,0 ,0 ,0 ,0 ,0 ,0 ,0 ,0 ,0 ,0 ,0 ,0 };
	
	private static final SecureRandom ivRandom = new SecureRandom();
	
	/**
	 * Each request gets a fresh random 16-byte IV, which is sent in clear ahead of the ciphertext
	 * so the server can decrypt.
	 */
	private static byte[] newIV() {
		byte[] iv = new byte[IV.length];
		ivRandom.nextBytes(iv);
		return iv;
	}
	
	boolean hasServerPubKey() {
		return null != serverRSApubKey;
	}
	
	String getUrl() {
		return url;
	}
	
	boolean isUseECC() {
		return useECC;
	}

	byte[] getSessKey() {
		return sessKey;
	}

	void setSessKey(byte[] sessKey) {
		this.sessKey = sessKey;
	}
	
	String getSerialNumber() {
		return SerialNumber;
	}

	void setSerialNumber(String serialNumber) {
		SerialNumber = serialNumber;
	}

	byte[] getHashKey() {
		return hashKey;
	}

	void setHashKey(byte[] hashKey) {
		this.hashKey = hashKey;
	}

	byte[] getSKID() {
		return SKID;
	}

	void setSKID(byte[] sKID) {
		SKID = sKID;
	}
	
	/**
	 * Uses the fixed IV, so no IV travels with the output and equal inputs give equal ciphertext.
	 */
	byte[] encByMasterKey(byte[] plain) throws OkCertException {
		return symm.encrypt(masterKey, IV, plain);
	}
	
	byte[] decByMasterKey(byte[] enc) throws OkCertException {
		return symm.decrypt(masterKey, IV, enc);
	}
	
	/**
	 * Validates the arguments, then loads the license and builds the crypto helpers unless this
	 * instance is already set up for the same call. Per-call session fields are left alone here
	 * and are rebuilt by the exchanges that follow.
	 */
	void init(String target, String cpCd, String svcName, String license, InputStream is) throws OkCertException {
		if( null == target  ||  "".equals(target) ) 
			throw new ParamException("target - null or empty", ParamException.NULL_ERROR);
		if( null == cpCd || "".equals(cpCd) ) 
			throw new ParamException("cpCd - null or empty", ParamException.NULL_ERROR);
		if( null == svcName || "".equals(svcName) ) 
			throw new ParamException("svcName - null or empty", ParamException.NULL_ERROR);
		
		// Setup is reused only when cpCd and svcName match the last call, the license is still
		// cached, and it is the same license path; otherwise bInit is cleared and everything
		// reloads.
		if( cpCd.equals(this.cpCd) && svcName.equals(this.svcName) ) {
			if( licMap.containsKey(license) ) {
				// licensePath is null only before the first init, and then bInit is already false.
				if( null != licensePath && !licensePath.equals(license) ) bInit = false;
			} else
				bInit = false;
		} else
			bInit = false;

		// target and the 12-character cpCd are checked before any license is loaded.
		if( !bInit ) {
			// Target Valid Check
			if( !target.equals("PROD") && !target.equals("PRODP") && !target.equals("TROD") &&
					!target.equals("TEST") && !target.equals("TESTP") && !target.equals("DEV") && !target.equals("DEVP") ) 
				throw new ParamException("Invalid Target - not in PROD PRODP TEST TESTP DEV DEVP TROD", ParamException.TARGET_ERROR);
			// cpCd Length Check
			if( cpCd.length() != 12 )
				throw new ParamException("Invalid cpCode - Wrong Length", ParamException.CPCD_LEN_ERROR);
			// These fields are set before the license checks below, but bInit stays false if any
			// check throws, so the next call validates again.
			this.cpCd = cpCd;
			this.svcName = svcName;
			// Set LicensePath
			this.licensePath = license;
			// load License
			lic = getLicense(license, is);
			
			// The checks that follow require the license cpCd and target to equal the arguments
			// and the svcName part before its first underscore to equal systemName (svcName
			// "ABC_X1" needs systemName "ABC"). Algorithm type 04–06 selects ECC, 01–03 selects
			// RSA, and anything else throws.
			algotype = lic.getAlgorithmType();
			masterKey = lic.getMasterKey();
			systemName = lic.getSystemName();
			url = lic.getUrl();
			
			// cpCd Validate Check 
			if( !cpCd.equals(lic.getCpCd()) )  
			    throw new ParamException("Invalid cpCode - license cpCd, Param Cpcd mismatch", ParamException.CPCD_DIFFERENT);
			// target Validate Check
			if( !target.equals(lic.getTarget()) )  
			    throw new ParamException("Invalid target - license target, Param target mismatch", ParamException.TARGET_ERROR);
			// servicName Validate Check 
			if( !svcName.split("_")[0].equals(systemName) ) 
				throw new ParamException("Invalid svcName - license systemName, Param svcName mismatch", ParamException.SERVICE_ERROR);
			// license algorithmType Valid Check
			if( algotype.equals("04") || algotype.equals("05") || algotype.equals("06") ) {
				useECC = true; // ECC use
			} else if( algotype.equals("01") || algotype.equals("02") || algotype.equals("03") ) {
				useECC = false; // RSA use
			} else {
				throw new OkCertException("Invalid Protocol - not in 01 02 03 04 05 06");
			}
				
			// The symmetric cipher and key generator depend on algotype, while HMAC-SHA256 and
			// SHA-256 are the same for every type.
			symm = Symmetric.getInstance(algotype);
			symmKeyGen = SymmetricKeyGen.getInstance(algotype);
			hmac_sha = Hmac.getInstance("SHA", "HmacSHA256");
			md_sha = MsgDigest.getInstance("SHA", "SHA-256");
			
			rsa = new RSA();
			rsaKeygen = new RSAKeyGen();
			
			// The ECC key generator is created only in ECC mode; the ECC exchange methods rely on
			// it being present.
			if( useECC ) {
				eccKeygen = new ECCKeyGen();
			}
			// Set only once every check has passed and every helper exists.
			bInit = true;
		}
	}
	
	/**
	 * Checks, locks, then checks again, so a concurrent removal is harmless; instances already
	 * holding the License keep using it, and the next getLicense for this path reloads it.
	 */
	public void delLicense(String path) {
		if( licMap.containsKey(path) ) {
			synchronized(syncLicMap){
				if( licMap.containsKey(path) ) {
					licMap.remove(path);
				}
			}
		}
	}
	
	public boolean containsLicense(String path) {
		return licMap.containsKey(path);
	}
	
	/**
	 * Accepts only "20" or "22" and throws ParamException for anything else; a null type throws
	 * NullPointerException from equals.
	 */
	public void setProtocol2type(String type) throws OkCertException {
		if( type.equals("20") || type.equals("22") )
			protocol2type = type;
		else
			throw new ParamException("Invalid Protocol2 Type - not in 20 , 22");
	}
	
	public void setSslCiphers(String[] ciphers) {
		sslCiphers = ciphers;
	}
	
	public void setSslProtocols(String[] sslProtocols) {
		OkCert.sslProtocols = sslProtocols;
	}
	
	public void setSslCertChk(boolean sslCertChk) {
		this.sslCertChk = sslCertChk;
	}
	
	public void setHandlerOpt(String handlerOpt) {
		this.handlerOpt = handlerOpt;
	}
	
	/**
	 * Builds an HTTP proxy; the InetSocketAddress constructor tries to resolve the host name at
	 * once.
	 */
	public void setProxy(String ip, int port) {
		this.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ip, port));
	}
	
	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}
	
	// Proxy Setting Method - BASIC id, pw
	public void setAuthenticator(String username, String password) {
		// Copied into final locals so the anonymous Authenticator can capture them; the password
		// is turned into a new char array each time credentials are asked for.
		final String the_username = username;
		final String the_password = password;
		this.auth = new Authenticator() {
	        @Override
	        public PasswordAuthentication getPasswordAuthentication() {
	            return new PasswordAuthentication(the_username, the_password.toCharArray());
	        }
	    };
	}

	public void setAuthenticator(Authenticator auth) {
		this.auth = auth;
	}
	
	public void setConnectTimeout(int connectTmout) {
		this.connectTmout = connectTmout;
	}
	
	public void setReadTimeout(int readTmout) {
		this.readTmout = readTmout;
	}
	
	public void setHttpHeaders(Map<String, String> httpHeaders) {
		this.httpHeaders = httpHeaders;
	}
	
	/**
	 * With no stream, the license is loaded from the license path.
	 */
	public String callOkCert(String target, String cpCd, String svcName, String license, String param) throws OkCertException {
		return callOkCert(target, cpCd, svcName, license, param, null);
	}
	
	/**
	 * init must succeed first; the session step needs the server public key, and the result step
	 * needs SerialNumber, sessKey, hashKey and SKID from the session step. Any HTTP failure is
	 * wrapped in HttpException with the URL.
	 */
	public String callOkCert(String target, String cpCd, String svcName, String license, String param, InputStream is) throws OkCertException {
		/** Initial Setting **/
		init(target, cpCd, svcName, license, is);
		//Get Server RSA PublicKey
		if( (rsaPubKey = serverRSApubKey) == null ) {
			synchronized(syncServerRSApubKey) {
				if( (rsaPubKey = serverRSApubKey) == null ) {
					String rqstMsg = getServerRSApubKey(); 
					String responseMsg = null;
					// Send HTTP Request
					HttpClient http = new HttpClient();
					try {
						responseMsg = http.request(url, rqstMsg, sslCiphers, sslProtocols, proxy, auth, connectTmout, readTmout, sslCertChk, handlerOpt, httpHeaders);
					} catch (Exception e) {
						throw new HttpException("getServerRSApubKey Error - " + e.getMessage(), url);
					}
					// Receive HTTP Response, 
				 	setServerRSApubKey(responseMsg);
				}
			}
		}
		// Get Server Session Key
		if( useECC ) {
			// ECC
			String rqstMsg= getServerSK_RSAECC();
			// setServerSK_RSAECC reads sessKey1 and localECCpriKey from getServerSK_RSAECC on this
			// same instance, so one instance must not run two calls at once.
			String responseMsg = null;
			HttpClient http = new HttpClient();
			try {
				responseMsg = http.request(url, rqstMsg, sslCiphers, sslProtocols, proxy, auth, connectTmout, readTmout, sslCertChk, handlerOpt, httpHeaders);
			} catch (Exception e) {
				throw new HttpException("getServerSK_RSAECC Error - " + e.getMessage(), url);
			}
			setServerSK_RSAECC(responseMsg);
		} else {
			// RSA
			String rqstMsg= getServerSK_RSA();
			String responseMsg = null;
			HttpClient http = new HttpClient();
			try {
				responseMsg = http.request(url, rqstMsg, sslCiphers, sslProtocols, proxy, auth, connectTmout, readTmout, sslCertChk, handlerOpt, httpHeaders);
			} catch (Exception e) {
				throw new HttpException("getServerSK_RSA Error - " + e.getMessage(), url);
			}
			setServerSK_RSA(responseMsg);
		}
		// makeBizMsg needs lic and svcName from init; getResult uses the session state just
		// stored.
		String requestData = makeBizMsg(param);
		String rqstMsg = getResult(requestData);
		String responseMsg = null;
		HttpClient http = new HttpClient();
		try {
			responseMsg = http.request(url, rqstMsg, sslCiphers, sslProtocols, proxy, auth, connectTmout, readTmout, sslCertChk, handlerOpt, httpHeaders);
		} catch (Exception e) {
			throw new HttpException("getResult Error - " + e.getMessage(), url);
		}
		return setResult(responseMsg);
	}
	
	/**
	 * Body is cpCd(12) | algotype(2) | IV(16) | encrypt(masterKey, IV, SN + cpCd + HMAC), under
	 * header type "10". The HMAC lets the server check the request with the shared master key
	 * before answering.
	 */
	String getServerRSApubKey() throws OkCertException {
		MessageHeader certHeader = new MessageHeader();
		SerialNumber = certHeader.makeSN();

		byte[] req = (SerialNumber + cpCd).getBytes();
		byte[] req_hmac = hmac_sha.sign(masterKey, req);
		byte[] req$req_hmac = new byte[req.length + req_hmac.length];
		System.arraycopy(req, 0, req$req_hmac, 0, req.length);
		System.arraycopy(req_hmac, 0, req$req_hmac, req.length, req_hmac.length);
		
		byte[] iv = newIV();
		byte[] req_enc = symm.encrypt(masterKey, iv, req$req_hmac);
		
		// Offsets: cpCd at 0–11, algotype at 12–13, IV at 14–29, ciphertext from 30, so the
		// message is 30 bytes plus the ciphertext.
		byte[] message = new byte[cpCd.getBytes().length + algotype.getBytes().length + iv.length + req_enc.length]; 
		int pos = 0;
		System.arraycopy(cpCd.getBytes(), 0, message, pos, cpCd.getBytes().length);
		System.arraycopy(algotype.getBytes(), 0, message, pos+=cpCd.getBytes().length, algotype.getBytes().length);
		System.arraycopy(iv, 0, message, pos+=algotype.getBytes().length, iv.length);
		System.arraycopy(req_enc, 0, message, pos+=iv.length, req_enc.length);
		
		byte[] header = certHeader.makeHeader("10", systemName, SerialNumber, message.length);
		byte[] header$message = new byte[header.length+message.length];
		System.arraycopy(header, 0, header$message, 0, header.length);
		System.arraycopy(message, 0, header$message, header.length, message.length);
		
		return Base64.encodeBase64URLSafeString(header$message);
	}
	
	/**
	 * Reply is header(24) | IV(16) | ciphertext under masterKey. The plaintext is server serial(8)
	 * | public key(294) | HMAC, so the IV is bytes 24–39, the ciphertext starts at 40, and the
	 * HMAC starts at plaintext offset 302.
	 */
	void setServerRSApubKey(String responseStr) throws OkCertException {
		MessageHeader certHeader = new MessageHeader();
		
		byte[] res = Base64.decodeBase64(responseStr);
		certHeader.readHeader(res);
		if( !Arrays.equals(certHeader.getResponseCode(), "00".getBytes()) ) 
				throw new OkCertException("getServerSKID GW Error - ", OkCertException.SERVER_ERROR + new String(certHeader.getResponseCode()));
		
		int pos = 24; // refer makeHeader function
		int ivStart = pos;
		pos += 16;
		byte[] serverIV = ArrayUtil.copyOfRange(res, ivStart, pos);
		byte[] c1 = ArrayUtil.copyOfRange(res, pos, res.length);
		byte[] c1_dec = symm.decrypt(masterKey, serverIV, c1);
		
		pos = 0;
		int snStart = pos;
		pos += 8;
		byte[] serverSN = ArrayUtil.copyOfRange(c1_dec, snStart, pos);
		int keyStart = pos;
		pos += 294;
		byte[] serverPubKey = ArrayUtil.copyOfRange(c1_dec, keyStart, pos);
		byte[] serverSN$serverPubKey = ArrayUtil.copyOfRange(c1_dec, 0, pos);
		byte[] serverSN$serverPubKey_hmac = ArrayUtil.copyOfRange(c1_dec, pos, c1_dec.length);
		
		// Three checks: the header serial equals the body serial, the HMAC over serial plus key
		// matches under masterKey, and the body serial equals our request serial incremented by
		// incrementSerialNumber.
		if( !Arrays.equals(certHeader.getSN(), serverSN) ) 					throw new MessageException("Serial Number Mismatch 1 - getServerRSAPublicKey Error");
		if( !hmac_sha.verify(masterKey, serverSN$serverPubKey, serverSN$serverPubKey_hmac) )  throw new HmacMismatchException("getServerRSAPublicKey Error");
		if( !Arrays.equals(certHeader.incrementSerialNumber(SerialNumber.getBytes()), serverSN))  throw new MessageException("Serial Number Mismatch 2 - getServerRSAPublicKey Error");
		
		// Written only after all checks pass, to the static cache for other calls and to this
		// instance for the steps that follow.
		serverRSApubKey = rsaPubKey = rsaKeygen.byteToPubKey(serverPubKey);
	}
	
	
	/**
	 * A fresh random 16-byte sessKey1 and a fresh ECC key pair are made per call. SN + cpCd +
	 * sessKey1 is RSA-encrypted, and the body is algotype(2) | RSA ciphertext | encoded ECC public
	 * key.
	 */
	String getServerSK_RSAECC() throws OkCertException {
		sessKey1 = symmKeyGen.generate(128); // 16bytes
		
		eccKeygen.keyGen();
		localECCpriKey = eccKeygen.getPrivateKey();
		localECCpubKey = eccKeygen.getPublicKey();
		
		MessageHeader certHeader = new MessageHeader();
		SerialNumber = certHeader.makeSN();
		
		byte[] serial$cpCd = (SerialNumber + cpCd).getBytes();
		byte[] req = new byte[serial$cpCd.length + sessKey1.length];
		System.arraycopy(serial$cpCd, 0, req, 0, serial$cpCd.length);
		System.arraycopy(sessKey1, 0, req, serial$cpCd.length, sessKey1.length);
		
		byte[] req_enc = rsa.encrypt(rsaPubKey, req);
		
		byte[] message = new byte[algotype.getBytes().length + req_enc.length + localECCpubKey.getEncoded().length];
		int pos = 0;
		System.arraycopy(algotype.getBytes(), 0, message, pos, algotype.getBytes().length);
		System.arraycopy(req_enc, 0, message, pos+=algotype.getBytes().length, req_enc.length);
		// pos is not advanced here; the key goes at 2 plus the RSA ciphertext length.
		System.arraycopy(localECCpubKey.getEncoded(), 0, message, pos+req_enc.length, localECCpubKey.getEncoded().length);
		
		byte[] header = certHeader.makeHeader(protocol2type, systemName, SerialNumber, message.length);
		byte[] header$message = new byte[header.length+message.length];
		System.arraycopy(header, 0, header$message, 0, header.length);
		System.arraycopy(message, 0, header$message, header.length, message.length);
		
		return Base64.encodeBase64URLSafeString(header$message);
	}
	
	/**
	 * Reply is header(24) | SKID(32) | IV(16) | ciphertext | server ECC public key, which takes
	 * the last 91 bytes. SKID is bytes 24–55 and the IV is bytes 56–71.
	 */
	void setServerSK_RSAECC(String responseStr) throws OkCertException {
		MessageHeader certHeader = new MessageHeader();
		
		byte[] res = Base64.decodeBase64(responseStr);
		certHeader.readHeader(res);
		
		if( !Arrays.equals(certHeader.getResponseCode(), "00".getBytes()) ) {
			throw new OkCertException("getServerSK_RSAECC GW Error - ", OkCertException.SERVER_ERROR + new String(certHeader.getResponseCode()));
		}
		
		int pos = 24; // refer makeHeader function
		int skidStart = pos;
		pos += 32;
		byte[] serverSKID = ArrayUtil.copyOfRange(res, skidStart, pos);
		
		int ivStart = pos;
		pos += 16;
		byte[] serverIV = ArrayUtil.copyOfRange(res, ivStart, pos);
		// pos becomes res.length - 91. For a 300-byte reply, pos goes from 72 to 209, the
		// ciphertext is bytes 72–208, and the server key is bytes 209–299.
		byte[] c = ArrayUtil.copyOfRange(res, pos, pos += res.length - pos - 91);
		byte[] serverECCpubKey = ArrayUtil.copyOfRange(res, pos, res.length);
		
		// The agreed secret is copied below as 32 bytes, so the agreement must yield at least that
		// many.
		byte[] sessKey2 = eccKeygen.agreement(localECCpriKey, eccKeygen.byteToPubKey(serverECCpubKey));
		
		// sessKey1 + sessKey2
		byte[] sessKey1$2 = new byte[48];
		// 16 bytes of sessKey1 followed by 32 bytes of agreed secret fill the 48-byte buffer.
		System.arraycopy(sessKey1, 0, sessKey1$2, 0, 16);
		System.arraycopy(sessKey2, 0, sessKey1$2, 16, 32);
		
		sessKey = md_sha.hash(sessKey1$2); // sessKey - SHA-256 SessKeySHA, 32 bytes
		
		// hashKey
		byte[] MK$SK = new byte[48];
		// Assumes a 16-byte masterKey: 16 plus the 32-byte full hash fills the 48 bytes.
		System.arraycopy(masterKey, 0, MK$SK, 0, masterKey.length);
		System.arraycopy(sessKey, 0, MK$SK, masterKey.length, sessKey.length);
		
		hashKey = ArrayUtil.copyOfRange(md_sha.hash(MK$SK), 0, 16); // hashKey - SHA-256 MK + SessKey, 16 bytes
		
		// Truncation must come after hashKey is derived, because hashKey hashes the full 32-byte
		// value; swapping the two would change hashKey.
		sessKey = ArrayUtil.copyOfRange(sessKey, 0, 16); // sessKey - SHA-256 SessKeySHA, 16 bytes
		
		// The plaintext is server serial(8) followed by its HMAC under hashKey.
		byte[] c_dec = symm.decrypt(sessKey, serverIV, c);
		
		pos = 0;
		int snStart = pos;
		pos += 8;
		byte[] serverSN = ArrayUtil.copyOfRange(c_dec, snStart, pos);
		byte[] serverSN_hmac = ArrayUtil.copyOfRange(c_dec, pos, c_dec.length);
		
		if( !Arrays.equals(certHeader.getSN(), serverSN) ) 					throw new MessageException("getServerSK_RSAECC Error - Serial Number Mismatch 1");
		if( !hmac_sha.verify(hashKey, serverSN, serverSN_hmac) ) 			throw new HmacMismatchException("getServerSK_RSAECC Error");
		if( !Arrays.equals(certHeader.incrementSerialNumber(SerialNumber.getBytes()), serverSN)) throw new MessageException("getServerSK_RSAECC Error - Serial Number Mismatch 2");
		
		// Stored only after every check passes; SerialNumber becomes the server's incremented
		// serial, which getResult sends.
		SKID = serverSKID;
		SerialNumber = new String(serverSN);
	}
	
	/**
	 * A random 128-bit session key plus SN + cpCd is RSA-encrypted under the server key; the body
	 * is algotype(2) | RSA ciphertext.
	 */
	String getServerSK_RSA() throws OkCertException {
		sessKey = symmKeyGen.generate(128);
		
		MessageHeader certHeader = new MessageHeader();
		SerialNumber = certHeader.makeSN();
		
		byte[] serial$cpCd = (SerialNumber + cpCd).getBytes();

		byte[] req = new byte[serial$cpCd.length + sessKey.length];
		System.arraycopy(serial$cpCd, 0, req, 0, serial$cpCd.length);
		System.arraycopy(sessKey, 0, req, serial$cpCd.length, sessKey.length);
		
		byte[] req_enc = rsa.encrypt(rsaPubKey, req);
	
		byte[] message = new byte[algotype.getBytes().length + req_enc.length];
		System.arraycopy(algotype.getBytes(), 0, message, 0, algotype.getBytes().length);
		System.arraycopy(req_enc, 0, message, algotype.getBytes().length, req_enc.length);
		
		byte[] header = certHeader.makeHeader(protocol2type, systemName, SerialNumber, message.length);
		byte[] header$message = new byte[header.length+message.length];
		System.arraycopy(header, 0, header$message, 0, header.length);
		System.arraycopy(message, 0, header$message, header.length, message.length);
		
		return Base64.encodeBase64URLSafeString(header$message);
	}
	
	/**
	 * Reply is header(24) | SKID(32) | IV(16) | ciphertext, where the ciphertext decrypts under
	 * sessKey to server serial(8) | HMAC.
	 */
	void setServerSK_RSA(String responseStr) throws OkCertException {
		MessageHeader certHeader = new MessageHeader();
		
		byte[] res = Base64.decodeBase64(responseStr);
		certHeader.readHeader(res);
		
		if( !Arrays.equals(certHeader.getResponseCode(), "00".getBytes()) ) {
			throw new OkCertException("getServerSK_RSA GW Error - ", OkCertException.SERVER_ERROR + new String(certHeader.getResponseCode()));
		}
		
		int pos = 24; // refer makeHeader function
		int skidStart = pos;
		pos += 32;
		byte[] serverSKID = ArrayUtil.copyOfRange(res, skidStart, pos);
		int ivStart = pos;
		pos += 16;
		byte[] serverIV = ArrayUtil.copyOfRange(res, ivStart, pos);
		byte[] c = ArrayUtil.copyOfRange(res, pos, res.length);
		
		// 16-byte masterKey plus 16-byte sessKey fill the 32 bytes; hashKey must exist before
		// decryption because the HMAC check below uses it.
		byte[] MK$SK = new byte[32];
		System.arraycopy(masterKey, 0, MK$SK, 0, masterKey.length);
		System.arraycopy(sessKey, 0, MK$SK, masterKey.length, sessKey.length);
		hashKey = ArrayUtil.copyOfRange(md_sha.hash(MK$SK), 0, 16);
		
		byte[] c_dec = symm.decrypt(sessKey, serverIV, c);
		
		pos = 0;
		int snStart = pos;
		pos += 8;
		byte[] serverSN = ArrayUtil.copyOfRange(c_dec, snStart, pos);
		byte[] serverSN_hmac = ArrayUtil.copyOfRange(c_dec, pos, c_dec.length);

		if( !Arrays.equals(certHeader.getSN(), serverSN) ) 					throw new MessageException("getServerSK_RSA Error - Serial Number Mismatch 1");
		if( !hmac_sha.verify(hashKey, serverSN, serverSN_hmac) ) 			throw new HmacMismatchException("getServerSK_RSA Error");
		if( !Arrays.equals(certHeader.incrementSerialNumber(SerialNumber.getBytes()), serverSN)) throw new MessageException("getServerSK_RSA Error - Serial Number Mismatch 2");
		
		SKID = serverSKID;
		SerialNumber = new String(serverSN);
	}
	
	String makeBizMsg(String param) throws ParamException {
		return makeBizMsg(param, false);
	}
	
	/**
	 * Wraps the caller's JSON under PARAMETER with transaction and module metadata. A parse
	 * failure throws ParamException with the stack trace.
	 */
	String makeBizMsg(String param, boolean offline) throws ParamException {
		JSONObject parameter = null;
		try {
			parameter = new JSONObject(param);
		} catch( Exception e ) {
			throw new ParamException("Param JSON LOAD Error : " + ExceptionUtil.getStackTrace(e), ParamException.JSON_LOAD_ERROR);
		}
		
		JSONObject reqJson = new JSONObject();
		
		// A generated TX_SEQ_NO is yyMMddHHmmss (format characters 2–13), two fixed letters, a
		// random 000–989 padded to three digits (7 becomes "007"), then milliseconds: 20
		// characters.
		if( !parameter.has("TX_SEQ_NO") ) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			String time = sdf.format(new Date());
			StringBuilder sb = new StringBuilder();
			sb.append(time.substring(2, 14));
			sb.append("KC");
			Random rand = new Random();
			int randomNum = rand.nextInt(990);
			sb.append(PaddingUtil.padLeftWithZero(String.valueOf(randomNum), 3));
			sb.append(time.substring(14));
			
			reqJson.put("TX_SEQ_NO", sb.toString());
		} else {
			reqJson.put("TX_SEQ_NO", parameter.get("TX_SEQ_NO"));
		}
		
		// Removed so TX_SEQ_NO appears only at the top level; a caller-given SERVER_IP is not
		// removed and stays inside PARAMETER as well.
		parameter.remove("TX_SEQ_NO");
		reqJson.put("PARAMETER", parameter);
		reqJson.put("MDL_VER", offline ? "kcb-okcert3-java1.5-2.3.2_off" : "kcb-okcert3-java1.5-2.3.2");
		reqJson.put("MSG_VER", "03");
		reqJson.put("SVC_NAME", svcName);
		reqJson.put("CP_CD", cpCd);
		// When the caller gives no SERVER_IP, the first non-loopback, non-link-local IPv4 address
		// is used, or "" if there is none.
		reqJson.put("SERVER_IP", parameter.has("SERVER_IP") ? parameter.get("SERVER_IP") : getLocalServerIp());
		reqJson.put("BUILD_NO", lic.getBuildNo());
		// Request time in Korean time, independent of the local TimeZone
		long localTime = new Date().getTime();
		TimeZone tz = TimeZone.getDefault();
		int offset = tz.getOffset(localTime);
		long utcTime = localTime - offset; //TIME IN UTC
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmss");
		reqJson.put("RQST_TIME", sdf2.format(utcTime+32400000)); // UTC + 9
		
		return reqJson.toString();
	}
	
	/**
	 * Plaintext is SerialNumber | 4-digit length | UTF-8 data | HMAC(hashKey). It is encrypted
	 * under sessKey with a fresh IV, and the body is SKID(32) | IV(16) | ciphertext under header
	 * type "30".
	 */
	String getResult(String bizmsg) throws OkCertException {
		MessageHeader certHeader = new MessageHeader();
		
		byte[] data;
		try { 
			data = bizmsg.getBytes("UTF-8");
		} catch( UnsupportedEncodingException e ) { 
			throw new MessageException("getResult - UnsupportedEncodingException " + ExceptionUtil.getStackTrace(e));
		}
		
		// The length counts UTF-8 bytes, not characters; 345 bytes becomes "0345".
		byte[] data_len = PaddingUtil.padLeftWithZero(String.valueOf(data.length), 4).getBytes();
		
		byte[] req = new byte[SerialNumber.getBytes().length + data_len.length + data.length];
		int pos = 0;
		System.arraycopy(SerialNumber.getBytes(), 0, req, pos, SerialNumber.getBytes().length);
		System.arraycopy(data_len, 0, req, pos+=SerialNumber.getBytes().length, data_len.length);
		System.arraycopy(data, 0, req, pos+data_len.length, data.length);
		
		byte[] req_hmac = hmac_sha.sign(hashKey, req);
		
		byte[] req$req_hmac = new byte[req.length + req_hmac.length];
		System.arraycopy(req, 0, req$req_hmac, 0, req.length);
		System.arraycopy(req_hmac, 0, req$req_hmac, req.length, req_hmac.length);
		
		byte[] iv = newIV();
		byte[] req_enc = symm.encrypt(sessKey, iv, req$req_hmac);
		
		byte[] SKID$IV = new byte[SKID.length + iv.length];
		System.arraycopy(SKID, 0, SKID$IV, 0, SKID.length);
		System.arraycopy(iv, 0, SKID$IV, SKID.length, iv.length);
		
		byte[] message = new byte[SKID$IV.length + req_enc.length];
		System.arraycopy(SKID$IV, 0, message, 0, SKID$IV.length);
		System.arraycopy(req_enc, 0, message, SKID$IV.length, req_enc.length);
		
		byte[] header = certHeader.makeHeader("30", systemName, SerialNumber, message.length);
		byte[] header$message = new byte[header.length+message.length];
		System.arraycopy(header, 0, header$message, 0, header.length);
		System.arraycopy(message, 0, header$message, header.length, message.length);
		
		return Base64.encodeBase64URLSafeString(header$message);
	}
	
	/**
	 * Reply is header(24) | IV(16) | ciphertext under sessKey. A non-"00" code throws
	 * ServerException rather than the generic exception used by the earlier steps.
	 */
	String setResult(String responseStr) throws OkCertException {
		MessageHeader certHeader = new MessageHeader();
		
		byte[] res = Base64.decodeBase64(responseStr);
		certHeader.readHeader(res);
		if( !Arrays.equals(certHeader.getResponseCode(), "00".getBytes()) ) {
			throw new ServerException("getResult Error - Response code : " + new String(certHeader.getResponseCode()));
		}
		
		int pos = 24; // refer makeHeader function
		int ivStart = pos;
		pos += 16;
		byte[] serverIV = ArrayUtil.copyOfRange(res, ivStart, pos);
		byte[] c4 = ArrayUtil.copyOfRange(res, pos, res.length);
		
		byte[] c4_dec = symm.decrypt(sessKey, serverIV, c4);
		
		pos = 0;
		int snStart = pos;
		pos += 8;
		byte[] serverSN = ArrayUtil.copyOfRange(c4_dec, snStart, pos);
		if( !Arrays.equals(certHeader.getSN(), serverSN) ) 					throw new MessageException("getResult Error - Serial Number Mismatch 1");
		// The plaintext is serial(8) | delete flag(2) | length(4) | data | HMAC, so the data
		// starts at offset 14.
		int delStart = pos;
		pos += 2;
		byte[] serverPubKeyDel = ArrayUtil.copyOfRange(c4_dec, delStart, pos);
		int lenStart = pos;
		pos += 4;
		byte[] data_len = ArrayUtil.copyOfRange(c4_dec, lenStart, pos);
		// The length is parsed as decimal text; "0120" takes data bytes 14–133 and leaves pos at
		// 134, where the HMAC starts. Non-numeric text throws NumberFormatException.
		byte[] data = ArrayUtil.copyOfRange(c4_dec, pos, pos += Integer.parseInt(new String(data_len)));
		
		byte[] serverSN$serverPubKeyDel$data2_len$data2 = ArrayUtil.copyOfRange(c4_dec, 0, pos);
		byte[] serverSN$serverPubKeyDel$data2_len$data2_hmac = ArrayUtil.copyOfRange(c4_dec, pos, c4_dec.length);
		
		if( !hmac_sha.verify(hashKey, serverSN$serverPubKeyDel$data2_len$data2, serverSN$serverPubKeyDel$data2_len$data2_hmac) )   throw new HmacMismatchException("getResult Error");
		if( !Arrays.equals(certHeader.incrementSerialNumber(SerialNumber.getBytes()), serverSN)) throw new MessageException("getResult Error - Serial Number Mismatch 2");
		
		// A first flag byte of 'Y' clears the shared key, so the next callOkCert in any instance
		// fetches it again; this call already holds its own copy.
		if( serverPubKeyDel[0] == 'Y' ) serverRSApubKey = null;
		
		try {
			return new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new MessageException("setResult - UnsupportedEncodingException " + ExceptionUtil.getStackTrace(e));
		}
	}
	
	/**
	 * Caches one License per path, loaded once under the lock. When a stream is given, the path is
	 * only the cache key, and a stream passed for an already cached path is ignored.
	 */
	private License getLicense(String path, InputStream is) throws OkCertException {
		if( !licMap.containsKey(path) ) {
			synchronized(syncLicMap){
				if( !licMap.containsKey(path) ) {
					License newLic = new License();
					if( null == is ) {
						newLic.loadFile(path);
					} else {
						newLic.loadFile(is);
					}
										
					licMap.put(path, newLic);
				}
			}
		}
		
		return licMap.get(path);
	}
	
	// LOCAL SERVER IP
	private String getLocalServerIp() {
		// Returns the first qualifying address in interface enumeration order; any exception
		// yields "".
		try {
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress () && !inetAddress.isLinkLocalAddress ()) {
	                    // IPv4 addresses only
	                    byte[] addr = inetAddress.getAddress ();
	                    if (addr.length == 4) {
	                        return inetAddress.getHostAddress();
	                    }
	                }
	            }
	        }
		    return "";
		} catch (Exception ex) {
			return "";
	    }	
	}
}
