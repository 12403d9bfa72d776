// Stand-in for the launcher's update feed server, which can't be reached from here: an HTTPS server
// on loopback that serves the files of one folder under /client-updates/ and answers 404 to anything
// else. Its certificate, for localhost, is made at start with the JDK's keytool into the given
// keystore (password changeit), which the launcher takes as its trust store.
// Usage: java stubs/UpdateFeed.java <port> <folder> <keystore.p12>
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class UpdateFeed {
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		Path folder = Paths.get(args[1]).toAbsolutePath().normalize();
		Path keystore = Paths.get(args[2]).toAbsolutePath();
		char[] password = "changeit".toCharArray();
		// A new key each start, so none is ever committed.
		Files.deleteIfExists(keystore);
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "feed", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext",
				"san=dns:localhost", "-validity", "30", "-storetype", "PKCS12", "-keystore", keystore.toString(),
				"-storepass", new String(password)).inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IllegalStateException("keytool failed");
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keystore)) {
			store.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Files are read at each request, so a release published while it runs is served.
			Path file = folder.resolve(path.replaceFirst("^/client-updates/", "")).normalize();
			if (!path.startsWith("/client-updates/") || !file.startsWith(folder) || !Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.sendResponseHeaders(200, Files.size(file));
			try (OutputStream out = exchange.getResponseBody()) {
				Files.copy(file, out);
			}
		});
		server.start();
		System.out.println("Update feed serving " + folder + " at https://localhost:" + port + "/client-updates/");
	}
}
