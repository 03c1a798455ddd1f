package com.renrilin.io;

import java.io.Closeable;
import java.io.IOException;

public class IOUtil {

    /**
     * Closes quietly: a null argument or a failure to close is ignored.
     */
    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }
}
