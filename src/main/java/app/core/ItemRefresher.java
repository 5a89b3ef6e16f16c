/*
 * Passes the stored value to ItemRegistry.apply for each party member whose id equals the stored
 * id.
 */
package app.core;

import engine.ItemRegistry;
import current.Character;
import current.RPGMIDlet;

public class ItemRefresher extends BaseWidget {

	int targetId;
	int targetValue;

	public ItemRefresher(int id, int value) {
		this.targetId = id;
		this.targetValue = value;
		this.type = 47;
	}

	void applyToMatches() {
		@SuppressWarnings("unused")
		Character character = null;
		int total = RPGMIDlet.instance.party.members.size();
		for (int i = 0; i < total; i++) {
			character = (Character) RPGMIDlet.instance.party.members.elementAt(i);
			// Every matching member is handled, not just the first; if none matches, nothing
			// happens.
			if (character.id == targetId) {
				ItemRegistry.apply(targetValue, character);
			}
		}
	}
}
