package com.belnonia.hyperion;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belnonia.AsyncTaskState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

/**
 * A multipart/form-data POST. The connection is opened but nothing is sent before the first part
 * is added, so headers can still be set on getConnection().
 */
public class MultipartUtility {
    private static final String LINE_FEED = "\r\n";
    private final String mBoundary = "===" + System.currentTimeMillis() + "===";
    private final HttpURLConnection mConnection;
    private final String mCharset;
    @Nullable
    private OutputStream mOutput;

    /**
     * What the server answered: the status, the body (the error body for an error status) and the
     * response headers.
     */
    public static class Response {
        private final int mStatus;
        private final String mResponseBody;
        private final Map<String, List<String>> mHeaders;

        Response(int status, String responseBody, Map<String, List<String>> headers) {
            mStatus = status;
            mResponseBody = responseBody;
            mHeaders = headers;
        }

        public int getStatus() {
            return mStatus;
        }

        public String getResponseBody() {
            return mResponseBody;
        }

        public Map<String, List<String>> getHeaders() {
            return mHeaders;
        }
    }

    public MultipartUtility(String requestUrl, String charset) throws IOException {
        mCharset = charset;
        mConnection = (HttpURLConnection) new URL(requestUrl).openConnection();
        mConnection.setRequestMethod("POST");
        mConnection.setDoOutput(true);
        mConnection.setUseCaches(false);
        mConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);
    }

    @NonNull
    public HttpURLConnection getConnection() {
        return mConnection;
    }

    public void addFormField(String name, String value) throws IOException {
        writePartHeader("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED +
                "Content-Type: text/plain; charset=" + mCharset);
        write(value + LINE_FEED);
    }

    /**
     * Writes the file, reporting the bytes written so far against its length.
     */
    public void addFilePart(String fieldName, @NonNull File uploadFile, @Nullable AsyncTaskState asyncTaskState) throws IOException {
        String fileName = uploadFile.getName();
        writePartHeader("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_FEED +
                "Content-Type: " + URLConnection.guessContentTypeFromName(fileName) + LINE_FEED +
                "Content-Transfer-Encoding: binary");

        int total = (int) uploadFile.length();
        int sent = 0;
        InputStream input = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                mOutput.write(buffer, 0, read);
                sent += read;
                if (asyncTaskState != null) asyncTaskState.publishProgress(sent, total);
            }
        } finally {
            input.close();
        }
        write(LINE_FEED);
    }

    /**
     * Ends the body and reads the response; the connection is closed afterwards.
     */
    @NonNull
    public Response finish() throws IOException {
        try {
            write("--" + mBoundary + "--" + LINE_FEED);
            mOutput.close();

            int status = mConnection.getResponseCode();
            InputStream input = (status >= 400 ? mConnection.getErrorStream() : mConnection.getInputStream());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (input != null) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                input.close();
            }
            return new Response(status, body.toString(mCharset), mConnection.getHeaderFields());
        } finally {
            mConnection.disconnect();
        }
    }

    private void writePartHeader(String headers) throws IOException {
        write("--" + mBoundary + LINE_FEED + headers + LINE_FEED + LINE_FEED);
    }

    private void write(String text) throws IOException {
        // The request headers are fixed from the first write on.
        if (mOutput == null) mOutput = mConnection.getOutputStream();
        mOutput.write(text.getBytes(mCharset));
    }
}
