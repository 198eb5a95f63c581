package com.app.network.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okio.BufferedSink;

//
// Request body for one file part of a multipart upload, reporting the bytes written
//

public class UploadPart extends g.RequestBody {

    public interface ProgressListener {
        // Bytes written so far by this part and the parts before it
        void onProgress(long bytesWritten);
    }

    public String fieldName, extension;
    public MediaType contentType;
    public File file;
    // The file's bytes once prepare() has read them, else null (the file is read while writing)
    public byte[] content;
    public long contentLength;
    public ProgressListener progressListener;
    // Bytes of the upload's parts before this one
    public long sentBefore;

    public UploadPart(String fieldName, String contentType, String extension, File file) {
        this.fieldName = fieldName;
        this.contentType = MediaType.parse(contentType);
        this.extension = extension;
        this.file = file;
    }

    // Reads the file into memory, so the length sent is the length read
    public void prepare() throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            content = new byte[(int) file.length()];
            int read = 0;
            while (read < content.length) {
                int n = in.read(content, read, content.length - read);
                if (n < 0) break;
                read += n;
            }
            contentLength = read;
        }
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public long contentLength() {
        return content != null ? contentLength : file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long written = 0;
        if (content != null) {
            while (written < contentLength) {
                int count = (int) Math.min(8192, contentLength - written);
                sink.write(content, (int) written, count);
                written += count;
                report(written);
            }
        } else {
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    sink.write(buffer, 0, count);
                    written += count;
                    report(written);
                }
            }
        }
    }

    public void report(long written) {
        if (progressListener != null) {
            progressListener.onProgress(sentBefore + written);
        }
    }
}
