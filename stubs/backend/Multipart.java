// Multipart: the multipart/form-data reader of the stand-in replacement for the app's backend,
// which can't be had. Text parts (no filename) become fields, file parts become byte arrays.
package backend;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

class Multipart {

	private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
	private static final Charset UTF8 = Charset.forName("UTF-8");

	final Map<String, String> fields = new LinkedHashMap<String, String>();
	final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

	/** Splits body at the boundary named in contentType; a malformed body gives what was read. */
	static Multipart parse(byte[] body, String contentType) {
		Multipart result = new Multipart();
		String boundary = param(contentType, "boundary");
		if (boundary == null) {
			return result;
		}
		byte[] delimiter = ("--" + boundary).getBytes(LATIN1);
		byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(LATIN1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			pos += delimiter.length;
			if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
				break;
			}
			if (pos + 1 < body.length && body[pos] == '\r' && body[pos + 1] == '\n') {
				pos += 2;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(LATIN1), pos);
			if (headerEnd < 0) {
				break;
			}
			String headers = new String(body, pos, headerEnd - pos, LATIN1);
			int contentStart = headerEnd + 4;
			int contentEnd = indexOf(body, nextDelimiter, contentStart);
			if (contentEnd < 0) {
				break;
			}
			String name = null;
			String filename = null;
			for (String line : headers.split("\r\n")) {
				if (line.toLowerCase().startsWith("content-disposition:")) {
					name = param(line, "name");
					filename = param(line, "filename");
				}
			}
			if (name != null) {
				byte[] content = new byte[contentEnd - contentStart];
				System.arraycopy(body, contentStart, content, 0, content.length);
				if (filename != null) {
					result.files.put(name, content);
				} else {
					result.fields.put(new String(name.getBytes(LATIN1), UTF8), new String(content, UTF8));
				}
			}
			pos = contentEnd + 2;
		}
		return result;
	}

	/** Reads key=value or key="value" from a header line; the key must stand alone. */
	private static String param(String header, String key) {
		if (header == null) {
			return null;
		}
		for (String piece : header.split(";")) {
			String p = piece.trim();
			int eq = p.indexOf('=');
			if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(key)) {
				String value = p.substring(eq + 1).trim();
				if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
					value = value.substring(1, value.length() - 1);
				}
				return value;
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
