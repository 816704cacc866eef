// Stand-in for ExoPlayer 2's FileDataSource: reads a local file (a path or file:// Uri).
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FileDataSource implements DataSource {
    private RandomAccessFile file;
    private Uri uri;

    public static class FileDataSourceException extends IOException {
        public FileDataSourceException(IOException cause) {
            super(cause);
        }
    }

    /** Opening an open source again starts it over from the beginning. */
    @Override
    public long open(DataSpec dataSpec) throws FileDataSourceException {
        close();
        try {
            file = new RandomAccessFile(dataSpec.uri.getPath(), "r");
            uri = dataSpec.uri;
            return file.length();
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws FileDataSourceException {
        try {
            return file.read(buffer, offset, readLength);
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        }
    }

    /** The Uri of the open file; null before a successful open and after close. */
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws FileDataSourceException {
        uri = null;
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                throw new FileDataSourceException(e);
            } finally {
                file = null;
            }
        }
    }
}
