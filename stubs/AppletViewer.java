/*
 * Stand-in for the browser's Java plug-in (the applet host), which no longer runs here. It reads
 * an applet page, creates the applet named by its <applet> tag, hands it the page's parameters,
 * code base, images and sounds, shows it in a window and starts it; closing the window stops it.
 * Usage: java -cp target/classes AppletViewer target/classes/CPac.html
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer implements AppletStub, AppletContext {
	Map<String, String> mParams = new HashMap<>();
	URL mBase;
	Applet mApplet;

	public static void main(String[] args) throws Exception {
		Applet applet = show(args[0]);
		applet.init();
		applet.start();
	}

	/** Reads the page, creates its applet and shows it, without calling init() or start(). */
	public static Applet show(String page) throws Exception {
		AppletViewer host = new AppletViewer();
		File file = new File(page).getAbsoluteFile();
		host.mBase = file.getParentFile().toURI().toURL();
		String html = Files.readString(file.toPath());

		String tag = find("<applet\\s([^>]*)>", html, 1);
		Matcher m = Pattern.compile("<param\\s+name=\"([^\"]*)\"\\s+value=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(html);
		while (m.find()) host.mParams.put(m.group(1).toLowerCase(), m.group(2));

		String code = find("code=\"([^\"]*)\"", tag, 1).replaceAll("\\.class$", "");
		Applet applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
		host.mApplet = applet;
		applet.setStub(host);
		applet.setPreferredSize(new Dimension(Integer.parseInt(find("width=\"(\\d+)\"", tag, 1)),
				Integer.parseInt(find("height=\"(\\d+)\"", tag, 1))));

		Frame frame = new Frame(code);
		frame.add(applet);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				applet.stop();
				System.exit(0);
			}
		});
		frame.pack();
		frame.setVisible(true);
		return applet;
	}

	static String find(String regex, String text, int group) {
		Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(text);
		if (!m.find()) throw new IllegalArgumentException("no " + regex);
		return m.group(group);
	}

	// AppletStub
	public boolean isActive() { return true; }
	public URL getDocumentBase() { return mBase; }
	public URL getCodeBase() { return mBase; }
	public String getParameter(String name) { return mParams.get(name.toLowerCase()); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) { }

	// AppletContext
	public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
	public Applet getApplet(String name) { return mApplet; }
	public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singleton(mApplet)); }
	public void showDocument(URL url) { }
	public void showDocument(URL url, String target) { }
	public void showStatus(String status) { }
	public void setStream(String key, InputStream stream) { }
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
