package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * The save slots as the menus list them: each saved slot by its chapter and level, an empty one as "---- ----".
 */
public final class FeatureFlags {

	public static String[] saveSlotNames() {
		String[] names = new String[GameContext.SLOTS];
		for (int slot = 0; slot < names.length; slot++) {
			names[slot] = "---- ----";
			byte[] data = GameContext.readSlot(slot);
			if (data != null) {
				try {
					names[slot] = new DataInputStream(new ByteArrayInputStream(data)).readUTF();
				} catch (Exception e) {
					// an unreadable slot counts as empty
				}
			}
		}
		return names;
	}
}
