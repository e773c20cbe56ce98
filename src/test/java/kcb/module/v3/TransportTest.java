package kcb.module.v3;

import static kcb.module.v3.OkCertTest.PARAM;
import static kcb.module.v3.OkCertTest.assertCode;
import static kcb.module.v3.OkCertTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ServerSocket;
import java.util.Collections;

import javax.net.ssl.SSLSession;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import kcb.module.v3.net.HttpClient;
import stub.StandInServer;

public class TransportTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandIn.start();
	}

	@Test
	public void httpsNeedsTheCertificateCheckOffForAnUntrustedServer() throws Exception {
		String license = StandIn.license("04", StandIn.https);
		OkCert ok = new OkCert();
		ok.setSslCertChk(false);
		assertEquals("0000", call(ok, "04", license, PARAM).getString("RSLT_CD"));
		assertCode("50", () -> call(new OkCert(), "04", license, PARAM));
	}

	@Test
	public void sslProtocolsAndCiphersAreApplied() throws Exception {
		String license = StandIn.license("01", StandIn.https);
		OkCert ok = new OkCert();
		ok.setSslCertChk(false);
		try {
			ok.setSslProtocols(new String[] {"TLSv1.2"});
			ok.setSslCiphers(new String[] {"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"});
			call(ok, "01", license, PARAM);
			// StandIn.last holds the exchange of the latest request. It is an HttpsExchange
			// because the license points at the https server.
			SSLSession session = ((HttpsExchange) StandIn.last).getSSLSession();
			assertEquals("TLSv1.2", session.getProtocol());
			assertEquals("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", session.getCipherSuite());
			ok.setSslCiphers(new String[] {"TLS_NO_SUCH_SUITE"});
			// No handshake can agree on an unknown suite, so the call fails with 50.
			assertCode("50", () -> call(ok, "01", license, PARAM));
		} finally {
			// The protocols and ciphers are reset in the finally block, whatever the outcome.
			ok.setSslProtocols(null);
			ok.setSslCiphers(null);
		}
	}

	@Test
	public void sunHandlerWorksOverHttps() throws Exception {
		OkCert ok = new OkCert();
		ok.setSslCertChk(false);
		ok.setHandlerOpt("sun");
		assertEquals("0000", call(ok, "02", StandIn.license("02", StandIn.https), PARAM).getString("RSLT_CD"));
	}

	@Test
	public void proxyWithAndWithoutBasicCredentials() throws Exception {
		String license = StandIn.license("01", StandIn.http);
		// Clearing the default Authenticator means that one left over from another test cannot
		// answer the proxy's 407.
		Authenticator.setDefault(null);
		OkCert ok = new OkCert();
		LoopbackProxy open = new LoopbackProxy(null, null);
		ok.setProxy("localhost", open.server.getLocalPort());
		call(ok, "01", license, PARAM);
		// The count is at least 2, not exactly 3, because the server key may already be held from
		// an earlier call.
		assertTrue(open.forwarded.get() >= 2);

		LoopbackProxy guarded = new LoopbackProxy("user", "secret");
		ok.setProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", guarded.server.getLocalPort())));
		// The guarded proxy answers 407 when no credentials are sent, and the call fails with 50.
		assertCode("50", () -> call(ok, "01", license, PARAM));
		ok.setAuthenticator("user", "secret");
		call(ok, "01", license, PARAM);
		assertTrue(guarded.forwarded.get() >= 2);

		LoopbackProxy guarded2 = new LoopbackProxy("other", "pass");
		ok.setProxy("localhost", guarded2.server.getLocalPort());
		// This overload takes an Authenticator object instead of a user and password.
		ok.setAuthenticator(new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication("other", "pass".toCharArray());
			}
		});
		call(ok, "01", license, PARAM);
		assertTrue(guarded2.forwarded.get() >= 2);
	}

	@Test
	public void httpHeadersReachTheServer() throws Exception {
		OkCert ok = new OkCert();
		ok.setHttpHeaders(Collections.singletonMap("X-Caller", "test"));
		call(ok, "01", StandIn.license("01", StandIn.http), PARAM);
		assertEquals("test", StandIn.last.getRequestHeaders().getFirst("X-Caller"));
	}

	@Test
	public void readTimeoutEndsACallThatGetsNoAnswer() throws Exception {
		// The socket is never accepted from. The system still completes connections into the
		// backlog, so the connect succeeds and then the read waits for an answer that never comes.
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			OkCert ok = new OkCert();
			ok.setConnectTimeout(1000);
			ok.setReadTimeout(500);
			String license = StandIn.license("01", "http://localhost:" + silent.getLocalPort() + "/");
			long start = System.currentTimeMillis();
			assertCode("50", () -> call(ok, "01", license, PARAM));
			long took = System.currentTimeMillis() - start;
			// 500 ms is the read timeout, and 5000 ms leaves room for JVM and scheduling delays.
			assertTrue(String.valueOf(took), took >= 500 && took < 5000);
		}
	}

	@Test
	public void httpClientPostsOrGets() throws Exception {
		// The handler answers with the request method, a colon and the body it received.
		String url = "http://localhost:" + StandInServer.serve(new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				InputStream in = exchange.getRequestBody();
				for (int b = in.read(); b != -1; b = in.read()) body.write(b);
				byte[] answer = (exchange.getRequestMethod() + ":" + body).getBytes();
				exchange.sendResponseHeaders(200, answer.length);
				exchange.getResponseBody().write(answer);
				exchange.close();
			}
		}, 0, null).getAddress().getPort() + "/";
		HttpClient http = new HttpClient();
		assertEquals("POST:message", http.request(url, "message", null, null, null, null, 1000, 1000, true, null));
		http.setMethod("GET");
		// With GET, "message" is not sent as a body, so the handler echoes an empty body.
		assertEquals("GET:", http.request(url, "message", null, null, null, null, 1000, 1000, true, null));
	}
}
