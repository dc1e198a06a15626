/*
 * Stand-in for the shop's payment server, the paymentURL that the shop's nrc:// link names
 * (http://s.service.example/pay/approve.do). The shop signs each order: its clientKeys is the order
 * number and a signature of the order's supply and tax (clientKeys(...), link(...) make them as the
 * shop does). A payment request must carry that key with the same supply and tax, their total, and
 * the card's track 2 data (number=YYMM...): a forged key or changed amounts, a card number failing
 * the Luhn check or a card past its expiry month is declined with a message. The answer is the
 * JSON that PayIntro reads: {"result":"success"|"fail","message":...}. Approved requests are kept.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaymentServer implements HttpHandler {

	public static final String URL = "http://s.service.example/pay/approve.do";
	public static final String RETURN_URL = "http://s.service.example/pay/result.do";

	private static final String SECRET = "stand-in-shop";
	private static final Pattern TRACK2 = Pattern.compile("(\\d{13,19})=(\\d{2})(\\d{2})");

	/** The parameters of each approved payment, oldest first. */
	public static final List<Map<String, String>> approved = Collections.synchronizedList(new ArrayList<>());

	/** The shop's key for an order: its number and the signature of its amounts. */
	public static String clientKeys(String orderNo, long supply, long tax) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256")
					.digest((SECRET + "|" + orderNo + "|" + supply + "|" + tax).getBytes(StandardCharsets.UTF_8));
			StringBuilder sig = new StringBuilder();
			for (int i = 0; i < 6; i++) {
				sig.append(String.format("%02x", d[i]));
			}
			return orderNo + "." + sig;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The nrc:// payment link the shop's page carries for an order. */
	public static String link(String orderNo, String orderName, long supply, long tax, int paymentType, String session) {
		return "nrc://pay?clientKeys=" + clientKeys(orderNo, supply, tax) + "&paymentType=" + paymentType
				+ "&paymentURL=" + enc(URL) + "&returnURL=" + enc(RETURN_URL) + "&optionInfo=" + enc("jsessionid:" + session)
				+ "&orderName=" + enc(orderName) + "&orderSupply=" + supply + "&orderTax=" + tax;
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = StandInServer.params(ex);
		String message = decline(p);
		if (message == null) {
			approved.add(p);
		}
		StandInServer.reply(ex, 200, "application/json", "{\"result\":\"" + (message == null ? "success" : "fail")
				+ "\",\"message\":\"" + (message == null ? "승인되었습니다." : message) + "\"}");
	}

	/** Why the payment is declined, or null to approve it. */
	private static String decline(Map<String, String> p) {
		long supply;
		long tax;
		long total;
		try {
			supply = new BigDecimal(p.get("orderSupply")).longValueExact();
			tax = new BigDecimal(p.get("orderTax")).longValueExact();
			total = new BigDecimal(p.get("totalAmount")).longValueExact();
		} catch (RuntimeException e) {
			return "결제금액이 올바르지 않습니다.";
		}
		String keys = String.valueOf(p.get("clientKeys"));
		int dot = keys.lastIndexOf('.');
		if (dot < 0 || !keys.equals(clientKeys(keys.substring(0, dot), supply, tax))) {
			return "주문정보가 일치하지 않습니다.";
		}
		if (total != supply + tax) {
			return "결제금액이 주문금액과 다릅니다.";
		}
		Matcher card = TRACK2.matcher(String.valueOf(p.get("cardData")));
		if (!card.find()) {
			return "카드정보를 읽을 수 없습니다.";
		}
		if (!luhn(card.group(1))) {
			return "유효하지 않은 카드번호입니다.";
		}
		int month = Integer.parseInt(card.group(3));
		if (month < 1 || month > 12
				|| YearMonth.of(2000 + Integer.parseInt(card.group(2)), month).isBefore(YearMonth.now())) {
			return "유효기간이 지난 카드입니다.";
		}
		return null;
	}

	private static boolean luhn(String number) {
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int d = number.charAt(number.length() - 1 - i) - '0';
			if (i % 2 == 1) {
				d = d * 2 > 9 ? d * 2 - 9 : d * 2;
			}
			sum += d;
		}
		return sum % 10 == 0;
	}
}
