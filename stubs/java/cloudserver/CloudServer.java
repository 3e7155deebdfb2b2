/*
 * Stand-in for the cloud server that NaoCloudClient talks to, which cannot be had: a small HTTPS
 * server on the loopback address (the JDK's com.sun.net.httpserver), run in its own process.
 *
 *   java -cp target/classes cloudserver.CloudServer PORT KEYSTORE PASSWORD FILES STORE EMAIL:PASSWORD...
 *
 * PORT 0 takes a free port; the first line printed names the address. KEYSTORE is the PKCS12 key
 * that the build makes (target/cloud-server.p12, password "changeit"). The accounts check logons
 * and sign upload forms (the access key id is the e-mail, the password the secret).
 * It answers the requests the client makes, told apart by their fields:
 *   POST email, password                   logon: "success ..." or 401 "failure ..."
 *   POST key, acl, policy, signature,
 *        AWSAccessKeyId, file              signed upload: the file is stored under STORE/uploads/key
 *                                          when the signature is the base64 HMAC-SHA1 of the policy
 *   POST file (text)                       notice of an upload, stored in STORE/notice-N.properties
 *   POST deployment_session[feedbacks_*]   feedback, stored in STORE/feedback-N.properties
 *   POST with no body                      PDB generation request, STORE/generate-N.properties
 *   GET path                               the file at FILES/path (a folder lists its names), else
 *                                          "no pdb" for a PDB path or 404 with an html page
 */
package cloudserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import quasalix.common.util.MD5Utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CloudServer {

	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

	private final Path files;
	private final Path store;
	private final Map<String, String> accounts = new HashMap<String, String>();
	private int count;

	CloudServer(Path files, Path store) {
		this.files = files.toAbsolutePath().normalize();
		this.store = store.toAbsolutePath().normalize();
	}

	public static void main(String[] args) throws Exception {
		CloudServer server = new CloudServer(Paths.get(args[3]), Paths.get(args[4]));
		for (int i = 5; i < args.length; i++) {
			int colon = args[i].indexOf(':');
			server.accounts.put(args[i].substring(0, colon), args[i].substring(colon + 1));
		}
		Files.createDirectories(server.store);
		char[] password = args[2].toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args[1])) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", server::handle);
		https.start();
		System.out.println("CloudServer listening on https://127.0.0.1:" + https.getAddress().getPort() + "/");
		System.out.flush();
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if ("GET".equals(ex.getRequestMethod()))
				get(ex, path);
			else if ("POST".equals(ex.getRequestMethod()))
				post(ex, path, parts(ex));
			else
				reply(ex, 405, "failure: method not allowed");
		} catch (Exception e) {
			reply(ex, 500, "failure: " + e);
		} finally {
			ex.close();
		}
	}

	private void get(HttpExchange ex, String path) throws IOException {
		Path file = files.resolve(path.replaceFirst("^/+", "")).normalize();
		if (file.startsWith(files) && Files.isRegularFile(file)) {
			reply(ex, 200, Files.readAllBytes(file));
		} else if (file.startsWith(files) && Files.isDirectory(file)) {
			try (Stream<Path> list = Files.list(file)) {
				reply(ex, 200, list.map(p -> p.getFileName().toString()).sorted().collect(Collectors.joining("\n")));
			}
		} else if (path.toLowerCase().contains("pdb")) {
			reply(ex, 200, "no pdb " + file.getFileName());
		} else {
			reply(ex, 404, "<html><body><h1>404 Not Found</h1>" + path + "</body></html>");
		}
	}

	private void post(HttpExchange ex, String path, Map<String, byte[]> parts) throws Exception {
		if (parts.containsKey("email")) {
			String email = text(parts, "email");
			String password = accounts.get(email);
			if (password != null && password.equals(text(parts, "password")))
				reply(ex, 200, "success: logged on " + email);
			else
				reply(ex, 401, "failure: wrong e-mail or password");
		} else if (parts.containsKey("signature")) {
			upload(ex, parts);
		} else if (parts.containsKey("deployment_session[feedbacks_note]")) {
			record(ex, "feedback", path, parts);
		} else if (parts.containsKey("file")) {
			record(ex, "notice", path, parts);
		} else if (parts.isEmpty()) {
			record(ex, "generate", path, parts);
		} else {
			reply(ex, 400, "failure: unknown request " + parts.keySet());
		}
	}

	private void upload(HttpExchange ex, Map<String, byte[]> parts) throws Exception {
		String secret = accounts.get(text(parts, "AWSAccessKeyId"));
		String policy = text(parts, "policy");
		if (secret == null || !sign(secret, policy).equals(text(parts, "signature"))) {
			reply(ex, 403, "<Error><Code>SignatureDoesNotMatch</Code></Error>");
			return;
		}
		String key = text(parts, "key");
		Path target = store.resolve("uploads").resolve(key).normalize();
		if (key.isEmpty() || !target.startsWith(store.resolve("uploads"))) {
			reply(ex, 400, "<Error><Code>InvalidArgument</Code><Key>" + key + "</Key></Error>");
			return;
		}
		Files.createDirectories(target.getParent());
		Files.write(target, parts.get("file"));
		String md5 = MD5Utils.generateMD5Hash(parts.get("file"));
		reply(ex, 201, "<PostResponse><Key>" + key + "</Key><ETag>\"" + md5 + "\"</ETag></PostResponse>");
	}

	/** Base64 of the HMAC-SHA1 of the policy, keyed with the account's secret. */
	public static String sign(String secret, String policy) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		return Base64.getEncoder().encodeToString(mac.doFinal(policy.getBytes(StandardCharsets.UTF_8)));
	}

	/** Stores the request's path and fields as STORE/KIND-N.properties. */
	private void record(HttpExchange ex, String kind, String path, Map<String, byte[]> parts) throws IOException {
		Properties fields = new Properties();
		fields.setProperty("path", path);
		for (String name : parts.keySet())
			fields.setProperty(name, text(parts, name));
		Path file = store.resolve(kind + "-" + (++count) + ".properties");
		try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
			fields.store(out, null);
		}
		reply(ex, 200, "generate".equals(kind) ? "in queue: " + path : "success: " + kind + " stored");
	}

	private static String text(Map<String, byte[]> parts, String name) {
		byte[] value = parts.get(name);
		return value == null ? "" : new String(value, StandardCharsets.UTF_8);
	}

	/** Splits a multipart/form-data body into its parts by name. */
	private static Map<String, byte[]> parts(HttpExchange ex) throws IOException {
		Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int at = type == null ? -1 : type.indexOf("boundary=");
		if (body.length == 0 || at < 0)
			return parts;
		byte[] data = new byte[body.length + 2];
		data[0] = '\r';
		data[1] = '\n';
		System.arraycopy(body, 0, data, 2, body.length);
		byte[] delimiter = ("\r\n--" + type.substring(at + 9).split(";")[0].replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
		int pos = find(data, delimiter, 0);
		while (pos >= 0 && pos + delimiter.length + 1 < data.length && data[pos + delimiter.length] != '-') {
			int head = pos + delimiter.length + 2;
			int content = find(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head) + 4;
			int next = find(data, delimiter, content);
			Matcher m = NAME.matcher(new String(data, head, content - head, StandardCharsets.UTF_8));
			if (content < 4 || next < 0 || !m.find())
				break;
			byte[] value = new byte[next - content];
			System.arraycopy(data, content, value, 0, value.length);
			parts.put(m.group(1), value);
			pos = next;
		}
		return parts;
	}

	private static int find(byte[] data, byte[] what, int from) {
		outer:
		for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (data[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static void reply(HttpExchange ex, int status, String body) throws IOException {
		reply(ex, status, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
