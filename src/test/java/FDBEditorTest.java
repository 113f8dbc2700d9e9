/*
 * End-to-end tests for the editor. Each test drives the FDBFrame that FDBTestBase builds in a
 * temporary working directory by clicking menu items and dialog buttons on the event thread, then
 * checks the files under work/ and the frame's title, size and save flag. Actions that open a
 * modal chooser or message are queued with invokeLater and then answered through choose or
 * message.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** What the editor does, through the frame and its dialogs. */
class FDBEditorTest extends FDBTestBase {

	@Test
	void startUnpacksTheBuiltInPuzzle() throws Exception {
		// The built-in puzzle unpacks a stage file and a block file for each stage 0 to 5.
		for (int s = 0; s <= 5; s++) {
			assertTrue(work("s00" + s + ".txt").exists());
			assertTrue(work("b00" + s + ".csv").exists());
		}
		assertTrue(work("back/back.gif").exists());
		// The editor's copy of fdbset.txt starts with "0", while the exported jar's copy starts
		// with "1".
		assertEquals("0", read(work("fdbset.txt")).split("\\R")[0]);
		assertEquals("無題 - FullDirectionBlock", frame.getTitle());
	}

	@Test
	void newPuzzleAndStageCountAndSize() throws Exception {
		// ステージ設定 restarts the game at the same size first; the window still follows later sizes
		SwingUtilities.invokeLater(frame.menuItemSet::doClick);
		waitFor(() -> frame.setDialog.isShowing());
		run(frame.setDialog.buttonEnd::doClick);
		run(() -> {
			// The dialog is seeded with 5 stages at 600×500, then asked for 2 stages at 700×450.
			frame.numSizeDialog.setLatestData(5, new java.awt.Dimension(600, 500));
			frame.numSizeDialog.stageNum.setValue(2);
			frame.numSizeDialog.puzzleWidth.setValue(700);
			frame.numSizeDialog.puzzleHeight.setValue(450);
			frame.numSizeDialog.buttonOk.doClick();
		});
		assertEquals(new java.awt.Dimension(700, 450), frame.getContentPane().getSize());
		// Stage and block files above the new count are removed (s003, b005), while s002 stays.
		assertFalse(work("s003.txt").exists());
		assertFalse(work("b005.csv").exists());
		assertTrue(work("s002.txt").exists());
		String def = read(work("s000.txt"));
		// s000.txt holds the new stage_max(2) together with the default ball_speed(15).
		assertTrue(def.contains("stage_max(2)") && def.contains("ball_speed(15)"));
		// After the leading "0", fdbset.txt holds the new width and height.
		assertTrue(read(work("fdbset.txt")).startsWith("0" + FDBFileIO.BR + "700" + FDBFileIO.BR + "450"));
		assertTrue(frame.fileIO.needSave());

		run(() -> {
			// formatData followed by OK acts like a new puzzle. Only s000.txt is left as a stage
			// file, it passes the first-default check while holding stage_max(3), the size goes
			// back to 600×500 and the title shows an untitled puzzle.
			frame.numSizeDialog.formatData();
			frame.numSizeDialog.stageNum.setValue(3);
			frame.numSizeDialog.buttonOk.doClick();
		});
		assertEquals(Collections.singletonList("s000.txt"),
			java.util.Arrays.asList(work("").list((d, n) -> n.endsWith(".txt") && !n.equals("fdbset.txt"))));
		assertTrue(FDBSetFile.checkFirstDefaultData(frame.fileIO.getStageData(0)));
		assertTrue(read(work("s000.txt")).contains("stage_max(3)"));
		assertEquals(new java.awt.Dimension(600, 500), frame.getContentPane().getSize());
		assertEquals("無題 - FullDirectionBlock", frame.getTitle());
	}

	@Test
	void stageSettingsSaveOnlyTheDifferenceAndKeepAWallOpen() throws Exception {
		FDBSetDialog dialog = frame.setDialog;
		// The image starts outside the work folder, so choosing it should copy it into work/back.
		File image = new File(dir, "sky.gif");
		Files.copy(work("back/back.gif").toPath(), image.toPath());
		run(() -> {
			FDBSetFile def = new FDBSetFile(frame);
			def.setDefaultData(frame.fileIO.getStageData(0));
			dialog.setLatestData(def, 5);
			// Row 0 is the default row, so row 1 is stage 1.
			dialog.listStage.setSelectedIndex(1);
			dialog.wallUp.doClick();
			dialog.wallLeft.doClick();
			dialog.wallRight.doClick();
			dialog.wallDown.doClick();
		});
		// the fourth closed wall reopens the bottom one
		assertFalse(dialog.wallDown.isSelected());
		choose(() -> dialog.backImageSelect.doClick(), image);
		run(() -> {
			dialog.barsLength.setValue(150);
			dialog.buttonSave.doClick();
		});
		String stage = read(work("s001.txt"));
		// The lines are joined with "|" only to compare the whole file as one string.
		assertEquals("bars_length(150)|direction(true,false,true,true)|clear_rate(80)|back_image(back/sky.gif)",
			stage.trim().replaceAll("\\R", "|"));
		// The chosen image was copied under back/ and is referred to by that relative path.
		assertTrue(work("back/sky.gif").exists());
		// "（○）" marks a stage with its own file, and "（×）" marks one without.
		assertEquals("stage 1（○）", dialog.listModelStage.get(1));

		// the default row resets to first-default data and shows (×)
		run(() -> {
			dialog.listStage.setSelectedIndex(0);
			// Deleting the default row resets it rather than removing s000.txt.
			dialog.buttonDelete.doClick();
		});
		assertTrue(FDBSetFile.checkFirstDefaultData(frame.fileIO.getStageData(0)));
		assertEquals("default（×）", dialog.listModelStage.get(0));
		run(() -> dialog.buttonEnd.doClick());
		// stage 5's image is still used; nothing uses sky.gif once stage 1 is reset
		run(() -> {
			dialog.listStage.setSelectedIndex(1);
			dialog.buttonDelete.doClick();
			dialog.buttonEnd.doClick();
		});
		assertFalse(work("s001.txt").exists());
		assertFalse(work("back/sky.gif").exists());
		assertTrue(work("back/back.gif").exists());

		// a ctrl-click that empties the list's selection keeps the stage shown
		run(() -> {
			dialog.listStage.setSelectedIndex(2);
			// Clearing the selection leaves index -1. The save still goes to stage 2 and never to
			// a file named for -1.
			dialog.listStage.clearSelection();
			dialog.barsLength.setValue(120);
			dialog.buttonSave.doClick();
		});
		assertTrue(read(work("s002.txt")).contains("bars_length(120)"));
		assertFalse(work("s00-1.txt").exists());
	}

	@Test
	void blockFilesFromAFolderAFileAndDeleted() throws Exception {
		File folder = new File(dir, "blocks");
		folder.mkdirs();
		// A folder import takes block files by their stage names, so b002.csv lands as stage 2's
		// file with its text unchanged.
		Files.write(new File(folder, "b002.csv").toPath(), "3,3".getBytes());
		FDBBlockDialog dialog = frame.blockDialog;
		run(() -> dialog.setLatestData(5));
		choose(() -> dialog.buttonFolder.doClick(), folder);
		assertEquals("3,3", read(work("b002.csv")));

		Files.write(new File(folder, "one.csv").toPath(), "1,0,1".getBytes());
		// Row 4 is stage 3, as its label shows below, so rows and stage numbers differ by one.
		run(() -> dialog.listStage.setSelectedIndex(4));
		// A single chosen file is copied under the selected stage's name, b003.csv, whatever its
		// own name.
		choose(() -> dialog.buttonFile.doClick(), new File(folder, "one.csv"));
		assertEquals("1,0,1", read(work("b003.csv")));
		run(() -> dialog.buttonDelete.doClick());
		assertFalse(work("b003.csv").exists());
		assertEquals("stage 3（×）", dialog.listModelStage.get(4));
	}

	@Test
	void soundsFromAFolderThenNone() throws Exception {
		File folder = new File(dir, "sounds");
		folder.mkdirs();
		Files.copy(FDBEditorTest.class.getResourceAsStream("/se/bar.wav"), new File(folder, "bar.wav").toPath());
		FDBSoundDialog dialog = frame.soundDialog;
		run(() -> {
			dialog.setLatestData(0);
			dialog.folderRadio.setSelected(true);
			dialog.typeCombo.setSelectedItem("wav");
		});
		choose(() -> dialog.buttonFolder.doClick(), folder);
		// Code 3 is the external-wav case of FDBSound.load.
		assertEquals(3, frame.fileIO.getSetInfo(true)[FDBFileIO.SET_DATA_SOUND]);
		// bar.wav from the folder, the other seven from the program's jar
		assertEquals(8, work("se").list().length);

		run(() -> {
			dialog.offRadio.setSelected(true);
			dialog.buttonOk.doClick();
		});
		// Code 1 means no sound, and the copied se folder is removed.
		assertEquals(1, frame.fileIO.getSetInfo(true)[FDBFileIO.SET_DATA_SOUND]);
		assertFalse(work("se").exists());
	}

	@Test
	void saveAndOpenAPuzzleAndRefuseAnotherZip() throws Exception {
		File zip = new File(dir, "mine");
		// The name is given without an extension, and the save adds ".zip".
		choose(() -> frame.menuItemSaveAs.doClick(), zip);
		File saved = new File(dir, "mine.zip");
		assertTrue(saved.exists());
		assertEquals("mine.zip - FullDirectionBlock", frame.getTitle());
		assertFalse(frame.fileIO.needSave());

		// a failed save leaves the puzzle unsaved and bound to its file
		run(() -> frame.fileIO.changePuzzle(false));
		SwingUtilities.invokeLater(() -> frame.menuItemSaveAs.doClick());
		waitFor(() -> frame.fileIO.chooser.isShowing());
		String failed = message(() -> {
			// The target lies under a regular file (mine.zip), so the save cannot create it.
			frame.fileIO.chooser.setSelectedFile(new File(saved, "in-a-file.zip"));
			frame.fileIO.chooser.approveSelection();
		});
		assertTrue(failed.startsWith("セーブ（ZIP圧縮）に失敗しました"));
		assertTrue(frame.fileIO.needSave());
		assertEquals("mine.zip - FullDirectionBlock", frame.getTitle());

		// Removing s003 first shows that opening restores work files from the zip.
		Files.delete(work("s003.txt").toPath());
		choose(() -> frame.menuItemOpen.doClick(), saved);
		assertTrue(work("s003.txt").exists());

		File other = new File(dir, "other.zip");
		// A zip holding only readme.txt is refused, and the work folder is left as it was.
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(other))) {
			zos.putNextEntry(new ZipEntry("readme.txt"));
			zos.closeEntry();
		}
		SwingUtilities.invokeLater(() -> frame.menuItemOpen.doClick());
		waitFor(() -> frame.fileIO.chooser.isShowing());
		String text = message(() -> {
			frame.fileIO.chooser.setSelectedFile(other);
			frame.fileIO.chooser.approveSelection();
		});
		assertTrue(text.startsWith("これはFullDirectionBlockのセーブファイルではありません"));
		assertTrue(work("s003.txt").exists());
	}

	@Test
	void exportAPlayOnlyJar() throws Exception {
		FDBJarDialog dialog = frame.jarDialog;
		run(() -> dialog.setLatestData(5));
		choose(() -> dialog.buttonPath.doClick(), new File(dir, "game.jar"));
		run(() -> {
			dialog.radioSelectOff.setSelected(true);
			dialog.fieldName.setText("作者");
		});
		assertEquals("出力が完了しました", message(() -> dialog.buttonOk.doClick()));
		try (JarFile jar = new JarFile(new File(dir, "game.jar"))) {
			assertEquals("FDBFrame", jar.getManifest().getMainAttributes().getValue("Main-Class"));
			for (String name : new String[] {"fdbset.txt", "fdbcipher.txt", "s000.txt", "s005.txt", "b005.csv",
					"se/over.au", "back/back.gif", "FDBFrame.class", "org/apache/commons/codec/binary/Hex.class"}) {
				assertNotNull(jar.getEntry(name), name);
			}
			String set = new String(jar.getInputStream(jar.getEntry("fdbset.txt")).readAllBytes());
			// The exported fdbset.txt keeps the 600×500 size, and its first line differs from the
			// editor's "0".
			assertArrayEquals(new String[] {"1", "600", "500", "0", "1"}, set.split("\\R"));
		}
	}

	@Test
	void quitRemovesTheWorkFolder() throws Exception {
		run(() -> frame.menuItemExit.doClick());
		// Exiting deletes the whole work folder and disposes the frame.
		assertFalse(work("").exists());
		assertFalse(frame.isDisplayable());
	}
}
