// Stand-in for the okhttputils library (com.zhy.http.okhttp): a callback that writes the
// response body to destDir/destFileName, reporting progress through inProgress, and then
// receives the written File.
package com.zhy.http.okhttp.callback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class FileCallBack extends Callback<File> {
    private static final int BUFFER_SIZE = 8192;
    /** At most this many progress reports per download (plus the final one). */
    private static final int PROGRESS_STEPS = 100;

    private final String destFileDir;
    private final String destFileName;

    public FileCallBack(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    @Override
    public File parseNetworkResponse(Response response, int id) throws IOException {
        ResponseBody body = response.body();
        long total = body.contentLength();
        File dir = new File(destFileDir);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir.getAbsolutePath());
        }
        File file = new File(dir, destFileName);
        InputStream in = body.byteStream();
        FileOutputStream out = new FileOutputStream(file);
        try {
            byte[] buf = new byte[BUFFER_SIZE];
            long sum = 0;
            int lastStep = -1;
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
                sum += len;
                if (total > 0) {
                    int step = (int) (sum * PROGRESS_STEPS / total);
                    if (step != lastStep) {
                        lastStep = step;
                        postProgress(sum * 1.0f / total, total, id);
                    }
                }
            }
            out.flush();
            if (total <= 0) {
                // Length unknown until the end: report completion once.
                postProgress(1.0f, sum, id);
            }
        } finally {
            out.close();
            in.close();
        }
        return file;
    }
}
