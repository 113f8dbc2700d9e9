/*
 * Holds one stage's settings and converts them to and from lines of the form key(value).
 * setDefaultData resets every field to built-in defaults and applies stage 0's lines, including
 * the global keys. setStageData starts from a copy of a base and applies a stage file's lines,
 * normally skipping global keys. getStageDataString writes only the values that differ from a
 * base, so a stage file holds just its differences, while the two default writers produce the
 * stage 0 forms.
 */
import java.awt.Color;

/**
 * 1ステージ分の設定
 * ステージ設定ファイルは1行に1つ「key(value)」の形で値を持つ。
 * s000.txtはデフォルトステージで、全ステージ共通の値（g～）も持つ。
 * 各ステージのファイルはデフォルトステージとの差分のみを持つ。
 */
public class FDBSetFile {

	// ステージ設定のキー（並びはgetDefaultDataStringの出力順）
	private static final String K_LIFEUP = "lifeup_score";
	private static final String K_POWER = "power_effect";
	private static final String K_BALL_COUNT = "ball_count";
	private static final String K_BALL_SPEED = "ball_speed";
	private static final String K_BALL_RADIUS = "ball_radius";
	private static final String K_BALL_COLOR = "ball_color";
	private static final String K_BARS_LENGTH = "bars_length";
	private static final String K_BARS_COLOR = "bars_color";
	private static final String K_BARS_OVERHANG = "bars_overhang";
	private static final String K_DIRECTION = "direction";
	private static final String K_CLEAR_RATE = "clear_rate";
	private static final String K_FRONT_LINE = "front_line";
	private static final String K_BACK_COLOR = "back_color";
	private static final String K_BACK_IMAGE = "back_image";
	private static final String K_ITEM_RATE = "item_rate";
	private static final String K_ITEM_RATIO = "item_ratio";
	// 全ステージ共通のキー
	private static final String K_STAGE_MAX = "stage_max";
	private static final String K_STAGE_START = "stage_start";
	private static final String K_STAGE_CONTINUE = "stage_continue";
	private static final String K_PREMIUM_PAGE = "premium_page";
	/**
	 * applyData skips these keys when reading without globalFlag, and checkFirstDefaultData uses
	 * them to recognise a stage 0 file that has no stage values.
	 */
	private static final String[] GLOBAL_KEYS = {K_STAGE_MAX, K_STAGE_START, K_STAGE_CONTINUE, K_PREMIUM_PAGE};

	FDBFrame frame;

	// ステージ設定（初期値はステージ設定ダイアログの初期値）
	int lifeupScore;
	int powerEffect;
	int ballCount;
	int ballSpeed;
	int ballRadius;
	Color ballColor;
	int barsLength;
	Color barsColor;
	int barsOverhang;
	// 上・下・左・右を閉じるかどうか
	boolean[] direction = new boolean[4];
	int clearRate;
	int frontLine;
	Color backColor;
	String backImage;
	int itemRate;
	int[][] itemRatio = new int[10][2];

	// 全ステージ共通の設定
	int gStageMax;
	int gStageStart;
	boolean gStageContinue;
	String gPremiumPage;

	public FDBSetFile(FDBFrame frm) {
		frame = frm;
		// Passing null leaves every field at its built-in default, so a new object is usable
		// before any data is read.
		setDefaultData(null);
	}

	/**
	 * 初期値に戻してからデータを反映する
	 */
	public void setDefaultData(String[] data) {
		lifeupScore = 500;
		powerEffect = 5;
		ballCount = 5;
		ballSpeed = 15;
		ballRadius = 10;
		ballColor = Color.BLACK;
		barsLength = 100;
		barsColor = Color.BLACK;
		barsOverhang = 15;
		direction = new boolean[4];
		clearRate = 100;
		frontLine = 15;
		backColor = Color.WHITE;
		backImage = null;
		itemRate = 15;
		// Default item weights, one pair per two kinds in FDBPuzzle's kind order; a 0 entry means
		// that kind never drops.
		itemRatio = new int[][]{{6, 6}, {6, 6}, {6, 6}, {2, 0}, {1, 0}, {1, 0}, {2, 2}, {2, 2}, {2, 2}, {1, 0}};
		gStageMax = 1;
		gStageStart = 1;
		gStageContinue = true;
		gPremiumPage = null;
		applyData(data, true);
	}

	/**
	 * 基準のステージ設定にステージのデータを反映する
	 * @param globalFlag 全ステージ共通の値も基準から写し、データから読むかどうか
	 */
	public void setStageData(String[] data, boolean globalFlag, FDBSetFile base) {
		lifeupScore = base.lifeupScore;
		powerEffect = base.powerEffect;
		ballCount = base.ballCount;
		ballSpeed = base.ballSpeed;
		ballRadius = base.ballRadius;
		ballColor = base.ballColor;
		barsLength = base.barsLength;
		barsColor = base.barsColor;
		barsOverhang = base.barsOverhang;
		// Arrays are cloned so that changes to this stage's direction or item ratios cannot alter
		// the base.
		direction = base.direction.clone();
		clearRate = base.clearRate;
		frontLine = base.frontLine;
		backColor = base.backColor;
		backImage = base.backImage;
		itemRate = base.itemRate;
		for (int i = 0; i < itemRatio.length; i++) {
			itemRatio[i] = base.itemRatio[i].clone();
		}
		// Without globalFlag, this object's own global values are left untouched; after
		// construction those are the built-in defaults.
		if (globalFlag) {
			gStageMax = base.gStageMax;
			gStageStart = base.gStageStart;
			gStageContinue = base.gStageContinue;
			gPremiumPage = base.gPremiumPage;
		}
		applyData(data, globalFlag);
	}

	// 1行ずつ「key(value)」を読み取る（読めない行は無視）
	private void applyData(String[] data, boolean globalFlag) {
		if (data == null) {
			return;
		}
		for (String line : data) {
			// The key runs to the first '(' and the value to the last ')', so a value may contain
			// parentheses. Lines missing either bracket, or with ')' before '(', are skipped.
			int open = line.indexOf('(');
			int close = line.lastIndexOf(')');
			if (open < 0 || close < open) {
				continue;
			}
			String key = line.substring(0, open).trim();
			String value = line.substring(open + 1, close);
			if (!globalFlag && isGlobalKey(key)) {
				continue;
			}
			// Non-numeric text, a colour component outside 0–255 or a list with too few items
			// throws here. The field keeps its previous value, since direction and item ratios are
			// assigned only after the whole list parses.
			try {
				setValue(key, value);
			} catch (RuntimeException e) {
				// 値が読めない行は初期値のまま
			}
		}
	}

	private void setValue(String key, String value) {
		switch (key) {
		case K_LIFEUP: lifeupScore = Integer.parseInt(value); break;
		case K_POWER: powerEffect = Integer.parseInt(value); break;
		case K_BALL_COUNT: ballCount = Integer.parseInt(value); break;
		case K_BALL_SPEED: ballSpeed = Integer.parseInt(value); break;
		case K_BALL_RADIUS: ballRadius = Integer.parseInt(value); break;
		case K_BALL_COLOR: ballColor = parseColor(value); break;
		case K_BARS_LENGTH: barsLength = Integer.parseInt(value); break;
		case K_BARS_COLOR: barsColor = parseColor(value); break;
		case K_BARS_OVERHANG: barsOverhang = Integer.parseInt(value); break;
		case K_DIRECTION:
			String[] d = value.split(",");
			boolean[] dir = new boolean[4];
			for (int i = 0; i < 4; i++) {
				// Boolean.parseBoolean is true only for "true" in any letter case, so any other
				// word leaves that side open.
				dir[i] = Boolean.parseBoolean(d[i].trim());
			}
			direction = dir;
			break;
		case K_CLEAR_RATE: clearRate = Integer.parseInt(value); break;
		case K_FRONT_LINE: frontLine = Integer.parseInt(value); break;
		case K_BACK_COLOR: backColor = parseColor(value); break;
		case K_BACK_IMAGE: backImage = value.equals("") ? null : value; break;
		case K_ITEM_RATE: itemRate = Integer.parseInt(value); break;
		case K_ITEM_RATIO:
			String[] r = value.split(",");
			int[][] ratio = new int[10][2];
			for (int i = 0; i < 20; i++) {
				ratio[i / 2][i % 2] = Integer.parseInt(r[i].trim());
			}
			itemRatio = ratio;
			break;
		case K_STAGE_MAX: gStageMax = Integer.parseInt(value); break;
		case K_STAGE_START: gStageStart = Integer.parseInt(value); break;
		case K_STAGE_CONTINUE: gStageContinue = Boolean.parseBoolean(value); break;
		case K_PREMIUM_PAGE: gPremiumPage = value.equals("") ? null : value; break;
		default: break;
		}
	}

	private static boolean isGlobalKey(String key) {
		for (String g : GLOBAL_KEYS) {
			if (g.equals(key)) {
				return true;
			}
		}
		return false;
	}

	private static Color parseColor(String value) {
		String[] c = value.split(",");
		return new Color(Integer.parseInt(c[0].trim()), Integer.parseInt(c[1].trim()), Integer.parseInt(c[2].trim()));
	}

	/**
	 * 全ての値を書き出す（デフォルトステージ用）
	 */
	public String getDefaultDataString() {
		// With a null base every stage value is written, followed by the globals.
		return getStageDataString(null) + getFirstDefaultDataString();
	}

	/**
	 * 全ステージ共通の値のみを書き出す（初期のデフォルトステージ用）
	 */
	public String getFirstDefaultDataString() {
		StringBuffer buf = new StringBuffer();
		line(buf, K_STAGE_MAX, gStageMax);
		line(buf, K_STAGE_START, gStageStart);
		line(buf, K_STAGE_CONTINUE, gStageContinue);
		// A null premium page writes no line, and a missing line reads back as null.
		if (gPremiumPage != null) {
			line(buf, K_PREMIUM_PAGE, gPremiumPage);
		}
		return buf.toString();
	}

	/**
	 * 基準と異なる値のみを書き出す（baseがnullなら全て）
	 */
	public String getStageDataString(FDBSetFile base) {
		StringBuffer buf = new StringBuffer();
		// A value is written when there is no base or when it differs from the base; a stage that
		// only raises ball_speed to 20 produces the single line ball_speed(20).
		if (base == null || lifeupScore != base.lifeupScore) line(buf, K_LIFEUP, lifeupScore);
		if (base == null || powerEffect != base.powerEffect) line(buf, K_POWER, powerEffect);
		if (base == null || ballCount != base.ballCount) line(buf, K_BALL_COUNT, ballCount);
		if (base == null || ballSpeed != base.ballSpeed) line(buf, K_BALL_SPEED, ballSpeed);
		if (base == null || ballRadius != base.ballRadius) line(buf, K_BALL_RADIUS, ballRadius);
		if (base == null || !ballColor.equals(base.ballColor)) line(buf, K_BALL_COLOR, colorString(ballColor));
		if (base == null || barsLength != base.barsLength) line(buf, K_BARS_LENGTH, barsLength);
		if (base == null || !barsColor.equals(base.barsColor)) line(buf, K_BARS_COLOR, colorString(barsColor));
		if (base == null || barsOverhang != base.barsOverhang) line(buf, K_BARS_OVERHANG, barsOverhang);
		if (base == null || !java.util.Arrays.equals(direction, base.direction)) {
			line(buf, K_DIRECTION, direction[0] + "," + direction[1] + "," + direction[2] + "," + direction[3]);
		}
		if (base == null || clearRate != base.clearRate) line(buf, K_CLEAR_RATE, clearRate);
		if (base == null || frontLine != base.frontLine) line(buf, K_FRONT_LINE, frontLine);
		// Colours are compared with equals but written as red, green and blue only.
		if (base == null || !backColor.equals(base.backColor)) line(buf, K_BACK_COLOR, colorString(backColor));
		// 画像なしは空の値で書く（基準の画像を取り消す場合を含む）
		String image = backImage == null ? "" : backImage;
		String baseImage = base == null || base.backImage == null ? "" : base.backImage;
		// Without a base the line is omitted when there is no image, since null is already the
		// default. With a base, an empty value is written to cancel the base's image.
		if (base == null ? backImage != null : !image.equals(baseImage)) line(buf, K_BACK_IMAGE, image);
		if (base == null || itemRate != base.itemRate) line(buf, K_ITEM_RATE, itemRate);
		if (base == null || !java.util.Arrays.deepEquals(itemRatio, base.itemRatio)) {
			StringBuffer r = new StringBuffer();
			for (int i = 0; i < 20; i++) {
				r.append(i == 0 ? "" : ",").append(itemRatio[i / 2][i % 2]);
			}
			line(buf, K_ITEM_RATIO, r);
		}
		return buf.toString();
	}

	private static void line(StringBuffer buf, String key, Object value) {
		// append uses each value's string form, so booleans become true or false, which is the
		// form that Boolean.parseBoolean reads back in setValue.
		buf.append(key).append("(").append(value).append(")").append(FDBFileIO.BR);
	}

	private static String colorString(Color c) {
		return c.getRed() + "," + c.getGreen() + "," + c.getBlue();
	}

	/**
	 * 全ステージ共通の値しか持たない（まだ保存されていない）デフォルトステージのデータかどうか
	 */
	public static boolean checkFirstDefaultData(String[] data) {
		// null counts as the first-default form, and so does data whose keyed lines all use global
		// keys; lines without '(' are ignored.
		if (data == null) {
			return true;
		}
		for (String line : data) {
			int open = line.indexOf('(');
			if (open >= 0 && !isGlobalKey(line.substring(0, open).trim())) {
				return false;
			}
		}
		return true;
	}
}
