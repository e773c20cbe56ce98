/*
 * Loads a license from a file path or an input stream and keeps its seven values for the getters,
 * with the master key decoded from Base64. The path overload opens the file, hands the stream to
 * the stream overload and closes it afterwards. Any read, parse or missing-key failure becomes a
 * LicenseException. The cpCd length check runs only after every key has been read. A load that
 * fails partway leaves set the fields that were read before the failure.
 */
package kcb.module.v3;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

import kcb.module.v3.exception.LicenseException;
import kcb.module.v3.util.ExceptionUtil;

/**
 * A license file: one UTF-8 JSON object with CP_CD, TARGET, SYSTEM_NAME, ALGORITHM_TYPE,
 * MASTER_KEY (Base64), URL and BUILD_NO.
 */
public class License {

	private String cpCd;
	private String target;
	private String systemName;
	private String algorithmType;
	private byte[] masterKey;
	private String url;
	private String buildNo;

	public void loadFile(String path) throws LicenseException {
		InputStream is;
		try {
			is = new FileInputStream(path);
		} catch (FileNotFoundException e) {
			// The stack trace goes into the message text, and the exception carries the
			// FILE_NOT_FOUND code.
			throw new LicenseException("License file not found - " + path + " " + ExceptionUtil.getStackTrace(e), LicenseException.FILE_NOT_FOUND);
		}
		// The finally closes the stream even when parsing throws. A failure to close is ignored,
		// since the values are already stored by then.
		try {
			loadFile(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				// the license is read already
			}
		}
	}

	public void loadFile(InputStream is) throws LicenseException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// The loop reads until read returns -1, so a file longer than the 4096-byte buffer is
			// read whole before parsing.
			for (int n = is.read(buf); n != -1; n = is.read(buf)) {
				baos.write(buf, 0, n);
			}
			JSONObject json = new JSONObject(new String(baos.toByteArray(), "UTF-8"));
			cpCd = json.getString("CP_CD");
			target = json.getString("TARGET");
			systemName = json.getString("SYSTEM_NAME");
			algorithmType = json.getString("ALGORITHM_TYPE");
			masterKey = Base64.decodeBase64(json.getString("MASTER_KEY"));
			url = json.getString("URL");
			buildNo = json.getString("BUILD_NO");
		} catch (Exception e) {
			// Bad JSON, a missing key, a value that is not a string and I/O errors all end up here
			// with the default code.
			throw new LicenseException("License load Error - " + ExceptionUtil.getStackTrace(e));
		}
		// The cpCd length must be exactly 12, as in "V12340000001". The tests expect a
		// five-character "V1234" license to make OkCert fail with code 1084.
		if( cpCd.length() != 12 )
			throw new LicenseException("Invalid License cpCd - Wrong Length", LicenseException.CPCD_LEN_ERROR);
	}

	public String getCpCd() {
		return cpCd;
	}

	public String getTarget() {
		return target;
	}

	public String getSystemName() {
		return systemName;
	}

	public String getAlgorithmType() {
		return algorithmType;
	}

	/**
	 * This returns the stored array itself, so a caller that changes it changes this license's
	 * key.
	 */
	public byte[] getMasterKey() {
		return masterKey;
	}

	public String getUrl() {
		return url;
	}

	public String getBuildNo() {
		return buildNo;
	}
}
