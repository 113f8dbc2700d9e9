/**
 * 効果音
 */
public class FDBSound {

	// 効果音の名前（se/名前.au または se/名前.wav）
	public static final String[] SOUND_NAME = {
		"start", "bar", "wall", "block", "item", "miss", "clear", "over"
	};
}
