/*
 * Stores and loads files in the app's private storage through the given Context, by writing a
 * serialized object, an empty file or a stream's contents, appending bytes or a stream, deleting a
 * file, and reading a serialized object back. Each write method opens the named file, writes, then
 * flushes and closes it in a finally block. It returns true only when the open and write succeeded
 * and the close did not throw. Open and write failures are logged through the supplied logger, not
 * rethrown. The write and delete methods are synchronized on the instance handed out by
 * Instance(), so calls made through it run one at a time. readObject returns what the Object
 * overload of createFile stored.
 */
package com.ralvovex.android.common.filesys;

import android.content.Context;

import com.ralvovex.android.common.logging.ILogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class CFileAccessor implements IFileAccessor {

    /**
     * Created lazily; Instance() is synchronized so concurrent first calls still build just one
     * object.
     */
    private static CFileAccessor _instance = null;

    public static synchronized CFileAccessor Instance() {
        if (null == _instance) {
            _instance = new CFileAccessor();
        }

        return _instance;
    }

    /**
     * CreateFile
     */
    public synchronized boolean createFile(Context _context, String _fileName, Object _data, ILogger _logger) {
        // Despite its name, error holds true on success: it is set only after writeObject returns,
        // and reset to false if flush or close throws.
        boolean error = false;
        ObjectOutput out = null;

        try {
            // MODE_PRIVATE replaces any existing content of a file with the same name.
            FileOutputStream fileOut = _context.openFileOutput(_fileName, Context.MODE_PRIVATE);
            OutputStream buffer = new BufferedOutputStream(fileOut);
            // The object stream writes its header as soon as it is built; a non-Serializable _data
            // makes writeObject throw NotSerializableException, an IOException, which is logged
            // and gives false.
            out = new ObjectOutputStream(buffer);
            out.writeObject(_data);
            error = true;
        } catch (IOException e) {
            _logger.logError("FileAccessor CreateFile failed:" + e.getLocalizedMessage());
        } finally {
            // Closing the object stream also closes the buffered and file streams beneath it, and
            // the flush first pushes buffered bytes out to the file.
            if (null != out) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException _e) {
                    // A failed flush or close can leave the file incomplete, so the result becomes
                    // false even after a successful write; this case is not logged.
                    error = false;
                }
            }
        }

        return error;
    }

    /**
     * CreateFile
     */
    public synchronized boolean createFile(Context _context, String _fileName, ILogger _logger) {
        // Writes nothing, so the file ends up empty: an existing file is truncated to zero bytes
        // by MODE_PRIVATE.
        boolean error = false;
        FileOutputStream in = null;
        
        try {
            in = _context.openFileOutput(_fileName, Context.MODE_PRIVATE);
            
            if (null != in)
                error = true;
        } catch (IOException _e) {
            _logger.logError("FileAccessor CreateFile failed:" + _e.getLocalizedMessage());
        } finally {
            // The close runs only when error is true, which happens only after the open succeeded.
            if (true == error) {
                try {
                    in.flush();
                    in.close();
                } catch (IOException _e) {
                    error = false;
                }
            }
        }

        return error;
    }

    /**
     * CreateFile
     */
    public synchronized boolean createFile(Context _context, String _fileName, InputStream _data, ILogger _logger) {
        boolean error = false;
        // The buffer holds 8192 bytes, so a 20000-byte stream is copied in reads of 8192, 8192 and
        // 3616 before read returns -1.
        byte [] buffer = new byte[8192];
        FileOutputStream        out = null;
        int bytesRead = 0;
        
        try {
            out = _context.openFileOutput(_fileName, Context.MODE_PRIVATE);
            // _data is read to its end but not closed here; the caller keeps ownership of it.
            while ((bytesRead = _data.read(buffer)) >= 0) {
                out.write(buffer, 0, bytesRead);
            }
            
            if (null != out)
                error = true;
        } catch (IOException _e) {
            _logger.logError("FileAccessor CreateFile failed:" + _e.getLocalizedMessage());
        } finally {
            if (null != out) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException _e) {
                    error = false;
                }
            }
        }

        return error;
    }

    /**
     * AppendData
     */
    public synchronized boolean appendData(Context _context, String _fileName, byte [] _data, ILogger _logger) {
        boolean error = false;
        FileOutputStream out = null;
        
        try {
            // MODE_APPEND writes after the file's existing bytes and creates the file if it is
            // absent.
            out = _context.openFileOutput(_fileName, Context.MODE_APPEND);
            out.write(_data);
            
            if (null != out)
                error = true;
        } catch (IOException _e) {
            _logger.logError("FileAccessor AppendData failed:" + _e.getLocalizedMessage());
        } finally {
            if (null != out) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException _e) {
                    error = false;
                }
            }
        }

        return error;
    }

    /**
     * AppendData
     */
    public synchronized boolean appendData(Context _context, String _fileName, InputStream _data, ILogger _logger) {
        boolean error = false;
        byte [] buffer = new byte[8192];
        FileOutputStream out = null;
        int bytesRead = 0;
        
        try {
            out = _context.openFileOutput(_fileName, Context.MODE_APPEND);
            // Same copy loop as the stream overload of createFile; a read of 0 bytes writes
            // nothing and loops again.
            while ((bytesRead = _data.read(buffer)) >= 0) {
                out.write(buffer, 0, bytesRead);
            }
            
            if (null != out)
                error = true;
        } catch (IOException _e) {
            _logger.logError("FileAccessor AppendData failed:" + _e.getLocalizedMessage());
        } finally {
            if (null != out) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException _e) {
                    error = false;
                }
            }
        }

        return error;
    }

    /**
     * DeleteFile
     */
    public synchronized boolean deleteFile(Context _context, String _fileName, ILogger _logger) {
        boolean error = false;

        try {
            // The boolean returned by Context.deleteFile is not consulted, so a missing file still
            // yields true; only a thrown exception gives false.
            _context.deleteFile(_fileName);
            error = true;
        } catch (Exception e) {
            _logger.logError("FileAccessor DeleteFile Failed:" + e.getLocalizedMessage());
            error = false;
        }

        return error;
    }

    /**
     * ReadFile
     */
    public Object readObject(Context _context, String _fileName, ILogger _logger) {
        // Returns null for any failure (missing file, bad stream header, unknown class), so a
        // stored null and a failed read look the same to callers.
        Object objOut = null;
        ObjectInput objIs = null;
        InputStream fileIn = null;
        
        try {
            fileIn = _context.openFileInput(_fileName);
            InputStream buffer = new BufferedInputStream(fileIn);
            objIs = new ObjectInputStream(buffer);

            objOut = objIs.readObject();
        } catch (Exception e) {
            objOut = null;
            _logger.logError("FileAccessor ReadObject Failed:"
                    + e.getLocalizedMessage());
        } finally {
            // Closing the object stream closes the streams beneath it; fileIn is closed directly
            // only when building the ObjectInputStream failed.
            if (null != objIs) {
                try {
                    objIs.close();
                } catch (Exception _e) {
                }
            } else if (null != fileIn) {
                try {
                    fileIn.close();
                } catch (Exception _e) {
                }
            }
        }

        return objOut;
    }
}
