/*
 * Builds a modal dialog that lists a batch row, a default row and one row per stage. Each label
 * carries whatever fileIO.checkFileInWorkFolder reports for that row's block file. The buttons act
 * on the selected row through fileIO: a single file is deleted or copied for a stage or default
 * row, or a whole folder is copied for the batch row. After each change fileIO.changePuzzle(false)
 * is called. Pressing the end button or closing the window asks the frame to restart the puzzle.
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

/**
 * サードパーティ開発ブロック指定ダイアログ
 *
 */

public class FDBBlockDialog extends JDialog implements ActionListener, ListSelectionListener, WindowListener {
	private static final long serialVersionUID = 0L;

	/**
	 * List row indices: row 0 is the batch entry and row 1 is block file number 0. Stage n sits on
	 * row n+1, so handlers turn a row into a file number by subtracting one.
	 */
	private static final int L_ALL		= 0;
	private static final int L_DEFAULT	= 1;
	private static final int L_FIRSTSTAGE	= 2;

	FDBFrame frame;
	FDBFileIO fileIO;

	DefaultListModel listModelStage = new DefaultListModel();
	JList listStage = new JList(listModelStage);
	JButton buttonDelete = new JButton("指定削除");
	JButton buttonFolder = new JButton("フォルダ選択");
	JButton buttonFile = new JButton("ファイル選択");
	JButton buttonEnd = new JButton("終了");

	/**
	 * Index of the selected list row, kept in step by valueChanged and reset to L_ALL whenever the
	 * list is rebuilt.
	 */
	int selected;

	public FDBBlockDialog(FDBFrame owner, FDBFileIO io) {
		super(owner, "ブロック指定ファイル読み込み", true);
		this.frame = owner;
		this.fileIO = io;

		// ダイアログ内部の構築
		makeStageList(30);

		JPanel panelStage = new JPanel();
		JScrollPane scPanel = new JScrollPane(listStage);
		scPanel.setPreferredSize(new Dimension(150, 150));
		panelStage.add(scPanel);

		JPanel panelBtn = new JPanel();
		panelBtn.add(buttonDelete);
		panelBtn.add(buttonFolder);
		panelBtn.add(buttonFile);
		panelBtn.add(buttonEnd);

		this.setLayout(new BorderLayout());
		this.add(panelStage, BorderLayout.CENTER);
		this.add(panelBtn, BorderLayout.SOUTH);

		listStage.addListSelectionListener(this);
		buttonDelete.addActionListener(this);
		buttonFolder.addActionListener(this);
		buttonFile.addActionListener(this);
		buttonEnd.addActionListener(this);
		addWindowListener(this);

		pack();
		setLocationRelativeTo(null);
	}

	/**
	 * ステージ一覧のリストを作成する。
	 * @param stageCount ステージ数
	 */
	private void makeStageList(int stageCount) {
		// Clearing first leaves exactly stageCount+2 rows, which the folder handler relies on to
		// recover the stage count.
		listModelStage.clear();

		listModelStage.addElement("まとめて指定");
		listModelStage.addElement("default"
				+ fileIO.checkFileInWorkFolder(FDBFileIO.getTargetBlockFileName(0)));

		for (int n = 1; n <= stageCount; n++) {
			listModelStage.addElement("stage " + n
					+ fileIO.checkFileInWorkFolder(FDBFileIO.getTargetBlockFileName(n)));
		}

		// Every rebuild moves the selection back to the batch row, so the button states are reset
		// to match.
		listStage.setSelectedIndex(0);
		selected = L_ALL;
		this.enableSelectButton();
	}

	/**
	 * 選択されたモデルの要素を後天的に更新する。
	 */
	private void changeSelectedListElement() {
		// The batch row has no file of its own, so there is nothing to refresh.
		if (selected == L_ALL) {
			return;

		} else if (selected == L_DEFAULT) {
			listModelStage.set(L_DEFAULT, "default"
					+ fileIO.checkFileInWorkFolder(FDBFileIO.getTargetBlockFileName(0)));

		} else {
			// Only the changed row is refreshed. For row 3 this writes "stage 2" together with the
			// state of file number 2.
			listModelStage.set(selected, "stage " + (selected-1) 
						+ fileIO.checkFileInWorkFolder(FDBFileIO.getTargetBlockFileName(selected-1)));
		}
	}

	/**
	 * リストを最新データで作り直す。
	 * @param stageCount 最終ステージ
	 */
	public void setLatestData(int stageCount) {
		makeStageList(stageCount);
	}

	/**
	 * ボタン処理
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();

		if (source == buttonDelete) {
			// Converts the row to a file number: the default row gives 0 and row 3 gives 2.
			fileIO.deleteBlockFile(selected-1);
			changeSelectedListElement();
			fileIO.changePuzzle(false);

		} else if (source == buttonFolder) {

			// フォルダ選択時の処理
			File folder = fileIO.chooseFolder("ブロック配置が入ったフォルダを選択", "選択", null);
			if (folder == null) {
				return;
			}

			// With the default row and 30 stage rows the model holds 32 rows, so stg is 30. The
			// whole list is rebuilt because a folder copy can change every row.
			int stg = listModelStage.getSize() - 2;
			fileIO.copyBlockFiles(folder, stg);
			makeStageList(stg);
			fileIO.changePuzzle(false);

		} else if (source == buttonFile) {

			// ファイル選択時の処理
			File file = fileIO.chooseFileOnLoad("ブロック配置ファイル(*.csv)を選択", "選択", null);
			if (file == null) {
				return;
			}

			fileIO.copyBlockFile(selected-1, file);
			changeSelectedListElement();
			fileIO.changePuzzle(false);

		} else if (source == buttonEnd) {

			// 終了時の処理
			frame.restartPuzzle(true);
			// Hiding happens only after the frame has been told to restart, the same call
			// windowClosing makes.
			setVisible(false);
		}
	}

	/**
	 * リスト選択処理
	 */
	public void valueChanged(ListSelectionEvent e) {
		// Keeps the list single-select by choosing whichever end of the range is not the previous
		// selection. For example, with row 2 selected and row 5 added, min is 2, so row 5 wins.
		// The nested setSelectedIndex fires this listener again with min equal to max, which
		// leaves the choice unchanged.
		int first = listStage.getMinSelectionIndex();
		int last = listStage.getMaxSelectionIndex();

		if (first == selected) {
			listStage.setSelectedIndex(last);
			selected = last;
		} else {
			listStage.setSelectedIndex(first);
			selected = first;
		}

		this.enableSelectButton();
	}

	/**
	 * ウィンドウ処理
	 */
	public void windowActivated(WindowEvent event) {
	}

	public void windowClosed(WindowEvent event) {
	}

	public void windowClosing(WindowEvent event) {
		frame.restartPuzzle(true);
	}

	public void windowDeactivated(WindowEvent event) {
	}

	public void windowDeiconified(WindowEvent event) {
	}

	public void windowIconified(WindowEvent event) {
	}

	public void windowOpened(WindowEvent event) {
	}

	/**
	 * フォルダ選択・ファイル選択ボタンの有効切り替え
	 */
	private void enableSelectButton() {
		// Folder copy applies only to the batch row and single-file copy only to one row, so
		// exactly one of the two buttons is enabled.
		if (selected == L_ALL) {
			buttonFolder.setEnabled(true);
			buttonFile.setEnabled(false);
		} else {
			buttonFolder.setEnabled(false);
			buttonFile.setEnabled(true);
		}
	}
}
