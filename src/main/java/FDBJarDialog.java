/*
 * A modal Swing dialog that gathers an output path, a title, start-stage, continue and
 * stage-select options and author details, and then writes a standalone play-only JAR from them.
 * setLatestData must run before the dialog is used, because it fills the start-stage combo; the
 * combo's size also fixes how many stage set/block pairs are copied. Pressing the output button
 * calls outputJarFile. That method writes, in order: the manifest, an embedded set file, a cipher
 * file, the gif and class entries of the JarFile from fileIO, a stage-0 set built from defaults,
 * the set/block files for each stage, sound files and background images. Every entry except the
 * two built from strings is copied byte by byte through outputToJar.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

//***********************************************************************
//
// JAR出力ダイアログクラス
//
//***********************************************************************

public class FDBJarDialog extends JDialog implements ActionListener {


	private static final long serialVersionUID = 0L;

	// フレームとファイル
	FDBFrame frame;
	FDBFileIO fileIO;
	/**
	 * Stays null until a file is chosen; the output button refuses to run while it is null, and it
	 * is passed back to the chooser as its starting location.
	 */
	File pathJar = null;

	// 出力先フィールド
	JTextField fieldPath = new JTextField("", 20);
	JButton buttonPath = new JButton("指定");
	JTextField fieldTitle = new JTextField(15);

	// 設定コンボボックス
	DefaultComboBoxModel comboModelStart = new DefaultComboBoxModel();
	/**
	 * On and Off share a ButtonGroup. Only Off changes anything: getDefaultSetString then sets
	 * gStageContinue to false.
	 */
	JRadioButton radioContOn = new JRadioButton("On", true);
	JRadioButton radioContOff = new JRadioButton("Off");
	/**
	 * On passes stage value 0 to getSetFileString in outputJarFile, and Off passes 1.
	 */
	JRadioButton radioSelectOn = new JRadioButton("最初から全ステージ可能", true);
	JRadioButton radioSelectOff = new JRadioButton("クリア済みステージのみ");

	// 作者情報
	JTextField fieldName = new JTextField(12);
	/**
	 * Both info fields go, with the title and name, into the cipher file built in outputJarFile.
	 */
	JTextField fieldInfo01 = new JTextField(12);
	JTextField fieldInfo02 = new JTextField(12);

	// ダイアログボタン関連
	JButton buttonOk = new JButton("出力");
	JButton buttonCancel = new JButton("取消");

	//=======================================================================
	//
	// JAR出力ダイアログクラス
	//
	//=======================================================================

	public FDBJarDialog(FDBFrame frm, FDBFileIO fIO) {

		// 出力ダイアログ
		super(frm, "プレイ専用ファイル出力", true);

		// 基本情報設定
		frame = frm;
		fileIO = fIO;

		// 出力先設定
		fieldPath.setEditable(false);

		// 選択ボタン設置
		ButtonGroup radioGroup1 = new ButtonGroup();
		// Each ButtonGroup makes its pair of radio buttons mutually exclusive, so exactly one of
		// each pair stays selected.
		radioGroup1.add(radioContOn);
		radioGroup1.add(radioContOff);
		ButtonGroup radioGroup2 = new ButtonGroup();
		radioGroup2.add(radioSelectOn);
		radioGroup2.add(radioSelectOff);

		// JAR出力ルートパネル作成
		JPanel jarOutPanel = new JPanel();
		jarOutPanel.setLayout(new BorderLayout());
		jarOutPanel.add(new JLabel("出力先："), "Center");
		jarOutPanel.add(buttonPath, "East");
		jarOutPanel.add(fieldPath, "South");

		// JARタイトルパネル作成
		JPanel jarTitlePanel = new JPanel();
		jarTitlePanel.add(new JLabel("タイトル："));
		jarTitlePanel.add(fieldTitle);

		// JAR用ルートパネル作成
		JPanel jarPanel = new JPanel();
		jarPanel.setLayout(new BorderLayout());
		jarPanel.setBorder(BorderFactory.createTitledBorder(
			BorderFactory.createEtchedBorder(), "プレイ専用ファイル"));
		jarPanel.add(jarOutPanel, "Center");
		jarPanel.add(jarTitlePanel, "South");

		// 開始ステージ
		JPanel startPanel = new JPanel();
		startPanel.setBorder(BorderFactory.createTitledBorder(
			BorderFactory.createEtchedBorder(), "開始ステージ"));
		startPanel.add(new JComboBox(comboModelStart));

		// コンティニューパネル作成
		JPanel contPanel = new JPanel();
		contPanel.setBorder(BorderFactory.createTitledBorder(
			BorderFactory.createEtchedBorder(), "コンティニュー"));
		contPanel.add(radioContOn);
		contPanel.add(radioContOff);

		// 選択パネル
		JPanel selectPanel = new JPanel();
		selectPanel.setLayout(new GridLayout(2, 1));
		selectPanel.setBorder(BorderFactory.createTitledBorder(
			BorderFactory.createEtchedBorder(), "ステージ選択"));
		selectPanel.add(radioSelectOn);
		selectPanel.add(radioSelectOff);

		// 作者名前パネル作成
		JPanel autherNamePanel = new JPanel();
		autherNamePanel.add(new JLabel("名前："));
		autherNamePanel.add(fieldName);

		// 作者情報１パネル作成
		JPanel autherInfo01Panel = new JPanel();
		autherInfo01Panel.add(new JLabel("情報１："));
		autherInfo01Panel.add(fieldInfo01);

		// 作者情報２パネル作成
		JPanel autherInfo02Panel = new JPanel();
		autherInfo02Panel.add(new JLabel("情報２："));
		autherInfo02Panel.add(fieldInfo02);

		// 作者情報パネル作成
		JPanel autherPanel = new JPanel();
		autherPanel.setBorder(BorderFactory.createTitledBorder(
			BorderFactory.createEtchedBorder(), "作者情報"));
		autherPanel.setLayout(new GridLayout(3, 1));
		autherPanel.add(autherNamePanel);
		autherPanel.add(autherInfo01Panel);
		autherPanel.add(autherInfo02Panel);

		// レイアウト自動調整準備
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		GridBagLayout gbl = new GridBagLayout();

		// 中央パネル作成
		JPanel centerPanel = new JPanel();
		centerPanel.setLayout(gbl);

		// The start and continue panels share the first grid row, because REMAINDER on the
		// continue panel ends that row.
		gbc.gridwidth = 1;	// 横方向１個分占領
		gbc.gridheight = 1;	// 縦方向１個分占領
		gbl.setConstraints(startPanel, gbc);
		centerPanel.add(startPanel);

		gbc.gridwidth = GridBagConstraints.REMAINDER;
							// 余り
		gbc.gridheight = 1;	// 縦方向１個分占領
		gbl.setConstraints(contPanel, gbc);
		centerPanel.add(contPanel);

		gbc.gridwidth = 1;	// 横方向１個分占領
		// With gridheight REMAINDER, the select panel and the author panel that follows form the
		// last row.
		gbc.gridheight = GridBagConstraints.REMAINDER;
							// 余り
		gbl.setConstraints(selectPanel, gbc);
		centerPanel.add(selectPanel);

		gbc.gridwidth = GridBagConstraints.REMAINDER;
							// 余り
		gbc.gridheight = GridBagConstraints.REMAINDER;
							// 余り
		gbl.setConstraints(autherPanel, gbc);
		centerPanel.add(autherPanel);

		// ボタンパネル作成
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(buttonOk);
		buttonPanel.add(buttonCancel);

		// ダイアログに登録
		Container cp = getContentPane();
		cp.add(jarPanel, "North");
		cp.add(centerPanel, "Center");
		cp.add(buttonPanel, "South");

		// ボタンを監視
		buttonPath.addActionListener(this);
		buttonOk.addActionListener(this);
		buttonCancel.addActionListener(this);

		// pack sizes the dialog from the preferred sizes of the panels, so it must come after all
		// components are added; setLocationRelativeTo(null) then centres it on the screen.
		pack();
		setLocationRelativeTo(null);
	}

	//=======================================================================
	//
	// 現在許可されているステージ数をセットする
	//
	//=======================================================================

	public void setLatestData(int stg) {

		// The model is cleared first so that repeated calls do not stack entries. For example, stg
		// 3 yields "1","2","3", and DefaultComboBoxModel selects "1" as the first element added;
		// stg 0 leaves the model empty.
		comboModelStart.removeAllElements();

		for(int s = 1; s <= stg; ++s){
			comboModelStart.addElement(String.valueOf(s));
		}
	}


	//=======================================================================
	//
	// ボタンが押されたときに実行されるメソッド
	//
	//=======================================================================

	public void actionPerformed(ActionEvent e) {

		// Buttons are told apart by comparing the event source with each field by identity.
		Object object = e.getSource();

		if(object == buttonPath) {		// 出力先指定ボタン

			File file = fileIO.chooseFileOnSave(
				"プレイ専用ファイルに出力", "出力", pathJar,
				new FileNameExtensionFilter("プレイ専用ファイル(*.jar)", "jar"));

			// A null result from the chooser leaves the path and both text fields unchanged.
			if(file != null){
				pathJar = file;
				fieldPath.setText(pathJar.getPath());
				// The title is filled in only while it is empty, so a typed title survives a new
				// choice. For example, choosing "game.jar" with an empty title sets the title to
				// "game.jar".
				if(fieldTitle.getText().equals("")){
					fieldTitle.setText(pathJar.getName());
				}
			}

		}else if(object == buttonOk) {		// 出力ボタン

			// パスが指定されてなければエラー
			if(pathJar == null){
				frame.showErrorDialog("出力先のプレイ専用ファイルを指定してください");
				return;
			}

			// 出力する
			if(outputJarFile()){
				frame.showFinishDialog("出力が完了しました");
				setVisible(false);
			}

		}else if(object == buttonCancel) {	// 取消ボタン

			setVisible(false);

		}
	}

	//=======================================================================
	//
	// 初期ファイルの文字列を取得する
	//
	//=======================================================================

	private String getDefaultSetString(){

		// The stage-0 set text read through fileIO seeds the defaults; only the start stage and
		// continue choices are then overlaid on it.
		FDBSetFile setFile = new FDBSetFile(frame);
		setFile.setDefaultData(
			fileIO.getFileString(FDBFileIO.getTargetStageFileName(0)));

		// Throws if the combo is empty (setLatestData given 0 or never called): getSelectedItem is
		// then null and parseInt fails, and the caller shows the NumberFormatException as an error.
		int start = Integer.parseInt((String)comboModelStart.getSelectedItem());
		// Choosing "1" keeps whatever start value the loaded default data holds. Choosing "3" sets
		// gStageStart to 3.
		if(start != 1){
			setFile.gStageStart = start;
		}
		if(radioContOff.isSelected()){
			setFile.gStageContinue = false;
		}

		return setFile.getDefaultDataString();
	}

	//=======================================================================
	//
	// JAR出力メソッド
	//
	//=======================================================================

	private boolean outputJarFile(){

		JarFile selfJarFile = fileIO.getSelfJarFile();

		// The returned array is read by the FDBFileIO.SET_DATA_* indexes for width, height and
		// sound.
		int[] setInfo = fileIO.getSetInfo(true);
		// The stage count equals the last value given to setLatestData, because the combo holds
		// one entry for each stage.
		int stageMax = comboModelStart.getSize();

		JarOutputStream jos = null;
		try {
			// JAR出力用ストリーム準備
			Manifest manifest = new Manifest();
			Attributes attributes = manifest.getMainAttributes();
			attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
			// Main-Class makes "java -jar" on the output start the FDBFrame class.
			attributes.put(Attributes.Name.MAIN_CLASS, "FDBFrame");
			// JarOutputStream writes the manifest as the first entry before any entry added below.
			jos = new JarOutputStream(new BufferedOutputStream(
				new FileOutputStream(pathJar)), manifest);

			// 組み込み専用setファイルを出力する
			Dimension size = new Dimension(setInfo[FDBFileIO.SET_DATA_WIDTH], setInfo[FDBFileIO.SET_DATA_HEIGHT]);
			// 0 is passed when all stages are playable from the start, and 1 when only cleared
			// stages are. The stage-select choice is carried into the embedded set file this way.
			int stg = radioSelectOn.isSelected() ? 0 : 1;
			String setData = FDBFileIO.getSetFileString(
				1, size, setInfo[FDBFileIO.SET_DATA_SOUND], stg);
			outputToJarFromString(jos, FDBFileIO.SET_FILE, setData);

			// 組み込み専用cipherファイルを出力する
			String cipherData = FDBCipher.getCipherFileString(pathJar.getName(),
				fieldTitle.getText(), fieldName.getText(),
				fieldInfo01.getText(), fieldInfo02.getText());
			outputToJarFromString(jos, FDBCipher.CIPHER_FILE, cipherData);

			// 自身のJARからgifとclassファイルを出力する
			Enumeration<JarEntry> entries = selfJarFile.entries();
			// Background entries are skipped here because the background folder is written later
			// from the work folder. Writing an entry name twice would make the zip stream throw a
			// ZipException, which is an IOException.
			while(entries.hasMoreElements()){
				JarEntry entry = entries.nextElement();
				// 背景画像は後で作業フォルダーから出力するので除く
				if(FDBFileIO.checkEntryExtention(entry, ".gif", ".class")
					&& !entry.getName().startsWith(FDBFileIO.BACK_FOLDER + "/")){

					outputToJarFromJar(jos, selfJarFile, entry.getName());
				}
			}

			// set0ファイルを初期文字列から出力する
			String sTarget = FDBFileIO.getTargetStageFileName(0);
			File sBeforeFile = null;
			// Stage 0's set is built from getDefaultSetString instead of the work file, so the
			// start-stage and continue choices take effect.
			outputToJarFromString(jos, sTarget, getDefaultSetString());

			// block0ファイルを作業フォルダーから出力する
			String bTarget = FDBFileIO.getTargetBlockFileName(0);
			File bBeforeFile = fileIO.getWorkFile(FDBFileIO.getTargetBlockFileName(0));
			// outputToJarFromFile returns quietly when the work file is missing, so an absent
			// block file simply produces no entry.
			outputToJarFromFile(jos, bBeforeFile, bTarget);

			// setファイルとblockファイルをまとめて出力する
			for(int s = 1; s <= stageMax; ++s){

				// setを作業フォルダーから出力する
				sTarget = FDBFileIO.getTargetStageFileName(s);
				// Set and block names come from the same helpers for both the work file and the
				// entry name. For example, stageMax 3 writes the set and block files of stages 1,
				// 2 and 3.
				sBeforeFile = fileIO.getWorkFile(sTarget);
				outputToJarFromFile(jos, sBeforeFile, sTarget);

				// blockを作業フォルダーから出力する
				bTarget = FDBFileIO.getTargetBlockFileName(s);
				bBeforeFile = fileIO.getWorkFile(FDBFileIO.getTargetBlockFileName(s));
				outputToJarFromFile(jos, bBeforeFile, bTarget);
			}

			// 効果音の設定に応じて出力
			switch(setInfo[FDBFileIO.SET_DATA_SOUND]){

				// Sound setting 0 copies one .au entry for each SOUND_NAME from the source JAR,
				// while 2 and 3 copy the work folder's sound files. Any other value writes no
				// sound files.
				case 0:		// 内蔵
					for(int s = 0; s < FDBSound.SOUND_NAME.length; ++s){
						outputToJarFromJar(jos, selfJarFile,
							FDBFileIO.SE_FOLDER + "/" + FDBSound.SOUND_NAME[s] + ".au");
					}
					break;

				case 2:
				case 3:		// 作業フォルダーから
					outputToJarFromWorkFolder(jos, FDBFileIO.SE_FOLDER);
					break;
			}

			// 背景を作業フォルダーから出力する
			outputToJarFromWorkFolder(jos, FDBFileIO.BACK_FOLDER);
			// The JAR is only complete once closed; on an exception the finally below closes the
			// stream, and a partly written file is left at pathJar.
			jos.close();

		}catch(IOException ioe) {

			// This also covers a ZipException from a duplicate entry name, because ZipException is
			// an IOException.
			frame.showErrorDialog("出力に失敗しました" + FDBFileIO.BR + ioe.toString());
			return false;

		}catch(NullPointerException | NumberFormatException e) {

			// A NullPointerException arises, for example, when selfJarFile is null, and a
			// NumberFormatException comes from getDefaultSetString. Either way the user sees the
			// message and false keeps the dialog open.
			frame.showErrorDialog("出力に失敗しました" + FDBFileIO.BR + e.toString());
			return false;

		}finally {

			// After a normal close this second close does nothing, since a closed zip stream
			// ignores further close calls.
			if(jos != null){
				try { jos.close(); }
				catch(IOException ioe) {}
			}
		}

		return true;
	}

	//=======================================================================
	//
	// 作業フォルダーから出力用に書き込むメソッド
	//
	//=======================================================================

	private void outputToJarFromWorkFolder(JarOutputStream jos, String folderInWork)
		throws IOException {

		// The folder name is resolved inside the work folder; if that folder does not exist,
		// nothing is written.
		File beforeFolder = fileIO.getWorkFile(folderInWork);
		if(beforeFolder.exists()){

			// list() returns bare names. The disk path joins them with FDBFileIO.SEP, while entry
			// names always use "/" as JAR entries require.
			String[] targetNames = beforeFolder.list();
			for(int b = 0; b < targetNames.length; ++b){

				File before = new File(
					beforeFolder.getPath() + FDBFileIO.SEP + targetNames[b]);
				String target = folderInWork + "/" + targetNames[b];

				// Subfolders are skipped, so only the folder's direct files are copied.
				if(before.isFile()){
					outputToJarFromFile(jos, before, target);
				}
			}
		}
	}

	//=======================================================================
	//
	// ファイル出力用に文字列からJARに書き込むメソッド
	//
	//=======================================================================

	private static void outputToJarFromString(JarOutputStream jos,
		String target, String data) throws IOException {

		JarEntry entry = new JarEntry(target);
		jos.putNextEntry(entry);
		// getBytes uses the platform default charset, so the entry's bytes depend on the machine
		// running the export.
		jos.write(data.getBytes());
		jos.closeEntry();
	}

	//=======================================================================
	//
	// ファイル出力用にJARからJARに書き込むメソッド
	//
	//=======================================================================

	private static void outputToJarFromJar(JarOutputStream jos, JarFile selfJarFile,
		String target) throws IOException, NullPointerException {

		// This JarEntry is built only to look the entry up by name in the source JAR; outputToJar
		// creates a separate entry for writing.
		JarEntry entryFrom = new JarEntry(target);
		BufferedInputStream bis = new BufferedInputStream(
			selfJarFile.getInputStream(entryFrom));
		outputToJar(jos, bis, target);
	}

	//=======================================================================
	//
	// ファイル出力用にファイルからJARに書き込むメソッド
	//
	//=======================================================================

	private static void outputToJarFromFile(JarOutputStream jos, File file,
		String target) throws IOException {

		// A missing source file writes no entry and raises no error.
		if(!file.exists()){
			return;
		}

		// The stream opened here is closed by outputToJar's try-with-resources.
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
		outputToJar(jos, bis, target);
	}

	//=======================================================================
	//
	// ファイル出力用に書き込み元から、共通で書き込むメソッド
	//
	//=======================================================================

	private static void outputToJar(JarOutputStream jos, BufferedInputStream bis,
		String target) throws IOException {

		int b;

		// 書き込み先エントリを作成して1バイトずつ書き込む
		JarEntry entryTo = new JarEntry(target);
		// The input is closed whether the copy succeeds or a read or write throws.
		try(bis){
			// putNextEntry sits inside the try, so the input is still closed if starting the entry
			// fails.
			jos.putNextEntry(entryTo);
			// Bytes are read one at a time from the BufferedInputStream's buffer until read
			// returns -1 at end of stream.
			while((b = bis.read()) != -1){
				jos.write(b);
			}
			// closeEntry finishes this entry, so the next putNextEntry starts a new one cleanly.
			jos.closeEntry();
		}
	}
}


//***********************************************************************
//
// JAR出力ダイアログクラス ここまで
//
//***********************************************************************
