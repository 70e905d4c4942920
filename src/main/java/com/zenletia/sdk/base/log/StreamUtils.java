/*
 * Reads a file or stream fully into a UTF-8 string. readFile delegates to readStream, and failures
 * close the stream quietly and surface unchecked.
 */
package com.zenletia.sdk.base.log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 数据流工具类
 */
public class StreamUtils {

    /**
     * Every readStream call on this instance reuses this buffer.
     */
    public byte[] buffer = new byte[2048];

    public String readFile(File file) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            return readStream(fis);
        } catch (IOException e) {
            // The IOException leaves unchecked; the finally block still closes the file.
            throw sneakyThrow(e);
        } finally {
            closeQuietly(fis);
        }
    }

    public String readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            // read returns -1 at end of stream; zero-length reads are skipped.
            for (int n; (n = inputStream.read(buffer)) >= 0; ) {
                if (0 < n) {
                    out.write(buffer, 0, n);
                }
            }
            return out.toString("UTF-8");
        } finally {
            // Only the in-memory buffer is closed here; the caller still owns inputStream.
            closeQuietly(out);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 在不声明 throws 的情况下抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the checked throwable is thrown as is. The method never
        // returns; its return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
