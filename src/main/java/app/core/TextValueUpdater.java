/*
 * Sets the text of each party member whose id equals the stored id to the stored amount in
 * decimal, so 25 becomes "25".
 */
package app.core;

import current.Character;
import current.RPGMIDlet;

public class TextValueUpdater extends BaseWidget {

	int targetId;
	int amount;

	public TextValueUpdater(int id, int value) {
		this.targetId = id;
		this.amount = value;
		this.type = 11;
	}

	void updateMatchingText() {
		@SuppressWarnings("unused")
		Character character = null;
		int total = RPGMIDlet.instance.party.members.size();
		for (int i = 0; i < total; i++) {
			character = (Character) RPGMIDlet.instance.party.members.elementAt(i);
			if (character.id == targetId) {
				// String.valueOf keeps the sign, so an amount of -3 is set as "-3".
				character.setText(String.valueOf(amount));
			}
		}
	}
}
