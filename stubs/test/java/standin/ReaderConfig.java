/*
 * Stand-in for the IC reader (ED-944) factor server svc.reader-config.example:
 * /ICMSR/icmsr_android.php?model=M answers the <factor> of model M from stubs/icmsr_android.xml
 * (404 for a model it doesn't know; factorScheme says whether the last one came over https);
 * /ICMSR/upload_icmsr_as.html keeps each report (model, androidver, tryRSampling) that
 * ICMsrFactorManager.setICMSRAS sends.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReaderConfig implements HttpHandler {

	/** The reports received, oldest first. */
	public static final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
	/** "https" or "http": how the last factor request came. */
	public static volatile String factorScheme;

	private static final Pattern FACTOR = Pattern.compile("<factor>.*?<model>(.*?)</model>.*?</factor>", Pattern.DOTALL);

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = StandInServer.params(ex);
		String path = ex.getRequestURI().getPath();
		if (path.equals("/ICMSR/upload_icmsr_as.html")) {
			reports.add(p);
			StandInServer.reply(ex, 200, "text/html", "OK");
			return;
		}
		if (path.equals("/ICMSR/icmsr_android.php")) {
			factorScheme = ex instanceof HttpsExchange ? "https" : "http";
			String data = new String(Files.readAllBytes(Paths.get("stubs/icmsr_android.xml")), StandardCharsets.UTF_8);
			Matcher m = FACTOR.matcher(data);
			while (m.find()) {
				if (m.group(1).trim().equals(p.get("model"))) {
					StandInServer.reply(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<factors>" + m.group() + "</factors>");
					return;
				}
			}
		}
		StandInServer.reply(ex, 404, "text/plain", "no factor");
	}
}
