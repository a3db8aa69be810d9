/*
 * Closes streams quietly, reporting success as a boolean instead of throwing.
 */
package com.valmenex.terminal.util;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {

    public static boolean closeInputStream(InputStream inputStream) {
        boolean ret = false;

        // Returns false for a null stream or when close throws.
        if (inputStream != null) {
            try {
                inputStream.close();
                ret = true;
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return ret;
    }

    /**
     * Always flushes before closing.
     */
    public static boolean closeOutputStream(OutputStream outputStream) {
        return closeOutputStreamFlush(outputStream, true);
    }

    /**
     * If flushing or the first close throws, close is tried once more. True means some close call
     * returned normally, and false means a null stream or two failures.
     */
    public static boolean closeOutputStreamFlush(OutputStream outputStream, boolean flush) {
        boolean ret = false;
        if (outputStream != null) {
            try {
                if (flush) {
                    outputStream.flush();
                }
                outputStream.close();
                ret = true;
            } catch (IOException e) {
                try {
                    outputStream.close();
                    ret = true;
                } catch (IOException e1) {
                    ThrowableExtension.printStackTrace(e1);
                }
            }
        }
        return ret;
    }
}
