// Placeholders: plain pictures for the seed data of the stand-in replacement for the app's
// backend, which can't be had. One solid colour per kind of picture with one solid circle on it.
package backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

class Placeholders {

	private static final Map<String, byte[]> cache = new HashMap<String, byte[]>();

	/** kind is one of theme, food, cuisine, restaurant, photo, profile, banner. */
	static synchronized byte[] jpeg(String kind, boolean wide) {
		String key = kind + wide;
		byte[] bytes = cache.get(key);
		if (bytes == null) {
			bytes = draw(background(kind), wide ? 640 : 320, wide ? 360 : 320);
			cache.put(key, bytes);
		}
		return bytes;
	}

	private static Color background(String kind) {
		if ("theme".equals(kind)) return new Color(0xC0, 0x6A, 0x2B);
		if ("food".equals(kind)) return new Color(0x3F, 0x7A, 0x4A);
		if ("cuisine".equals(kind)) return new Color(0x6A, 0x4C, 0x93);
		if ("restaurant".equals(kind)) return new Color(0x2F, 0x5D, 0x8A);
		if ("photo".equals(kind)) return new Color(0x1F, 0x7A, 0x72);
		if ("profile".equals(kind)) return new Color(0x75, 0x75, 0x75);
		return new Color(0x37, 0x47, 0x4F);
	}

	private static byte[] draw(Color color, int width, int height) {
		System.setProperty("java.awt.headless", "true");
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.setColor(color.brighter());
		int d = Math.min(width, height) / 2;
		g.fillOval((width - d) / 2, (height - d) / 2, d, d);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
