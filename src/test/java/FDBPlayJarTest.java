/*
 * Exports a 3-stage puzzle through the editor's jar dialog, then starts the jar's own
 * FDBFrame.main from a separate class loader, as a plain java -jar run would. The jar's FDBFrame
 * is a different class from the test's FDBFrame, so its windows are found by exact class and its
 * private fields are read by reflection rather than through casts. The tests check the title, the
 * author message, the start stage, the stage menu and the progress file written beside the jar.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;

/** A jar exported by the editor, started through its own FDBFrame.main in a class loader of its own. */
class FDBPlayJarTest extends FDBTestBase {

	File export(String name, boolean clearedOnly, int start, boolean cont) throws Exception {
		// stage_max(3) makes three stages, and clear_rate(0) on stage 1 makes it clear as soon as
		// it starts.
		Files.write(work("s000.txt").toPath(), "stage_max(3)".getBytes());
		Files.write(work("s001.txt").toPath(), "clear_rate(0)".getBytes());
		File jar = new File(dir, "play/" + name);
		jar.getParentFile().mkdirs();
		FDBJarDialog dialog = frame.jarDialog;
		run(() -> dialog.setLatestData(3));
		choose(() -> dialog.buttonPath.doClick(), jar);
		run(() -> {
			dialog.fieldTitle.setText("題名");
			dialog.fieldName.setText("作者");
			dialog.fieldInfo01.setText("備考1");
			dialog.fieldInfo02.setText("備考2");
			(clearedOnly ? dialog.radioSelectOff : dialog.radioSelectOn).setSelected(true);
			// The start-stage combo holds strings, so the number is passed as text.
			dialog.comboModelStart.setSelectedItem(String.valueOf(start));
			(cont ? dialog.radioContOn : dialog.radioContOff).setSelected(true);
		});
		assertEquals("出力が完了しました", message(() -> dialog.buttonOk.doClick()));
		return jar;
	}

	// starts the jar as java -jar would: its FDBFrame.main, with only the jar on the class path
	Window start(File jar) throws Exception {
		// With the platform loader as parent, the test's class path is not searched, so only the
		// jar's classes and its bundled libraries are used.
		URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, ClassLoader.getPlatformClassLoader());
		Class<?> main = loader.loadClass("FDBFrame");
		// The cast to Object passes the empty array as the single String[] argument instead of
		// spreading it as varargs.
		main.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		waitFor(() -> find(main) != null);
		return find(main);
	}

	static Window find(Class<?> type) {
		for (Window w : Window.getWindows()) {
			// The exact-class comparison skips the editor frame left open by FDBTestBase.
			if (w.getClass() == type && w.isShowing()) {
				return w;
			}
		}
		return null;
	}

	static Object get(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, not its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	int stageItems(Window play) throws Exception {
		// The stage menu has one item per stage the player may choose.
		return onEdt(() -> ((JMenu) get(play, "menuStage")).getItemCount());
	}

	@Test
	void playOnlyJarStartsWithItsTitleAuthorAndStages() throws Exception {
		File jar = export("all.jar", false, 2, false);
		Window play = start(jar);
		assertEquals("題名", onEdt(() -> ((javax.swing.JFrame) play).getTitle()));
		// Play mode builds no size dialog and creates no work folder beside the jar.
		assertNull(get(play, "numSizeDialog"));
		assertFalse(new File(dir, "play/work").exists());
		Object puzzle = get(play, "puzzle");
		assertEquals(2, get(puzzle, "stage"));
		assertEquals(false, get(get(puzzle, "defaultSet"), "gStageContinue"));
		// With every stage selectable, the menu lists all 3.
		assertEquals(3, stageItems(play));
		JMenuItem auther = (JMenuItem) get(play, "menuItemAuther");
		String text = message(() -> auther.doClick());
		// BR is replaced with "\n" to compare: the title, a blank line, the author, a blank line,
		// then both notes.
		assertEquals("題名\n\n作者\n\n備考1\n備考2", text.replace(FDBFileIO.BR, "\n"));
	}

	@Test
	void progressIsKeptEncryptedBesideTheJar() throws Exception {
		File jar = export("game.jar", true, 1, true);
		File dat = new File(dir, "play/game.dat");
		Window play = start(jar);
		// stage 1 clears at once (clear rate 0), so stage 2 is reached
		assertTrue(dat.exists());
		// The saved record is not the plain stage number.
		assertNotEquals("2", read(dat).trim());
		// Only stages reached are listed: stage 1 plus stage 2 after the instant clear.
		assertEquals(2, stageItems(play));
		run(play::dispose);
		play = start(jar);
		// The progress is read back from game.dat on the next start.
		assertEquals(2, stageItems(play));

		JMenuItem delete = (JMenuItem) get(play, "menuItemDelete");
		run(delete::doClick);
		// Deleting the record removes game.dat and drops the menu back to stage 1.
		assertFalse(dat.exists());
		assertEquals(1, stageItems(play));
		run(play::dispose);

		// a record edited by hand gives stage 1; stage 1 is cleared again at once
		Files.write(dat.toPath(), "2".getBytes());
		play = start(jar);
		// After stage 1 clears again, the file is rewritten in its non-plain form.
		assertNotEquals("2", read(dat).trim());
		assertEquals(2, stageItems(play));
	}
}
