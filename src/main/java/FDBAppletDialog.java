/*
 * Collects the settings for exporting the game as a Web page in a modal dialog, then writes that
 * page and copies the files it needs next to it. setLatestData fills the start-stage combo, and
 * the combo's size is later used as the stage count, so it has to be called before output. On the
 * output button, actionPerformed checks that a path was chosen, then outputWebFiles writes the
 * HTML built by getHTMLString. It then copies the applet jar, gifs, stage and block files, sound
 * files, backgrounds and the script into the HTML file's folder. Failures go to the frame's error
 * dialog, and the dialog stays open.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
*ブロック崩しレベル生成ランチャー＞Web出力のダイアログ
*/
public class FDBAppletDialog extends JDialog implements ActionListener{
	
	private static final long serialVersionUID = 0L;
	
	//クラス変数
	//============================================================================
	FDBFrame frame;
	
	/**
	 * Used for the save chooser, the running jar, work-folder files and the set info array that
	 * holds sound mode and applet size.
	 */
	FDBFileIO fileIO;
	
	/**
	 * Stays null until a file is chosen, and output is refused while it is null. Its parent folder
	 * is the root for every copied file.
	 */
	File pathHTML = null;
	
	JTextField fieldPath = new JTextField("",20);
	
	JButton buttonPath = new JButton("指定");
	
	JTextField fieldTitle = new JTextField("FullDirectionBlock",15);
	
	/**
	 * Left empty, the bonus page from the stage-0 settings file is kept unchanged.
	 */
	JTextField fieldOmake = new JTextField("",20);
	
	/**
	 * Holds the strings "1" to lastStage from setLatestData. Its size also serves as the number of
	 * stages to export and to list in the page's stage selector.
	 */
	DefaultComboBoxModel comboModelStart = new DefaultComboBoxModel();
	
	/**
	 * With On, the continue setting from the settings file is left as it is. Only Off overrides
	 * it.
	 */
	JRadioButton radioContOn = new JRadioButton("On",true);
	
	JRadioButton radioContOff = new JRadioButton("Off");
	
	/**
	 * If any of the three option boxes is checked, block.js is copied and the page gets the script
	 * tag and the button form.
	 */
	JCheckBox checkSaveLoad = new JCheckBox("セーブ･ロード");
	
	/**
	 * This box and the next one clear each other in actionPerformed. They are not in a
	 * ButtonGroup, so both can be left unchecked.
	 */
	JCheckBox checkSelectReached = new JCheckBox("ステージ選択（到達）");
	
	JCheckBox checkSelectAll = new JCheckBox("ステージ選択（全）");
	
	/**
	 * Folder names are relative to the HTML file's folder. When empty, the stage and block files
	 * land directly beside the page and no folder parameter is written.
	 */
	JTextField fieldSet = new JTextField("",3);
	JTextField fieldBlock = new JTextField("",3);
	/**
	 * The value "se" counts as the applet's default, so the page gets no sound-folder parameter
	 * while it is kept.
	 */
	JTextField fieldSE = new JTextField("se",3);
	
	
	JButton buttonOk = new JButton("出力");
	JButton buttonCancel = new JButton("取消");
	
	
	
	//コンストラクタ//constractor**************************************************************************************************************************************************************************************************************************************************************
	//============================================================================
	//
	//
	//       コンストラクタ

	
	//----------------------------------------------------------------------------
	//
	//    フレーム生成
	//

	public FDBAppletDialog(FDBFrame frame,FDBFileIO fileIO){

		//名称
		super(frame,"Webページ出力",true);//親フレーム,タイトル,モーダル

		this.frame = frame;
		this.fileIO = fileIO;
		
		// The path can only be set through the chooser behind buttonPath.
		fieldPath.setEditable(false);
		//--------------------------------------------------------------------
		//コンポーネント設定
		//ラジオ
		ButtonGroup radioGroup = new ButtonGroup();
		// Grouping makes On and Off mutually exclusive, so exactly one stays selected.
		radioGroup.add(radioContOn);
		radioGroup.add(radioContOff);
		
		
		//パネル
		JPanel htmlOutPanel = new JPanel();
		htmlOutPanel.setLayout(new BorderLayout());
		htmlOutPanel.add(new JLabel("出力先："),BorderLayout.CENTER);
		htmlOutPanel.add(buttonPath,BorderLayout.EAST);
		htmlOutPanel.add(fieldPath,BorderLayout.SOUTH);
		
		JPanel htmlTitlePanel = new JPanel();
		htmlTitlePanel.add(new JLabel("タイトル："));htmlTitlePanel.add(fieldTitle);
		
		JPanel htmlPanel = new JPanel();
		htmlPanel.setLayout(new BorderLayout());
		htmlPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),"Webページ"));
		htmlPanel.add(htmlOutPanel,BorderLayout.CENTER);
		htmlPanel.add(htmlTitlePanel,BorderLayout.SOUTH);
		
		
		JPanel omakePanel = new JPanel();
		omakePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),"おまけページ"));
		omakePanel.add(fieldOmake);
		
		JPanel startPanel = new JPanel();
		startPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),"開始ステージ"));
		startPanel.add(new JComboBox(comboModelStart));
		
		JPanel contPanel = new JPanel();
		contPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),"コンティニュー"));
		contPanel.add(radioContOn);contPanel.add(radioContOff);
		
		JPanel optionPanel = new JPanel();
		optionPanel.setLayout(new GridLayout(3,1));
		optionPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),"オプション"));
		optionPanel.add(checkSaveLoad);
		optionPanel.add(checkSelectReached);
		optionPanel.add(checkSelectAll);
		
		JPanel folderSetPanel = new JPanel();
		folderSetPanel.add(new JLabel("ステージ設定："));folderSetPanel.add(fieldSet);folderSetPanel.add(new JLabel("/ s000.txt"));
		JPanel folderBlockPanel = new JPanel();
		folderBlockPanel.add(new JLabel("ブロック配置："));folderBlockPanel.add(fieldBlock);folderBlockPanel.add(new JLabel("/ b000.csv"));
		JPanel folderSEPanel = new JPanel();
		folderSEPanel.add(new JLabel("効果音："));folderSEPanel.add(fieldSE);folderSEPanel.add(new JLabel("/ *.au(wav)"));
		
		JPanel folderPanel = new JPanel();
		folderPanel.setLayout(new GridLayout(3,1));
		folderPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),"出力フォルダ"));
		folderPanel.add(folderSetPanel);
		folderPanel.add(folderBlockPanel);
		folderPanel.add(folderSEPanel);

		//GridBag用設定
		GridBagConstraints gbc = new GridBagConstraints();
		// Each cell's panel stretches to fill its cell in both directions.
		gbc.fill = GridBagConstraints.BOTH;
		GridBagLayout gbl = new GridBagLayout();
		
		
		//メインリソースセットパネル
		JPanel centerPanel = new JPanel();
		
		//GridBag用設定
		centerPanel.setLayout(gbl);

		// REMAINDER ends the row. The layout is: row 1 is the bonus page alone; row 2 is start
		// stage, then continue closing the row; row 3 is options, then the folder panel.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridheight = 1;
		gbl.setConstraints(omakePanel,gbc);
		centerPanel.add(omakePanel);
		gbc.gridwidth = 1 ;
		gbc.gridheight = 1;
		gbl.setConstraints(startPanel,gbc);
		centerPanel.add(startPanel);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridheight = 1;
		gbl.setConstraints(contPanel,gbc);
		centerPanel.add(contPanel);
		gbc.gridwidth = 1;
		// Height REMAINDER puts the options panel in the last row, and the folder panel after it
		// completes that row.
		gbc.gridheight = GridBagConstraints.REMAINDER;
		gbl.setConstraints(optionPanel,gbc);
		centerPanel.add(optionPanel);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridheight = GridBagConstraints.REMAINDER;
		gbl.setConstraints(folderPanel,gbc);
		centerPanel.add(folderPanel);
		
		
		JPanel panelBtn = new JPanel();
		panelBtn.add(buttonOk);panelBtn.add(buttonCancel);
		
		
		//--------------------------------------------------------------------------------
		//基底画面追加
		//コンテントペイン取得
		Container cp = getContentPane();
		
		//ボーダーレイアウト指定
		//レイアウト変更
		cp.add(htmlPanel,BorderLayout.NORTH);
		cp.add(centerPanel,BorderLayout.CENTER);
		cp.add(panelBtn,BorderLayout.SOUTH);
		
		//ボタンリスナー設定
		buttonPath.addActionListener(this);
		// The two stage-select boxes are routed here only so that checking one can uncheck the
		// other.
		checkSelectReached.addActionListener(this);
		checkSelectAll.addActionListener(this);
		buttonOk.addActionListener(this);buttonCancel.addActionListener(this);
		
		//自動サイズ調整
		pack();

		// A null argument centers the dialog on the screen rather than on the frame.
		setLocationRelativeTo(null);
	}
	
	/**
	*ダイアログオープン時に最新の設定値をセットします
	*@param lastStage 最終ステージ番号
	*/
	public void setLatestData(int lastStage){
		// Clearing first keeps reopening from appending duplicates. The first element added
		// becomes the selection, so the start stage defaults to "1". A lastStage of 0 or less
		// leaves the list empty.
		comboModelStart.removeAllElements();
		for (int s = 1;s <= lastStage;s++){
			comboModelStart.addElement(String.valueOf(s));
		}
	}
	

	//フレーム部操作**************************************************************************************************************************************************************************************************************************************************************
	//============================================================================
	//
	//       ボタンイベント制御
	//
	public void actionPerformed(ActionEvent e){
		//ソースオブジェクト
		Object object = e.getSource();
		// The chooser opens at the previous choice. Cancelling it returns null and keeps the old
		// path.
		if (object == buttonPath){
			File file = fileIO.chooseFileOnSave("出力先のWebページを指定","指定",pathHTML,new FileNameExtensionFilter("Webページ(*.htm,*.html)","htm","html"));
			if (file != null){
				pathHTML = file;
				fieldPath.setText(pathHTML.getPath());
			}
		}else if (object == checkSelectReached){
			// Only a newly checked box clears the other one. Unchecking does not affect it.
			if (checkSelectReached.isSelected())	checkSelectAll.setSelected(false);
		}else if (object == checkSelectAll){
			if (checkSelectAll.isSelected())	checkSelectReached.setSelected(false);
		}else if (object == buttonOk){
			if (pathHTML == null){
				frame.showErrorDialog("出力先のWebページを指定してください");
				return;
			}
			// The dialog hides only on success. On failure it stays open with the entered values
			// so the user can retry.
			if (outputWebFiles()){
				frame.showFinishDialog("出力が完了しました");
				setVisible(false);
			}
		}else if (object == buttonCancel){
			// Hides the dialog without writing anything. The field values are not reset.
			setVisible(false);
		}
	}
	
	/**
	*設定ファイルからのデフォルトデータを取得します
	*ダイアログの選択による上書きを行います
	*@return 変更後のデフォルトデータ
	*/
	private String getDefaultSetString(){
		// Parses the work copy of the stage-0 settings, then overrides only what the dialog
		// changes. For example, choosing start "3" sets gStageStart to 3.
		FDBSetFile setFile = new FDBSetFile(frame);
		setFile.setDefaultData(fileIO.getFileString(FDBFileIO.getTargetStageFileName(0)));
		
		//開始ステージ設定
		int start = Integer.parseInt((String)comboModelStart.getSelectedItem());
		// Choosing 1 does not write 1. It keeps whatever start stage the settings file already
		// had.
		if (start != 1)	setFile.gStageStart = start;
		if (radioContOff.isSelected())	setFile.gStageContinue = false;
		
		//おまけページ
		String omake = fieldOmake.getText();
		// Only a non-empty entry replaces the file's bonus page.
		if (!omake.equals("")) setFile.gPremiumPage = omake;
		
		return setFile.getDefaultDataString();
	}
	
	
	
	//ファイル操作**************************************************************************************************************************************************************************************************************************************************************


	// HTMLファイル作成
	//-------------------------------------------------------------------------
	private boolean outputWebFiles(){
		//自身がJar起動でなければエラー
		JarFile selfJarFile = fileIO.getSelfJarFile();

		// The array is indexed by SET_DATA_SOUND, SET_DATA_WIDTH and SET_DATA_HEIGHT. The sound
		// mode chooses both the files copied below and the sound parameters in the page.
		int[] setInfo = fileIO.getSetInfo(true);//ワークより取得
		// The start-stage combo holds one entry per stage from setLatestData, so its size is taken
		// as the stage count: with lastStage 5 the loops below copy stages 1..5 plus stage 0.
		int stageMax = comboModelStart.getSize();
		try{
			// The page is written before any copying, so an exception later leaves the HTML and
			// whatever was already copied in place.
			FDBFileIO.makeTextFile(pathHTML,getHTMLString(setInfo,stageMax));
			
			//Jarとgifを自身のJarから指定フォルダへ
			//====================================================================
			FDBFileIO.outFromJarToFolder(selfJarFile,"takanablock.jar",pathHTML.getParentFile());
			// Walks every jar entry and extracts each one checkEntryExtention accepts as .gif,
			// under its entry name.
			Enumeration<JarEntry> entries = selfJarFile.entries();
			while(entries.hasMoreElements()){
				JarEntry entry = entries.nextElement();
				if (FDBFileIO.checkEntryExtention(entry,".gif")){
					FDBFileIO.outFromJarToFolder(selfJarFile,entry.getName(),pathHTML.getParentFile());
				}
			}

			//ステージ、ブロック設定ファイル
			//--------------------------------------------------------------------
			String sFolderPlusSep = getFolderPlusSep(fieldSet.getText());//ステージ
			String bFolderPlusSep = getFolderPlusSep(fieldBlock.getText());//ブロック
			
			//ステージ0はダイアログの選択を反映したデフォルト設定
			File sBeforeFile = null;
			// Stage 0 is not copied. It is regenerated from getDefaultSetString so the dialog's
			// start, continue and bonus-page choices take effect.
			File sAfterFile = new File(pathHTML.getParent() + FDBFileIO.SEP + sFolderPlusSep + FDBFileIO.getTargetStageFileName(0));
			// Creates the stage folder before makeTextFile writes into it.
			sAfterFile.getParentFile().mkdirs();
			FDBFileIO.makeTextFile(sAfterFile,getDefaultSetString());
			
			// The stage-0 block layout is copied unchanged from the work folder.
			File bBeforeFile = fileIO.getWorkFile(FDBFileIO.getTargetBlockFileName(0));
			File bAfterFile = new File(pathHTML.getParent() + FDBFileIO.SEP + bFolderPlusSep + FDBFileIO.getTargetBlockFileName(0));
			FDBFileIO.copyFile(bBeforeFile,bAfterFile);
			
			// Stages and blocks use the same numbering, so each pass copies one stage settings
			// file and one block file into their respective folders.
			for (int s = 1;s <= stageMax;s++){
				sBeforeFile = fileIO.getWorkFile(FDBFileIO.getTargetStageFileName(s));
				sAfterFile = new File(pathHTML.getParent() + FDBFileIO.SEP + sFolderPlusSep + FDBFileIO.getTargetStageFileName(s));
				FDBFileIO.copyFile(sBeforeFile,sAfterFile);
				
				bBeforeFile = fileIO.getWorkFile(FDBFileIO.getTargetBlockFileName(s));
				bAfterFile = new File(pathHTML.getParent() + FDBFileIO.SEP + bFolderPlusSep + FDBFileIO.getTargetBlockFileName(s));
				FDBFileIO.copyFile(bBeforeFile,bAfterFile);
			}
			
			//SE設定
			//--------------------------------------------------------------------
			switch (setInfo[FDBFileIO.SET_DATA_SOUND]){
				//現在の設定を再構築（ファイル拡張子を付けるのみ）
				case 0:
					for (int s = 0;s < FDBSound.SOUND_NAME.length;s++){
						// Mode 0 extracts every built-in sound named in SOUND_NAME as .au from the
						// jar into the chosen SE folder, keeping the same file names.
						FDBFileIO.outFromJarToFolder(selfJarFile,FDBFileIO.SE_FOLDER + "/" + FDBSound.SOUND_NAME[s] + ".au",pathHTML.getParentFile(),getFolderPlusSep(fieldSE.getText()) + FDBSound.SOUND_NAME[s] + ".au");
					}
					break;
				
				//その他のワークファイルからコピー
				case 2:
				// Modes 2 and 3 copy the whole SE work folder, whatever it contains.
				case 3:
					copyWorkFiles(FDBFileIO.SE_FOLDER,getFolderPlusSep(fieldSE.getText()));
					break;
				//なし
				case 1:
				// Mode 1, and any unknown value, copies nothing. For mode 1 the page instead turns
				// sound off.
				default:
					break;
			}

			//背景
			//--------------------------------------------------------------------
			copyWorkFiles(FDBFileIO.BACK_FOLDER,FDBFileIO.BACK_FOLDER + FDBFileIO.SEP);
			
			//オプション
			//--------------------------------------------------------------------
			if (checkSaveLoad.isSelected() || checkSelectReached.isSelected() || checkSelectAll.isSelected()){
				// Uses the same condition as the script tag in getHTMLString, so block.js is
				// exported exactly when the page loads it.
				FDBFileIO.outFromJarToFolder(selfJarFile,"block.js",pathHTML.getParentFile());
			}
			
			//--------------------------------------------------------------------
			//処理成功
			return true;
		}catch(IOException ie){
			// Shows the exception text on a new line under the failure message. The method then
			// returns false.
			frame.showErrorDialog("出力に失敗しました" + FDBFileIO.BR + ie.toString());
		}catch(NullPointerException | NumberFormatException e){
			// NumberFormatException: no start stage to parse when the stage count is zero or less.
			frame.showErrorDialog("出力に失敗しました" + FDBFileIO.BR + e.toString());
		}
		// Reached only after an error dialog, so the caller leaves the dialog open.
		return false;
	}
	
	/**
	 * Copies every name listed in a work subfolder into the same relative spot under the HTML
	 * folder. A missing source folder is silently skipped.
	 */
	private void copyWorkFiles(String folderInWork,String afterFolderPlusSep) throws IOException{
		//workフォルダから全てコピー
		File beforeFolder = fileIO.getWorkFile(folderInWork);
		File before;
		File after;
		if (beforeFolder.exists()){
			String[] targetNames = beforeFolder.list();
			for (int b = 0;b < targetNames.length;b++){
				before = new File(beforeFolder.getPath() + FDBFileIO.SEP + targetNames[b]);
				// The target folder is the chosen prefix under the HTML file's parent, for example
				// parent plus SEP plus "se" plus SEP plus the file name.
				after = new File(pathHTML.getParent() + FDBFileIO.SEP + afterFolderPlusSep + targetNames[b]);
				FDBFileIO.copyFile(before,after);
			}
		}
	}
	
	
	/**
	*ディレクトリ名を末結語付きのものに置き換えます
	*@param folder フォルダー名
	*@return フォルダー名＋末結語
	*/
	private String getFolderPlusSep(String folder){
		// An empty name stays empty so that concatenating it adds no separator.
		if (folder.equals("")){
			return folder;
		}else{
			return folder + FDBFileIO.SEP;
		}
	}
	
	
	
	// HTML文字列生成
	//-------------------------------------------------------------------------
	private String getHTMLString(int[] setInfo,int stageMax){
	
		StringBuffer outString = new StringBuffer();
		
		//基底html-------------------------------------------------------------------
		outString.append("<html>").append(FDBFileIO.BR);
	
		//head-----------------------------------------------------------------------
		outString.append("<head>").append(FDBFileIO.BR);
	
		// This is the first element inside head, ahead of the script and the title.
		outString.append("<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html;CHARSET=x-sjis\">").append(FDBFileIO.BR);
		// Must match the condition used for the form and for copying block.js. Otherwise the page
		// would reference a missing script or omit a needed one.
		if (checkSaveLoad.isSelected() || checkSelectReached.isSelected() || checkSelectAll.isSelected() ){
			outString.append("<script src=\"block.js\" type=\"text/javascript\"></script>").append(FDBFileIO.BR);
		}
		
		//タイトル
		outString.append("<title>" + fieldTitle.getText() + "</title>").append(FDBFileIO.BR);
		
		outString.append("</head>").append(FDBFileIO.BR);
		
		//body-----------------------------------------------------------------------
		outString.append("<body>").append(FDBFileIO.BR);
		outString.append("<center>").append(FDBFileIO.BR);

		//applet---------------------------------------------------------------------
		
		//アプレット本体
		outString.append("<applet code=\"FDBlock.class\" archive=\"takanablock.jar\" ");
		// The applet size comes from the work set info, not from the dialog.
		outString.append("width=\"" + setInfo[FDBFileIO.SET_DATA_WIDTH] + "\" height=\"" + setInfo[FDBFileIO.SET_DATA_HEIGHT] + "\" name=\"applet\">").append(FDBFileIO.BR);
		//オプションパラメータ
		
		//読み込みのディレクトリ指定
		if (!fieldSet.getText().equals("")){
			// The parameter is the folder plus "/s", presumably a prefix the applet completes to
			// names like s000.txt. For example, "stage" gives "stage/s". An empty field writes no
			// parameter.
			outString.append("<param name=\"setupfilename\" value=\"" + fieldSet.getText() + "/s\">").append(FDBFileIO.BR);
		}
		if (!fieldBlock.getText().equals("")){
			outString.append("<param name=\"blockfilename\" value=\"" + fieldBlock.getText() + "/b\">").append(FDBFileIO.BR);
		}
		
		//効果音ファイル拡張子（或いはサウンドなし）の指定
		switch (setInfo[FDBFileIO.SET_DATA_SOUND]){
			// Mode 1 writes only sound off, with no folder parameter.
			case 1:
				outString.append("<param name=\"sound\" value=\"off\">").append(FDBFileIO.BR);
				break;
			// Mode 3 writes the wav extension and then falls through to the folder check. With
			// folder "snd", both parameters are written.
			case 3:
				// wavもフォルダの指定は同じなので続けて処理する
				outString.append("<param name=\"soundextension\" value=\"wav\">").append(FDBFileIO.BR);
			case 2:
			case 0:
			default://効果音フォルダがデフォルト以外の時はフォルダを指定
				// Only a folder other than the default "se" is named in the page.
				if (!fieldSE.getText().equals("se")){
					outString.append("<param name=\"sound\" value=\"" + fieldSE.getText() + "\">").append(FDBFileIO.BR);
				}
				break;
		}
		
		// Copies the frame's debug menu state into the exported page.
		if (frame.menuItemDebugOn.isSelected()){
			outString.append("<param name=\"debug\" value=\"on\">").append(FDBFileIO.BR);
		}
		
		outString.append("</applet>").append(FDBFileIO.BR);
		
		//入力部----------------------------------------------------------------------
		outString.append("<br><br>").append(FDBFileIO.BR);
		outString.append("動作には<a href=\"http://java.com/ja/\">Java実行環境</a>が必要です").append(FDBFileIO.BR);
		
		// The form is written only when at least one option box is checked.
		if (checkSaveLoad.isSelected() || checkSelectReached.isSelected() || checkSelectAll.isSelected() ){
			outString.append("<form>").append(FDBFileIO.BR);
			
			if (checkSaveLoad.isSelected()){
				outString.append("<input type=\"button\" value=\"保存\" onClick=\"save(applet)\">").append(FDBFileIO.BR);
				outString.append("<input type=\"button\" value=\"呼び出し\" onClick=\"load(applet)\">").append(FDBFileIO.BR);
				outString.append("<input type=\"button\" value=\"削除\" onClick=\"remove()\"><br>").append(FDBFileIO.BR);
				
				outString.append("（ステージ開始時のデータを保存）<br>").append(FDBFileIO.BR);
			}
			
			// Because of the else, only one selector is written. Reached-only uses select1 with
			// choice(...,false), and all-stages uses select2 with choice(...,true).
			if (checkSelectReached.isSelected()){
				outString.append("<select name=\"select1\">").append(FDBFileIO.BR);
				outString.append("<option>ステージ選択</option>").append(FDBFileIO.BR);
				// Lists stages 1 to stageMax after the header option. With 5 stages, the options
				// are 1 through 5.
				for (int s = 0;s < stageMax;s++){
			   		outString.append("<option>" + (s + 1) + "</option>").append(FDBFileIO.BR);
			   	}
				outString.append("</select>").append(FDBFileIO.BR);
				outString.append("<input type=\"button\" value=\"ステージ選択\" onClick=\"choice(applet,select1,false)\"><br>").append(FDBFileIO.BR);
				
				outString.append("（到達したステージまで選択可能）<br>").append(FDBFileIO.BR);
			}else if (checkSelectAll.isSelected()){
				outString.append("<select name=\"select2\">").append(FDBFileIO.BR);
				outString.append("<option>ステージ選択</option>").append(FDBFileIO.BR);
				for (int s = 0;s < stageMax;s++){
			   		outString.append("<option>" + (s + 1) + "</option>").append(FDBFileIO.BR);
			   	}
				outString.append("</select>").append(FDBFileIO.BR);
				outString.append("<input type=\"button\" value=\"ステージ選択\" onClick=\"choice(applet,select2,true)\"><br>").append(FDBFileIO.BR);
				
				outString.append("（全ステージを選択可能）<br>").append(FDBFileIO.BR);
			}
			
			// This repeats the enclosing test, so the note and the closing form tag are written
			// whenever the form was opened.
			if (checkSaveLoad.isSelected() || checkSelectReached.isSelected() || checkSelectAll.isSelected() ){
				//注意文---------------------------------------------------------------------
				outString.append("<br>").append(FDBFileIO.BR);
				outString.append("ブラウザのJavaScriptとCookieは有効にしてください").append(FDBFileIO.BR);
				outString.append("</form>").append(FDBFileIO.BR);
			}
		}
		
		//body-----------------------------------------------------------------------
		outString.append("</center>").append(FDBFileIO.BR);
		outString.append("</body>").append(FDBFileIO.BR);
		//基底html-------------------------------------------------------------------
		outString.append("</html>").append(FDBFileIO.BR);
		
		// The caller writes this string to pathHTML with makeTextFile.
		return outString.toString();
	}
	
	
}
