/*
 * Stand-in for the shop's payment server, the paymentURL of the nrc:// links that the NRC site
 * stand-in (NrcSite) hands out: http://s.service.example/pay/approve.do. A payment request must
 * name an order the site handed out (clientKeys) with that order's supply and tax and their total,
 * and carry the card's track 2 data (number=YYMM...): an unknown order or other amounts, a card
 * number failing the Luhn check or a card past its expiry month is declined with a message. The
 * answer is the JSON that PayIntro reads: {"result":"success"|"fail","message":...}. The
 * parameters of approved requests are kept.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaymentServer implements HttpHandler {

	private static final Pattern TRACK2 = Pattern.compile("(\\d{13,19})=(\\d{2})(\\d{2})");

	/** The parameters of each approved payment, oldest first. */
	public static final List<Map<String, String>> approved = Collections.synchronizedList(new ArrayList<>());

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
		Map<String, String> order = NrcSite.order(String.valueOf(p.get("clientKeys")));
		if (order == null || supply != Long.parseLong(order.get("orderSupply")) || tax != Long.parseLong(order.get("orderTax"))) {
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
