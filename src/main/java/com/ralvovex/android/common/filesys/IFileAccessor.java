/*
 * Declares app-private file operations keyed by file name and an Android Context: writing a
 * serialized object, an empty file or a stream's contents, appending bytes or a stream, deleting a
 * file and reading an object back. Each operation takes a logger for failures and reports success
 * as a boolean, while readObject returns null on failure.
 */
package com.ralvovex.android.common.filesys;

import android.content.Context;

import com.ralvovex.android.common.logging.ILogger;

import java.io.InputStream;

public interface IFileAccessor {
    /**
     * Create a file
     */
    public boolean createFile(Context _context, String _fileName, Object _data, ILogger _logger);

    /**
     * Create file
     */
    public boolean createFile(Context _context, String _fileName, ILogger _logger);

    /**
     * CreateFile
     */
    public boolean createFile(Context _context, String _fileName, InputStream _data, ILogger _logger);

    /**
     * AppendData
     */
    public boolean appendData(Context _context, String _fileName, byte [] _data, ILogger _logger);

    /**
     * Append data
     */
    public boolean appendData(Context _context, String _fileName, InputStream _data, ILogger _logger);
    
    /**
     * Delete file
     */
    public boolean deleteFile(Context _context, String _fileName, ILogger _logger);

    /**
     * Get an object
     */
    public Object readObject(Context _context, String _fileName, ILogger _logger);
}
