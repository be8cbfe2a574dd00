package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the case proxy (POST /sfdc, SfdcProxy/SfdcCaseCreate) that the call HP, call me and
 * chat screens post to. Each request creates a case with a new case number and Id, held with the
 * request's fields (firstName, lastName, description, phone and incomingChannel URL-decoded, as the
 * app encodes them). A call-back request (callBack "1") joins the call-back queue of its country
 * and language (stubs/data/workinghours.json, service "6"); its Estimated_Wait_Time is
 * MinutesPerCallBack for itself plus as many for each call-back still waiting in that queue.
 */
public class CaseService implements HttpHandler {
	private static final List<String> ENCODED = Arrays.asList("firstName", "lastName", "description", "phone", "incomingChannel");

	private final List<Map<String, String>> cases = new ArrayList<>();

	/** The cases created so far, oldest first: the request's fields plus CaseNumber and Id. */
	public synchronized List<Map<String, String>> cases() {
		List<Map<String, String>> copy = new ArrayList<>();
		for (Map<String, String> held : cases)
			copy.add(new LinkedHashMap<>(held));
		return copy;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		JsonObject request = JsonParser.parseString(StubServer.readBody(exchange)).getAsJsonObject();
		Map<String, String> held = new LinkedHashMap<>();
		for (Map.Entry<String, JsonElement> field : request.entrySet()) {
			String value = field.getValue().isJsonNull() ? null : field.getValue().getAsString();
			held.put(field.getKey(), value != null && ENCODED.contains(field.getKey()) ? URLDecoder.decode(value, "UTF-8") : value);
		}
		JsonObject answer = new JsonObject();
		synchronized (this) {
			held.put("CaseNumber", String.valueOf(4800120000L + cases.size() + 1));
			held.put("Id", String.format("5003X00000%08d", cases.size() + 1));
			if ("1".equals(held.get("callBack"))) {
				JsonObject data = JsonParser.parseString(StubServer.readData("workinghours.json")).getAsJsonObject();
				JsonObject centre = data.getAsJsonObject("Countries").getAsJsonObject(String.valueOf(held.get("country")).toUpperCase());
				String queue = centre == null ? "" : WorkingHoursService.language(centre.getAsJsonObject("Services").getAsJsonObject("6"),
						String.valueOf(held.get("language"))).get("queue").getAsString();
				long now = System.currentTimeMillis();
				int waiting = 0;
				for (Map<String, String> other : cases)
					if (queue.equals(other.get("queue")) && Long.parseLong(other.get("callAt")) > now)
						waiting++;
				int minutes = data.get("MinutesPerCallBack").getAsInt() * (waiting + 1);
				held.put("queue", queue);
				held.put("callAt", String.valueOf(now + minutes * 60000L));
				held.put("Estimated_Wait_Time", String.valueOf(minutes));
				answer.addProperty("Estimated_Wait_Time", String.valueOf(minutes));
			}
			cases.add(held);
		}
		answer.addProperty("CaseNumber", held.get("CaseNumber"));
		answer.addProperty("Id", held.get("Id"));
		answer.addProperty("ReturnMessage", "Success");
		StubServer.replyJson(exchange, answer.toString());
	}
}
