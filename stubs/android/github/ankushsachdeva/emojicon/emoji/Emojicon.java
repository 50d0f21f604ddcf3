package github.ankushsachdeva.emojicon.emoji;

/**
 * Stand-in for the emoji library's emoji: one emoji character.
 */
public class Emojicon {
	private final String emoji;

	public Emojicon(int codePoint) {
		this.emoji = new String(Character.toChars(codePoint));
	}

	public String getEmoji() {
		return emoji;
	}
}
