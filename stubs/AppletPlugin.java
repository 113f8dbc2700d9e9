/*
 * Stand-in for a browser's Java plug-in: browsers no longer run applets and Java 17 has no applet
 * viewer. It reads the first <applet> tag of an exported page and its <param> tags, loads the
 * applet from its archive with the page's folder as code base (as the plug-in's class loader did),
 * gives it a stub (code base and document base the page's folder, the parameters) and shows it in
 * a window. showDocument and showStatus only print what a browser would show.
 *
 * Run: java stubs/AppletPlugin.java path/to/page.html
 */

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class AppletPlugin implements AppletStub, AppletContext {

	final URL base;
	final Map<String, String> params = new HashMap<>();
	final Map<String, InputStream> streams = new HashMap<>();
	Applet applet;
	String name;

	AppletPlugin(URL base) {
		this.base = base;
	}

	public static void main(String[] args) throws Exception {
		File page = new File(args[0]).getAbsoluteFile();
		String html = new String(Files.readAllBytes(page.toPath()));
		Matcher tag = Pattern.compile("<applet([^>]*)>(.*?)</applet>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
		if (!tag.find()) {
			throw new IllegalArgumentException("no <applet> tag in " + page);
		}
		Map<String, String> attrs = attributes(tag.group(1));
		AppletPlugin plugin = new AppletPlugin(page.getParentFile().toURI().toURL());
		Matcher param = Pattern.compile("<param([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(tag.group(2));
		while (param.find()) {
			Map<String, String> p = attributes(param.group(1));
			plugin.params.put(p.get("name").toLowerCase(), p.get("value"));
		}
		String code = attrs.get("code").replaceAll("\\.class$", "");
		int width = Integer.parseInt(attrs.get("width"));
		int height = Integer.parseInt(attrs.get("height"));
		URL[] path = attrs.containsKey("archive")
			? new URL[] {new URL(plugin.base, attrs.get("archive")), plugin.base}
			: new URL[] {plugin.base};
		ClassLoader loader = new URLClassLoader(path, ClassLoader.getPlatformClassLoader());
		Applet applet = (Applet) loader.loadClass(code).getDeclaredConstructor().newInstance();
		plugin.applet = applet;
		plugin.name = attrs.get("name");
		SwingUtilities.invokeAndWait(() -> {
			applet.setStub(plugin);
			applet.setSize(width, height);
			applet.init();
			JFrame frame = new JFrame(page.getName());
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.add(applet);
			frame.pack();
			frame.setVisible(true);
			applet.start();
		});
	}

	static Map<String, String> attributes(String text) {
		Map<String, String> map = new HashMap<>();
		Matcher m = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"").matcher(text);
		while (m.find()) {
			map.put(m.group(1).toLowerCase(), m.group(2));
		}
		return map;
	}

	// AppletStub
	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return base;
	}

	public URL getCodeBase() {
		return base;
	}

	public String getParameter(String name) {
		return params.get(name.toLowerCase());
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
		applet.setSize(width, height);
	}

	// AppletContext
	public AudioClip getAudioClip(URL url) {
		return Applet.newAudioClip(url);
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		return name.equals(this.name) ? applet : null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	public void showDocument(URL url) {
		System.out.println("showDocument: " + url);
	}

	public void showDocument(URL url, String target) {
		System.out.println("showDocument: " + url + " (" + target + ")");
	}

	public void showStatus(String status) {
		System.out.println("showStatus: " + status);
	}

	public void setStream(String key, InputStream stream) {
		streams.put(key, stream);
	}

	public InputStream getStream(String key) {
		return streams.get(key);
	}

	public Iterator<String> getStreamKeys() {
		return streams.keySet().iterator();
	}
}
