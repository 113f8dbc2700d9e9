/*
 * Builds an FDBPuzzle inside the applet, sets its file prefixes, sound and debug flag from the
 * page's parameters, then starts it. A listener opens the configured bonus page once a clear
 * reaches the last stage. getStage and startStage let page script read or change the stage, and
 * destroy stops the puzzle's timer.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Webページ用アプレット
 * 出力したステージ・ブロック配置・背景・効果音をコードベースから読み、エディタと同じパズルで遊ぶ。
 * パラメータ：setupfilename（ステージ設定ファイル名の頭、初期値 s）、blockfilename（ブロック配置
 * ファイル名の頭、初期値 b）、sound（off または効果音のフォルダ、初期値 se）、soundextension
 * （初期値 au）、debug（on でデバッグ）。
 */
public class FDBlock extends Applet {

	private static final long serialVersionUID = 0L;

	FDBPuzzle puzzle;

	public void init() {
		FDBFileIO fileIO = new FDBFileIO(null);
		puzzle = new FDBPuzzle(fileIO);
		puzzle.setPrefix = getParameter("setupfilename", "s");
		puzzle.blockPrefix = getParameter("blockfilename", "b");
		// The value "off" becomes a null folder, so FDBSound loads no clips. Any other value names
		// the sound folder.
		String folder = getParameter("sound", FDBFileIO.SE_FOLDER);
		puzzle.sound = new FDBSound(fileIO, folder.equals("off") ? null : folder,
			getParameter("soundextension", "au"), false);
		puzzle.debug = "on".equals(getParameter("debug"));
		// The puzzle's preferred size copies the applet's size, so the centre of the BorderLayout
		// matches the page's applet area.
		puzzle.setPreferredSize(getSize());
		// 最終ステージをクリアしたらおまけページを開く
		puzzle.clearListener = stg -> {
			String page = puzzle.defaultSet.gPremiumPage;
			// With gStageMax 5, clearing stage 5 opens the page but clearing stage 4 does not. A
			// null gPremiumPage never opens anything.
			if (stg >= puzzle.defaultSet.gStageMax && page != null) {
				try {
					// The page is resolved against the HTML page's URL, so "omake.html" means a
					// file beside that page.
					getAppletContext().showDocument(new URL(getDocumentBase(), page));
				} catch (MalformedURLException e) {
					// A malformed page name is reported in the status bar instead of being thrown
					// out of the listener.
					showStatus(e.toString());
				}
			}
		};
		setLayout(new BorderLayout());
		add(puzzle, BorderLayout.CENTER);
		// start runs last, so the first stage already uses the prefixes, sound and listener set
		// above.
		puzzle.start();
	}

	public void destroy() {
		// Stopping the timer stops further game steps once the browser drops the applet.
		puzzle.timer.stop();
	}

	private String getParameter(String name, String def) {
		String value = getParameter(name);
		// Applet.getParameter gives null for a parameter the page omits, and the default fills
		// that case.
		return value == null ? def : value;
	}

	/**
	 * 遊んでいるステージ（block.jsから呼ぶ）
	 */
	public int getStage() {
		return puzzle.stage;
	}

	/**
	 * 指定したステージを始める（block.jsから呼ぶ）
	 */
	public void startStage(int stg) {
		// The repaint shows the newly started stage at once.
		puzzle.newGame(stg);
		puzzle.repaint();
	}
}
