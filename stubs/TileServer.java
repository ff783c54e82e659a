/*
 * Stand-in for the tile hosts that the tile providers name (OpenStreetMap, Thunderforest, Stamen, Google,
 * Yandex, 2GIS, Bing), which these machines can't reach. A small HTTP server on 127.0.0.1, reached through
 * the JVM's proxy settings, so the providers' own URLs come to it unchanged. It draws each requested tile
 * with its z/x/y on it, sends an ETag and an Expires header a day ahead, answers 304 to a matching
 * If-None-Match, and gives the Yandex traffic timestamp from the clock.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class TileServer {
	private static final Pattern PATH_ZXY = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)\\.png$");
	private static final Pattern QUADKEY = Pattern.compile("/tiles/a([0-3]+)\\.jpeg");
	private static TileServer inst;

	/** every URL asked for, in order */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;

	/** Starts the server once and sends the JVM's HTTP requests to it */
	public static synchronized TileServer startAsProxy() throws IOException {
		if (inst == null)
			inst = new TileServer();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + inst.server.getAddress().getPort());
		return inst;
	}

	private TileServer() throws IOException {
		System.setProperty("java.awt.headless", "true");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	private void handle(HttpExchange ex) throws IOException {
		String url = ex.getRequestURI().toString();
		requests.add(url);
		try {
			if (url.contains("/services/traffic-info/")) {
				byte[] json = ("{\"timestamp\":" + System.currentTimeMillis() / 1000 + ",\"region\":0}").getBytes("UTF-8");
				send(ex, 200, "application/json", json);
				return;
			}
			int[] zxy = tileOf(url);
			if (zxy == null) {
				send(ex, 404, "text/plain", "not a tile".getBytes("UTF-8"));
				return;
			}
			String etag = "\"" + zxy[0] + "-" + zxy[1] + "-" + zxy[2] + "\"";
			ex.getResponseHeaders().set("ETag", etag);
			SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			ex.getResponseHeaders().set("Expires", df.format(new Date(System.currentTimeMillis() + 24 * 3600 * 1000L)));
			// Only an If-None-Match exactly equal to the ETag gets 304; a list of tags or a weak
			// tag gets the full tile.
			if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
				ex.sendResponseHeaders(304, -1);
				ex.close();
				return;
			}
			// Always a PNG, even for quadkey URLs asking for .jpeg, where Bing's own tile servers
			// send JPEG.
			send(ex, 200, "image/png", draw(zxy[0], zxy[1], zxy[2]));
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", e.toString().getBytes("UTF-8"));
		}
	}

	/** z, x, y of the tile that the URL asks for, or null */
	private static int[] tileOf(String url) {
		Matcher m = PATH_ZXY.matcher(url);
		if (m.find())
			return new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)) };
		m = QUADKEY.matcher(url);
		if (m.find()) {
			String key = m.group(1);
			int x = 0, y = 0;
			for (char c : key.toCharArray()) {
				x = x * 2 + ((c - '0') & 1);
				y = y * 2 + ((c - '0') >> 1);
			}
			return new int[] { key.length(), x, y };
		}
		String z = param(url, "z"), x = param(url, "x"), y = param(url, "y");
		if (z == null || x == null || y == null)
			return null;
		return new int[] { Integer.parseInt(z), Integer.parseInt(x), Integer.parseInt(y) };
	}

	private static String param(String url, String name) {
		Matcher m = Pattern.compile("[?&/]" + name + "=(\\d+)").matcher(url);
		return m.find() ? m.group(1) : null;
	}

	private static byte[] draw(int z, int x, int y) throws IOException {
		BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(Color.HSBtoRGB(((x * 7 + y * 13) % 36) / 36f, 0.15f, 0.95f)));
		g.fillRect(0, 0, 256, 256);
		g.setColor(Color.DARK_GRAY);
		g.drawRect(0, 0, 255, 255);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
		g.drawString(z + "/" + x + "/" + y, 20, 128);
		g.dispose();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		return bos.toByteArray();
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
