/*
 * A modal dialog for picking which stage's block layout file to replace, copy in or delete. Row 0
 * stands for all stages at once, and every other row n maps to block file number n-1: row 1 is
 * file 0 (shown as "default"), and row n+1 is stage n. Each row label ends with the result of
 * fileIO.checkFileInWorkFolder for its file. Single-file actions refresh only the selected row,
 * while a folder copy rebuilds the whole list. Both the end button and closing the window call
 * frame.restartPuzzle(true).
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;

public class FDBBlockDialog extends JDialog
	implements ActionListener, ListSelectionListener, WindowListener {

	private static final long serialVersionUID = 0L;

	/**
	 * List row indexes for the fixed rows; stage rows follow from index 2 onward.
	 */
	private static final int L_ALL = 0;			// 全ステージ
	private static final int L_DEFAULT = 1;	// デフォルトパズルのステージ
	private static final int L_FIRSTSTAGE = 2;	// 最初のステージ

	FDBFrame frame;
	FDBFileIO fileIO;

	// リスト関係
	DefaultListModel listModelStage = new DefaultListModel();
	JList listStage = new JList(listModelStage);
	// ボタン
	JButton buttonDelete = new JButton("指定削除");
	JButton buttonFolder = new JButton("フォルダ選択");
	JButton buttonFile = new JButton("ファイル選択");
	JButton buttonEnd = new JButton("終了");

	/**
	 * List row currently selected, kept in step with listStage by valueChanged and makeStageList.
	 */
	int selected;

	/**
	 * ブロック指定
	 */
	public FDBBlockDialog(FDBFrame frm, FDBFileIO fIO) {
		// The third argument makes the dialog modal.
		super(frm, "ブロック指定ファイル読み込み", true);
		frame = frm;
		fileIO = fIO;

		// 基本データ表示
		makeStageList(30);

		// ステージリスト
		JPanel panelStage = new JPanel();
		JScrollPane scPanel = new JScrollPane(listStage);
		scPanel.setPreferredSize(new Dimension(150, 150));
		panelStage.add(scPanel);

		// ボタン
		JPanel panelBtn = new JPanel();
		panelBtn.add(buttonDelete);
		panelBtn.add(buttonFolder);
		panelBtn.add(buttonFile);
		panelBtn.add(buttonEnd);

		// レイアウト
		setLayout(new BorderLayout());
		add(panelStage, BorderLayout.CENTER);
		add(panelBtn, BorderLayout.SOUTH);

		// listenerの登録
		listStage.addListSelectionListener(this);
		buttonDelete.addActionListener(this);
		buttonFolder.addActionListener(this);
		buttonFile.addActionListener(this);
		buttonEnd.addActionListener(this);
		addWindowListener(this);

		pack();
		// Passing null centres the dialog on the screen.
		setLocationRelativeTo(null);
	}

	// ステージリスト整備
	private void makeStageList(int num) {
		listModelStage.clear();

		listModelStage.addElement("まとめて指定");
		listModelStage.addElement(
			"default" + fileIO.checkFileInWorkFolder(FDBFileIO.getTargetBlockFileName(0)));

		// Adds rows 2..num+1 for stages 1..num, so num=30 gives 32 rows in all.
		for (int n = 1; n <= num; n++) {
			listModelStage.addElement("stage " + n
				+ fileIO.checkFileInWorkFolder(FDBFileIO.getTargetBlockFileName(n)));
		}

		// After a rebuild, the selection always returns to the all-stages row, which also resets
		// the buttons.
		listStage.setSelectedIndex(L_ALL);
		selected = L_ALL;

		// ボタン
		enableSelectButton();
	}

	// 選択要素変更
	private void changeSelectedListElement() {
		if (selected != L_ALL) {
			if (selected == L_DEFAULT) {
				listModelStage.set(L_DEFAULT,
					"default" + fileIO.checkFileInWorkFolder(FDBFileIO.getTargetBlockFileName(0)));
			}
			else {
				// Row selected-1 is the stage number, so row 5 relabels as "stage 4" using block
				// file 4.
				listModelStage.set(selected,
					"stage " + (selected - 1)
						+ fileIO.checkFileInWorkFolder(FDBFileIO.getTargetBlockFileName(selected - 1)));
			}
		}
	}

	/**
	 * 最新データに変更
	 */
	public void setLatestData(int stg) {
		makeStageList(stg);
	}

	/*********************************************************************
		 * レスポンス関数
		 *********************************************************************
		 */

		// 即時リスナ
	@Override
	public void actionPerformed(ActionEvent e) {
		Object object = e.getSource();

		if (object == buttonDelete) {
			// The file number is the row minus one, matching the mapping in makeStageList.
			fileIO.deleteBlockFile(selected - 1);
			changeSelectedListElement();
			fileIO.changePuzzle(false);
		}
		else if (object == buttonFolder) {
			File folder = fileIO.chooseFolder("ブロック配置が入ったフォルダを選択","選択", null);
			if (folder != null) {
				// The two fixed rows are subtracted to get the stage count; 32 rows gives 30.
				int stg = listModelStage.getSize() - 2;
				fileIO.copyBlockFiles(folder, stg);
				makeStageList(stg);
				fileIO.changePuzzle(false);
			}
		}
		else if (object == buttonFile) {
			File file = fileIO.chooseFileOnLoad("ブロック配置ファイルを選択","選択", null,
				new FileNameExtensionFilter("ブロック配置ファイル(*.csv)", "csv"));
			if (file != null) {
				fileIO.copyBlockFile(selected - 1, file);
				changeSelectedListElement();
				fileIO.changePuzzle(false);
			}
		}
		else if (object == buttonEnd) {
			frame.restartPuzzle(true);
			setVisible(false);
		}
	}

	// リストのリスナ
	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Forces a single selection: if a range is selected, the end that differs from the
		// previous selection wins. For example, with row 3 selected, extending to rows 3..7 gives
		// first=3, so row 7 becomes selected.
		int first = listStage.getMinSelectionIndex();
		int last = listStage.getMaxSelectionIndex();
		if (first == selected) {
			listStage.setSelectedIndex(last);
			selected = last;
		}
		else  {
			listStage.setSelectedIndex(first);
			selected = first;
		}

		// ボタン
		enableSelectButton();
	}

	// ウィンドウリスナ
	@Override
	public void windowActivated(WindowEvent e) {	}
	@Override
	public void windowClosed(WindowEvent e) {	}
	@Override
	public void windowClosing(WindowEvent e) {
		// Closing by the window frame restarts the puzzle just as the end button does.
		frame.restartPuzzle(true);
	}
	@Override
	public void windowDeactivated(WindowEvent e) {	}
	@Override
	public void windowDeiconified(WindowEvent e) {	}
	@Override
	public void windowIconified(WindowEvent e) {	}
	@Override
	public void windowOpened(WindowEvent e) { }

	// ボタンの活性・非活性
	private void enableSelectButton() {
		// Folder selection is enabled only on the all-stages row, and single-file selection only
		// on a specific row. The delete button is left enabled in both cases.
		if (selected == L_ALL) {
			buttonFolder.setEnabled(true);
			buttonFile.setEnabled(false);
		}
		else {
			buttonFolder.setEnabled(false);
			buttonFile.setEnabled(true);
		}
	}

}
