/*
 * Stand-in for the MSR reader vendor's factor files (http://svc.msrvendor.example/MSR/1307/factor_*.xml,
 * read by KiccMsrFactorManager): factor_<maker>.xml holds the msrfactor entries of stubs/msrfactor.xml
 * whose model belongs to that maker (SH ss, LG lg, KM kt, IM sky, any other etc) and the "default" entry.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class MsrFactorFiles implements HttpHandler {

	private static final Map<String, String> MAKERS = Map.of("SH", "ss", "LG", "lg", "KM", "kt", "IM", "sky");
	private static final Pattern ENTRY = Pattern.compile("<msrfactor>.*?<modelcode>(.*?)</modelcode>.*?</msrfactor>", Pattern.DOTALL);

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().replaceFirst(".*/factor_(\\w+)\\.xml$", "$1");
		String data = new String(Files.readAllBytes(Path.of("stubs", "msrfactor.xml")), StandardCharsets.UTF_8);
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<msrfactors>\n");
		int found = 0;
		Matcher m = ENTRY.matcher(data);
		while (m.find()) {
			String model = m.group(1);
			String maker = model.length() < 2 ? "etc" : MAKERS.getOrDefault(model.substring(0, 2), "etc");
			if (model.equals("default") || maker.equals(name)) {
				out.append(m.group()).append('\n');
				found++;
			}
		}
		if (found == 0) {
			StandInServer.reply(ex, 404, "text/plain", "no factor file " + name);
			return;
		}
		StandInServer.reply(ex, 200, "text/xml", out.append("</msrfactors>\n").toString());
	}
}
