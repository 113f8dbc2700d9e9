/*
 * Shows a modal dialog that edits the stage count (1 to 30) and the overall puzzle size in pixels,
 * and displays the field size derived from that size. Callers prepare it with formatData for a new
 * puzzle or with setLatestData for the current one, and that choice sets newPuzzle. On OK the
 * values go to the frame and the file manager in a fixed order: work files are cleared for a new
 * puzzle, then stage count, size, puzzle change and restart. Changes to the width or height
 * spinners recompute the derived field size at once.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * ステージ数と全体サイズの設定ダイアログ
 */
public class FDBNumSizeDialog extends JDialog implements ChangeListener, ActionListener {
	/**
	 * 親フレーム
	 */
	FDBFrame frame;
	/**
	 * ファイル管理
	 */
	FDBFileIO fileIO;
	
	/**
	 * ステージ数変更スピナモデル
	 */
	SpinnerNumberModel stageNum;
	/**
	 * パズルの幅変更スピナモデル
	 */
	SpinnerNumberModel puzzleWidth;
	/**
	 * パズルの高さ変更スピナモデル
	 */
	SpinnerNumberModel puzzleHeight;
	/**
	 * フィールドの幅表示
	 */
	JTextField fieldWidth;
	/**
	 * フィールドの高さ表示
	 */
	JTextField fieldHeight;
	
	/**
	 * 適用ボタン
	 */
	JButton buttonOk;
	/**
	 * キャンセルボタン
	 */
	JButton buttonCancel;
	
	/**
	 * 新規パズル
	 */
	boolean newPuzzle = false;
	
	private static final long serialVersionUID = 0;
	
	/**
	 * ステージ数・サイズ設定ダイアログ
	 * @param parentFrame 親フレーム
	 * @param fileAccess ファイル入出力管理
	 */
	public FDBNumSizeDialog(FDBFrame parentFrame, FDBFileIO fileAccess) {
		// formatData and setLatestData each overwrite this title, so it shows only if neither is
		// called first.
		super(parentFrame, "*****", true);
		this.frame = parentFrame;
		this.fileIO = fileAccess;
		
		// The stage spinner runs from 1 to 30 in steps of 1. Width starts at 600 with a minimum of
		// 400, height at 500 with a minimum of 300; both step by 10 and have no upper limit.
		stageNum = new SpinnerNumberModel(1, 1, 30, 1);
		puzzleWidth = new SpinnerNumberModel(600, 400, null, 10);
		puzzleHeight = new SpinnerNumberModel(500, 300, null, 10);
		fieldWidth = new JTextField(3);
		fieldHeight = new JTextField(3);
		
		buttonOk = new JButton("了解");
		buttonCancel = new JButton("取消");
		
		fieldWidth.setEditable(false);
		fieldHeight.setEditable(false);

		JPanel panelNum = new JPanel();
		panelNum.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), "ステージ数(30個まで)"));
		panelNum.add(new JSpinner(stageNum));
		
		JPanel panelPuzzleSize = new JPanel();
		panelPuzzleSize.setBorder(BorderFactory.createTitledBorder(
			BorderFactory.createEtchedBorder(), "全体サイズ（400×300以上）"));
		panelPuzzleSize.add(new JLabel("横"));
		panelPuzzleSize.add(new JSpinner(puzzleWidth));
		panelPuzzleSize.add(new JLabel("×縦"));
		panelPuzzleSize.add(new JSpinner(puzzleHeight));
		panelPuzzleSize.add(new JLabel("ピクセル"));

		JPanel panelFieldSize = new JPanel();
		panelFieldSize.setBorder(BorderFactory.createTitledBorder(
			BorderFactory.createEtchedBorder(), "フィールドのサイズ(自動計算)"));
		panelFieldSize.add(new JLabel("横"));
		panelFieldSize.add(fieldWidth);
		panelFieldSize.add(new JLabel("×縦"));
		panelFieldSize.add(fieldHeight);
		panelFieldSize.add(new JLabel("ピクセル"));
		
		JPanel panelBtn = new JPanel();
		panelBtn.add(buttonOk);
		panelBtn.add(buttonCancel);
		
		JPanel panelSet = new JPanel();
		panelSet.setLayout(new GridLayout(3, 1));
		panelSet.add(panelNum);
		panelSet.add(panelPuzzleSize);
		panelSet.add(panelFieldSize);

		this.setLayout(new BorderLayout());
		this.add(panelSet, BorderLayout.CENTER);
		this.add(panelBtn, BorderLayout.SOUTH);
		
		// 計算
		calcWholeSize();
		//イベントリスナへの登録
		puzzleWidth.addChangeListener(this); //横サイズ
		puzzleHeight.addChangeListener(this); //縦サイズ
		//イベントリスナへの登録
		buttonOk.addActionListener(this);
		buttonCancel.addActionListener(this);

		this.pack();
		this.setLocationRelativeTo(null);
	}
	
	/**
	 * 新規データを設定
	 */
	public void formatData() {
		stageNum.setValue(1);
		puzzleWidth.setValue(600);
		puzzleHeight.setValue(500);
		
		// setValue fires no change event when the value is unchanged, so an explicit recompute
		// keeps the derived fields right in that case too.
		calcWholeSize();
		newPuzzle = true;
		setTitle("新規作成");
	}

	/**
	 * データを設定
	 * @param stg ステージ数
	 * @param size 全体サイズ
	 */
	public void setLatestData(int stg, Dimension size) {
		//値の設定
		stageNum.setValue(stg);
		puzzleWidth.setValue(size.width);
		puzzleHeight.setValue(size.height);
		
		calcWholeSize();
		newPuzzle = false;
		setTitle("ステージ数・サイズ");
	}

	/**
	 * 全体サイズが変更された場合の処理
	 */
	public void stateChanged(ChangeEvent e) {
		calcWholeSize();
	}
	
	/**
	 * ボタンの処理
	 */
	public void actionPerformed(ActionEvent e) {
		Object object = e.getSource();
		int w, h;
		
		// ボタンクリック処理
		if(object == buttonOk) {
			// For a new puzzle the work files are deleted before any setting is applied, so the
			// later calls start from an empty work folder.
			if(newPuzzle) {
				fileIO.deleteWorkFiles();
			}
			
			int stg = Integer.parseInt(stageNum.getValue().toString());
			// newPuzzle is passed on so the frame and the file manager can tell a new puzzle from
			// an edit of the current one.
			frame.changeDefaultSetting(stg, newPuzzle);

			w = Integer.parseInt(puzzleWidth.getValue().toString());
			h = Integer.parseInt(puzzleHeight.getValue().toString());
			frame.changeBaseSetting(new Dimension(w, h), newPuzzle);
			
			fileIO.changePuzzle(newPuzzle);
			// The restart comes last, after the stage count, size and puzzle change have all been
			// applied.
			frame.restartPuzzle(true);
			setVisible(false);
		} else if(object == buttonCancel) {
			setVisible(false);
		}
	}
	
	/**
	 * 全体サイズからフィールドサイズを計算
	 */
	private void calcWholeSize() {
		int w, h;
		w = Integer.parseInt(puzzleWidth.getValue().toString());
		h = Integer.parseInt(puzzleHeight.getValue().toString());
		// The field width removes the side margin from both sides, and the height removes the top
		// and bottom margins. For example, a whole width of 600 gives 600 - 2 × SPACE_SIDE.
		fieldWidth.setText("" + (w - FDBPuzzle.SPACE_SIDE * 2));
		fieldHeight.setText("" + (h - FDBPuzzle.SPACE_TOP - FDBPuzzle.SPACE_BOTTOM));
	}
}
