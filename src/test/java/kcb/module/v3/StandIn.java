package kcb.module.v3;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import stub.StandInServer;

/**
 * One stand-in server for every test, since OkCert caches the server's RSA key JVM-wide; it knows the
 * sites V12340000001 to V12340000006, of algorithm types 01 to 06, over http and https, and counts the
 * requests it answers.
 */
final class StandIn {

	static final AtomicInteger requests = new AtomicInteger();
	static volatile HttpExchange last;
	static String http, https;
	private static File dir;

	static synchronized void start() throws Exception {
		if (http != null) return;
		dir = Files.createTempDirectory("stand-in").toFile();
		String[] licenses = new String[6];
		for (int i = 0; i < 6; i++) licenses[i] = license("0" + (i + 1), "http://localhost/");
		final StandInServer server = new StandInServer(licenses);
		HttpHandler counting = new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				requests.incrementAndGet();
				last = exchange;
				server.handle(exchange);
			}
		};
		http = "http://localhost:" + StandInServer.serve(counting, 0, null).getAddress().getPort() + "/";
		https = "https://localhost:" + StandInServer.serve(counting, 0, "stubs/localhost.p12").getAddress().getPort() + "/";
	}

	/** A license of site V123400000 + type, which the stand-in knows. */
	static String license(String type, String url) throws IOException {
		return license("V123400000" + type, "TEST", "IDS", type, url);
	}

	static String license(String cpCd, String target, String system, String type, String url) throws IOException {
		JSONObject lic = new JSONObject();
		lic.put("CP_CD", cpCd);
		lic.put("TARGET", target);
		lic.put("SYSTEM_NAME", system);
		lic.put("ALGORITHM_TYPE", type);
		lic.put("MASTER_KEY", Base64.encodeBase64String(Arrays.copyOf(cpCd.getBytes(), 16)));
		lic.put("URL", url);
		lic.put("BUILD_NO", "1");
		File file = File.createTempFile("license", ".json", dir);
		Files.write(file.toPath(), lic.toString().getBytes("UTF-8"));
		return file.getPath();
	}
}
