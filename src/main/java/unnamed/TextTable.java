/*
 * Loads a text file from the jar into an array of lines and hands them out by index, with an empty
 * string for any index out of range or after release.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

/**
 * A table of strings, one a line, read from its own file under /data/lang/gb/ ("\n" in a line is a line break).
 */
public final class TextTable {

	private String[] texts;

	/** the world map's strings */
	public TextTable() {
		this("map");
	}

	public TextTable(String name) {
		this.texts = readLines("/data/lang/gb/" + name + ".txt");
	}

	public final String get(int index) {
		if (this.texts == null || index < 0 || index >= this.texts.length) {
			return "";
		}
		return this.texts[index];
	}

	public final void release() {
		this.texts = null;
	}

	/** the lines of a UTF-8 text file in the jar */
	public static String[] readLines(String path) {
		Vector lines = new Vector();
		try {
			InputStream in = TextTable.class.getResourceAsStream(path);
			java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// A missing file makes getResourceAsStream return null, so the read throws and the
			// catch below leaves an empty table.
			while ((n = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			String all = new String(bytes.toByteArray(), "UTF-8");
			int start = 0;
			while (start <= all.length()) {
				int end = all.indexOf('\n', start);
				if (end == -1) {
					end = all.length();
				}
				String line = all.substring(start, end);
				if (line.endsWith("\r")) {
					line = line.substring(0, line.length() - 1);
				}
				// Keeps blank lines between others but drops the empty piece after a final
				// newline: "a\n\nb\n" gives "a", "", "b".
				if (end < all.length() || line.length() > 0) {
					// Turns each two-character backslash-n in the text into a real line break.
					lines.addElement(replace(line, "\\n", "\n"));
				}
				start = end + 1;
			}
		} catch (Exception e) {
			System.out.println("missing text " + path);
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Replaces every occurrence from left to right without rescanning the text it has inserted.
	 */
	private static String replace(String text, String from, String to) {
		StringBuffer out = new StringBuffer();
		int start = 0;
		int at;
		while ((at = text.indexOf(from, start)) != -1) {
			out.append(text.substring(start, at)).append(to);
			start = at + from.length();
		}
		return out.append(text.substring(start)).toString();
	}
}
