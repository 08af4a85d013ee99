/*
 * Downloads a URL's content into a local file and reports success as a boolean.
 */
package com.ralvovex.android.common.extensions;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

public class URLExt {

	public static boolean saveToFile(URL url, String destination) {
		boolean ret = false;
		FileOutputStream flstr = null;
		BufferedInputStream in = null;
		try {			
			
			File targetFile = new File(destination);
			// destination must include a parent directory; missing parent folders are created
			// before the file.
			File parentFolder = new File(targetFile.getParentFile().getAbsolutePath());
			
			if (!targetFile.exists()) {				
				   parentFolder.mkdirs();
			}
			targetFile.createNewFile();			
			
			int bytesRead = -1;
			
			flstr = new FileOutputStream(targetFile);
			in = new BufferedInputStream(url.openStream());
			byte [] buf = new byte[1024];
            while ((bytesRead = in.read(buf)) != -1) {
            	flstr.write(buf, 0, bytesRead);
            }
            
        	// Set only after the whole stream is copied, so any IOException leaves it false.
        	ret = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
            try {
            	// Syncing forces the written bytes to storage before closing, and errors while
            	// closing are ignored.
            	flstr.getFD().sync();
				flstr.close();
            	in.close();
			} catch (Exception e) {
			}
            // On failure the partly written file is deleted, but only if the output stream had
            // been opened.
            if (!ret && flstr != null) {
            	new File(destination).delete();
            }
        }
		
		return ret;
	}

}
