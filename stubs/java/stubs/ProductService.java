/*
 * Serves /image/N.png as a 64-by-64 PNG in the product's Color. Other requests are answered by
 * matching the body's first pk key (serialNumber, ProductNumber or ProductName, case-insensitive)
 * in products.json, which is reread on every call, and the reply is a one-element array of the
 * product's fields plus image and support links. No match gives an empty array, or a -N/A- entry
 * for a serial.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Stand-in for product identification (POST /pds) and the product images (GET /image/N.png),
 * answering from stubs/data/products.json.
 */
class ProductService implements HttpHandler {
	private final StubServer stub;

	ProductService(StubServer stub) {
		this.stub = stub;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		JsonArray products = JsonParser.parseString(StubServer.readData("products.json")).getAsJsonArray();
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/image/")) {
			JsonObject product = find(products, "ProductNumber", path.substring(7).replace(".png", ""));
			if (product == null) {
				StubServer.reply(exchange, 404, "text/plain", new byte[0]);
				return;
			}
			BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			Color color = Color.decode("#" + product.get("Color").getAsString());
			for (int x = 0; x < 64; x++)
				for (int y = 0; y < 64; y++)
					image.setRGB(x, y, color.getRGB());
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			StubServer.reply(exchange, 200, "image/png", png.toByteArray());
			return;
		}
		JsonObject request = JsonParser.parseString(StubServer.readBody(exchange)).getAsJsonObject();
		String lc = request.get("lc").getAsString();
		String cc = request.get("cc").getAsString();
		JsonObject key = request.getAsJsonArray("pk").get(0).getAsJsonObject();
		JsonArray answer = new JsonArray();
		JsonObject product = null;
		if (key.has("serialNumber")) {
			String serial = key.get("serialNumber").getAsString();
			product = find(products, "SerialNumber", serial);
			if (product == null) {
				// A serial that is not on record is answered as the service does: no product number.
				JsonObject unknown = new JsonObject();
				unknown.addProperty("SerialNumber", serial);
				unknown.addProperty("ProductNumber", "-N/A-");
				answer.add(unknown);
			}
		} else if (key.has("ProductNumber")) {
			product = find(products, "ProductNumber", key.get("ProductNumber").getAsString());
		} else if (key.has("ProductName")) {
			product = find(products, "ProductName", key.get("ProductName").getAsString());
		}
		if (product != null) {
			JsonObject info = new JsonObject();
			for (String field : new String[] { "ProductName", "ProductNumber", "ProductNameOid", "ProductLineCode", "SerialNumber" })
				info.add(field, product.get(field));
			if (!key.has("serialNumber"))
				info.remove("SerialNumber");
			info.addProperty("LgImgUri", stub.url("/image/" + product.get("ProductNumber").getAsString() + ".png"));
			JsonObject link = new JsonObject();
			link.addProperty("Text", product.get("ProductName").getAsString() + " support");
			link.addProperty("Uri", stub.url("/support?h_lang=" + lc + "&h_cc=" + cc + "&pn=" + product.get("ProductNumber").getAsString()));
			info.add("SupportLink", link);
			answer.add(info);
		}
		StubServer.replyJson(exchange, answer.toString());
	}

	private static JsonObject find(JsonArray products, String field, String value) {
		for (JsonElement element : products) {
			JsonObject product = element.getAsJsonObject();
			if (product.has(field) && product.get(field).getAsString().equalsIgnoreCase(value))
				return product;
		}
		return null;
	}
}
