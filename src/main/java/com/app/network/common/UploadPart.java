package com.app.network.common;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

//
// Request body for one file part of a multipart upload, reporting the bytes written
//

public class UploadPart extends RequestBody {

    public interface ProgressListener {
        // Bytes written so far by this part and the parts before it
        void onProgress(long bytesWritten);
    }

    public String fieldName;
    public MediaType contentType;
    public File file;
    // The file's bytes, read by prepare()
    public byte[] content;
    public long contentLength;
    public ProgressListener progressListener;
    // Bytes of the upload's parts before this one
    public long sentBefore;

    public UploadPart(String fieldName, String contentType, String extension, File file) {
        this.fieldName = fieldName;
        this.contentType = MediaType.parse(contentType);
        this.file = file;
    }

    // Reads the file into memory, so the length sent is the length read
    public void prepare() throws IOException {
        try (BufferedSource source = Okio.buffer(Okio.source(file))) {
            content = source.readByteArray();
        }
        contentLength = content.length;
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public long contentLength() {
        return contentLength;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        for (int written = 0; written < contentLength; ) {
            int count = (int) Math.min(8192, contentLength - written);
            sink.write(content, written, count);
            written += count;
            progressListener.onProgress(sentBefore + written);
        }
    }
}
