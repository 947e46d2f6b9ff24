/*
 * Answers every proxied request from one loopback HttpServer, choosing the reply by the host and
 * path of the absolute request URI. The licence host gets a fixed refusal, and the update path
 * gets a DES-encrypted answer. "/" gets the channel list, /index/<channel> gets a generated
 * seven-day date index, and any other path gets the file of that name in the data folder. An
 * IOException or RuntimeException while building a reply, such as a missing file or no data
 * parameter, becomes a 404. Port 0 lets the system choose, and main prints the chosen port.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Stand-in for the vendor's servers: the guide (channel list, date indexes, schedules,
 * playlists), the update server and the licence server, on one port of this machine. The app's
 * URLs stay as written; the JVM's http.proxyHost/http.proxyPort send them here, and the host is
 * read from the absolute request URI. Data comes from the files in the data folder.
 *
 * Run alone: java stubs/server/VendorServer.java [port] [data folder]
 */
public class VendorServer {

	private static final String GUIDE = "http://stream.provider.example";
	private static final String UPKEY = "SECRET02";
	private static final String DOWNKEY = "SECRET03";

	private final HttpServer server;
	private final Path data;

	public VendorServer(int port, Path data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		VendorServer server = new VendorServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				Paths.get(args.length > 1 ? args[1] : "stubs/data"));
		System.out.println("VendorServer listening on port " + server.port());
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = String.valueOf(uri.getHost());
		String path = uri.getPath();
		byte[] body;
		try {
			if (host.equals("mng.vendor.example")) {
				// The licence server refuses every device.
				body = "-1".getBytes(StandardCharsets.UTF_8);
			} else if (host.equals("stat.tvupdate.example") && path.equals("/index.php/update/app")) {
				body = update(query(uri.getRawQuery(), "data")).getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/")) {
				body = Files.readAllBytes(data.resolve("channels.xml"));
			} else if (path.startsWith("/index/")) {
				body = dateIndex(path.substring("/index/".length())).getBytes(StandardCharsets.UTF_8);
			} else {
				body = Files.readAllBytes(data.resolve(path.substring(1)));
			}
		} catch (IOException | RuntimeException e) {
			System.out.println("VendorServer: " + uri + " not served: " + e);
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Today and the six days before, each pointing at the channel's schedule. */
	private String dateIndex(String channel) throws IOException {
		if (!Files.isRegularFile(data.resolve("schedule/" + channel + ".xml"))) {
			throw new IOException("no schedule for " + channel);
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<list>\n");
		for (int i = 0; i < 7; i++) {
			String day = LocalDate.now().minusDays(i).format(DateTimeFormatter.ofPattern("yyyy/M/d"));
			xml.append("<m label=\"").append(day).append("\" list_src=\"").append(GUIDE)
					.append("/schedule/").append(channel).append(".xml\"/>\n");
		}
		return xml.append("</list>\n").toString();
	}

	/** The release in release.properties when it is newer than the asking app's; else "". */
	private String update(String param) throws IOException {
		String request = crypt(Cipher.DECRYPT_MODE, param, UPKEY);
		Properties release = new Properties();
		try (InputStream in = Files.newInputStream(data.resolve("release.properties"))) {
			release.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
		}
		if (!release.getProperty("pkg").equals(field(request, "pkg"))
				|| !newer(release.getProperty("verName"), field(request, "ver"))) {
			return "";
		}
		String json = "{\"url\":\"" + escape(release.getProperty("url")) + "\",\"verName\":\""
				+ escape(release.getProperty("verName")) + "\",\"remark\":\""
				+ escape(release.getProperty("remark")) + "\"}";
		return crypt(Cipher.ENCRYPT_MODE, json, DOWNKEY);
	}

	private static boolean newer(String release, String installed) {
		String[] a = release.split("\\."), b = installed.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
			if (x != y) {
				return x > y;
			}
		}
		return false;
	}

	private static String query(String rawQuery, String name) {
		for (String pair : String.valueOf(rawQuery).split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		throw new IllegalArgumentException("no " + name + " parameter");
	}

	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1) : "";
	}

	private static String escape(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/** DES with the 8-byte key, as Base64 text without line breaks: the protocol's encoding. */
	private static String crypt(int mode, String text, String key) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(mode, SecretKeyFactory.getInstance("DES")
					.generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
			if (mode == Cipher.ENCRYPT_MODE) {
				return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
			}
			return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

}
