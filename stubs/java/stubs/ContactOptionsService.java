package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Stand-in for the contact-centre options service (POST /ccls/GetContactOptions), answering from
 * stubs/data/contacts.json: the services, working hours and contact options of every country, and
 * the texts of each language. A request whose LastUpdate for its language is already the data's
 * LastUpdate gets noUpdateNeeded "True"; a language without texts gets empty Localizations. A body
 * with an errorCode is the app's error report, recorded. GET answers what was received so far:
 * {"queries": [...], "errorReports": [...]}.
 */
class ContactOptionsService implements HttpHandler {
	private final JsonObject received = new JsonObject();

	ContactOptionsService() {
		received.add("queries", new JsonArray());
		received.add("errorReports", new JsonArray());
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		if (exchange.getRequestMethod().equals("GET")) {
			synchronized (received) {
				StubServer.replyJson(exchange, received.toString());
			}
			return;
		}
		JsonObject request = JsonParser.parseString(StubServer.readBody(exchange)).getAsJsonObject();
		if (request.has("errorCode")) {
			synchronized (received) {
				received.getAsJsonArray("errorReports").add(request);
			}
			StubServer.replyJson(exchange, "{}");
			return;
		}
		synchronized (received) {
			received.getAsJsonArray("queries").add(request);
		}
		JsonObject data = JsonParser.parseString(StubServer.readData("contacts.json")).getAsJsonObject();
		String language = request.get("Language").getAsString();
		String lastUpdate = data.get("LastUpdate").getAsString();
		JsonObject answer = new JsonObject();
		answer.add("Sequence", data.get("Sequence"));
		answer.addProperty("LastUpdate", lastUpdate);
		if (lastUpdate.equals(sentLastUpdate(request, language))) {
			answer.addProperty("noUpdateNeeded", "True");
		} else {
			answer.addProperty("noUpdateNeeded", "False");
			answer.add("ContactOptions", data.get("ContactOptions"));
			answer.add("Services", data.get("Services"));
			JsonElement texts = data.getAsJsonObject("Localizations").get(language);
			answer.add("Localizations", texts == null ? new JsonArray() : texts);
			answer.add("Resources", new JsonArray());
			answer.add("WorkingHours", data.get("WorkingHours"));
		}
		StubServer.replyJson(exchange, answer.toString());
	}

	/** The LastUpdate the app holds for the language, from the request's Key/Value list. */
	private static String sentLastUpdate(JsonObject request, String language) {
		if (request.has("LastUpdate"))
			for (JsonElement entry : request.getAsJsonArray("LastUpdate"))
				if (entry.getAsJsonObject().get("Key").getAsString().equals("LastUpdate_" + language))
					return entry.getAsJsonObject().get("Value").getAsString();
		return null;
	}
}
