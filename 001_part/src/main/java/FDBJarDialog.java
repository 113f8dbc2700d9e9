/*
 * Shows a modal dialog that collects an output path, a title, a start stage, continue and
 * stage-select options and author details, and then writes a standalone playable JAR from them.
 * setLatestData must fill the start-stage list before the dialog is shown, because the size of
 * that list also sets how many stages are exported. On OK, outputJarFile writes a manifest whose
 * main class is FDBFrame, then a generated settings entry and a cipher entry, then every .gif and
 * .class entry of the running JAR. Next come stage 0 rebuilt from defaults, the stage and block
 * files from the work folder, sounds chosen by the sound setting, and background files. File and
 * JAR sources pass through outputToJar, which copies one source into one new entry.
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

/**
 * プレイ専用ファイル(JAR)出力ダイアログ
 */
public class FDBJarDialog extends JDialog implements ActionListener {
	/**
	 * 親フレーム
	 */
	FDBFrame frame;
	/**
	 * ファイル管理
	 */
	FDBFileIO fileIO;
	
	/**
	 * 保存先JARファイル
	 */
	File pathJar = null;
	/**
	 * 保存場所表示
	 */
	JTextField fieldPath;
	/**
	 * 指定ボタン
	 */
	JButton buttonPath;
	/**
	 * タイトル入力
	 */
	JTextField fieldTitle;
	
	/**
	 * 最大開始ステージ選択
	 */
	DefaultComboBoxModel comboModelStart;
	/**
	 * コンティニュー選択(on/off)
	 */
	JRadioButton radioContOn, radioContOff;
	/**
	 * ステージ選択(on/off)
	 */
	JRadioButton radioSelectOn, radioSelectOff;
	
	/**
	 * 作者名表示
	 */
	JTextField fieldName;
	/**
	 * 作者情報1表示
	 */
	JTextField fieldInfo01;
	/**
	 * 作者情報2表示
	 */
	JTextField fieldInfo02;
	
	/**
	 * OKボタン
	 */
	JButton buttonOk;
	/**
	 * 取消ボタン
	 */
	JButton buttonCancel;
	
	private static final long serialVersionUID = 0;
	
	/**
	 * JARファイル生成ダイアログ
	 * @param parentFrame 親フレーム
	 * @param fileAccess ファイル入出力管理
	 */
	public FDBJarDialog(FDBFrame parentFrame, FDBFileIO fileAccess) {
		// The dialog is modal, so showing it blocks the caller until OK succeeds or Cancel hides
		// it.
		super(parentFrame, "プレイ専用ファイル出力", true);
		this.frame = parentFrame;
		this.fileIO = fileAccess;
		
		fieldPath = new JTextField("", 20);
		buttonPath = new JButton("指定");
		fieldTitle = new JTextField(15);
		
		comboModelStart = new DefaultComboBoxModel();
		radioContOn = new JRadioButton("On", true);
		radioContOff = new JRadioButton("Off");
		radioSelectOn = new JRadioButton("最初から全ステージ可能", true);
		radioSelectOff = new JRadioButton("クリア済みステージのみ");
		
		fieldName = new JTextField(12);
		fieldInfo01 = new JTextField(12);
		fieldInfo02 = new JTextField(12);
		
		buttonOk = new JButton("出力");
		buttonCancel = new JButton("取消");
		
		// The path field is read-only; pathJar is changed only through the chooser button, so the
		// text shown always follows pathJar.
		fieldPath.setEditable(false);

		// Each group makes its pair of buttons mutually exclusive; "On" and "all stages" start
		// selected.
		ButtonGroup radioGroup1 = new ButtonGroup();
		radioGroup1.add(radioContOn);
		radioGroup1.add(radioContOff);
		ButtonGroup radioGroup2 = new ButtonGroup();
		radioGroup2.add(radioSelectOn);
		radioGroup2.add(radioSelectOff);
		
		JPanel jarOutPanel = new JPanel();
		jarOutPanel.setLayout(new BorderLayout());
		jarOutPanel.add(new JLabel("出力先："), BorderLayout.CENTER);
		jarOutPanel.add(buttonPath, BorderLayout.EAST);
		jarOutPanel.add(fieldPath, BorderLayout.SOUTH);
		
		JPanel jarTitlePanel = new JPanel();
		jarTitlePanel.add(new JLabel("タイトル："));
		jarTitlePanel.add(fieldTitle);
		
		JPanel jarPanel = new JPanel();
		jarPanel.setLayout(new BorderLayout());
		jarPanel.setBorder(BorderFactory.createTitledBorder(
			BorderFactory.createEtchedBorder(), "プレイ専用ファイル"));
		jarPanel.add(jarOutPanel, BorderLayout.CENTER);
		jarPanel.add(jarTitlePanel, BorderLayout.SOUTH);
		
		JPanel startPanel = new JPanel();
		startPanel.setBorder(BorderFactory.createTitledBorder(
			BorderFactory.createEtchedBorder(), "開始ステージ"));		
		startPanel.add(new JComboBox(comboModelStart));
		
		JPanel contPanel = new JPanel();
		contPanel.setBorder(BorderFactory.createTitledBorder(
			BorderFactory.createEtchedBorder(), "コンティニュー"));
		contPanel.add(radioContOn);
		contPanel.add(radioContOff);
		
		JPanel selectPanel = new JPanel();
		selectPanel.setLayout(new GridLayout(2,1));
		selectPanel.setBorder(BorderFactory.createTitledBorder(
			BorderFactory.createEtchedBorder(), "ステージ選択"));
		selectPanel.add(radioSelectOn);
		selectPanel.add(radioSelectOff);
		
		JPanel autherNamePanel = new JPanel();
		autherNamePanel.add(new JLabel("名前："));
		autherNamePanel.add(fieldName);
		JPanel autherInfo01Panel = new JPanel();
		autherInfo01Panel.add(new JLabel("情報１："));
		autherInfo01Panel.add(fieldInfo01);
		JPanel autherInfo02Panel = new JPanel();
		autherInfo02Panel.add(new JLabel("情報２："));
		autherInfo02Panel.add(fieldInfo02);
		
		JPanel autherPanel = new JPanel();
		autherPanel.setBorder(BorderFactory.createTitledBorder(
			BorderFactory.createEtchedBorder(), "作者情報"));
		autherPanel.setLayout(new GridLayout(3,1));
		autherPanel.add(autherNamePanel);
		autherPanel.add(autherInfo01Panel);
		autherPanel.add(autherInfo02Panel);
		
		// One constraints object is reused for all four panels; GridBagLayout.setConstraints
		// stores a copy, so changing gbc between calls does not affect panels already placed.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		GridBagLayout gbl = new GridBagLayout();
		
		JPanel centerPanel = new JPanel();
		centerPanel.setLayout(gbl);
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbl.setConstraints(startPanel, gbc);
		centerPanel.add(startPanel);
		// REMAINDER ends the first row after the continue panel, so start and continue share row
		// one, and selection and author info fill row two.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridheight = 1;
		gbl.setConstraints(contPanel, gbc);
		centerPanel.add(contPanel);
		gbc.gridwidth = 1;
		gbc.gridheight = GridBagConstraints.REMAINDER;
		gbl.setConstraints(selectPanel, gbc);
		centerPanel.add(selectPanel);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridheight = GridBagConstraints.REMAINDER;
		gbl.setConstraints(autherPanel, gbc);
		centerPanel.add(autherPanel);
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(buttonOk);
		buttonPanel.add(buttonCancel);
		
		Container cp = this.getContentPane();
		cp.add(jarPanel, BorderLayout.NORTH);
		cp.add(centerPanel, BorderLayout.CENTER);
		cp.add(buttonPanel, BorderLayout.SOUTH);
		
		buttonPath.addActionListener(this);
		buttonOk.addActionListener(this);
		buttonCancel.addActionListener(this);
		
		this.pack();
		// Passing null centers the dialog on the screen, not on the parent frame.
		this.setLocationRelativeTo(null);
	}

	/**
	 * データを設定
	 * @param stg 最大開始ステージ番号
	 */
	public void setLatestData(int stg) {
		// The list is cleared first so repeated calls do not pile up entries; for example, stg = 3
		// gives "1", "2", "3", and stg of 0 or less leaves the list empty.
		comboModelStart.removeAllElements();
		
		for(int s = 1; s <= stg; s++) {
			comboModelStart.addElement(String.valueOf(s));
		}
	}

	/**
	 * ボタンの処理
	 */
	public void actionPerformed(ActionEvent e) {
		Object object = e.getSource();
		
		// ボタンクリック処理
		if(object == buttonPath) {
			File file = fileIO.chooseFileOnSave("プレイ専用ファイル(*.jar)に出力", "出力", pathJar, "jar");
			// A null result keeps the earlier path, path text and title as they were.
			if(file != null) {
				pathJar = file;
				fieldPath.setText(pathJar.getPath());
				// The title defaults to the full file name, extension included (for example
				// "game.jar"), and only while the title field is still empty.
				if(fieldTitle.getText().equals("")) {
					fieldTitle.setText(pathJar.getName());
				}
			}
		} else if(object == buttonOk) {
			if(pathJar == null) {
				frame.showErrorDialog("出力先のプレイ専用ファイルを指定してください");
				return;
			}
			// ファイル出力を実行
			if(outputJarFile()) {
				frame.showFinishDialog("出力が完了しました");
				this.setVisible(false);
			}
		} else if(object == buttonCancel) {
			this.setVisible(false);
		}
	}
	
	/**
	 * fdbset.txtファイル内容を取得
	 */
	private String getDefaultSetString() {
		// ここでは初期設定を出力したいから、現在有効の設定とは別にする
		FDBSetFile setFile = new FDBSetFile(frame);
		// The stage-0 settings are loaded from the work copy into a separate FDBSetFile, so the
		// frame's live settings stay untouched while the exported defaults are overridden.
		setFile.setDefaultData(fileIO.getFileString(FDBFileIO.getTargetStageFileName(0)));
		
		// 開始設定
		int start = Integer.parseInt((String)comboModelStart.getSelectedItem());
		// Choosing 1 leaves gStageStart as setDefaultData left it; only other choices override it.
		if(start != 1) {
			setFile.gStageStart = start;
		}
		// コンティニュー設定
		if(radioContOff.isSelected()) {
			// With "On" selected, gStageContinue likewise keeps the value loaded from the stage-0
			// data.
			setFile.gStageContinue = false;
		}
		
		return setFile.getDefaultDataString();
	}
	
	/**
	 * JARファイル出力
	 */
	private boolean outputJarFile() {
		JarFile selfJarFile = fileIO.getSelfJarFile();
		int[] setInfo = fileIO.getSetInfo(true);
		// The list holds one item per stage, so its size equals the stg last given to
		// setLatestData.
		int stageMax = comboModelStart.getSize();
		
		JarOutputStream jos = null;
		try {
			// 出力するファイルを生成
			Manifest manifest = new Manifest();
			Attributes attributes = manifest.getMainAttributes();
			// Both attributes are needed for the output to start with java -jar; FDBFrame becomes
			// the entry point.
			attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
			attributes.put(Attributes.Name.MAIN_CLASS, "FDBFrame");
			// 出力ストリームを作成
			jos = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(pathJar)), manifest);
			
			// 出力する対象データ
			String sTarget;
			File sBeforeFile;
			String bTarget;
			File bBeforeFile;
			
			// The width and height are passed on, and the sound setting, which later picks which
			// sounds are bundled.
			Dimension size = new Dimension(setInfo[FDBFileIO.SET_DATA_WIDTH], setInfo[FDBFileIO.SET_DATA_HEIGHT]);
			// 0 when every stage is selectable from the start, 1 when only cleared stages are.
			int stg = (radioSelectOn.isSelected())? 0 : 1;
			String setData = FDBFileIO.getSetFileString(1, size, setInfo[FDBFileIO.SET_DATA_SOUND], stg);
			outputToJarFromString(jos, FDBFileIO.SET_FILE, setData);
			// The cipher entry combines the output file name with the title and the three author
			// fields.
			String cipherData = FDBCipher.getCipherFileString(pathJar.getName(), fieldTitle.getText(), fieldName.getText(), fieldInfo01.getText(), fieldInfo02.getText());
			outputToJarFromString(jos, FDBCipher.CIPHER_FILE, cipherData);
			
			Enumeration<JarEntry> entries = selfJarFile.entries();
			// 元jarのクラスファイルと画像をすべて出力
			while(entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				// Only images and classes are copied here; sounds and backgrounds are added later
				// according to the settings.
				if(FDBFileIO.checkEntryExtention(entry, ".gif", ".class")) {
					outputToJarFromJar(jos, selfJarFile, entry.getName());
				}
			}
			// すべてのステージ・ブロックデータを出力
			// まず基本設定を作る
			sTarget = FDBFileIO.getTargetStageFileName(0);
			sBeforeFile = null;
			// Stage 0 is written from the generated default string, not from the work file, while
			// block 0 is copied from the work folder as is.
			outputToJarFromString(jos, sTarget, getDefaultSetString());
			bTarget = FDBFileIO.getTargetBlockFileName(0);
			bBeforeFile = fileIO.getWorkFile(FDBFileIO.getTargetBlockFileName(0));
			outputToJarFromFile(jos, bBeforeFile, bTarget);
			
			// The loop runs from 1 to stageMax inclusive; a stage or block file missing from the
			// work folder is skipped without writing an entry.
			for(int s = 1; s <= stageMax; s++) {
				// ステージデータ出力
				sTarget = FDBFileIO.getTargetStageFileName(s);
				sBeforeFile = fileIO.getWorkFile(sTarget);
				outputToJarFromFile(jos, sBeforeFile, sTarget);
				
				// ブロックデータ出力
				bTarget = FDBFileIO.getTargetBlockFileName(s);
				bBeforeFile = fileIO.getWorkFile(FDBFileIO.getTargetBlockFileName(s));
				outputToJarFromFile(jos, bBeforeFile, bTarget);
			}
			// サウンド出力
			// 使用するサウンドのみを出力する
			// サウンドの使用指定の設定からする
			switch(setInfo[FDBFileIO.SET_DATA_SOUND]) {
			// Setting 0 copies every bundled sound out of the running JAR; an entry
			// missing there fails inside outputToJarFromJar and is reported by the catch below.
			case 0: {
				for(int s = 0; s < FDBSound.SOUND_NAME.length; s++) {
					outputToJarFromJar(jos, selfJarFile, FDBFileIO.SE_FOLDER + "/" + FDBSound.SOUND_NAME[s] + ".au");
				}
				break;
			}
			// Settings 2 and 3 take every file in the work sound folder; any other value, such as
			// 1, bundles no sounds.
			case 2:
			case 3: {
				outputToJarFromWorkFolder(jos, FDBFileIO.SE_FOLDER);
				break;
			}
			}
			// 背景出力
			outputToJarFromWorkFolder(jos, FDBFileIO.BACK_FOLDER);
			
			// Closing the stream writes the JAR's central directory; on any exception above, the
			// finally below closes jos and the file is left incomplete.
			jos.close();
			
			// true is returned only after every entry has been written and the stream has been
			// closed without error.
			return true;
		}
		catch(IOException ioe) {
			frame.showErrorDialog("出力に失敗しました" + FDBFileIO.BR + ioe.toString());
			return false;
		}
		catch(NullPointerException | NumberFormatException e) {
			// NumberFormatException: no start stage to parse when the stage count is zero or less.
			frame.showErrorDialog("出力に失敗しました" + FDBFileIO.BR + e.toString());
			return false;
		}
		finally {
			// After a successful close this second close has no further effect; after a failure it
			// releases the file. Its own IOException is dropped so it does not replace the error
			// already shown.
			if(jos != null) {
				try { jos.close(); }
				catch(IOException ioe) {}
			}
		}
	}
	
	/**
	 * ワークフォルダにあるファイルをjarに出力する
	 * @param jos 出力先jar
	 * @param folderInWork 出力元フォルダ
	 */
	private void outputToJarFromWorkFolder(JarOutputStream jos, String folderInWork) throws IOException {
		// A work folder that does not exist adds nothing and is not an error.
		File beforeFolder = fileIO.getWorkFile(folderInWork);
		
		if(!beforeFolder.exists()) return;
		String[] targetNames = beforeFolder.list();
		for(int b = 0; b < targetNames.length; b++) {
			// The disk path uses FDBFileIO.SEP, but the entry name always uses "/", the separator
			// JAR entry names require.
			File before = new File(beforeFolder.getPath() + FDBFileIO.SEP + targetNames[b]);
			String target = folderInWork + "/" + targetNames[b];
			
			// Only regular files are copied; subfolders are not entered.
			if(before.isFile()) {
				outputToJarFromFile(jos, before, target);
			}
		}
	}
	
	/**
	 * 出力先jarに直接文字列を書き込む
	 * @param jos 出力先jar
	 * @param target 出力先ファイル名
     * @param data 元データ(String)
	 */
	private static void outputToJarFromString(JarOutputStream jos, String target, String data) throws IOException {
		// The whole string becomes one entry; String.getBytes() encodes it with the platform's
		// default charset.
		JarEntry entry = new JarEntry(target);
		jos.putNextEntry(entry);
		jos.write(data.getBytes());
		jos.closeEntry();
	}
	
	/**
	 * 元jarからのファイルを出力
	 * @param jos 出力先jar
	 * @param selfJarFile 元jar
	 * @param target 出力先ファイル名
	 */
	private static void outputToJarFromJar(JarOutputStream jos, JarFile selfJarFile, String target) throws IOException, NullPointerException {
		// The lookup uses only the entry name; the other fields of this new JarEntry do not affect
		// which stream getInputStream returns.
		JarEntry entryFrom = new JarEntry(target);
		BufferedInputStream bis = new BufferedInputStream(selfJarFile.getInputStream(entryFrom));
		
		outputToJar(jos, bis, target);
	}
	

	/**
	 * ファイルからjarに出力
	 * @param jos 出力先jar
	 * @param file 元ファイル
	 * @param target 出力先ファイル名
	 */
	private static void outputToJarFromFile(JarOutputStream jos, File file, String target) throws IOException {
		// A missing source writes no entry at all, so the output simply lacks that file.
		if(!file.exists()) return;
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));

		outputToJar(jos, bis, target);
	}
	
	/**
	 * 出力
	 * @param jos 出力jar
	 * @param bis 元ファイル
	 * @param target 出力先ファイル名
	 */
	private static void outputToJar(JarOutputStream jos, BufferedInputStream bis, String target) throws IOException {
		int b;
		// A second entry with the same name makes putNextEntry throw a ZipException, an
		// IOException, and the whole export then fails.
		JarEntry entryTo = new JarEntry(target);
		// The input is closed whether the copy succeeds or a write throws.
		try(bis) {
			jos.putNextEntry(entryTo);

			// Bytes are copied one at a time through the buffered input until read returns -1;
			// closeEntry must end this entry before the next putNextEntry.
			while((b = bis.read()) != -1) {
				jos.write(b);
			}
			
			jos.closeEntry();
		}
	}
}
