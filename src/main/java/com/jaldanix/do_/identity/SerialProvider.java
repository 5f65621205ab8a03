/*
 * Gives the app a serial string that stays the same across restarts. The first read writes a value
 * into a file in the app's files folder, and every later read returns that file's content. get
 * builds a new instance each time, so all instances share state only through the file. Any I/O
 * failure in writing or reading makes read return null.
 */
package com.jaldanix.do_.identity;

import android.content.Context;

import com.jaldanix.do_.do_.codec.StringUtils;
import com.jaldanix.do_.do_.codec.SystemProps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * The serial kept in the app's files folder, one line ending in "\n". The first read stores the
 * system serial, or a random one where the system has none.
 */
class SerialProvider {
    private final File file;

    private SerialProvider(Context context) {
        file = new File(context.getFilesDir(), "serial");
    }

    static SerialProvider get(Context context) {
        return new SerialProvider(context);
    }

    String read() {
        try {
            if (!file.exists()) {
                // Reads the ro.serialno system property, with an empty string when the property is
                // absent.
                String serial = SystemProps.get("ro.serialno", "");
                if (StringUtils.isEmpty(serial) || "unknown".equals(serial)) {
                    // A random UUID without its dashes gives 32 hex characters.
                    serial = UUID.randomUUID().toString().replace("-", "");
                }
                FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write((serial + "\n").getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }
            // The buffer is sized from the file's length and the whole file is returned. The
            // result therefore keeps the trailing newline, and callers that need the bare serial
            // must trim it.
            byte[] bytes = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            try {
                int read = 0;
                while (read < bytes.length) {
                    int n = in.read(bytes, read, bytes.length - read);
                    // If the stream ends before the reported length, the loop stops early and the
                    // rest of the buffer stays as zero bytes.
                    if (n < 0) break;
                    read += n;
                }
            } finally {
                in.close();
            }
            return new String(bytes, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
