/*
 * Stand-in for the NRC web site that the app's WebView screens open: the NRC page
 * (m.service.example), the refill page (r.service.example) and the shop page (s.service.example).
 * Each page offers an order with nrc:// payment links (the fields StartUp reads; the payment
 * goes to /pay/approve.do and the result to /pay/result.do on s.service.example), each page load
 * making a new order key and session. m.service.example/memberJoinEvent.do?insGcmReg keeps the
 * GCM registration that GCMIntentService posts (deviceid, pcsno, regid, web_id; "scheme" says
 * whether it came over http or https) and answers "success", or "fail" when a field is missing.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class NrcSite implements HttpHandler {

	public static final String PAYMENT_URL = "http://s.service.example/pay/approve.do";
	public static final String RETURN_URL = "http://s.service.example/pay/result.do";
	private static final String[] REGISTRATION_FIELDS = { "deviceid", "pcsno", "regid", "web_id" };

	private static final Map<String, Map<String, String>> registrations = new LinkedHashMap<>();
	private static final Map<String, Map<String, String>> orders = new HashMap<>();
	private static final AtomicInteger sequence = new AtomicInteger();

	private final String title;
	private final String orderName;
	private final long supply;

	/** A page titled title that sells orderName for supply won (plus 10% VAT). */
	public NrcSite(String title, String orderName, long supply) {
		this.title = title;
		this.orderName = orderName;
		this.supply = supply;
	}

	/** The registration kept for a device id, or null. */
	public static synchronized Map<String, String> registration(String deviceid) {
		return registrations.get(deviceid);
	}

	/** The fields of the order a page handed out under clientKeys, or null. */
	public static synchronized Map<String, String> order(String clientKeys) {
		return orders.get(clientKeys);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.equals("/memberJoinEvent.do")) {
			register(ex);
		} else if (path.equals("/")) {
			page(ex);
		} else {
			StandInServer.reply(ex, 404, "text/html", "<html><body>not found</body></html>");
		}
	}

	private void register(HttpExchange ex) throws IOException {
		Map<String, String> p = StandInServer.params(ex);
		if (!p.containsKey("insGcmReg")) {
			StandInServer.reply(ex, 200, "text/plain", "fail");
			return;
		}
		Map<String, String> kept = new LinkedHashMap<>();
		for (String field : REGISTRATION_FIELDS) {
			String value = p.get(field);
			if (value == null || value.isEmpty()) {
				StandInServer.reply(ex, 200, "text/plain", "fail");
				return;
			}
			kept.put(field, value);
		}
		kept.put("scheme", ex instanceof HttpsExchange ? "https" : "http");
		synchronized (NrcSite.class) {
			registrations.put(kept.get("deviceid"), kept);
		}
		StandInServer.reply(ex, 200, "text/plain", "success");
	}

	private void page(HttpExchange ex) throws IOException {
		int n = sequence.incrementAndGet();
		String session = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		String clientKeys = "ORD" + n;
		long tax = supply / 10;
		Map<String, String> order = new LinkedHashMap<>();
		order.put("clientKeys", clientKeys);
		order.put("returnURL", RETURN_URL);
		order.put("optionInfo", "jsessionid:" + session);
		order.put("orderName", orderName);
		order.put("orderSupply", String.valueOf(supply));
		order.put("orderTax", String.valueOf(tax));
		synchronized (NrcSite.class) {
			orders.put(clientKeys, order);
		}
		ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
		StandInServer.reply(ex, 200, "text/html", "<html><head><meta charset=\"UTF-8\"><title>" + title
				+ "</title></head><body><h1>" + title + "</h1><p>" + orderName + " " + (supply + tax) + "원</p>"
				+ "<p><a href=\"" + link(order, "1") + "\">카드 결제</a></p>"
				+ "<p><a href=\"" + link(order, "2") + "\">카드 결제 (KICC 리더)</a></p></body></html>");
	}

	/** The nrc:// payment link of an order, HTML-escaped for an href. */
	private static String link(Map<String, String> order, String paymentType) {
		StringBuilder sb = new StringBuilder("nrc://pay?clientKeys=").append(enc(order.get("clientKeys")));
		sb.append("&paymentType=").append(paymentType);
		sb.append("&paymentURL=").append(enc(PAYMENT_URL));
		for (String field : new String[] { "returnURL", "optionInfo", "orderName", "orderSupply", "orderTax" }) {
			sb.append('&').append(field).append('=').append(enc(order.get(field)));
		}
		return sb.toString().replace("&", "&amp;");
	}

	private static String enc(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
