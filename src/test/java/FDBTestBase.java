import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the editor in a fresh working directory, as main() does, and answers the modal
 * choosers and message dialogs that the program opens.
 */
abstract class FDBTestBase {

	File dir;
	FDBFrame frame;

	@BeforeEach
	void start() throws Exception {
		dir = Files.createTempDirectory("fdb").toFile();
		System.setProperty("user.dir", dir.getPath());
		frame = onEdt(() -> new FDBFrame());
	}

	@AfterEach
	void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
	}

	File work(String name) {
		return new File(dir, "work/" + name);
	}

	String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	static <T> T onEdt(java.util.concurrent.Callable<T> call) throws Exception {
		AtomicReference<T> ret = new AtomicReference<>();
		AtomicReference<Exception> err = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				ret.set(call.call());
			} catch (Exception e) {
				err.set(e);
			}
		});
		if (err.get() != null) {
			throw err.get();
		}
		return ret.get();
	}

	static void run(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Runs an action that opens the file chooser, and picks the given file in it. */
	void choose(Runnable action, File file) throws Exception {
		SwingUtilities.invokeLater(action);
		waitFor(() -> frame.fileIO.chooser.isShowing());
		run(() -> {
			frame.fileIO.chooser.setSelectedFile(file);
			frame.fileIO.chooser.approveSelection();
		});
		run(() -> { });
	}

	/** Runs an action that shows a message dialog, closes it and returns its text. */
	String message(Runnable action) throws Exception {
		SwingUtilities.invokeLater(action);
		AtomicReference<JOptionPane> pane = new AtomicReference<>();
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()
						&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
					pane.set((JOptionPane) ((JDialog) w).getContentPane().getComponent(0));
					return true;
				}
			}
			return false;
		});
		String text = String.valueOf(pane.get().getMessage());
		run(() -> pane.get().setValue(JOptionPane.OK_OPTION));
		run(() -> { });
		return text;
	}

	static void waitFor(java.util.function.BooleanSupplier cond) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!onEdt(cond::getAsBoolean)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
		}
	}
}
