/*
 * Starts one HTTP server on the loopback address (port 0 lets the system pick) and routes each
 * path prefix to a handler that tests reach through the fields. url() and testModeSettings are
 * built from the port actually bound. The helpers reread data files on each request and send
 * replies, sending an empty body with length -1 so that no body follows.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the outside web services that the app calls (product identification and image,
 * warranty, contact centre, case proxy, metrics). One small HTTP server on 127.0.0.1 that answers
 * each call from the request and the data files in stubs/data/. Run it alone with
 * `mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.StubServer`
 * (port 8089, or the first argument); tests start it in-process with start(0).
 */
public class StubServer {
	public static final String DATA_DIR = "stubs/data";

	private final HttpServer server;
	final WarrantyService warranty = new WarrantyService();
	final ContactOptionsService contactOptions = new ContactOptionsService();
	public final WorkingHoursService workingHours = new WorkingHoursService();
	public final CaseService cases = new CaseService();
	public final MetricsService metrics = new MetricsService(this);

	private StubServer(HttpServer server) {
		this.server = server;
	}

	public static StubServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		StubServer stub = new StubServer(server);
		ProductService products = new ProductService(stub);
		server.createContext("/pds", products);
		server.createContext("/image/", products);
		server.createContext("/warranty/", stub.warranty);
		server.createContext("/ccls/GetContactOptions", stub.contactOptions);
		server.createContext("/ccls/GetWorkingHours", stub.workingHours);
		server.createContext("/sfdc", stub.cases);
		server.createContext("/tito/", stub.metrics);
		server.start();
		return stub;
	}

	public void stop() {
		server.stop(0);
	}

	/** The full URL of a path on this server. */
	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** The TestMode setting (testmode.properties) that points the app at this server. */
	public String testModeSettings() {
		return "testmode=true\n"
				+ "pid.url=" + url("/pds") + "\n"
				+ "warranty.url=" + url("/warranty/") + "\n"
				+ "ccls.url=" + url("/ccls/GetContactOptions") + "\n"
				+ "ccls.workinghours.url=" + url("/ccls/GetWorkingHours") + "\n"
				+ "sfdcproxy.url=" + url("/sfdc") + "\n";
	}

	static String readData(String name) throws IOException {
		return new String(Files.readAllBytes(new File(DATA_DIR, name).toPath()), StandardCharsets.UTF_8);
	}

	static String readBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			body.write(buffer, 0, n);
		return body.toString("UTF-8");
	}

	static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	static void replyJson(HttpExchange exchange, String json) throws IOException {
		reply(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws Exception {
		StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("Stub server on " + stub.url("/"));
		System.out.println("testmode.properties:\n" + stub.testModeSettings());
	}
}
