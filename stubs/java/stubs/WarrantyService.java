/*
 * For /warranty/GetOSResponse (other paths 404), takes the first device in the body and picks from
 * warranty.json the first record with its serial. A later record with the same serial replaces it
 * only when its product number also matches. The reply wraps obligation XML built from that
 * record's obligations in JSON with an empty FaultItemList.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Stand-in for the warranty service (POST /warranty/GetOSResponse): finds the warranty record of
 * the request's device in stubs/data/warranty.json by serial number (the product number picks
 * between records of one serial) and answers {"Response": obligation XML, "FaultItemList": []}.
 * Each obligation comes as a header offer (its product type code: FR base warranty, HS... care
 * pack) and the obligation with its dates. A device with no record gets obligation XML that holds
 * no obligation, which the app reads as "no warranty found".
 */
class WarrantyService implements HttpHandler {
	@Override
	public void handle(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestURI().getPath().equals("/warranty/GetOSResponse")) {
			StubServer.reply(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		JsonObject device = JsonParser.parseString(StubServer.readBody(exchange)).getAsJsonObject()
				.getAsJsonArray("Devices").get(0).getAsJsonObject();
		String serial = device.has("SerialNumber") ? device.get("SerialNumber").getAsString() : "";
		String productNumber = device.has("ProductNumber") ? device.get("ProductNumber").getAsString() : "";
		JsonObject record = null;
		for (JsonElement element : JsonParser.parseString(StubServer.readData("warranty.json")).getAsJsonArray()) {
			JsonObject candidate = element.getAsJsonObject();
			if (candidate.get("SerialNumber").getAsString().equalsIgnoreCase(serial)
					&& (record == null || candidate.get("ProductNumber").getAsString().equalsIgnoreCase(productNumber)))
				record = candidate;
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><serviceObligationResponse>");
		if (record != null) {
			xml.append("<hpSerialNumber>").append(record.get("SerialNumber").getAsString()).append("</hpSerialNumber>")
					.append("<hpProductNumber>").append(record.get("ProductNumber").getAsString()).append("</hpProductNumber>");
			for (JsonElement element : record.getAsJsonArray("Obligations")) {
				JsonObject obligation = element.getAsJsonObject();
				String id = "<serviceObligationIdentifier>" + obligation.get("Id").getAsString() + "</serviceObligationIdentifier>";
				xml.append("<lnkServiceObligationHeaderOffer>").append(id)
						.append("<serviceProductTypeCode>").append(obligation.get("TypeCode").getAsString()).append("</serviceProductTypeCode>")
						.append("</lnkServiceObligationHeaderOffer>")
						.append("<lnkServiceObligations>").append(id)
						.append("<serviceObligationStartDate>").append(obligation.get("Start").getAsString()).append("</serviceObligationStartDate>")
						.append("<serviceObligationEndDate>").append(obligation.get("End").getAsString()).append("</serviceObligationEndDate>")
						.append("</lnkServiceObligations>");
			}
		}
		xml.append("</serviceObligationResponse>");
		JsonObject reply = new JsonObject();
		reply.addProperty("Response", xml.toString());
		reply.add("FaultItemList", new JsonArray());
		StubServer.replyJson(exchange, reply.toString());
	}
}
