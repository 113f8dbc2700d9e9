/*
 * Drives the editor's web page export through its dialogs and checks what is written. The first
 * test sets a wav sound folder and debug mode, exports a page with custom folder names, then
 * checks the copied files, the applet parameters in the page, that each onClick handler is defined
 * in block.js, and that each applet method block.js calls exists on FDBlock loaded from the
 * exported jar. The second test sets stage_max(0) and expects both the web and the jar export to
 * report failure.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The web page export through FDBAppletDialog, and what the page, block.js and the applet call. */
class FDBWebPageTest extends FDBTestBase {

	@Test
	void exportWritesThePageAppletScriptAndFiles() throws Exception {
		File sounds = new File(dir, "sounds");
		sounds.mkdirs();
		Files.copy(FDBWebPageTest.class.getResourceAsStream("/se/over.wav"), new File(sounds, "over.wav").toPath());
		run(() -> {
			frame.soundDialog.setLatestData(3);
			frame.soundDialog.typeCombo.setSelectedItem("wav");
		});
		choose(() -> frame.soundDialog.buttonFolder.doClick(), sounds);
		run(() -> frame.menuItemDebugOn.setSelected(true));

		FDBAppletDialog dialog = frame.appletDialog;
		File page = new File(dir, "web/index.html");
		page.getParentFile().mkdirs();
		// The files checked below run from s000 to s005.txt and b005.csv.
		run(() -> dialog.setLatestData(5));
		choose(() -> dialog.buttonPath.doClick(), page);
		run(() -> {
			dialog.fieldSet.setText("stg");
			dialog.fieldBlock.setText("blk");
			dialog.fieldSE.setText("snd");
			dialog.fieldOmake.setText("omake.html");
			dialog.checkSaveLoad.setSelected(true);
			dialog.checkSelectReached.setSelected(true);
		});
		assertEquals("出力が完了しました", message(() -> dialog.buttonOk.doClick()));

		File web = page.getParentFile();
		for (String name : new String[] {"takanablock.jar", "block.js", "stg/s000.txt", "stg/s005.txt",
				"blk/b000.csv", "blk/b005.csv", "snd/over.wav", "snd/start.wav", "back/back.gif"}) {
			assertTrue(new File(web, name).isFile(), name);
		}
		String html = read(page);
		// Each prefix joins the folder typed into the dialog with the file letter, so "stg/s"
		// points at stg/s000.txt.
		for (String param : new String[] {"\"setupfilename\" value=\"stg/s\"", "\"blockfilename\" value=\"blk/b\"",
				"\"soundextension\" value=\"wav\"", "\"sound\" value=\"snd\"", "\"debug\" value=\"on\""}) {
			assertTrue(html.contains(param), param);
		}
		// The extra page name from fieldOmake is written into the first stage file.
		assertTrue(read(new File(web, "stg/s000.txt")).contains("premium_page(omake.html)"));

		// every function the page calls is in block.js, and every applet method block.js calls is in the applet
		String js = read(new File(web, "block.js"));
		// Captures the function name before the opening parenthesis of each onClick attribute;
		// exactly four are expected.
		Matcher call = Pattern.compile("onClick=\"(\\w+)\\(").matcher(html);
		int calls = 0;
		while (call.find()) {
			assertTrue(js.contains("function " + call.group(1) + "("), call.group(1));
			calls++;
		}
		assertEquals(4, calls);
		try (URLClassLoader loader = new URLClassLoader(new URL[] {new File(web, "takanablock.jar").toURI().toURL()},
				ClassLoader.getPlatformClassLoader())) {
			Class<?> applet = loader.loadClass("FDBlock");
			assertTrue(java.applet.Applet.class.isAssignableFrom(applet));
			Matcher method = Pattern.compile("applet\\.(\\w+)\\(").matcher(js);
			while (method.find()) {
				boolean found = false;
				// getMethods also lists public inherited methods, and only the name is compared,
				// so any overload counts.
				for (Method m : applet.getMethods()) {
					found |= m.getName().equals(method.group(1));
				}
				assertTrue(found, method.group(1));
			}
		}
	}

	@Test
	void exportsWithoutStagesShowAnError() throws Exception {
		// Writes stage_max(0) to the working s000.txt.
		Files.write(work("s000.txt").toPath(), "stage_max(0)".getBytes());
		FDBAppletDialog web = frame.appletDialog;
		run(() -> web.setLatestData(0));
		choose(() -> web.buttonPath.doClick(), new File(dir, "index.html"));
		assertTrue(message(() -> web.buttonOk.doClick()).startsWith("出力に失敗しました"));

		// The same stage file also makes the jar export fail.
		FDBJarDialog jar = frame.jarDialog;
		run(() -> jar.setLatestData(0));
		choose(() -> jar.buttonPath.doClick(), new File(dir, "game.jar"));
		assertTrue(message(() -> jar.buttonOk.doClick()).startsWith("出力に失敗しました"));
	}
}
