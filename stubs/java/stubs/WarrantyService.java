package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Stand-in for the warranty service (POST /warranty/GetOSResponse).
 */
class WarrantyService implements HttpHandler {
	private final StubServer stub;

	WarrantyService(StubServer stub) {
		this.stub = stub;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		StubServer.reply(exchange, 404, "text/plain", new byte[0]);
	}
}
