/*
 * Loads one sound-effect clip per index constant by asking FDBFileIO for "folder/name.ext", and
 * keeps each clip that loads; play skips clips that are missing or fail. A null folder loads
 * nothing, so every play call stays silent, and load turns a numeric setting code into the folder
 * and extension arguments.
 */
import java.applet.AudioClip;

/**
 * 効果音
 */
public class FDBSound {

	// 効果音の名前（se/名前.au または se/名前.wav）
	public static final String[] SOUND_NAME = {
		"start", "bar", "wall", "block", "item", "miss", "clear", "over"
	};
	/**
	 * Each index constant is the position of its name in SOUND_NAME, so adding a sound means
	 * adding both.
	 */
	public static final int START = 0;
	public static final int BAR = 1;
	public static final int WALL = 2;
	public static final int BLOCK = 3;
	public static final int ITEM = 4;
	public static final int MISS = 5;
	public static final int CLEAR = 6;
	public static final int OVER = 7;

	/**
	 * A slot stays null when the folder is null or its load threw, and play checks for that.
	 */
	AudioClip[] clips = new AudioClip[SOUND_NAME.length];

	/**
	 * 効果音を読み込む
	 * @param folder 効果音のフォルダ（nullなら効果音なし）
	 * @param ext 拡張子（au または wav）
	 * @param outFlag 作業フォルダから読むかどうか
	 */
	public FDBSound(FDBFileIO fileIO, String folder, String ext, boolean outFlag) {
		if (folder == null) {
			return;
		}
		for (int s = 0; s < SOUND_NAME.length; s++) {
			try {
				// For example, folder "se", ext "au" and s = 2 ask for "se/wall.au".
				clips[s] = fileIO.getSoundFile(folder + "/" + SOUND_NAME[s] + "." + ext, outFlag);
			} catch (RuntimeException e) {
				// 読めない効果音は鳴らさない
			}
		}
	}

	/**
	 * 基本動作設定の効果音コードから読み込む（0 内部、1 なし、2 外部au、3 外部wav）
	 */
	public static FDBSound load(FDBFileIO fileIO, int snd, boolean outFlag) {
		// Code 1 passes a null folder, so no clips load, and code 3 picks "wav". Codes 0 and 2
		// both give SE_FOLDER with "au", so any difference between them rests on the outFlag the
		// caller passes.
		return new FDBSound(fileIO, snd == 1 ? null : FDBFileIO.SE_FOLDER, snd == 3 ? "wav" : "au", outFlag);
	}

	/**
	 * se must be one of the constants 0 to 7; any other value throws
	 * ArrayIndexOutOfBoundsException before the null check.
	 */
	public void play(int se) {
		if (clips[se] != null) {
			try {
				clips[se].play();
			} catch (RuntimeException e) {
				// 再生できない環境では鳴らさない
			}
		}
	}
}
