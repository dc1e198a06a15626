/*
 * Stand-in for the image server of image pushes (the push's notiImg URL): answers any path with a
 * small solid-colour PNG (made with ImageIO), which PushReceiver loads through Volley's ImageLoader.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class PushImage implements HttpHandler {

	public static final int WIDTH = 64;
	public static final int HEIGHT = 32;

	@Override
	public void handle(HttpExchange ex) throws IOException {
		BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x33, 0x66, 0x99));
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		byte[] bytes = png.toByteArray();
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
