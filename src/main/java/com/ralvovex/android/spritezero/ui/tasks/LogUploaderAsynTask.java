package com.ralvovex.android.spritezero.ui.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.ralvovex.android.aws.Utility;
import com.ralvovex.android.common.logging.ILogger;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.utility.DateUtils;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;

/**
 * A lower priority background log uploading process. It will try to upload all log files to AWS S3.
 * If there are more than one file, it waits till each single file gets uploaded before the next one.
 */
public class LogUploaderAsynTask extends AsyncTask<Context, Object, Object> {
	private static final int MAX_RETRY_ATTEMPTS = 10;
	/**
	 * Static, so one flag is shared by every instance of this task in the process. It is cleared
	 * in the finally block below.
	 */
	private static boolean isRunning = false;

	@Override
	public Object doInBackground(Context... params) {
		int retryCount = 0;
		boolean wereAllUploaded = false;
		
		// do not allow running two log uploaders at once
		if (isRunning)
			return null;
		isRunning = true;
		
		ILogger logger = null;
		try{
			Context context = params[0];
			logger = CLogger.getInstance(context);
			File rootFolder = new File("/data/data/com.ralvovex.android.spritezero/log");
			CDataManager dataManager = CDataManager.getInstance(context);

			// create a list of files to be uploaded
			String[] listDir = rootFolder.list();
	
			// Each pass starts again from the first entry of the same listing, so files already
			// sent in an earlier pass are sent again. Original files are never deleted here.
			do{
				wereAllUploaded = true;
				Utility s3utility = new Utility(logger, dataManager);
				
				for (String file : listDir) {
					// skip directories and not log files
					String fullPathToFile = rootFolder.getAbsolutePath() + "/" + file;
					
					// The suffix test is on the bare text "log" with no dot. Leftover "_" copies
					// in this folder are skipped.
					if (new File(fullPathToFile).isDirectory() || !fullPathToFile.endsWith("log") || file.startsWith("_")) {
						continue;
					}
					
					// Upload a single file
					boolean wasUploaded = uploadSingleFile(fullPathToFile, file, s3utility, logger, dataManager);
					if(!wasUploaded) {
						wereAllUploaded = false;
						// stop at the first failed upload and retry the whole list
						break;
					}
				}
				
				// This counts every pass, including the first, so there are at most
				// MAX_RETRY_ATTEMPTS passes in total.
				retryCount ++;
			}
			// do the first run, and if that's successful don't repeat
			// otherwise retry till the files get uploaded or the max # of retries occurs
			while(!wereAllUploaded && retryCount < MAX_RETRY_ATTEMPTS);
    	}
		catch(Exception e){
			if (logger != null)
				logger.logError("Log upload failed", e);
		}
		finally{
			// This runs after an exception too, so a later task is never locked out.
			isRunning = false;
		}
		
		return null;
	}

	/**
	 * Uploads a single log file to S3 through a temporary copy and deletes the copy afterwards
	 */
	private boolean uploadSingleFile(String fullPathToFile, String file, Utility s3utility, ILogger logger, CDataManager dataManager) {
		boolean wasUploaded = false;
		
		// create a temp file copy, send that to S3 and then delete it
		String fullPathToTmpFile = createTemporaryCopy(fullPathToFile, logger);
		
		// A null path means the copy failed. The upload is skipped and counted as a failure.
		File fileToBeUploaded = fullPathToTmpFile != null ? new File(fullPathToTmpFile) : null;
		String nowTimeStamp = DateUtils.dateToUtcTimeStamp(new Date());
		
		try {
			// The key is the UTC timestamp, the user's login and the file name joined by hyphens.
			// Only the timestamp separates repeated uploads of the same file.
			String keyInS3Bucket = nowTimeStamp + "-" + dataManager.getUser().getLogin() + "-" + file;
			if(fileToBeUploaded != null) {
				if(s3utility.putFile("log.sprite.mobile.sage-quest.com", keyInS3Bucket, fileToBeUploaded)) {
					logger.logDebug(fullPathToFile + " uploaded to s3.");
					wasUploaded = true;
				}
				else {
					logger.logError(fullPathToFile + " upload to s3 failed!");
					wasUploaded = false;
				}
			}
			else {
				logger.logError("Can't create temporary file for " + fullPathToFile);
				wasUploaded = false;
				
			}
		} 
		catch (Exception ex) {
			logger.logError("Exception caught" + ex);
		} 
		finally {
			// The local copy is removed whether the put succeeded, failed or threw.
			try{
				// delete the temporary file even if put failed or error occured
				if(fileToBeUploaded != null)
					fileToBeUploaded.delete();
			}
			catch(Exception e){}
		}

		return wasUploaded;
	}
	
	/**
	 * Creates a temporary log file copy for uploading and returns the full path to the newly created file,
	 * or null if the copy could not be created
	 */
	private String createTemporaryCopy(String fileToCopyFullPath, ILogger logger){
	
		File fileToCopy = new File(fileToCopyFullPath);
		// For example, log/app.log is copied to log/_app.log. The copy sits in the folder being
		// listed.
		String fullPathToTmpFile = fileToCopy.getParent() + "/_" + fileToCopy.getName();
		
		FileInputStream inStream = null;
        FileOutputStream outStream = null;
        
        try
        {
            inStream = new FileInputStream(fileToCopyFullPath);
            outStream = new FileOutputStream(fullPathToTmpFile);
            
            byte[] buffer = new byte [1024];
            int readLen;
            
            while ((readLen = inStream.read(buffer)) != -1)
            {
                // The last read may be shorter than the buffer, so only readLen bytes are written.
                outStream.write(buffer, 0, readLen);
            }
        }
        catch (Exception e){
			logger.logError("Failed to create temporary file  - " + fullPathToTmpFile, e);
			fullPathToTmpFile = null;
		}
        finally{
        	try{
        		if(inStream != null)
        			inStream.close();
        		if(outStream != null)
        			outStream.close();
        	}
    		catch(Exception e){
    			logger.logError("Failed to close streams", e);
    			// A close failure also reports no copy, even if every byte was written.
    			return null;
    		}
        }
        
        return fullPathToTmpFile;
	}

}
