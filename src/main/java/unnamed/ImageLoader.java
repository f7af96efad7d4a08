package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Loads the images that the jar holds.
 */
public final class ImageLoader {

	public static Image load(String path) {
		// A missing or unreadable image gives null, so every caller must allow for null.
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			System.out.println("missing image " + path);
			return null;
		}
	}
}
