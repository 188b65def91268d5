/*
 * Integration test that starts jEdit on an empty page under target/www and drives the plugin's
 * insert action through the real file chooser, checking the text it puts in the page. startJEdit
 * sets the shared static site and view once, and every test then relies on them. pick runs the
 * action, returns the buffer text and uses await and find to reach the windows and fields. The
 * test that checks the chooser's last folder depends on the chooser remembering that folder
 * between calls.
 */
package net.branerix.jedit;

import static javax.swing.SwingUtilities.*;
import static org.junit.Assert.*;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import javax.swing.*;

import org.gjt.sp.jedit.*;
import org.gjt.sp.jedit.browser.*;
import org.junit.*;

public class HtmlImagePluginIT {

	static File site;
	static View view;

	@BeforeClass
	public static void startJEdit() throws Exception {
		(site = new File("target/www").getCanonicalFile()).mkdirs();
		jEdit.main(new String[] { "-settings=target/jedit", "-nosplash", "-noserver", site + "/page.html" });
		view = await(View.class);
	}

	@Test
	public void pluginsMenuHasHtmlImageWithInsertAction() {
		JMenu menu = (JMenu) jEdit.getPlugin(HtmlImagePlugin.class.getName()).createMenuItems();
		assertEquals("Html Image", menu.getText());
		assertEquals("Insert Image Tag...", menu.getItem(0).getText());
	}

	@Test
	public void insertsTagWithImageSizeAndSrcRelativeToPage() throws Exception {
		String[] names = { "imgs/a.png", "b.gif", "../art/c.jpg" };
		// For i=2, c.jpg is 5×3 and lies outside site, so its src climbs one level with "../".
		for (int i = 0; i < 3; i++)
			assertEquals("<img src=\"" + names[i] + "\" width=\"" + (i + 3) + "\" height=\"" + (i + 1)
					+ "\" alt=\"\" border=\"0\" />", pick(image(names[i], i + 3, i + 1)));
	}

	@Test
	public void refusesBmpAndTextWithErrorNamingFile() throws Exception {
		for (String path : new String[] { image("x.bmp", 2, 2), new File("pom.xml").getAbsolutePath() }) {
			// An empty buffer means the refused file inserted nothing.
			assertEquals("", pick(path));
			JDialog error = await(JDialog.class);
			assertTrue(find(error, JOptionPane.class).getMessage().toString().contains(new File(path).getName()));
			invokeAndWait(error::dispose);
		}
	}

	@Test
	public void chooserReopensInLastFolderAndCancelInsertsNothing() throws Exception {
		// This leaves the chooser in imgs, so the bare "d.png" below resolves there.
		pick(image("imgs/d.png", 1, 1));
		assertEquals("", pick(null));
		assertTrue(pick("d.png").startsWith("<img src=\"imgs/d.png\""));
	}

	static String image(String name, int width, int height) throws Exception {
		File f = new File(site, name).getCanonicalFile();
		f.getParentFile().mkdirs();
		// The last three characters of the name pick the ImageIO format, e.g. "png" or "bmp".
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), name.substring(name.length() - 3), f);
		return f.getPath();
	}

	// clears the page, checks no site file is open, then picks path (null cancels)
	static String pick(String path) throws Exception {
		invokeAndWait(() -> view.getTextArea().setText(""));
		// Reading /proc/self/fd checks that no file under site is still held open.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse(fd.getCanonicalPath().startsWith(site.getPath()));
		invokeLater(() -> jEdit.getAction("htmlImage.insert").invoke(view));
		VFSFileChooserDialog chooser = await(VFSFileChooserDialog.class);
		invokeAndWait(() -> {
			find(chooser, VFSFileNameField.class).setText(path);
			if (path == null)
				chooser.cancel();
			else
				chooser.ok();
		});
		for (int i = 0; chooser.isShowing() && i < 400; i++)
			Thread.sleep(50);
		// An empty task flushes the event queue so the inserted text is present.
		invokeAndWait(() -> {});
		return view.getTextArea().getText();
	}

	static <T> T await(Class<T> type) throws Exception {
		// Polls every 50 ms, 400 times, giving about 20 seconds before failing.
		for (int i = 0; i < 400; i++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w.isShowing() && type.isInstance(w))
					return type.cast(w);
		throw new AssertionError(type);
	}

	static <T> T find(Container c, Class<T> type) {
		for (Component k : c.getComponents()) {
			// Searches depth-first and returns the first match, or null if none is found.
			T t = type.isInstance(k) ? type.cast(k) : find((Container) k, type);
			if (t != null)
				return t;
		}
		return null;
	}
}
