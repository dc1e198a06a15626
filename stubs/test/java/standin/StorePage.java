/*
 * Stand-in for the app store's details page that VersionCheck reads: it carries the version
 * in <dd itemprop="softwareVersion">. A test sets the version; null answers 404.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class StorePage implements HttpHandler {

	public static volatile String version = "1.0";

	@Override
	public void handle(HttpExchange ex) throws IOException {
		if (version == null) {
			StandInServer.reply(ex, 404, "text/html", "<html><body>not found</body></html>");
			return;
		}
		StandInServer.reply(ex, 200, "text/html", "<html><body><dl><dt>Current Version</dt>"
				+ "<dd itemprop=\"softwareVersion\"> " + version + " </dd></dl></body></html>");
	}
}
