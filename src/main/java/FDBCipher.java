/*
 * Reads a line-based settings text from the jar, falling back to built-in defaults. The lines hold
 * a jar name, a key, a title, an author and up to two notes. The key is used to Blowfish-encrypt
 * the player's reached stage number, which is hex-encoded into a .dat file named after the running
 * jar. getCipherFileString produces new settings text in the same line order the constructor
 * reads. Loading yields stage 1 whenever the file, the key or decryption is unavailable.
 */
import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * サードパーティ開発向け設定＆ステージ到達番号情報暗号化クラス
 *
 */

public class FDBCipher {

	// 暗号化ファイルの保存位置
	public static final String CIPHER_FILE = "fdbcipher.txt";

	// 暗号化ファイルの初期設定
	static final String[] CIPHER_DEF = {
			"FDBApp.jar", "CIPHER_KEY_PLACEHOLDER", "デフォルト", "山田太郎", "みほん舎", "http://studio.example/"
	};

	// 暗号化ファイル内情報格納行
	private static final int CIPHER_LINE_NAME	= 0;
	/**
	 * Lines are positional: the first four are required and the two INFO lines are optional.
	 */
	private static final int CIPHER_LINE_KEY	= 1;
	private static final int CIPHER_LINE_TITLE	= 2;
	private static final int CIPHER_LINE_AUTHER	= 3;
	private static final int CIPHER_LINE_INFO01	= 4;
	private static final int CIPHER_LINE_INFO02	= 5;

	// fdb
	FDBFrame frame;
	FDBFileIO fileIO;

	// ステージ到達番号保存ファイル
	File outFile = null;

	// 暗号化鍵パス
	String key = null;

	// その他
	String title = null;
	String auther = null;
	String info01 = null;
	String info02 = null;

	/**
	 * fdbcipher.txtの整理
	 */
	public FDBCipher(FDBFrame owner, FDBFileIO io) {
		this.frame = owner;
		this.fileIO = io;

		// jar内のファイルの変換
		String[] data = fileIO.getFileStringInJar(CIPHER_FILE);

		// With fewer than four lines the required entries are incomplete, so the whole default set
		// replaces the data.
		if (data == null || data.length < 4) {
			data = CIPHER_DEF;
		}

		// 暗号化ステージ到達番号保存ファイル名を取得
		File file = fileIO.setSelfJarFile(data[CIPHER_LINE_NAME]);
		if (file != null) {
			outFile = changeJarToStageFile(file);
		}

		// 暗号化鍵パスを保存
		key = data[CIPHER_LINE_KEY];

		// その他
		title = data[CIPHER_LINE_TITLE];
		auther = data[CIPHER_LINE_AUTHER];
		// info02 is read only when info01 exists, because the lines are positional.
		if (data.length >= 5) {
			info01 = data[CIPHER_LINE_INFO01];
			if (data.length >= 6) {
				info02 = data[CIPHER_LINE_INFO02];
			}
		}
	}

	/**
	 * *.jar -> *.datに変換
	 */
	private static File changeJarToStageFile(File file) {
		String path = file.getPath();
		String beforeExt = ".jar";
		String afterExt = ".dat";

		// Matches only a trailing ".jar". For "game.jar", lastIndexOf gives 4 and length minus 4
		// is also 4, so the result is "game.dat". Any other path gives null.
		if (path.lastIndexOf(beforeExt) == (path.length() - beforeExt.length())) {
			return new File(path.substring(0, (path.length() - beforeExt.length())) + afterExt);
		}
		return null;
	}

	/**
	 * オリジナルな暗号化ファイル作成
	 * @param fileName ブロック配置ファイル名
	 * @param title サードパーティ製タイトル
	 * @param autherName 配置者
	 * @param info01 備考１
	 * @param info02 備考２
	 * @return 文字列
	 */
	public static String getCipherFileString(String fileName, String title,
			String autherName, String info01, String info02) {
		
		StringBuffer buf = new StringBuffer();

		buf.append(fileName).append(FDBFileIO.BR);	// ブロック配置ファイル名
		// A fresh five-character random key is made on each call, so every generated settings text
		// encrypts stage numbers differently.
		buf.append(makeKeyString(5)).append(FDBFileIO.BR);	// 暗号化鍵

		if (title.equals("")) {	// サードパーティ製タイトル
			buf.append(fileName).append(FDBFileIO.BR);
		} else {
			buf.append(title).append(FDBFileIO.BR);
		}

		// Without an author the placeholder is written and both notes are dropped, leaving exactly
		// four lines, the minimum the constructor accepts. If info01 is empty but info02 is not,
		// info02 lands on the fifth line and is read back as info01.
		if (autherName.equals("")) {	// 配置者
			buf.append("未記入").append(FDBFileIO.BR);
		} else {
			buf.append(autherName).append(FDBFileIO.BR);

			if (!info01.equals("")) {	// 備考１
				buf.append(info01).append(FDBFileIO.BR);
			}

			if (!info02.equals("")) {	// 備考２
				buf.append(info02).append(FDBFileIO.BR);
			}
		}
		return buf.toString();
	}

	/**
	 * サードパーティ製タイトルの取得
	 * @return 文字列
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * 配置者の取得
	 * @return 文字列
	 */
	public String getAuther() {
		StringBuffer buf = new StringBuffer();

		buf.append(auther);

		if (info01 != null) {
			// A blank line separates the author from the notes. info02 appears only after info01,
			// matching how the constructor fills them.
			buf.append(FDBFileIO.BR).append(FDBFileIO.BR).append(info01);
			if (info02 != null) {
				buf.append(FDBFileIO.BR).append(info02);
			}
		}

		return buf.toString();
	}

	/**
	 * 暗号化ステージ到達番号保存ファイルの破棄
	 */
	public void deleteStageNum() {
		if (outFile == null) {
			return;
		}

		outFile.delete();
	}

	/**
	 * 暗号化ステージ到達番号保存ファイルへの保存
	 * @param stgNum ステージ到達番号
	 */
	public boolean saveStageNum(int stgNum) {
		// Each failure shows its own error dialog and returns false; true is returned only after
		// the file has been written.
		if (outFile == null) {
			frame.showErrorDialog("ステージ保存ファイルを得られていません");
			return false;
		}

		String encrypted = encryptStageNum(stgNum);
		if (encrypted == null) {
			frame.showErrorDialog("暗号化に失敗しました");
			return false;
		}

		try {
			FDBFileIO.makeTextFile(outFile, encrypted);
		} catch (IOException e) {
			frame.showErrorDialog("ステージ保存ファイル作成に失敗しました");
			return false;
		}
		return true;
	}

	/**
	 * 暗号化ステージ到達番号保存ファイルからの読み込み
	 * @return ステージ到達番号
	 */
	public int loadStageNum() {
		if (outFile == null) {
			return 1;
		}

		// Only the first line of the file is treated as ciphertext.
		String[] ret = FDBFileIO.getFileString(outFile);
		if (ret == null) {
			return 1;
		}

		return decryptStageNum(ret[0]);
	}

	/**
	 * ステージ到達番号を暗号化（保存用）
	 * @param stgNum ステージ到達番号
	 * @return 暗号化された文字列
	 */
	public String encryptStageNum(int stgNum) {
		if (key == null) {
			return null;
		}

		try {
			// The number is encrypted as decimal text, so 12 becomes the two bytes of "12".
			return encrypt(key, String.valueOf(stgNum));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * ステージ到達番号を復号化（読み込み用）
	 * @param encripted 暗号化された文字列
	 * @return ステージ到達番号
	 */
	public int decryptStageNum(String encripted) {
		if (encripted == null) {
			return 1;
		}

		if (key == null) {
			return 1;
		}

		try {
			// Bad hex, a wrong key or padding, and non-numeric plaintext all reach the catch and
			// give stage 1.
			return Integer.parseInt(decrypt(key, encripted));
		} catch (Exception e) {
			return 1;
		}
	}

	/**
	 * ランダムな英数字を任意の長さの文字数だけ作成
	 * @param size 文字列の長さ
	 * @return ランダムな文字列
	 */
	private static String makeKeyString(int size) {
		SecureRandom random = new SecureRandom();

		char key[] = new char[size];
		for(int k = 0; k < key.length; k++) {
			// A character class is picked first and then a member of it. Each of the 10 digits is
			// therefore more likely than any one of the 26 letters.
			switch(random.nextInt(3)) {
			case 0:
				key[k] = (char)('a' + random.nextInt(26));	// a-z
				break;
			case 1:
				key[k] = (char)('A' + random.nextInt(26));	// A-Z
				break;
			case 2:
				key[k] = (char)('0' + random.nextInt(10));	// 0-9
				break;
			default:
				key[k] = 'a';	// 未処理
				break;
			}
		}
		return new String(key);
	}

	/**
	 * 暗号化
	 */
	private static String encrypt(String key, String text) throws Exception {
		// The key bytes use the platform default charset, and "Blowfish" uses the provider's
		// default mode and padding. decrypt must keep the same settings for saved files to read
		// back.
		SecretKeySpec skSpec = new SecretKeySpec(key.getBytes(), "Blowfish");
		Cipher cipher = Cipher.getInstance("Blowfish");
		cipher.init(Cipher.ENCRYPT_MODE, skSpec);
		byte[] encrypted = cipher.doFinal(text.getBytes());

		// Hex doubles the length. A one-digit stage pads to one 8-byte block and becomes 16 hex
		// characters.
		return new String(Hex.encodeHex(encrypted));
	}

	/**
	 * 復号化
	 */
	private static String decrypt(String key, String text) throws Exception {
		// decodeHex throws on odd-length or non-hex text, and decryptStageNum turns that into
		// stage 1.
		byte[] encrypted = Hex.decodeHex(text.toCharArray());

		SecretKeySpec skSpec = new SecretKeySpec(key.getBytes(), "Blowfish");
		Cipher cipher = Cipher.getInstance("Blowfish");
		cipher.init(Cipher.DECRYPT_MODE, skSpec);

		byte[] decrypted = cipher.doFinal(encrypted);
		return new String(decrypted);
	}
}
