package net.branerix.jedit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Vector;

import org.gjt.sp.jedit.EditPlugin;
import org.gjt.sp.jedit.GUIUtilities;
import org.gjt.sp.jedit.View;
import org.gjt.sp.jedit.browser.VFSBrowser;
import org.gjt.sp.jedit.browser.VFSFileChooserDialog;
import org.devlib.schmidt.imageinfo.ImageInfo;

/**
 * Main plugin class
 * 
 */
public class HtmlImagePlugin extends EditPlugin {
	
	public final static String NAME = "Html Image";
	public final static String MENU = "htmlImage.menu";
	public final static String UNSUPPORTED_FORMAT = "htmlImage.unsupportedFormat";

	// stores working directory which is carried over from invocation to invocation
	private String m_workingDir = ".";

	/**
	 * adds plugin menu to jEdit menu
	 */
	public void createMenuItems(Vector menuItems) {
		menuItems.addElement(GUIUtilities.loadMenu(MENU));
	}
	
	/**
	 * inserts HTML img-tag
	 */
	public void insertImageTag(View view){

		// open dialog:
		VFSFileChooserDialog chooser = new VFSFileChooserDialog(view, m_workingDir, VFSBrowser.OPEN_DIALOG, false);
		String[] paths = chooser.getSelectedFiles();
		
		// Cancelling (null) or selecting several entries inserts nothing.
		if (paths == null || paths.length != 1) 
			return;
	
		// paths[0] could be directory or file
		File f = new File(paths[0]);
		String filePath;
		
		if (f.isFile()) {
			// update working directory:
			try {
				// The trailing separator is kept; if the canonical path fails, the previous
				// working directory stays.
				m_workingDir = f.getParentFile().getCanonicalPath() + File.separator;
			} catch (IOException ioe) {}
			
			FileInputStream fStream = null;
			try {
				fStream = new FileInputStream(f);
			} catch (FileNotFoundException fnfe){
				// An unopenable file returns silently, after the working directory has already
				// moved.
				return;
			}
			
			// wrap in ImageInfo:
			ImageInfo imgInfo = new ImageInfo();
			imgInfo.setInput(fStream);
			  
			// process image data:
			if(imgInfo.check() 
					&& ( "JPEG".equals(imgInfo.getFormatName())
							|| "GIF".equals(imgInfo.getFormatName()) 
							|| "PNG".equals(imgInfo.getFormatName())    )){
			    
				// get dimensions of image:
				int width = imgInfo.getWidth();
			    int height = imgInfo.getHeight();
			    filePath = Paths.get(view.getBuffer().getDirectory()).relativize(f.toPath())
			      .toString().replace(File.separatorChar, '/');
			  
			    // build image tag:
			    String imgTag = "<img src=\"" + filePath + "\" width=\""
			      + width + "\" height=\"" + height
			      + "\" alt=\"\" border=\"0\" />";
			  
			    // insert img-tag into editor:
			    view.getBuffer().insert(view.getEditPane().getTextArea().getCaretPosition(), imgTag);
	
			} else {
				// image type not supported -> alert the user:
				GUIUtilities.error(view, UNSUPPORTED_FORMAT, new Object[] { f.getName() });
			}
			try { fStream.close(); } catch (IOException ioe) {}
		
			
		} else if (f.isDirectory()){ //user changed directory
			try {
				// Picking a directory only changes where the next dialog opens; nothing is
				// inserted.
				m_workingDir = f.getCanonicalPath() + File.separator;
			} catch (IOException ioe) {}
		}
	}

}
