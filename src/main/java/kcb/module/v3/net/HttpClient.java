/*
 * Sends one HTTP or HTTPS request and returns the response body as a string. For https URLs it
 * first makes sure there is a static OkCertSSLSocketFactory that matches the requested ciphers,
 * protocols and certificate-check flag, and rebuilds it under a lock when any of these differ. All
 * instances therefore share one factory, and the most recent options win. The instance fields hold
 * only the request method and whether a body is written, so setMethod must be called before
 * request. Every failure reaches the caller as a plain Exception whose message is stack-trace
 * text.
 */
package kcb.module.v3.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLStreamHandler;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import kcb.module.v3.util.ExceptionUtil;
import kcb.module.v3.util.StringUtil;

public class HttpClient {

    /**
     * Shared by every HttpClient and replaced whenever a call asks for options that differ from
     * the three static fields below, which record what the current factory was built with.
     */
    private static OkCertSSLSocketFactory sslsf;
    private static final Object syncSslsf = new Object();
    private static String[] enabledCiphers;
    private static String[] enabledProtocols;
    private static boolean sslCertChk;
    /**
     * Defaults to POST with a request body; setMethod keeps these two fields in step.
     */
    private String method = "POST";
    private boolean doOutput = true;
    
    /**
     * Only the exact string "GET" turns the body off; "DELETE", for example, still writes
     * requestMessage. A null method throws NullPointerException at equals.
     */
    public void setMethod(String method) {
    	this.method = method;
    	this.doOutput = !(method.equals("GET"));
    }
    
    public String getMethod() {
    	return this.method;
    }
    
    /**
     * Returns true when a rebuild is needed: StringUtil.compareStrArr reports a difference for
     * either array compared with the stored one, or the certificate-check flag has changed.
     */
    private boolean compareSslsfOption(String[] enabledCiphers, String[] enabledProtocols, boolean sslCertChk) {
    	if(!StringUtil.compareStrArr(enabledCiphers, HttpClient.enabledCiphers)) return true;
    	if(!StringUtil.compareStrArr(enabledProtocols, HttpClient.enabledProtocols)) return true;
    	if(sslCertChk != HttpClient.sslCertChk) return true;
    	return false;
    }

    /**
     * Same as the full overload, with no extra headers.
     */
    public String request(String endPointUrl, String requestMessage, String[] enabledCiphers, String[] enabledProtocols,
    Proxy proxy, Authenticator auth, int connectTmout, int readTmout, boolean sslCertChk, String handlerOpt) throws Exception{
    	return this.request(endPointUrl, requestMessage, enabledCiphers, enabledProtocols, proxy, auth, connectTmout, readTmout, sslCertChk, handlerOpt, null);
    }

    /**
     * The timeouts go straight to the connection, in milliseconds. The proxy and the Authenticator
     * are used only when proxy is non-null.
     */
    public String request(String endPointUrl, String requestMessage, String[] enabledCiphers, String[] enabledProtocols,
            Proxy proxy, Authenticator auth, int connectTmout, int readTmout, boolean sslCertChk, String handlerOpt, Map<String, String> httpHeaders) throws Exception{
        URL url;
        HttpURLConnection con = null;
        InputStream is = null;
        OutputStream os = null;
        try{
            
            // Only URLs that start with lower-case "https" take the TLS path; anything else is
            // opened with new URL(endPointUrl).
            if(endPointUrl.startsWith("https")) {
            	//SSLSocketFactory Set(if null)
            	if(sslsf == null || compareSslsfOption(enabledCiphers, enabledProtocols, sslCertChk)) {
            		// The test is repeated inside the lock because another thread may have rebuilt
            		// the factory between the first check and getting the lock.
            		synchronized (syncSslsf) {
                   
    					if(sslsf == null || compareSslsfOption(enabledCiphers, enabledProtocols, sslCertChk)) {
    						try {
    							SSLContext sc = SSLContext.getInstance("TLS");
    							
    							// With the check on, null arguments give the default key managers, trust
    							// managers and random source; with it off, any server certificate is trusted.
    							sc.init(null, sslCertChk ? null : new TrustManager[] { new X509TrustManager() {
    								public void checkClientTrusted(X509Certificate[] chain, String authType) {}
    								public void checkServerTrusted(X509Certificate[] chain, String authType) {}
    								public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    							} }, null);
    							
                                sslsf = new OkCertSSLSocketFactory(sc.getSocketFactory(), enabledCiphers, enabledProtocols);
                                // The options are saved together with the factory, so later calls
                                // compare against what this factory was built with.
                                HttpClient.enabledCiphers = enabledCiphers;
                                HttpClient.enabledProtocols = enabledProtocols;
                                HttpClient.sslCertChk = sslCertChk;
    						}catch(Exception e) {
    						    // The original cause survives only as stack-trace text inside the
    						    // message.
    						    throw new Exception("Https Set SocketFactory Error " + ExceptionUtil.getStackTrace(e));
    						}
                		}
            		}
            	}
            	
                URLStreamHandler handler = null;
                // handlerOpt loads a named https handler class by reflection. Any other value,
                // including null, passes a null handler, so the URL uses the default handler for
                // its protocol.
                if("ibm".equals(handlerOpt)) {
                    handler = (URLStreamHandler)Class.forName("com.ibm.net.ssl.www2.protocol.https.Handler").newInstance();
                }else if("sun".equals(handlerOpt)) {
                    handler = (URLStreamHandler)Class.forName("sun.net.www.protocol.https.Handler").newInstance();
                }
                
                url = new URL(null, endPointUrl, handler);
                HttpsURLConnection httpsCon;
            	if(proxy == null) {
            		httpsCon = (HttpsURLConnection)url.openConnection();
            	}else {
            		if(auth != null) {
            			// Authenticator.setDefault is JVM-wide, so this Authenticator stays in
            			// force for later connections anywhere in the process.
            			Authenticator.setDefault(auth);
                        }
            		httpsCon = (HttpsURLConnection)url.openConnection(proxy);
                    }
            	// Installs the shared static factory, so its cipher and protocol limits apply to
            	// this connection.
            	httpsCon.setSSLSocketFactory(sslsf);
            	if(!sslCertChk) {
            		// Without the check any host name is accepted too.
            		httpsCon.setHostnameVerifier(new HostnameVerifier() {
            			public boolean verify(String hostname, SSLSession session) { return true; }
            		});
            	}
            	con = httpsCon;
        }else {
        	url = new URL(endPointUrl);
        	if(proxy == null) {
        		con = (HttpURLConnection)url.openConnection();
        	}else {
        		if(auth != null) {
        			Authenticator.setDefault(auth);
                    }
        		con = (HttpURLConnection)url.openConnection(proxy);
                }
            }
            
            con.setConnectTimeout(connectTmout);
            con.setReadTimeout(readTmout);
            con.setRequestMethod(this.method);
            // This is set before the custom headers, so a Content-Type entry in httpHeaders
            // replaces it.
            con.setRequestProperty("Content-Type", "text/html");
            
            if(httpHeaders != null) {
                for(String key : httpHeaders.keySet()) {
                    con.setRequestProperty(key, httpHeaders.get(key));
                }
            }
            
            con.setDoOutput(this.doOutput);
            
            // The body is encoded with the platform default charset. A null requestMessage fails
            // here, and the error is wrapped below.
            if(this.doOutput) {
                os = con.getOutputStream();
                os.write(requestMessage.getBytes());
                os.flush();
            }
            
            is = con.getInputStream(); //예외처리 하면 IOException으로 에러 내용 확인 가능
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
            // Reads one byte at a time until the end of the stream. toString later decodes the
            // bytes with the platform default charset.
            for(int ch = is.read(); ch != -1; ch = is.read()){
                baos.write(ch);
            }
            
            // An empty response body counts as an error rather than as an empty result.
            if(baos.size() <= 0){
                throw new Exception("Read data length is zero or minus");
            }
            
            return baos.toString();
            
        }catch(Exception e){
            // Every failure, including the empty-body one, is rewrapped, so the caller sees only
            // the stack trace as text.
            throw new Exception(ExceptionUtil.getStackTrace(e));
        }finally{
            //Close
            if(is != null){
                // An exception thrown from this finally block replaces the returned body or any
                // exception already being thrown.
                try{
                    is.close();
                }catch(IOException e){
                    throw new Exception(ExceptionUtil.getStackTrace(e));
                }
            }
            if(os != null){
                try{
                    os.close();
                }catch(IOException e){
                    throw new Exception(ExceptionUtil.getStackTrace(e));
                }
            }
            if(con != null){
                con.disconnect();
            }
        }
    }

}
