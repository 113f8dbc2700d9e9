/*
 * Keeps a working folder under the current directory that holds the puzzle's settings file,
 * numbered stage text files, block CSV files, sound effects and background images, and moves that
 * folder into and out of zip save files. Loading checks the chosen zip, clears the work folder and
 * extracts the zip into it; saving zips the work folder back to a file. Starting content is
 * extracted from the program's own jar, which setSelfJarFile must locate first. The fields
 * saveFile and changed track which file the puzzle is bound to and whether it has unsaved edits,
 * and the parent frame receives title refreshes and error dialogs.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

////////////////////////////////////////////////////////////////////////////////////////////////////
// FDBFileIO                                                                                      //
////////////////////////////////////////////////////////////////////////////////////////////////////

public class FDBFileIO extends Component {
	//シリアルバージョンID
	private static final long serialVersionUID = 0;
	//フォルダ定数
	private static final String WORK_FOLDER = "work";
	/**
	 * Subfolder names inside the work folder; BACK_FOLDER is also the prefix of the stored image
	 * paths built by changeImageNameToPath.
	 */
	public static final String SE_FOLDER = "se";
	public static final String BACK_FOLDER = "back";

	//区切り定数
	public static final String SEP = System.getProperty("file.separator");
	/**
	 * Platform line separator, used both when writing text files and when joining messages in
	 * error dialogs.
	 */
	public static final String BR = System.getProperty("line.separator");

	//設定ファイル
	public static final String SET_FILE = "fdbset.txt";
	/**
	 * Five default settings, addressed by the index constants below and written in the same order
	 * by getSetFileString.
	 */
	private static final int[] SET_DATA_DEFAULT = {0,800,600,0,0};
	public static final int SET_DATA_RUN = 0;
	public static final int SET_DATA_WIDTH = 1;
	public static final int SET_DATA_HEIGHT = 2;
	public static final int SET_DATA_SOUND = 3;
	public static final int SET_DATA_STAGE = 4;

	//親フレーム
	FDBFrame frame;
	//ファイル選択ダイアログ
	JFileChooser chooser = new JFileChooser();
	//保存・読み取りファイル
	File saveFile;
	//作業用一時ファイルのフォルダ
	File workFolder;
	//自身のJarファイル
	JarFile selfJarFile;
	//変更点があるかどうかのフラグ
	boolean changed;

	////////////////////////////////
	//コンストラクタ・作業用ファイル//
	////////////////////////////////

	public FDBFileIO(FDBFrame frm) {
		//変数の初期化
		frame = frm;
		// Resolved once against user.dir when the object is built, so every later work-file path
		// hangs off this folder.
		workFolder = new File(System.getProperty("user.dir") + SEP + WORK_FOLDER);
		saveFile = null;
		changed = false;
	}

	//ファイル名を取得する
	public String getFileName() {
		// A puzzle not bound to a save file shows a fixed "untitled" name.
		if(saveFile != null) return saveFile.getName();
		return "無題";
	}

	//ファイルの変更があったことを通知する
	public void changePuzzle(boolean newPuzzle) {
		// A new puzzle drops its binding so the next save() opens the Save As dialog; the title is
		// refreshed to match.
		if(newPuzzle) {
			saveFile = null;
			frame.setTitleString();
		}
		changed = true;
	}

	//変更点があるかどうかを確かめる
	public boolean needSave() {
		return changed;
	}

	//////////////////////////
	//設定ファイル関係の処理//
	//////////////////////////

	//設定ファイルの情報を読み込む
	public int[] getSetInfo(boolean outFlag) {
		String[] setStr;
		// outFlag picks the settings copy in the work folder; otherwise the copy on the classpath
		// is read.
		if(outFlag) setStr = getFileString(SET_FILE);
		else setStr = getFileStringInJar(SET_FILE);

		// A missing file or one with fewer than five lines gives the whole default set; lines past
		// the fifth are ignored.
		if(setStr == null || setStr.length < SET_DATA_DEFAULT.length) return SET_DATA_DEFAULT;

		int[] setInt = new int[SET_DATA_DEFAULT.length];
		for(int s = 0;s < SET_DATA_DEFAULT.length;s++) {
			try {
				setInt[s] = Integer.parseInt(setStr[s]);
			}
			catch(NumberFormatException e) {
				setInt[s] = SET_DATA_DEFAULT[s];
			}
		}
		return setInt;
	}

	//設定ファイルを作成する
	public void makeSetFile(int run,Dimension size,int snd,int stg) {
		String data = getSetFileString(run,size,snd,stg);
		File setFile = getWorkFile(SET_FILE);
		try { makeTextFile(setFile,data); }
		catch(IOException e) {
			frame.showErrorDialog("基本動作設定ファイルの出力に失敗しました" + BR + e.toString());
		}
	}

	//設定ファイルのデータをまとめたテキストを取得する
	public static String getSetFileString(int run,Dimension size,int snd,int stg) {
		StringBuffer buf = new StringBuffer();
		buf.append(run).append(BR);
		buf.append(size.width).append(BR);
		buf.append(size.height).append(BR);
		buf.append(snd).append(BR);
		buf.append(stg).append(BR);
		return buf.toString();
	}

	/////////////////////////////////////
	//ステージ設定・ブロック配置ファイル//
	/////////////////////////////////////

	//初期のステージファイルを作成する
	public void makeFirstStageFile(int stg) {
		FDBSetFile setFile = new FDBSetFile(frame);
		// Builds stage 0's text from FDBSetFile defaults seeded with a single "stage_max(n)" line.
		setFile.setDefaultData(new String[]{"stage_max(" + stg + ")"});
		makeStageFile(0,setFile.getFirstDefaultDataString());
	}

	//ステージファイルを保存する
	public void makeStageFile(int stgNum,String data) {
		// Writing to the work folder replaces any earlier file for the same stage.
		File file = getWorkFile(getTargetStageFileName(stgNum));
		try { makeTextFile(file,data); }
		catch(IOException e) {
			frame.showErrorDialog("ステージ設定ファイルの出力に失敗しました" + BR + e.toString());
		}
	}

	//指定したステージファイルからステージデータを読み込む
	public String[] getStageData(int stgNum) {
		String fileName = getTargetStageFileName(stgNum);
		String[] data = getFileString(fileName);
		// An empty array stands for a missing or unreadable file, so callers can loop without a
		// null check.
		if(data != null) return data;
		else return new String[0];
	}

	//指定したフォルダからステージブロック配置ファイルをコピーする
	public void copyBlockFiles(File folder,int stg) {
		// Covers stages 0 to stg inclusive; a stage with no file in the source folder keeps its
		// current work copy.
		for(int s = 0;s <= stg;s++) {
			File beforeFile = new File(folder.getPath() + SEP + getTargetBlockFileName(s));
			if(beforeFile.exists()) copyBlockFile(s,beforeFile);
		}
	}

	//ブロック配置ファイルをコピーする
	public void copyBlockFile(int stgNum,File beforeFile) {
		File afterFile = getWorkFile(getTargetBlockFileName(stgNum));
		try { copyFile(beforeFile,afterFile); }
		catch(IOException ioe) {
			frame.showErrorDialog("ブロック配置ファイルのコピーに失敗しました" + BR + ioe.toString());
		}
	}

	//削除されたステージの設定・ブロック配置ファイルを削除する
	public void deleteStageFile(int stgNum) {
		File file = getWorkFile(getTargetStageFileName(stgNum));
		file.delete();
	}
	public void deleteBlockFile(int stgNum) {
		File file = getWorkFile(getTargetBlockFileName(stgNum));
		file.delete();
	}

	//使用していないステージの設定・ブロック配置ファイルを削除する
	public void deleteUselessStageBlockFiles(int stgNum) {
		// Walks down from stage 30 to stgNum + 1, so stgNum itself is kept and stage numbers above
		// 30 are never touched.
		for(int s = 30;s > stgNum;s--) {
			File fileS = getWorkFile(getTargetStageFileName(s));
			File fileB = getWorkFile(getTargetBlockFileName(s));
			if(fileS.exists()) fileS.delete();
			if(fileB.exists()) fileB.delete();
		}
	}

	//ステージ設定ファイル名を取得する
	public static String getTargetStageFileName(int stgNum) {
		// Pads to three digits: 5 gives s005.txt, 42 gives s042.txt, 123 gives s123.txt.
		if(stgNum >= 100) return "s" + String.valueOf(stgNum) + ".txt";
		else if(stgNum >= 10) return "s0" + String.valueOf(stgNum) + ".txt";
		return "s00" + String.valueOf(stgNum) + ".txt";
	}

	//ブロック配置ファイル名を取得する
	public static String getTargetBlockFileName(int stgNum) {
		// Same padding for block layouts: 7 gives b007.csv.
		if(stgNum >=100) return "b" + String.valueOf(stgNum) + ".csv";
		else if(stgNum >= 10) return "b0" + String.valueOf(stgNum) + ".csv";
		return "b00" + String.valueOf(stgNum) + ".csv";
	}

	///////////////////
	//SEファイルの処理//
	///////////////////

	//SEフォルダ、及びその中の音源ファイルを全て削除する
	public void deleteSEFolder() {
		File seFolder = getWorkFile(SE_FOLDER);
		// Removes the folder together with every file and subfolder inside it.
		if(seFolder.exists()) deleteInnerFiles(seFolder,true);
	}

	//指定したフォルダから効果音ファイルをコピーする
	public void copySEFiles(File dir,String ext) {
		// The old set is removed first so sounds saved under another extension do not remain
		// beside the new ones.
		deleteSEFolder();
		File seFolder = getWorkFile(SE_FOLDER);
		seFolder.mkdirs();

		try {
			// One file per name in FDBSound.SOUND_NAME; ext is given without its dot.
			for(int s = 0;s < FDBSound.SOUND_NAME.length;s++) {
				File beforeSE = new File(dir.getPath() + SEP + FDBSound.SOUND_NAME[s] + "." + ext);
				File afterSE = new File(seFolder.getPath() + SEP + FDBSound.SOUND_NAME[s] + "." + ext);
				// Each sound comes from the chosen folder when present there,
				// otherwise from the same relative path inside the program's own jar.
				if(beforeSE.exists()) copyFile(beforeSE,afterSE);
				else if(selfJarFile != null){
					// Jar entry names always use "/", whatever the platform separator.
					outFromSelfJarToWork(SE_FOLDER + "/" + FDBSound.SOUND_NAME[s] + "." + ext);
				}
			}
		}
		catch(IOException e) {
			// The first failure ends the loop, so the remaining sounds are not copied.
			frame.showErrorDialog("効果音のコピーに失敗しました" + BR + e.toString());
		}
	}

	////////////////////
	//背景画像ファイルの処理//
	////////////////////

	//背景画像ファイルをコピーする
	public void copyBackImage(File before) {
		File backFolder = getWorkFile(BACK_FOLDER);
		if(!backFolder.exists()) backFolder.mkdirs();
		// The image keeps its own file name, so copying a second image of the same name overwrites
		// the first.
		File after = new File(backFolder.getPath() + SEP + before.getName());

		try { copyFile(before,after); }
		catch(IOException ioe) {
			frame.showErrorDialog("背景画像のコピーに失敗しました" + BR + ioe.toString());
		}
	}

	//使っていない背景画像を削除する
	public void deleteUselessBackImages(int stg) {
		// Gathers the bare names of the background images that stages 0 to stg refer to.
		ArrayList<String> needImages = new ArrayList<String>();
		FDBSetFile set = new FDBSetFile(frame);
		for(int s = 0;s <= stg;s++) {
			File file = getWorkFile(getTargetStageFileName(s));
			if(!file.exists()) continue;
			set.setDefaultData(getFileString(getTargetStageFileName(s)));
			// backImage holds a path such as "back/name", reduced here to the bare name so it
			// matches the folder listing.
			if(set.backImage != null) needImages.add(changeImagePathToName(set.backImage));
		}

		File backFolder = getWorkFile(BACK_FOLDER);
		if(!backFolder.exists()) return;

		String[] existImages = backFolder.list();
		for(int e = 0;e < existImages.length;e++) {
			// Any file in the back folder that no stage names is deleted.
			if(checkImageUseless(existImages[e],needImages)) {
				File file = new File(backFolder.getPath() + SEP + existImages[e]);
				file.delete();
			}
		}

		existImages = backFolder.list();
		// The folder is listed again and removed once no images are left in it.
		if(existImages.length == 0) backFolder.delete();
	}

	//画像ファイルが不要かどうかを確認する
	private boolean checkImageUseless(String name,ArrayList<String> list) {
		for(int n = 0;n < list.size();n++) {
			// Exact, case-sensitive name match.
			if(name.equals(list.get(n))) return false;
		}
		return true;
	}

	//画像へのパスから名前を取得する
	public static String changeImagePathToName(String path) {
		// Keeps the text after the first slash: "back/sky.png" gives "sky.png"; with no slash
		// indexOf is -1 and the whole string is returned.
		return path.substring(path.indexOf("/") + 1);
	}
	//画像名からパスを取得する
	public static String changeImageNameToPath(String name) {
		// Inverse of the above: "sky.png" gives "back/sky.png".
		return BACK_FOLDER + "/" + name;
	}

	///////////////////////////////
	//作業フォルダの整形・中身の削除//
	///////////////////////////////

	//作業フォルダを整形する
	public void formatWorkFolder() {
		File backFolder = getWorkFile(BACK_FOLDER);
		// The back folder is created before the jar check, so it exists even when extraction is
		// skipped.
		backFolder.mkdirs();
		if(selfJarFile == null) {
			frame.showErrorDialog("自身のJarファイルを得られていません");
			return;
		}
		try {
			outFromSelfJarToWork(SET_FILE);
			// Extracts stages 0 to 5 and their block files; the fixed "s00"/"b00" prefixes match
			// the padded names only for single digits.
			for(int s = 0;s <= 5;s++) {
				outFromSelfJarToWork("s00" + s + ".txt");
				outFromSelfJarToWork("b00" + s + ".csv");
			}
			outFromSelfJarToWork("back/back.gif");
		}
		catch(IOException ioe) {
			frame.showErrorDialog("初期パズルデータの解凍に失敗しました" + BR + ioe.toString());
		}
		catch(NullPointerException npe) {
			frame.showErrorDialog("初期パズルデータの解凍に失敗しました" + BR + npe.toString());
		}
	}

	//自身のJarファイルから作業フォルダに指定したファイルを取り出す
	private void outFromSelfJarToWork(String targetName) throws IOException,NullPointerException {
		outFromJarToFolder(selfJarFile,targetName,workFolder);
	}

	//指定されたフォルダーにJarファイルからファイルを展開する(フォルダー内のファイルの相対位置同じ)
	public static void outFromJarToFolder(JarFile jarFile,String targetName,File folder) throws
	IOException,NullPointerException {
		// Keeps the entry's own relative name inside the target folder.
		outFromJarToFolder(jarFile,targetName,folder,targetName);
	}

	//指定されたフォルダーにJarファイルからファイルを展開する(任意の名前にできる)
	public static void outFromJarToFolder(JarFile jarFile,String targetInJar,
	File folder,String targetInFolder) throws IOException,NullPointerException {
		// The entry is built from its name alone, and getInputStream looks it up by that name.
		JarEntry jarEntry = new JarEntry(targetInJar);
		File outFile = new File(folder.getPath() + SEP + targetInFolder);
		File parent = outFile.getParentFile();
		// Parent folders are created so nested names such as "back/back.gif" can be written.
		if(!parent.exists()) parent.mkdirs();

		try(BufferedInputStream bis = new BufferedInputStream(jarFile.getInputStream(jarEntry));
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outFile))) {
			// Copies byte by byte through buffered streams; try-with-resources closes both streams
			// even when a read or write fails.
			int b;
			while((b = bis.read()) != -1) {
				bos.write(b);
			}
		}
	}

	//作業フォルダを中のファイルを全て削除して削除する
	public void deleteWorkFolder() {
		// Deletes the work folder itself as well as everything in it.
		if(workFolder.exists()) deleteInnerFiles(workFolder,true);
	}

	//作業フォルダの中を削除する
	public void deleteWorkFiles() {
		// Empties the work folder but keeps the folder.
		deleteInnerFiles(workFolder,false);
	}

	//作業フォルダの中からファイルを取得する
	public File getWorkFile(String target) {
		return new File(workFolder.getPath() + SEP + target);
	}

	///////////////////////////////
	//自身のJarファイルの取得・解放//
	///////////////////////////////

	//自身のJarファイルを取得して保管する
	public File setSelfJarFile(String defFileName) {
		// Finds the jar through the URL of this class's own .class file; when the class is not
		// loaded from a jar, the cast to JarURLConnection fails and control moves to the fallback.
		try {
			ClassLoader classLoader = this.getClass().getClassLoader();
			URL classURL = classLoader.getResource(this.getClass().getName() + ".class");
			JarURLConnection jarConn = (JarURLConnection)classURL.openConnection();
			URL jarURL = jarConn.getJarFileURL();
			// toURI().getPath() decodes escapes such as %20, so the path works with JarFile.
			selfJarFile = new JarFile(jarURL.toURI().getPath());
			return new File(jarURL.toURI().getPath());
		}
		catch(Exception e) {
			try {
				// Fallback: a jar named defFileName in the current directory.
				selfJarFile = new JarFile(System.getProperty("user.dir")
											+ SEP + defFileName);
				return new File(System.getProperty("user.dir") + SEP + defFileName);
			}
			catch(IOException ioe) {}
		}
		// Both attempts failed; formatWorkFolder later reports the missing jar through this null.
		selfJarFile = null;
		return null;
	}

	//保管されている自身のJarファイルを取得する
	public JarFile getSelfJarFile() {
		return selfJarFile;
	}

	//保管されている自身のJarファイルを解放・切断する
	public void closeSelfJarFile() {
		// The field keeps its reference after closing, so getSelfJarFile still returns the closed
		// JarFile.
		if(selfJarFile != null) {
			try { selfJarFile.close(); }
			catch(IOException e) {}
		}
		return;
	}

	//////////////////////////
	//他メソッド用ヘルパーの処理//
	//////////////////////////

	//指定した内部ファイルの拡張子を判定する
	public static boolean checkEntryExtention(JarEntry entry,String... extentions) {
		String name = entry.getName();
		for(int e = 0;e < extentions.length;e++) {
			// Matches when the name ends with an extension.
			if(name.endsWith(extentions[e])) return true;
		}
		return false;
	}

	//初期パズルデータの有無を確認する
	public String checkDefaultStageFileInWorkFolder() {
		// "（×）" when FDBSetFile.checkFirstDefaultData accepts stage 0's lines (an empty array if
		// the file is missing), "（○）" otherwise.
		if(FDBSetFile.checkFirstDefaultData(getStageData(0))) return "（×）";
		return "（○）";
	}

	//ファイルの有無を確認する
	public String checkFileInWorkFolder(String fileName) {
		File file = getWorkFile(fileName);
		if(file.exists()) return "（○）";
		else return "（×）";
	}

	//指定したフォルダ内のファイルを全て削除する
	private static void deleteInnerFiles(File dir,boolean selfDeleteFlag) {
		String[] list = dir.list();
		for(int l = 0;l < list.length;l++) {
			File file = new File(dir.getPath() + SEP + list[l]);
			// Anything that is not a plain file is treated as a folder and emptied recursively.
			if(file.isFile()) file.delete();
			else deleteInnerFiles(file,true);
		}
		// Subfolders are always removed; the flag only decides whether dir itself is removed.
		if(selfDeleteFlag) dir.delete();
	}

	//指定したファイルをコピーする
	public static boolean copyFile(File before,File after) throws IOException {
		// A missing or directory source, or a directory target, returns false without throwing.
		if(!before.exists() || before.isDirectory()) return false;
		if(after.isDirectory()) return false;

		File dir = after.getParentFile();
		// Stops with false when the target's parent folder cannot be created.
		if(!dir.exists() && !dir.mkdirs()) return false;

		try(BufferedInputStream bis = new BufferedInputStream(new FileInputStream(before));
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(after))) {
			int b;
			while((b = bis.read()) != -1) {
				bos.write(b);
			}
		}
		return true;
	}

	///////////////////
	//保存・読み出し処理//
	///////////////////

	//パズルを読み出す
	public void load() {
		// The dialog opens on the currently bound save file, if there is one.
		File file = chooseFileOnLoad("開く","開く",saveFile,
		new FileNameExtensionFilter("設定格納ファイル(*.zip)","zip"));

		if(file != null) {

			// The zip is checked before the work folder is cleared, so a rejected choice leaves
			// the current puzzle intact.
			if(!checkOpenableFile(file)) {
				frame.showErrorDialog("これはFullDirectionBlockのセーブファイルではありません" + BR + file.getName());
				return;
			}

			// Cleared first so files from the previous puzzle do not mix with the loaded ones.
			deleteWorkFiles();
			boolean loaded = zipToWork(file);
			// A failed extraction leaves part of the file in the work folder: it is not bound to the
			// file, so a later save cannot overwrite it, and counts as changed.
			saveFile = loaded ? file : null;
			frame.setTitleString();
			changed = !loaded;
			// The frame is told to restart even after a failed extraction, with whatever was
			// extracted.
			frame.restartPuzzle(true);
		}
	}

	//zipファイルが開くことが出来るかどうか確認する
	private static boolean checkOpenableFile(File file) {
		try(ZipFile zipFile = new ZipFile(file)) {
			boolean setFlag = false;
			boolean cipherFlag = false;

			Enumeration enm = zipFile.entries();
			while(enm.hasMoreElements()) {
				String entryName = ((ZipEntry)enm.nextElement()).getName();
				// The settings file must be a top-level entry, since only exact names are
				// compared.
				if(entryName.equals(SET_FILE)) setFlag = true;
				else if(entryName.equals(FDBCipher.CIPHER_FILE)) cipherFlag = true;
			}
			// Accepted only with the settings file present and no FDBCipher.CIPHER_FILE entry; a
			// zip that cannot be opened is rejected.
			if(setFlag && !cipherFlag) return true;
		}
		catch(IOException e) {}
		return false;
	}

	//上書き保存する
	public void save() {
		// A bound puzzle is overwritten without a dialog; an unbound one goes through Save As.
		if(saveFile != null) savePuzzleData(saveFile);
		else saveAs();
	}

	//名前を付けて保存する
	public void saveAs() {
		File file = chooseFileOnSave("保存","保存",saveFile,
		new FileNameExtensionFilter("設定格納ファイル(*.zip)","zip"));

		if(file != null) {
			savePuzzleData(file);
		}
	}

	//セーブ実行
	private void savePuzzleData(File file) {
		// A failed save keeps the puzzle as it was: unsaved, and bound to the file it had.
		if(!workToZip(file)) return;
		saveFile = file;
		frame.setTitleString();
		changed = false;
	}

	////////////////////////////
	//zipファイル変換の処理	//
	////////////////////////////

	//作業フォルダの中身をzip圧縮する
	public boolean workToZip(File fileZip) {
		// Opening the FileOutputStream truncates any existing file at that path before writing
		// starts.
		try(ZipOutputStream zos =
			new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(fileZip)))) {
			filesToZip(workFolder,zos);
		}
		catch(IOException ioe) {
			frame.showErrorDialog("セーブ（ZIP圧縮）に失敗しました" + BR + ioe.toString());
			return false;
		}
		return true;
	}

	//zip圧縮の主要処理
	private void filesToZip(File outFolder,ZipOutputStream zos) throws IOException {
		String[] outFilesList = outFolder.list();
		// Walks the tree depth-first, adding every plain file as an entry; folders get no entries
		// of their own.
		for(int f = 0;f < outFilesList.length;f++) {
			File outFile = new File(outFolder.getPath() + SEP + outFilesList[f]);
			if(outFile.isFile()) fileToZipEntry(outFile,zos);
			else if(outFile.isDirectory()) filesToZip(outFile,zos);
		}
	}

	//ファイルをZipEntryに
	private void fileToZipEntry(File outFile,ZipOutputStream zos) throws IOException {
		try(BufferedInputStream bis = new BufferedInputStream(new FileInputStream(outFile))) {
			// Entry names are paths relative to the work folder, e.g. work/back/back.gif becomes
			// back/back.gif on Unix; the platform separator is kept.
			ZipEntry outEntry = new ZipEntry(outFile.getPath().substring(workFolder.getPath().length() + 1));
			zos.putNextEntry(outEntry);
			int b;
			while((b = bis.read()) != -1) {
				zos.write(b);
			}
			zos.closeEntry();
		}
	}

	//作業フォルダにzipファイルの内容を出力する
	public boolean zipToWork(File fileZip) {
		try(ZipFile zipFile = new ZipFile(fileZip)) {

			Enumeration enm = zipFile.entries();
			while(enm.hasMoreElements()) {
				ZipEntry zipEntry = (ZipEntry)enm.nextElement();
				// Any entry that fails ends the load at that point; entries already written stay
				// in the work folder.
				zipEntryToFile(zipFile,zipEntry);
			}
		}
		catch(IOException ioe) {
			frame.showErrorDialog("ロード（ZIP解凍）に失敗しました" + BR + ioe.toString());
			return false;
		}
		return true;
	}

	//zip解凍の主要処理
	private void zipEntryToFile(ZipFile zipFile,ZipEntry zipEntry) throws IOException {
		File outFile = getWorkFile(zipEntry.getName());
		// Compares canonical paths, so a name such as "../x" that resolves outside the work folder
		// aborts the whole load.
		if(!isInWorkFolder(outFile)) {
			throw new IOException("作業フォルダ外を指すエントリです: " + zipEntry.getName());
		}

		// A name that already exists as a folder is only recreated; otherwise its parent folders
		// are made and the entry's bytes are written.
		if(!outFile.isDirectory()) {
			File parentFolder = new File(outFile.getParent());
			parentFolder.mkdirs();
			try(BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(zipEntry));
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outFile))) {
				int b;
				while((b = bis.read()) != -1 ) {
					bos.write(b);
				}
			}
		}
		else outFile.mkdirs();
	}

	//ファイルが作業フォルダの中にあるかどうか確認する
	private boolean isInWorkFolder(File file) throws IOException {
		String base = workFolder.getCanonicalPath();
		String target = file.getCanonicalPath();
		// Appending the separator keeps a sibling such as "work2" from passing as inside "work".
		return target.equals(base) || target.startsWith(base + File.separator);
	}

	////////////////
	//リソース処理	//
	////////////////

	//音源ファイルに変換する
	public AudioClip getSoundFile(String target,boolean outFlag) {
		// With outFlag the work-folder file wins; otherwise, or when it is missing, the classpath
		// resource of the same name is used.
		if(outFlag) {
			File soundFile = getWorkFile(target);
			if(soundFile.exists()) {
				try { return Applet.newAudioClip(soundFile.toURI().toURL()); }
				catch(MalformedURLException exception) {
					return Applet.newAudioClip(getClass().getResource(target));
				}
			}
			else return Applet.newAudioClip(getClass().getResource(target));
		}
		else return Applet.newAudioClip(getClass().getResource(target));
	}

	//画像ファイルをImageに変換する
	public Image getImageFile(String target,boolean outFlag) {
		if(outFlag) {
			Image image = Toolkit.getDefaultToolkit().getImage
					(workFolder.getPath() + SEP + target);
			// Blocks until the image has loaded, tracking it against this component; an interrupt
			// returns null.
			MediaTracker mt = new MediaTracker(this);
			mt.addImage(image,0);
			try {
				mt.waitForID(0);
				return image;
			}
			catch(InterruptedException e) { return null; }
		}
		// Classpath lookup, resolved relative to this class.
		return new ImageIcon(getClass().getResource(target)).getImage();
	}

	////////////////////////////
	//ファイルチューザの処理	//
	////////////////////////////

	//ダイアログからセーブするファイルを選択
	public File chooseFileOnSave(String title,String button,
	File path,FileNameExtensionFilter filter) {

		// The chooser is shared by all three dialogs, so mode, selection and filters are set again
		// on every call.
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if(path != null) {
			chooser.setSelectedFile(path);
		}
		else {
			// With no bound file, the dialog starts in the current directory.
			chooser.setSelectedFile(new File(
			System.getProperty("user.dir") + SEP + "."));
		}
		chooser.resetChoosableFileFilters();
		if(filter != null) chooser.addChoosableFileFilter(filter);
		chooser.setDialogTitle(title);
		int ret = chooser.showDialog(frame,button);

		if(ret == JFileChooser.APPROVE_OPTION) {
			File f = chooser.getSelectedFile();
			if(filter != null) {
				// Adds the filter's first extension when the chosen name lacks one of its
				// extensions.
				return addExtension(f,filter.getExtensions());
			}
			return f;
		}
		else return null;
	}

	//ダイアログからロードするファイルを選択する
	public File chooseFileOnLoad(String title,String button,
	File path,FileNameExtensionFilter filter) {

		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if(path != null) {
			chooser.setSelectedFile(path);
		}
		else chooser.setSelectedFile(new File(
				System.getProperty("user.dir") + SEP + "."));
		chooser.resetChoosableFileFilters();
		if(filter != null)chooser.addChoosableFileFilter(filter);
		chooser.setDialogTitle(title);
		int ret = chooser.showDialog(frame,button);

		if(ret == JFileChooser.APPROVE_OPTION) {
			File f = chooser.getSelectedFile();
			// A name typed in for a file that does not exist is reported and treated as a cancel.
			if(f.exists()) return f;
			else frame.showErrorDialog("存在しないファイルです");
		}
		return null;
	}

	//ダイアログからフォルダを選択する
	public File chooseFolder(String title,String button,File path) {
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if(path != null) chooser.setSelectedFile(path);
		else chooser.setSelectedFile(new File(
			System.getProperty("user.dir") + SEP + "."));
		chooser.resetChoosableFileFilters();
		chooser.setDialogTitle(title);
		int ret = chooser.showDialog(frame,button);

		// Returns null when the dialog is cancelled or closed.
		if(ret == JFileChooser.APPROVE_OPTION) return chooser.getSelectedFile();
		return null;
	}

	//拡張子をファイルに適用する
	private static File addExtension(File file,String... extension) {
		// Uses the last dot in the whole path, e.g. "save.zip" is kept while "save.txt" becomes
		// "save.txt.zip".
		int period = file.getPath().lastIndexOf(".");
		if(period != -1) {
			for(int e = 0;e < extension.length;e++){
				if(file.getPath().substring(period).equals("." + extension[e])) return file;
			}
			return new File(file.getPath() + "." + extension[0]);
		}
		return new File(file.getPath() + "." + extension[0]);
	}

	///////////////////////////
	//フォルダへ出力を行う処理//
	///////////////////////////

	//指定したファイルにテキストデータを出力する
	public static void makeTextFile(File file,String data) throws IOException {
		// FileWriter uses the platform's default charset and replaces any existing file.
		PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
		pw.print(data);
		pw.close();
	}

	//////////////////////////////
	//テキストファイル読込の処理	//
	//////////////////////////////

	//自身のJarファイルからテキストデータを取得する
	public String[] getFileStringInJar(String fileOrder) {
		try {
			// A missing resource yields a null stream, whose reader throws NullPointerException;
			// the catch below then makes this method return null.
			InputStream is = getClass().getResourceAsStream(fileOrder);
			BufferedReader br = new BufferedReader(new InputStreamReader(is));

			ArrayList<String> array = new ArrayList<String>();
			String str;
			while((str = br.readLine()) != null) {
				array.add(str);
			}
			br.close();
			String[] ret = new String[array.size()];
			for(int i = 0;i < ret.length;i++) ret[i] = array.get(i);
			return ret;
		}
		catch(IOException ioe) {}
		catch(NullPointerException npe) {}
		return null;
	}

	//作業フォルダのファイルを指定してテキストデータを取得
	public String[] getFileString(String fileOrderInWork) {
		// The name may hold subfolders, joined onto the work folder path.
		File file = getWorkFile(fileOrderInWork);
		return getFileString(file);
	}

	//指定したファイルからテキストデータを取得する
	public static String[] getFileString(File file) {
		// Returns null for a missing file; lines come back without their separators.
		if(!file.exists()) return null;

		try {
			ArrayList<String> stringArray = new ArrayList<String>();
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			while((line = br.readLine()) != null) {
				stringArray.add(line);
			}
			br.close();

			String[] ret = new String[stringArray.size()];
			for(int i = 0;i < stringArray.size();i++) ret[i] = stringArray.get(i);
			return ret;
		}
		catch(IOException ioe) {}
		return null;
	}
}
