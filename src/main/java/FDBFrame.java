/*
 * Builds the main window in one of two modes, chosen from the run flag of the settings read at
 * startup. One is an editor with file, edit and debug menus backed by dialogs. The other is a
 * play-only game with a stage menu backed by FDBCipher. Both modes share one FDBFileIO with the
 * FDBPuzzle panel, and the dialogs call back into changeDefaultSetting, changeBaseSetting and
 * restartPuzzle to rewrite files and reload the puzzle. Closing the window always goes through
 * exit.
 */
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * メインウィンドウ
 * エディタとして起動し、作業フォルダのパズルを編集・保存・出力する。
 * 自身のJarのfdbset.txtが動作1（プレイ専用）なら、Jarの中のパズルを遊ぶだけになる。
 */
public class FDBFrame extends JFrame implements ActionListener {

	private static final long serialVersionUID = 0L;

	private static final String APP_NAME = "FullDirectionBlock";

	// ファイル管理
	FDBFileIO fileIO;

	// ダイアログ
	FDBNumSizeDialog numSizeDialog;
	FDBSetDialog setDialog;
	FDBBlockDialog blockDialog;
	FDBSoundDialog soundDialog;
	FDBJarDialog jarDialog;
	FDBAppletDialog appletDialog;

	// パズル表示部
	FDBPuzzle puzzle;

	// メニュー
	JMenuItem menuItemNew = new JMenuItem("新規作成");
	JMenuItem menuItemOpen = new JMenuItem("開く");
	JMenuItem menuItemSave = new JMenuItem("上書き保存");
	JMenuItem menuItemSaveAs = new JMenuItem("名前を付けて保存");
	JMenuItem menuItemJar = new JMenuItem("プレイ専用ファイル出力");
	JMenuItem menuItemApplet = new JMenuItem("Webページ出力");
	JMenuItem menuItemExit = new JMenuItem("終了");
	JMenuItem menuItemNumSize = new JMenuItem("ステージ数・サイズ");
	JMenuItem menuItemSet = new JMenuItem("ステージ設定");
	JMenuItem menuItemBlock = new JMenuItem("ブロック配置");
	JMenuItem menuItemSound = new JMenuItem("効果音");
	JCheckBoxMenuItem menuItemDebugOn = new JCheckBoxMenuItem("デバッグ On/Off");
	JMenu menuStage = new JMenu("ステージ選択");
	JMenuItem menuItemDelete = new JMenuItem("記録削除");
	JMenuItem menuItemAuther = new JMenuItem("作者情報");

	// プレイ専用ファイルの情報と到達ステージ（エディタではnull）
	FDBCipher cipher;
	// ステージ選択（0 全ステージ、1 クリア済みステージのみ）
	int stageSelect;

	public FDBFrame() {
		super(APP_NAME);
		fileIO = new FDBFileIO(this);
		puzzle = new FDBPuzzle(fileIO);
		JMenuBar menuBar = new JMenuBar();
		// Settings are read with the false flag, the same flag restartPuzzle passes in play mode,
		// so the packaged settings decide the mode. Any run value other than 1 gives the editor.
		int[] set = fileIO.getSetInfo(false);
		boolean editor = set[FDBFileIO.SET_DATA_RUN] != 1;

		if (editor) {
			fileIO.setSelfJarFile(FDBCipher.CIPHER_DEF[0]);

			// 初期パズルを作業フォルダに展開
			fileIO.formatWorkFolder();

			// The dialogs are created only in the editor and stay null in play mode, where their
			// menu items are never added, so actionPerformed never reaches them.
			numSizeDialog = new FDBNumSizeDialog(this, fileIO);
			setDialog = new FDBSetDialog(this, fileIO);
			blockDialog = new FDBBlockDialog(this, fileIO);
			soundDialog = new FDBSoundDialog(this, fileIO);
			jarDialog = new FDBJarDialog(this, fileIO);
			appletDialog = new FDBAppletDialog(this, fileIO);

			JMenu menuFile = new JMenu("ファイル");
			addMenuItem(menuFile, menuItemNew);
			addMenuItem(menuFile, menuItemOpen);
			addMenuItem(menuFile, menuItemSave);
			addMenuItem(menuFile, menuItemSaveAs);
			menuFile.addSeparator();
			addMenuItem(menuFile, menuItemJar);
			addMenuItem(menuFile, menuItemApplet);
			menuFile.addSeparator();
			addMenuItem(menuFile, menuItemExit);
			JMenu menuEdit = new JMenu("編集");
			addMenuItem(menuEdit, menuItemNumSize);
			addMenuItem(menuEdit, menuItemSet);
			addMenuItem(menuEdit, menuItemBlock);
			addMenuItem(menuEdit, menuItemSound);
			JMenu menuDebug = new JMenu("デバッグ");
			addMenuItem(menuDebug, menuItemDebugOn);
			menuBar.add(menuFile);
			menuBar.add(menuEdit);
			menuBar.add(menuDebug);
			setTitleString();
		} else {
			// プレイ専用（自身のJarからパズルを読み、到達ステージを暗号化して保存する）
			cipher = new FDBCipher(this, fileIO);
			stageSelect = set[FDBFileIO.SET_DATA_STAGE];
			setTitle(cipher.getTitle());
			JMenu menuGame = new JMenu("ゲーム");
			menuGame.add(menuStage);
			addMenuItem(menuGame, menuItemDelete);
			addMenuItem(menuGame, menuItemAuther);
			menuGame.addSeparator();
			addMenuItem(menuGame, menuItemExit);
			menuBar.add(menuGame);
			// Progress is recorded only in play mode; in the editor clearListener stays null and
			// checkClear skips the call.
			puzzle.clearListener = this::saveStageNum;
		}
		setJMenuBar(menuBar);

		add(puzzle);
		// With closing disabled, the close button is routed through exit, so a cancelled save
		// prompt leaves the window open.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});

		// editor is passed as outFlag, so the editor plays from the work folder it just prepared.
		// makeStageMenu must come after this call, because it reads defaultSet.gStageMax, which
		// the restart loads.
		restartPuzzle(editor);
		makeStageMenu();
		setLocationRelativeTo(null);
	}

	// 到達したステージを保存する（次のステージがこれまでより先なら）
	private void saveStageNum(int stg) {
		// Records the stage after the cleared one, capped at the last stage: with gStageMax 5,
		// clearing stage 3 saves 4 and clearing stage 5 saves 5. Nothing is written unless the
		// value exceeds the stored one, so replaying an earlier stage never lowers progress.
		int next = Math.min(stg + 1, puzzle.defaultSet.gStageMax);
		if (next > cipher.loadStageNum()) {
			cipher.saveStageNum(next);
			makeStageMenu();
		}
	}

	// ステージ選択メニュー（全ステージ、またはクリアして到達したステージまで）
	private void makeStageMenu() {
		// In the editor cipher is null and the stage menu is never added, so there is nothing to
		// build.
		if (cipher == null) {
			return;
		}
		menuStage.removeAll();
		int max = puzzle.defaultSet.gStageMax;
		if (stageSelect == 1) {
			max = Math.min(max, cipher.loadStageNum());
		}
		for (int s = 1; s <= max; s++) {
			// Copies the counter so each listener captures its own stage number; choosing an item
			// calls newGame, which resets the score.
			int stg = s;
			JMenuItem item = new JMenuItem("ステージ " + s);
			item.addActionListener(e -> puzzle.newGame(stg));
			menuStage.add(item);
		}
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> new FDBFrame().setVisible(true));
	}

	private void addMenuItem(JMenu menu, JMenuItem item) {
		menu.add(item);
		// All items share this frame as listener, and actionPerformed tells them apart by
		// comparing the event source with each field.
		item.addActionListener(this);
	}

	public void actionPerformed(ActionEvent e) {
		Object object = e.getSource();

		if (object == menuItemNew) {
			numSizeDialog.formatData();
			numSizeDialog.setVisible(true);
		} else if (object == menuItemOpen) {
			fileIO.load();
		} else if (object == menuItemSave) {
			fileIO.save();
		} else if (object == menuItemSaveAs) {
			fileIO.saveAs();
		} else if (object == menuItemJar) {
			// Each dialog gets a stage count freshly parsed from stage 0 when it opens, so it sees
			// changes made through other dialogs.
			jarDialog.setLatestData(getStageMax());
			jarDialog.setVisible(true);
		} else if (object == menuItemApplet) {
			appletDialog.setLatestData(getStageMax());
			appletDialog.setVisible(true);
		} else if (object == menuItemExit) {
			exit();
		} else if (object == menuItemNumSize) {
			// The true flag reads the work-folder settings, so the dialog shows the size being
			// edited.
			int[] set = fileIO.getSetInfo(true);
			numSizeDialog.setLatestData(getStageMax(),
				new Dimension(set[FDBFileIO.SET_DATA_WIDTH], set[FDBFileIO.SET_DATA_HEIGHT]));
			numSizeDialog.setVisible(true);
		} else if (object == menuItemSet) {
			FDBSetFile defaultSet = getDefaultSetFile();
			setDialog.setLatestData(defaultSet, defaultSet.gStageMax);
			setDialog.setVisible(true);
		} else if (object == menuItemBlock) {
			blockDialog.setLatestData(getStageMax());
			blockDialog.setVisible(true);
		} else if (object == menuItemSound) {
			soundDialog.setLatestData(fileIO.getSetInfo(true)[FDBFileIO.SET_DATA_SOUND]);
			soundDialog.setVisible(true);
		} else if (object == menuItemDelete) {
			// After deletion the menu is rebuilt, and it shrinks to the stored progress when
			// stageSelect is 1.
			cipher.deleteStageNum();
			makeStageMenu();
		} else if (object == menuItemAuther) {
			JOptionPane.showMessageDialog(this, cipher.getTitle() + FDBFileIO.BR + FDBFileIO.BR + cipher.getAuther(),
				"作者情報", JOptionPane.INFORMATION_MESSAGE);
		} else if (object == menuItemDebugOn) {
			puzzle.debug = menuItemDebugOn.isSelected();
			puzzle.repaint();
		}
	}

	// デフォルトステージの設定
	private FDBSetFile getDefaultSetFile() {
		FDBSetFile set = new FDBSetFile(this);
		set.setDefaultData(fileIO.getStageData(0));
		return set;
	}

	// ステージ数
	private int getStageMax() {
		return getDefaultSetFile().gStageMax;
	}

	/**
	 * タイトルにファイル名を表示
	 */
	public void setTitleString() {
		setTitle(fileIO.getFileName() + " - " + APP_NAME);
	}

	public void showErrorDialog(String message) {
		JOptionPane.showMessageDialog(this, message, "エラー", JOptionPane.ERROR_MESSAGE);
	}

	public void showFinishDialog(String message) {
		JOptionPane.showMessageDialog(this, message, "完了", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * ステージ数を変更する（新規パズルなら初期のデフォルトステージを作る）
	 */
	public void changeDefaultSetting(int stg, boolean newPuzzle) {
		if (newPuzzle) {
			fileIO.makeFirstStageFile(stg);
			return;
		}
		String[] data = fileIO.getStageData(0);
		FDBSetFile set = new FDBSetFile(this);
		set.setDefaultData(data);
		set.gStageMax = stg;
		// If stage 0 still holds only global keys, only the globals are written back, keeping that
		// form; otherwise the full default stage is rewritten. For example, changing 10 stages to
		// 6 writes stage_max(6) and then passes 6 to deleteUselessStageBlockFiles.
		if (FDBSetFile.checkFirstDefaultData(data)) {
			fileIO.makeStageFile(0, set.getFirstDefaultDataString());
		} else {
			fileIO.makeStageFile(0, set.getDefaultDataString());
		}
		fileIO.deleteUselessStageBlockFiles(stg);
	}

	/**
	 * 全体サイズを変更する
	 */
	public void changeBaseSetting(Dimension size, boolean newPuzzle) {
		// The settings file is rewritten with only the size replaced; the run flag, sound and
		// stage-select values are carried over. The overload below does the same for sound.
		int[] set = fileIO.getSetInfo(true);
		fileIO.makeSetFile(set[FDBFileIO.SET_DATA_RUN], size,
			set[FDBFileIO.SET_DATA_SOUND], set[FDBFileIO.SET_DATA_STAGE]);
	}

	/**
	 * 効果音の設定を変更する
	 */
	public void changeBaseSetting(int snd) {
		int[] set = fileIO.getSetInfo(true);
		fileIO.makeSetFile(set[FDBFileIO.SET_DATA_RUN],
			new Dimension(set[FDBFileIO.SET_DATA_WIDTH], set[FDBFileIO.SET_DATA_HEIGHT]),
			snd, set[FDBFileIO.SET_DATA_STAGE]);
	}

	/**
	 * パズルを読み直して始めからにする
	 * @param outFlag 作業フォルダから読むかどうか
	 */
	public void restartPuzzle(boolean outFlag) {
		// pack must follow the restart so the frame adopts the preferred size that restart sets.
		puzzle.restart(outFlag);
		pack();
	}

	/**
	 * 終了（変更があれば保存を確認し、作業フォルダを削除する）
	 */
	void exit() {
		if (fileIO.needSave()) {
			int ret = JOptionPane.showConfirmDialog(this, "変更を保存しますか？", "終了",
				JOptionPane.YES_NO_CANCEL_OPTION);
			if (ret == JOptionPane.YES_OPTION) {
				fileIO.save();
			}
			// Stays open on Cancel, on closing the prompt, or when Yes was chosen but needSave
			// still reports changes after saving; No falls through and exits without saving.
			if (ret == JOptionPane.CANCEL_OPTION || ret == JOptionPane.CLOSED_OPTION || fileIO.needSave() && ret == JOptionPane.YES_OPTION) {
				return;
			}
		}
		// Only the editor created a work folder, so play mode skips the deletion.
		if (cipher == null) {
			fileIO.deleteWorkFolder();
		}
		fileIO.closeSelfJarFile();
		dispose();
	}
}
