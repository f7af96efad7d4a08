/*
 * Plays one numbered MIDI resource at a time through the MIDP media API: play first closes any
 * earlier player through stop, records the id, and starts nothing while GameContext.volumeIndex is
 * 4. The volume level is looked up in Difficulty.percentages by that same index. Any failure while
 * loading or starting is swallowed and the player released, so isPlaying then reports false.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the MIDI files /data/sound/ID.mid at the chosen volume; quiet where the machine has no sound.
 */
public final class SoundPlayer {

	/** the id last played */
	public int currentSound = -1;

	/**
	 * The one open player, or null when nothing is loaded, after stop, or after a failed play.
	 */
	private Player player;

	public final void play(int id) {
		stop();
		this.currentSound = id;
		// currentSound is set before this check, so a silenced call still records the id asked
		// for.
		if (GameContext.volumeIndex == 4) {
			return;
		}
		try {
			InputStream in = getClass().getResourceAsStream("/data/sound/" + id + ".mid");
			this.player = Manager.createPlayer(in, "audio/midi");
			// MMAPI only hands out controls once the player is realized, so this must come before
			// getControl.
			this.player.realize();
			VolumeControl volume = (VolumeControl) this.player.getControl("VolumeControl");
			if (volume != null) {
				volume.setLevel(Difficulty.percentages[GameContext.volumeIndex]);
			}
			this.player.start();
		} catch (Throwable e) {
			this.stop();
		}
	}

	public final boolean isPlaying() {
		try {
			return this.player != null && this.player.getState() == Player.STARTED;
		} catch (Throwable e) {
			return false;
		}
	}

	public final void stop() {
		if (this.player != null) {
			try {
				this.player.close();
			} catch (Throwable e) {
				// no sound device
			}
			this.player = null;
		}
	}
}
