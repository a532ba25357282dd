package example.scores;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the game's score server https://scores.example/score.php, on 127.0.0.1:443.
 * POST /score.php keeps the form (georgia = score, timerecord, v) in memory under a fresh token
 * and answers 200 with that token as the whole body; a georgia that is not a number gets 400.
 * Its key store, a self-signed certificate for scores.example, was made once with
 * keytool -genkeypair -alias scores -keyalg RSA -keysize 2048 -validity 36500 -dname CN=scores.example
 *   -ext SAN=dns:scores.example -keystore stubs/scores.p12 -storetype PKCS12 -storepass tapsum
 */
public class ScoreServer {
	/** Received forms by the token given for each. */
	public final Map<String, Map<String, String>> scores = new ConcurrentHashMap<String, Map<String, String>>();

	private final HttpsServer server;

	public ScoreServer(String keyStore) throws Exception {
		char[] password = "tapsum".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/score.php", this::score);
		server.start();
	}

	private void score(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		int status = 200;
		String answer = UUID.randomUUID().toString();
		try {
			Integer.parseInt(form.get("georgia"));
			scores.put(answer, form);
		} catch (NumberFormatException e) {
			status = 400;
			answer = "georgia is not a number";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		new ScoreServer(args.length > 0 ? args[0] : "stubs/scores.p12");
		System.out.println("score server on https://127.0.0.1:443/score.php");
	}
}
