/*
 * Wraps another SSLSocketFactory so that every socket it creates gets the configured cipher suites
 * and protocols before it is returned. HttpClient builds it from an SSLContext and installs it on
 * its HTTPS connections. A null array leaves the delegate's own defaults in place for that
 * setting.
 */
package kcb.module.v3.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class OkCertSSLSocketFactory extends SSLSocketFactory {

    /**
     * The delegate factory. Every createSocket call casts its result to SSLSocket, so the delegate
     * must produce SSL sockets.
     */
    SSLSocketFactory sslsf;
    String[] enabledCiphers;
    String[] enabledProtocols;

    /**
     * The arrays are stored by reference, not copied.
     */
    OkCertSSLSocketFactory(SSLSocketFactory sslsf, String[] ciphers, String[] protocols) {
        this.sslsf = sslsf;
        this.enabledCiphers = ciphers;
        this.enabledProtocols = protocols;
    }

    /**
     * Returns an unconnected socket for the caller to connect later. Suite or protocol names that
     * JSSE does not support make the setters throw IllegalArgumentException.
     */
    public Socket createSocket() throws IOException {
        SSLSocket sc = (SSLSocket)sslsf.createSocket();

        if(this.enabledCiphers != null) {
        	sc.setEnabledCipherSuites(this.enabledCiphers);
        }
        
        if(this.enabledProtocols != null) {
        	sc.setEnabledProtocols(this.enabledProtocols);
        }
        
        return sc;
    }
    
    /**
     * Returns the delegate's default list only when ciphers were configured; otherwise it returns
     * null.
     */
    public String[] getDefaultCipherSuites() {
        if(this.enabledCiphers != null) {
        	return sslsf.getDefaultCipherSuites();
        }
        return null;
    }

    /**
     * Follows the same rule as getDefaultCipherSuites.
     */
    public String[] getSupportedCipherSuites() {
    	if(this.enabledCiphers != null) {
    		return sslsf.getSupportedCipherSuites();
    	}
        return null;
    }

    /**
     * Layers TLS over a socket that is already connected, as when tunnelling through a proxy.
     * autoClose decides whether closing the TLS socket also closes the underlying one.
     */
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket sc = (SSLSocket)sslsf.createSocket(socket, host, port, autoClose);
        if(this.enabledCiphers != null) {
        	sc.setEnabledCipherSuites(this.enabledCiphers);
        }
        if(this.enabledProtocols != null) {
        	sc.setEnabledProtocols(this.enabledProtocols);
        }
        return sc;
    }

    /**
     * This overload and the ones below connect at once, to a host name or an address, then apply
     * the same limits.
     */
    public Socket createSocket(String host, int port) throws IOException {
        SSLSocket sc = (SSLSocket)sslsf.createSocket(host, port);
        if(this.enabledCiphers != null) {
        	sc.setEnabledCipherSuites(this.enabledCiphers);
        }
        if(this.enabledProtocols != null) {
        	sc.setEnabledProtocols(this.enabledProtocols);
        }
        return sc;
    }

    public Socket createSocket(InetAddress host, int port) throws IOException {
        SSLSocket sc = (SSLSocket)sslsf.createSocket(host, port);
        if(this.enabledCiphers != null) {
        	sc.setEnabledCipherSuites(this.enabledCiphers);
        }
        if(this.enabledProtocols != null) {
        	sc.setEnabledProtocols(this.enabledProtocols);
        }
        return sc;
    }

    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
       SSLSocket sc = (SSLSocket)sslsf.createSocket(host, port, localHost, localPort);
        if(this.enabledCiphers != null) {
        	sc.setEnabledCipherSuites(this.enabledCiphers);
        }
        if(this.enabledProtocols != null) {
        	sc.setEnabledProtocols(this.enabledProtocols);
        }
        return sc;
    }

    /**
     * The local address and port fix the source end of the connection; port 0 lets the system
     * choose.
     */
    public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
        SSLSocket sc = (SSLSocket)sslsf.createSocket(host, port, localHost, localPort);
        if(this.enabledCiphers != null) {
        	sc.setEnabledCipherSuites(this.enabledCiphers);
        }
        if(this.enabledProtocols != null) {
        	sc.setEnabledProtocols(this.enabledProtocols);
        }
        return sc;
    }
    
}
