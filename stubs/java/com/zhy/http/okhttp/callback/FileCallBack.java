// Stand-in for the okhttputils library (com.zhy.http.okhttp): a callback that saves the answer's
// body as folder/name, reporting progress through inProgress, and then receives the saved File.
package com.zhy.http.okhttp.callback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class FileCallBack extends Callback<File> {
    private static final int CHUNK = 8192;
    /** With a known length, progress is reported at most once per percent. */
    private static final int PERCENT = 100;

    private final String folder;
    private final String name;

    public FileCallBack(String folder, String name) {
        this.folder = folder;
        this.name = name;
    }

    @Override
    public File parseNetworkResponse(Response response, int id) throws IOException {
        ResponseBody body = response.body();
        long length = body.contentLength();
        File dir = new File(folder);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir.getAbsolutePath());
        }
        File file = new File(dir, name);
        InputStream in = body.byteStream();
        FileOutputStream out = new FileOutputStream(file);
        try {
            byte[] chunk = new byte[CHUNK];
            long written = 0;
            int lastPercent = -1;
            int n;
            while ((n = in.read(chunk)) != -1) {
                out.write(chunk, 0, n);
                written += n;
                if (length > 0) {
                    // Progress is posted only when the whole percent changes, so at most 101
                    // times; okhttputils posts once for every chunk read.
                    int percent = (int) (written * PERCENT / length);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        postProgress(written * 1.0f / length, length, id);
                    }
                }
            }
            out.flush();
            if (length <= 0) {
                // Length unknown until the end: report completion once.
                postProgress(1.0f, written, id);
            }
        } finally {
            out.close();
            in.close();
        }
        return file;
    }
}
