package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The battle background: /data/2d/R176x220/backdrop_<id>.png (backdrop_0.png when there is none), drawn behind the units. */
public final class Backdrop {
	private Image image;

	public Backdrop(int id) {
		// The stream only tests whether the picture exists, so a missing id falls back to
		// backdrop_0 instead of loading a path that is not there.
		InputStream probe = Backdrop.class.getResourceAsStream("/data/2d/R176x220/backdrop_" + id + ".png");
		if (probe != null) {
			try {
				probe.close();
			} catch (IOException e) {
				// the stream only told that the picture is there
			}
			this.image = ImageLoader.load("/data/2d/R176x220/backdrop_" + id + ".png");
		} else {
			this.image = ImageLoader.load("/data/2d/R176x220/backdrop_0.png");
		}
	}

	public final void draw() {
		if (this.image != null) {
			// The image's bottom edge sits on the screen's bottom edge, centred horizontally.
			GameContext.graphics.drawImage(this.image, GameContext.screenWidth / 2, GameContext.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	public final void release() {
		// Once released, draw paints nothing.
		this.image = null;
	}
}
