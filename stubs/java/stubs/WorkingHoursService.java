/*
 * Looks up the body's Country (upper-cased) and ServiceType in workinghours.json and answers one
 * contact option, or none when either is absent; the option holds the chosen language's fields
 * except queue. openStatus moves the device's DateTime at its Offset into the centre's Zone and
 * tests it against the hours given by setHours, or else the file's Hours. An entry matches when
 * the month, the ISO weekday (Monday is 1) and HHMM all fall in its inclusive ranges, so 14:30
 * gives 1430, which is inside 0900-1700.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the contact-centre working hours service (POST /ccls/GetWorkingHours): for the
 * service type asked ("2" chat, "3" call HP, "6" call me), country and language, answers the
 * centre's fee, hours text, phones and chat queue from stubs/data/workinghours.json, with
 * openStatus computed from the device's DateTime and Offset against the centre's hours (grammar
 * "months,weekdays,HHMM-HHMM" entries separated by ";", in the centre's time zone).
 */
public class WorkingHoursService implements HttpHandler {
	private final Map<String, String> hours = new HashMap<>();

	/** Replaces the data file's hours of one country's service, e.g. ("US", "3", "1-12,1-5,0900-1700"). */
	public synchronized void setHours(String country, String serviceType, String hours) {
		this.hours.put(country + "/" + serviceType, hours);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		JsonObject request = JsonParser.parseString(StubServer.readBody(exchange)).getAsJsonObject();
		JsonObject data = JsonParser.parseString(StubServer.readData("workinghours.json")).getAsJsonObject();
		String country = text(request, "Country").toUpperCase();
		String serviceType = text(request, "ServiceType");
		JsonObject answer = new JsonObject();
		answer.add("Sequence", data.get("Sequence"));
		JsonArray options = new JsonArray();
		JsonObject centre = data.getAsJsonObject("Countries").getAsJsonObject(country);
		JsonObject service = centre == null ? null : centre.getAsJsonObject("Services").getAsJsonObject(serviceType);
		if (service != null) {
			JsonObject option = new JsonObject();
			option.addProperty("countryCd", country);
			option.addProperty("serviceType", serviceType);
			ZonedDateTime centreTime = deviceTime(text(request, "DateTime"), text(request, "Offset"))
					.atZoneSameInstant(ZoneId.of(centre.get("Zone").getAsString()));
			option.addProperty("openStatus", isOpen(hoursOf(country, serviceType, service), centreTime) ? "True" : "False");
			for (Map.Entry<String, JsonElement> field : language(service, text(request, "Language")).entrySet())
				if (!field.getKey().equals("queue"))
					option.add(field.getKey(), field.getValue());
			if (service.has("PhoneGroups"))
				option.add("PhoneGroups", service.get("PhoneGroups"));
			options.add(option);
		}
		answer.add("ContactOptions", options);
		StubServer.replyJson(exchange, answer.toString());
	}

	private synchronized String hoursOf(String country, String serviceType, JsonObject service) {
		String set = hours.get(country + "/" + serviceType);
		return set != null ? set : service.get("Hours").getAsString();
	}

	/** The entry of the language asked ("en-US" or "en"), else the centre's first language. */
	static JsonObject language(JsonObject service, String language) {
		String code = language.split("-")[0].toLowerCase();
		if (service.has(code))
			return service.getAsJsonObject(code);
		for (Map.Entry<String, JsonElement> field : service.entrySet())
			if (field.getKey().length() == 2)
				return field.getValue().getAsJsonObject();
		return new JsonObject();
	}

	/** The device's local time "yyyy-MM-dd'T'HH-mm" at its offset "+HHMM" / "-HHMM". */
	private static OffsetDateTime deviceTime(String dateTime, String offset) {
		LocalDateTime local = LocalDateTime.parse(dateTime, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm"));
		int sign = offset.startsWith("-") ? -1 : 1;
		String digits = offset.replaceAll("[^0-9]", "");
		return local.atOffset(ZoneOffset.ofHoursMinutes(sign * Integer.parseInt(digits.substring(0, 2)),
				sign * Integer.parseInt(digits.substring(2, 4))));
	}

	private static boolean isOpen(String hours, ZonedDateTime time) {
		for (String entry : hours.split(";")) {
			String[] fields = entry.trim().split(",");
			if (inRange(fields[0], time.getMonthValue()) && inRange(fields[1], time.getDayOfWeek().getValue())
					&& inRange(fields[2], time.getHour() * 100 + time.getMinute()))
				return true;
		}
		return false;
	}

	/** Space-separated tokens "N" or "A-B", inclusive. */
	private static boolean inRange(String field, int value) {
		for (String token : field.trim().split(" ")) {
			String[] ends = token.split("-");
			if (Integer.parseInt(ends[0]) <= value && value <= Integer.parseInt(ends[ends.length - 1]))
				return true;
		}
		return false;
	}

	private static String text(JsonObject request, String key) {
		return request.has(key) && !request.get(key).isJsonNull() ? request.get(key).getAsString() : "";
	}
}
