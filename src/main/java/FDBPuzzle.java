/*
 * Runs a block-breaking game on a field whose four sides are each either a closed wall or an open
 * side guarded by a mouse-driven bar. A Swing Timer calls actionPerformed every 20 ms, which moves
 * items and balls and then repaints. Mouse presses go through click to launch balls, advance after
 * a clear or continue after game over. restart reads the settings, start loads stage 0 as
 * defaultSet, and startStage layers each stage's file over it and reads the block grid. Clears are
 * reported through clearListener.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.IntConsumer;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * パズル（ブロック崩し）本体
 * 上下左右のうち開いている辺にはマウスで動かすバーがあり、開いている辺から出たボールは失われる。
 * ファイルは全てFDBFileIOから読む（outFlagがtrueなら作業フォルダ、falseなら自身のJarかクラスパス）。
 */
public class FDBPuzzle extends JPanel implements ActionListener, MouseListener, MouseMotionListener {

	private static final long serialVersionUID = 0L;

	// 状態
	static final int READY = 0;		// ボールがバーの上で発射を待つ
	static final int PLAY = 1;
	static final int CLEAR = 2;
	static final int OVER = 3;
	static final int ALL_CLEAR = 4;

	// 辺（ステージ設定のdirectionと同じ順）
	static final int UP = 0;
	static final int DOWN = 1;
	static final int LEFT = 2;
	static final int RIGHT = 3;
	/**
	 * Inward unit normals indexed by side, in screen coordinates where y grows downward, so the
	 * top side's normal points down into the field. Reflection, bar placement and item travel all
	 * use this table.
	 */
	private static final int[][] NORMAL = {{0, 1}, {0, -1}, {1, 0}, {-1, 0}};

	// フィールドの余白（ステージ数・サイズ設定ダイアログの計算にも使う）
	static final int SPACE_SIDE = 15;
	static final int SPACE_TOP = 75;
	static final int SPACE_BOTTOM = 45;

	private static final int INTERVAL = 20;
	private static final double SPEED_RATE = 0.5;
	private static final double POWER_ANGLE = Math.toRadians(8);
	private static final double MAX_ANGLE = Math.toRadians(75);
	private static final int BLOCK_SCORE = 10;
	private static final int ITEM_SCORE = 100;
	private static final int ITEM_SIZE = 18;
	private static final int ITEM_SPEED = 3;
	// アイテムの種類（ステージ設定ダイアログの並び、itemRatio[種類/2][種類%2]）
	static final int ITEM_BAR_LONG = 0;
	static final int ITEM_BAR_SHORT = 1;
	static final int ITEM_BALL_BIG = 2;
	static final int ITEM_BALL_SMALL = 3;
	static final int ITEM_SPEED_UP = 4;
	static final int ITEM_SPEED_DOWN = 5;
	static final int ITEM_BLOCK_HIDE = 6;
	static final int ITEM_GO_THROUGH = 8;
	static final int ITEM_KEEP_IN = 10;
	static final int ITEM_LIFE_UP = 12;
	static final int ITEM_LIFE_DOWN = 13;
	static final int ITEM_BLOCK_INCREASE = 14;
	static final int ITEM_BLOCK_DECREASE = 15;
	static final int ITEM_SCORE_UP = 16;
	static final int ITEM_SCORE_DOWN = 17;
	static final int ITEM_BALL_INCREASE = 18;
	/**
	 * Marks are indexed by item kind; the kinds with an empty mark (7, 9, 11, 19) have no case in
	 * applyItem.
	 */
	private static final String[] ITEM_MARK = {"長", "短", "大", "小", "速", "遅", "隠", "", "貫", "", "持", "",
		"増", "減", "＋", "－", "得", "失", "分", ""};
	// 残り回数（1、2、3以上）ごとのブロックの色
	private static final Color[] BLOCK_COLOR = {new Color(80, 150, 255), new Color(70, 190, 90), new Color(230, 120, 40)};
	private static final Font ITEM_FONT = new Font(Font.DIALOG, Font.BOLD, 12);
	private static final Font INFO_FONT = new Font(Font.DIALOG, Font.BOLD, 16);

	FDBFileIO fileIO;
	boolean outFlag;
	// 読み込むファイル名の頭
	String setPrefix = "s";
	String blockPrefix = "b";
	FDBSound sound;
	FDBSetFile defaultSet;
	// ステージをクリアしたときに通知する先
	IntConsumer clearListener;
	// デバッグ中はボールを失っても数えない
	boolean debug;
	Random random = new Random();
	Timer timer = new Timer(INTERVAL, this);

	int fieldX, fieldY, fieldW, fieldH;
	int state;
	int stage;
	int score;
	int lifeups;
	// 残りのボール（-1は無制限）
	int spare;
	FDBSetFile set;
	int[][] blocks;
	// ステージ開始時のブロック配置
	int[][] firstBlocks;
	int blockTotal;
	int blockBroken;
	Image backImage;
	double barLength;
	double ballRadius;
	double ballSpeed;
	boolean hidden;
	boolean through;
	boolean keep;
	List<Ball> balls = new ArrayList<Ball>();
	List<Item> items = new ArrayList<Item>();
	int mouseX;
	int mouseY;
	String message = "";

	// ボール
	static class Ball {
		double x, y;
		// 進む向き（長さ1）
		double dx, dy;
		// バーに乗っているならその辺、乗っていなければ-1
		int held = -1;
		double heldOffset;
	}

	// アイテム
	static class Item {
		int kind;
		double x, y;
		int side;
	}

	public FDBPuzzle(FDBFileIO fIO) {
		fileIO = fIO;
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	//////////////////////
	//ファイルの読み込み//
	//////////////////////

	// テキストファイル（なければnull）
	String[] readText(String name) {
		if (outFlag) {
			return fileIO.getFileString(name);
		}
		return fileIO.getFileStringInJar(name);
	}

	String getStageFileName(int stg) {
		// Replaces the first character of the name FDBFileIO gives for the stage with setPrefix,
		// so changing the prefix fields changes which files are read.
		return setPrefix + FDBFileIO.getTargetStageFileName(stg).substring(1);
	}

	String getBlockFileName(int stg) {
		return blockPrefix + FDBFileIO.getTargetBlockFileName(stg).substring(1);
	}

	/**
	 * 読み直して開始ステージから始める
	 * @param out 作業フォルダから読むかどうか
	 */
	public void restart(boolean out) {
		outFlag = out;
		int[] setInfo = fileIO.getSetInfo(outFlag);
		setPreferredSize(new Dimension(setInfo[FDBFileIO.SET_DATA_WIDTH], setInfo[FDBFileIO.SET_DATA_HEIGHT]));
		// setPreferredSize alone leaves the layout valid, and the frame's pack() would keep its old size
		invalidate();
		sound = FDBSound.load(fileIO, setInfo[FDBFileIO.SET_DATA_SOUND], outFlag);
		start();
	}

	/**
	 * デフォルトステージを読んで開始ステージから始める
	 */
	void start() {
		defaultSet = new FDBSetFile(null);
		defaultSet.setDefaultData(readText(getStageFileName(0)));
		newGame(defaultSet.gStageStart);
		timer.start();
	}

	// 得点を0にしてステージを始める
	void newGame(int stg) {
		score = 0;
		lifeups = 0;
		startStage(stg);
	}

	/**
	 * ステージを始める（0は遊ばないステージなので1から最終ステージまで）
	 */
	public void startStage(int stg) {
		// Clamps to the playable range: with gStageMax 5, a request for 0 starts stage 1 and a
		// request for 7 starts stage 5.
		stage = Math.max(1, Math.min(stg, defaultSet.gStageMax));
		set = new FDBSetFile(null);
		// false keeps global keys in a stage file from being read, so stage limits always come
		// from defaultSet.
		set.setStageData(readText(getStageFileName(stage)), false, defaultSet);
		readBlocks();
		backImage = null;
		if (set.backImage != null) {
			try {
				backImage = fileIO.getImageFile(set.backImage, outFlag);
			} catch (RuntimeException e) {
				// 読めない画像は表示しない
			}
		}
		fieldX = SPACE_SIDE;
		fieldY = SPACE_TOP;
		fieldW = getPreferredSize().width - SPACE_SIDE * 2;
		fieldH = getPreferredSize().height - SPACE_TOP - SPACE_BOTTOM;
		// A ball_count of -2 becomes 0 spare balls, -1 stays unlimited, and any other value counts
		// down in lose.
		spare = set.ballCount == -2 ? 0 : set.ballCount;
		barLength = set.barsLength;
		ballRadius = set.ballRadius;
		ballSpeed = set.ballSpeed;
		hidden = false;
		through = false;
		keep = false;
		items.clear();
		balls.clear();
		// All of these values are reset from set here, so item effects never carry over into the
		// next stage.
		newBall();
		sound.play(FDBSound.START);
		// A stage that already meets clear_rate, such as one with no blocks, clears at once;
		// checkClear has then already set the state and message.
		if (!checkClear()) {
			state = READY;
			message = "クリックでスタート";
		}
		repaint();
	}

	// ブロック配置を読む（ステージのファイルがなければデフォルト）
	private void readBlocks() {
		String[] data = readText(getBlockFileName(stage));
		if (data == null) {
			data = readText(getBlockFileName(0));
		}
		List<int[]> rows = new ArrayList<int[]>();
		int cols = 0;
		if (data != null) {
			for (String line : data) {
				// Each nonblank line is one row of comma-separated hit counts, and negative or
				// non-numeric cells become 0, meaning no block. Short rows are padded with 0 up to
				// the widest row. If neither file exists, the grid has no rows and blockTotal is
				// 0.
				if (line.trim().equals("")) {
					continue;
				}
				String[] cell = line.split(",");
				int[] row = new int[cell.length];
				for (int c = 0; c < cell.length; c++) {
					try {
						row[c] = Math.max(0, Integer.parseInt(cell[c].trim()));
					} catch (NumberFormatException e) {
						row[c] = 0;
					}
				}
				rows.add(row);
				cols = Math.max(cols, row.length);
			}
		}
		blocks = new int[rows.size()][cols];
		firstBlocks = new int[rows.size()][cols];
		blockTotal = 0;
		blockBroken = 0;
		for (int r = 0; r < blocks.length; r++) {
			System.arraycopy(rows.get(r), 0, blocks[r], 0, rows.get(r).length);
			// firstBlocks keeps the starting layout, so the block-increase item only restores
			// cells that held a block at the start.
			System.arraycopy(rows.get(r), 0, firstBlocks[r], 0, rows.get(r).length);
			for (int c = 0; c < cols; c++) {
				if (blocks[r][c] > 0) {
					blockTotal++;
				}
			}
		}
	}

	////////////
	//配置計算//
	////////////

	// ブロックを置く範囲（フィールドからバーの厚さとバーとブロックの隙間を除く）
	Rectangle2D.Double getBlockArea() {
		// Blocks keep clear of the bar thickness plus front_line on every side; with the defaults
		// of 15 and 15, the area is inset 30 px from each field edge.
		int gap = set.barsOverhang + set.frontLine;
		return new Rectangle2D.Double(fieldX + gap, fieldY + gap, fieldW - gap * 2, fieldH - gap * 2);
	}

	Rectangle2D.Double getBlockRect(int r, int c) {
		Rectangle2D.Double area = getBlockArea();
		double w = area.width / blocks[r].length;
		double h = area.height / blocks.length;
		return new Rectangle2D.Double(area.x + w * c, area.y + h * r, w, h);
	}

	// バー（閉じた辺にはない）
	Rectangle2D.Double getBarRect(int side) {
		if (set.direction[side]) {
			return null;
		}
		int t = set.barsOverhang;
		if (side == UP || side == DOWN) {
			// The bar is centred on the mouse and clamped to its side: the top and bottom bars
			// follow mouseX, and the left and right bars follow mouseY.
			double x = clamp(mouseX - barLength / 2, fieldX, fieldX + fieldW - barLength);
			double y = side == UP ? fieldY : fieldY + fieldH - t;
			return new Rectangle2D.Double(x, y, barLength, t);
		}
		double y = clamp(mouseY - barLength / 2, fieldY, fieldY + fieldH - barLength);
		double x = side == LEFT ? fieldX : fieldX + fieldW - t;
		return new Rectangle2D.Double(x, y, t, barLength);
	}

	private static double clamp(double v, double min, double max) {
		return Math.max(min, Math.min(v, max));
	}

	// バーに乗せたボールの位置
	private void placeOnBar(Ball ball) {
		Rectangle2D.Double bar = getBarRect(ball.held);
		int[] n = NORMAL[ball.held];
		// The offset shifts the ball only along the bar. The push of half the bar thickness plus
		// the radius moves the centre from the bar's middle to just touching its inner face.
		double cx = bar.getCenterX() + (n[0] == 0 ? ball.heldOffset : 0);
		double cy = bar.getCenterY() + (n[1] == 0 ? ball.heldOffset : 0);
		ball.x = cx + n[0] * (set.barsOverhang / 2.0 + ballRadius);
		ball.y = cy + n[1] * (set.barsOverhang / 2.0 + ballRadius);
	}

	// 新しいボールを最初の開いた辺（下・上・左・右の順）のバーに乗せる
	private void newBall() {
		Ball ball = new Ball();
		// Closed sides are skipped, so whenever the bottom is open the ball starts on the bottom
		// bar.
		for (int side : new int[] {DOWN, UP, LEFT, RIGHT}) {
			if (!set.direction[side]) {
				ball.held = side;
				break;
			}
		}
		balls.add(ball);
		placeOnBar(ball);
	}

	////////////
	//進行処理//
	////////////

	public void actionPerformed(ActionEvent e) {
		step();
		repaint();
	}

	/**
	 * 1コマ進める
	 */
	void step() {
		if (state != PLAY && state != READY) {
			return;
		}
		moveItems();
		// Iterates over a copy because collide can remove balls during the loop.
		for (Ball ball : new ArrayList<Ball>(balls)) {
			if (ball.held >= 0) {
				placeOnBar(ball);
				continue;
			}
			double move = ballSpeed * SPEED_RATE;
			// The move is split into substeps of at most half a radius, and at least 1 px, so a
			// fast ball cannot skip a thin bar or block. Speed 15 gives a move of 7.5 px, and
			// radius 10 gives n = ceil(7.5/5) = 2 substeps of 3.75 px.
			int n = (int) Math.ceil(move / Math.max(1, ballRadius / 2));
			for (int i = 0; i < n && state == PLAY; i++) {
				ball.x += ball.dx * move / n;
				ball.y += ball.dy * move / n;
				if (!collide(ball) || ball.held >= 0) {
					break;
				}
			}
		}
		// lose runs only while playing, so the balls emptied by a clear do not count as a miss.
		if (balls.isEmpty() && state == PLAY) {
			lose();
		}
	}

	// 壁・バー・ブロックとの衝突（ボールを失えばfalse）
	private boolean collide(Ball ball) {
		double r = ballRadius;
		// Gaps between the ball's edge and each side, in NORMAL order; a negative gap means the
		// ball has crossed that side.
		double[] edge = {ball.y - r - fieldY, fieldY + fieldH - ball.y - r, ball.x - r - fieldX, fieldX + fieldW - ball.x - r};
		for (int side = 0; side < 4; side++) {
			if (edge[side] >= 0) {
				continue;
			}
			if (set.direction[side]) {
				// At a wall the ball is turned inward and pushed back by its overshoot, so it
				// never stays outside the field.
				reflect(ball, side);
				ball.x -= NORMAL[side][0] * edge[side];
				ball.y -= NORMAL[side][1] * edge[side];
				sound.play(FDBSound.WALL);
			} else if (edge[side] < -2 * r) {
				balls.remove(ball);
				sound.play(FDBSound.MISS);
				return false;
			}
		}
		for (int side = 0; side < 4; side++) {
			Rectangle2D.Double bar = getBarRect(side);
			int[] n = NORMAL[side];
			// Only balls moving against the side's inward normal can hit its bar, so a ball that
			// just bounced is not caught again on the next substep.
			if (bar != null && ball.dx * n[0] + ball.dy * n[1] < 0 && hits(ball, bar)) {
				hitBar(ball, side, bar);
			}
		}
		for (int row = 0; row < blocks.length; row++) {
			for (int c = 0; c < blocks[row].length; c++) {
				// At most one block is hit per substep, and the returned state stops further
				// substeps once that hit clears the stage.
				if (blocks[row][c] > 0 && hits(ball, getBlockRect(row, c))) {
					hitBlock(ball, row, c);
					return state == PLAY;
				}
			}
		}
		return true;
	}

	private boolean hits(Ball ball, Rectangle2D.Double rect) {
		double cx = clamp(ball.x, rect.x, rect.x + rect.width);
		double cy = clamp(ball.y, rect.y, rect.y + rect.height);
		return (ball.x - cx) * (ball.x - cx) + (ball.y - cy) * (ball.y - cy) <= ballRadius * ballRadius;
	}

	// 辺の法線の向きに進むようにする
	private static void reflect(Ball ball, int side) {
		if (NORMAL[side][0] != 0) {
			ball.dx = NORMAL[side][0] * Math.abs(ball.dx);
		} else {
			ball.dy = NORMAL[side][1] * Math.abs(ball.dy);
		}
	}

	// バーで跳ね返す（当たった位置と反発力の強さで向きが変わる）
	private void hitBar(Ball ball, int side, Rectangle2D.Double bar) {
		int[] n = NORMAL[side];
		double along = n[0] == 0 ? ball.x - bar.getCenterX() : ball.y - bar.getCenterY();
		// offset runs from -1 at one bar end to 1 at the other. A hit 40 px right of centre on a
		// 100 px bar gives 0.8, and with power_effect 5 the ball turns a further 0.8 × 5 × 8 = 32
		// degrees, with the total capped at 75 degrees from the normal.
		double offset = clamp(along / (barLength / 2), -1, 1);
		reflect(ball, side);
		// 法線からの角度を回す（接線はx・yの増える向き）
		double normal = ball.dx * n[0] + ball.dy * n[1];
		double tangent = n[0] == 0 ? ball.dx : ball.dy;
		double angle = clamp(Math.atan2(tangent, normal) + offset * set.powerEffect * POWER_ANGLE, -MAX_ANGLE, MAX_ANGLE);
		setDirection(ball, side, angle);
		// Moves the ball along the normal to one radius beyond the bar's inner face, so it has
		// left the bar before the next substep.
		ball.x += n[0] * ((n[0] > 0 ? bar.x + bar.width : bar.x) - ball.x + n[0] * ballRadius);
		ball.y += n[1] * ((n[1] > 0 ? bar.y + bar.height : bar.y) - ball.y + n[1] * ballRadius);
		sound.play(FDBSound.BAR);
		if (keep) {
			ball.held = side;
			// With keep active, the ball is held at the point where it struck and waits there for
			// the next click.
			ball.heldOffset = along;
			placeOnBar(ball);
		}
	}

	// 辺の法線から接線の向きへangleだけ傾けた向きにする
	private static void setDirection(Ball ball, int side, double angle) {
		int[] n = NORMAL[side];
		// For the top and bottom sides, the sine goes to dx and the signed cosine to dy. On the
		// bottom side at 20 degrees this gives dx 0.34 and dy -0.94, which is up and to the right.
		ball.dx = n[0] * Math.cos(angle) + (n[0] == 0 ? Math.sin(angle) : 0);
		ball.dy = n[1] * Math.cos(angle) + (n[1] == 0 ? Math.sin(angle) : 0);
	}

	// ブロックに当たる
	private void hitBlock(Ball ball, int row, int c) {
		Rectangle2D.Double rect = getBlockRect(row, c);
		if (through) {
			// With through active, every block is set to 1 and then decremented, so it breaks in
			// one hit and the ball keeps its direction.
			blocks[row][c] = 1;
		} else {
			double px = ball.x - clamp(ball.x, rect.x, rect.x + rect.width);
			double py = ball.y - clamp(ball.y, rect.y, rect.y + rect.height);
			// The ball bounces off the face on the side of the larger offset from the block. A
			// centre inside the block, where both offsets are 0, simply reverses dy.
			if (Math.abs(px) > Math.abs(py)) {
				ball.dx = Math.signum(px) * Math.abs(ball.dx);
			} else if (py != 0) {
				ball.dy = Math.signum(py) * Math.abs(ball.dy);
			} else {
				ball.dy = -ball.dy;
			}
		}
		sound.play(FDBSound.BLOCK);
		blocks[row][c]--;
		if (blocks[row][c] == 0) {
			blockBroken++;
			addScore(BLOCK_SCORE);
			// item_rate is a percentage: with 15, an item drops for about 15 of every 100 broken
			// blocks.
			if (random.nextInt(100) < set.itemRate) {
				dropItem(rect.getCenterX(), rect.getCenterY());
			}
			checkClear();
		}
	}

	// 得点を加える（ボールが増加する得点ごとに残りボールを1つ増やす）
	private void addScore(int add) {
		score += add;
		// Counts every threshold crossed: with lifeup_score 500, moving from 490 to 500 adds one
		// spare ball and sets lifeups to 1. An unlimited supply (spare -1) is left alone.
		if (set.lifeupScore > 0 && score / set.lifeupScore > lifeups) {
			if (spare >= 0) {
				spare += score / set.lifeupScore - lifeups;
			}
			lifeups = score / set.lifeupScore;
		}
	}

	// クリア判定（ブロックの破壊率がクリア率に達したらクリア）
	private boolean checkClear() {
		// Integer form of broken/total >= clearRate/100. With clear_rate 80 and 25 blocks, 20
		// broken gives 2000 >= 2000, which clears; with no blocks the test always passes.
		if (blockBroken * 100 < set.clearRate * blockTotal) {
			return false;
		}
		balls.clear();
		items.clear();
		sound.play(FDBSound.CLEAR);
		if (stage >= defaultSet.gStageMax) {
			state = ALL_CLEAR;
			message = "オールクリア！　得点 " + score;
		} else {
			state = CLEAR;
			message = "ステージクリア！　クリックで次のステージへ";
		}
		if (clearListener != null) {
			clearListener.accept(stage);
		}
		return true;
	}

	// 全てのボールを失った
	private void lose() {
		// In debug, or while balls remain, a new ball is placed on a bar. spare is decremented
		// only outside debug and only when positive, so -1 stays unlimited.
		if (debug || spare != 0) {
			if (!debug && spare > 0) {
				spare--;
			}
			newBall();
			state = READY;
			message = "クリックで発射";
			return;
		}
		state = OVER;
		sound.play(FDBSound.OVER);
		if (defaultSet.gStageContinue) {
			message = "ゲームオーバー　クリックでこのステージから続ける";
		} else {
			message = "ゲームオーバー　クリックで最初から";
		}
	}

	/**
	 * クリック（ボールの発射・次のステージ・コンティニュー）
	 */
	void click() {
		if (state == READY || state == PLAY) {
			// Only balls held on a bar are launched; balls in flight carry on, which matters once
			// keep catches one during play.
			for (Ball ball : balls) {
				if (ball.held >= 0) {
					// 法線から20度傾けて発射する
					setDirection(ball, ball.held, Math.toRadians(20));
					ball.held = -1;
				}
			}
			state = PLAY;
			message = "";
		} else if (state == CLEAR) {
			startStage(stage + 1);
		} else if (state == OVER) {
			// Both branches restart with score 0 through newGame; ALL_CLEAR has no branch, so
			// clicks then do nothing.
			newGame(defaultSet.gStageContinue ? stage : defaultSet.gStageStart);
		}
	}

	////////////
	//アイテム//
	////////////

	// 比率で種類を選んでアイテムを出す
	private void dropItem(double x, double y) {
		int total = 0;
		for (int k = 0; k < 20; k++) {
			// Weighted choice over the 20 ratios. The default ratios total 53, so a pick of 0–5
			// gives kind 0 and 6–11 gives kind 1. A total of 0 drops nothing.
			total += set.itemRatio[k / 2][k % 2];
		}
		if (total <= 0) {
			return;
		}
		int pick = random.nextInt(total);
		Item item = new Item();
		for (int k = 0; k < 20; k++) {
			pick -= set.itemRatio[k / 2][k % 2];
			if (pick < 0) {
				item.kind = k;
				break;
			}
		}
		item.x = x;
		item.y = y;
		// 一番近い開いた辺へ向かう
		double[] dist = {y - fieldY, fieldY + fieldH - y, x - fieldX, fieldX + fieldW - x};
		item.side = -1;
		for (int side = 0; side < 4; side++) {
			if (!set.direction[side] && (item.side < 0 || dist[side] < dist[item.side])) {
				item.side = side;
			}
		}
		items.add(item);
	}

	private void moveItems() {
		for (Item item : new ArrayList<Item>(items)) {
			// Items move toward their side, against its inward normal, 3 px per tick. One that
			// touches the bar is applied, and one that leaves the field is discarded.
			item.x -= NORMAL[item.side][0] * ITEM_SPEED;
			item.y -= NORMAL[item.side][1] * ITEM_SPEED;
			Rectangle2D.Double rect = new Rectangle2D.Double(item.x - ITEM_SIZE / 2.0, item.y - ITEM_SIZE / 2.0, ITEM_SIZE, ITEM_SIZE);
			if (rect.intersects(getBarRect(item.side))) {
				items.remove(item);
				sound.play(FDBSound.ITEM);
				applyItem(item.kind);
			} else if (!rect.intersects(fieldX, fieldY, fieldW, fieldH)) {
				items.remove(item);
			}
		}
	}

	// アイテムの効果（ステージの終わりまで続く）
	void applyItem(int kind) {
		switch (kind) {
		// Effects scale from the current value and some are bounded: the radius stays within 2–50,
		// the speed stays at least 1 and the bar at least 10.
		case ITEM_BAR_LONG: barLength = barLength * 1.25; break;
		case ITEM_BAR_SHORT: barLength = Math.max(10, barLength * 0.8); break;
		case ITEM_BALL_BIG: ballRadius = Math.min(50, ballRadius * 1.25); break;
		case ITEM_BALL_SMALL: ballRadius = Math.max(2, ballRadius * 0.8); break;
		case ITEM_SPEED_UP: ballSpeed = ballSpeed * 1.25; break;
		case ITEM_SPEED_DOWN: ballSpeed = Math.max(1, ballSpeed * 0.8); break;
		case ITEM_BLOCK_HIDE: hidden = true; break;
		case ITEM_GO_THROUGH: through = true; break;
		case ITEM_KEEP_IN: keep = true; break;
		case ITEM_LIFE_UP: if (spare >= 0) spare++; break;
		case ITEM_LIFE_DOWN: if (spare > 0) spare--; break;
		case ITEM_BLOCK_INCREASE: changeRandomBlock(true); break;
		case ITEM_BLOCK_DECREASE: changeRandomBlock(false); break;
		case ITEM_SCORE_UP: addScore(ITEM_SCORE); break;
		case ITEM_SCORE_DOWN: score = Math.max(0, score - ITEM_SCORE); break;
		case ITEM_BALL_INCREASE:
			// Each ball in flight gets a twin at the same spot with its horizontal direction
			// reversed; balls held on a bar are not split.
			for (Ball ball : new ArrayList<Ball>(balls)) {
				if (ball.held < 0) {
					Ball split = new Ball();
					split.x = ball.x;
					split.y = ball.y;
					split.dx = -ball.dx;
					split.dy = ball.dy;
					balls.add(split);
				}
			}
			break;
		default: break;
		}
	}

	// 壊れたブロックを1つ戻す、または残っているブロックを1つ壊す
	private void changeRandomBlock(boolean restore) {
		List<int[]> list = new ArrayList<int[]>();
		for (int r = 0; r < blocks.length; r++) {
			for (int c = 0; c < blocks[r].length; c++) {
				// Restoring picks an empty cell that held a block at the start and gives it one
				// hit; removing picks any live block.
				if (restore ? blocks[r][c] == 0 && firstBlocks[r][c] > 0 : blocks[r][c] > 0) {
					list.add(new int[] {r, c});
				}
			}
		}
		if (list.isEmpty()) {
			return;
		}
		int[] rc = list.get(random.nextInt(list.size()));
		blocks[rc[0]][rc[1]] = restore ? 1 : 0;
		// blockBroken stays in step with the grid so the clear test remains exact; only removal
		// can complete a stage.
		blockBroken += restore ? -1 : 1;
		if (!restore) {
			checkClear();
		}
	}

	////////
	//描画//
	////////

	protected void paintComponent(Graphics g0) {
		super.paintComponent(g0);
		Graphics2D g = (Graphics2D) g0;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (set == null) {
			return;
		}
		g.setColor(set.backColor);
		g.fillRect(fieldX, fieldY, fieldW, fieldH);
		if (backImage != null) {
			g.drawImage(backImage, fieldX, fieldY, fieldW, fieldH, this);
		}
		g.setColor(Color.GRAY);
		int[][] wall = {{fieldX, fieldY - 4, fieldW, 4}, {fieldX, fieldY + fieldH, fieldW, 4},
			{fieldX - 4, fieldY, 4, fieldH}, {fieldX + fieldW, fieldY, 4, fieldH}};
		for (int side = 0; side < 4; side++) {
			if (set.direction[side]) {
				g.fillRect(wall[side][0], wall[side][1], wall[side][2], wall[side][3]);
			}
		}
		// hidden only stops the blocks being drawn; they still collide.
		if (!hidden) {
			for (int r = 0; r < blocks.length; r++) {
				for (int c = 0; c < blocks[r].length; c++) {
					if (blocks[r][c] > 0) {
						paintBlock(g, getBlockRect(r, c), blocks[r][c]);
					}
				}
			}
		}
		g.setColor(set.barsColor);
		for (int side = 0; side < 4; side++) {
			Rectangle2D.Double bar = getBarRect(side);
			if (bar != null) {
				g.fill(bar);
			}
		}
		g.setColor(set.ballColor);
		for (Ball ball : balls) {
			g.fillOval((int) (ball.x - ballRadius), (int) (ball.y - ballRadius), (int) (ballRadius * 2), (int) (ballRadius * 2));
		}
		g.setFont(ITEM_FONT);
		for (Item item : items) {
			g.setColor(Color.ORANGE);
			g.fillRoundRect((int) item.x - ITEM_SIZE / 2, (int) item.y - ITEM_SIZE / 2, ITEM_SIZE, ITEM_SIZE, 6, 6);
			g.setColor(Color.BLACK);
			g.drawString(ITEM_MARK[item.kind], (int) item.x - 6, (int) item.y + 5);
		}
		g.setFont(INFO_FONT);
		g.setColor(Color.BLACK);
		g.drawString("ステージ " + stage + " / " + defaultSet.gStageMax + "　　得点 " + score
			+ "　　残りボール " + (spare < 0 ? "∞" : String.valueOf(spare)) + (debug ? "　　[デバッグ]" : ""),
			fieldX, SPACE_TOP / 2);
		g.drawString(message, fieldX, fieldY + fieldH + SPACE_BOTTOM * 2 / 3);
	}

	private void paintBlock(Graphics2D g, Rectangle2D.Double rect, int hits) {
		// The colour follows the remaining hits, with 3 or more sharing the last colour; any count
		// above 1 is also drawn as a number.
		g.setColor(BLOCK_COLOR[Math.min(hits, 3) - 1]);
		g.fillRect((int) rect.x + 1, (int) rect.y + 1, (int) rect.width - 2, (int) rect.height - 2);
		g.setColor(Color.DARK_GRAY);
		g.drawRect((int) rect.x + 1, (int) rect.y + 1, (int) rect.width - 2, (int) rect.height - 2);
		if (hits > 1) {
			g.drawString(String.valueOf(hits), (int) rect.getCenterX() - 4, (int) rect.getCenterY() + 5);
		}
	}

	////////////
	//マウス操作//
	////////////

	public void mouseMoved(MouseEvent e) {
		mouseX = e.getX();
		mouseY = e.getY();
	}

	public void mouseDragged(MouseEvent e) {
		mouseMoved(e);
	}

	public void mousePressed(MouseEvent e) {
		mouseMoved(e);
		// The pointer position is updated before click, so the bar is where the player pressed
		// when a ball launches.
		click();
		repaint();
	}

	public void mouseClicked(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}

	public void removeNotify() {
		timer.stop();
		super.removeNotify();
	}
}
