/*
 * File helpers: mapping a key to a file name, reading and writing whole files, and copying one
 * file into another. The read and write methods log failures rather than throw, and copyFile
 * reports success as a boolean after driving the private chunked copy loop.
 */
package co.prisator.common.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {
    private static final Logger Log = LoggerFactory.getLogger(FileUtils.class);

    /**
     * For example "a/b/c" becomes "a+b+c"; a null key throws NullPointerException.
     */
    public static String getFilenameFromKey(String key) {
        // Replace the forward slash with the plus sign.
        return key.replace('/', '+');
    }

    /**
     * The array is sized from file.length(), so a missing file gives an empty array; on a read
     * error the full-size array is still returned, with unread bytes left zero.
     */
    public static byte[] readFile(File file) {
        byte[] buffer = new byte[(int) file.length()];
        try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file))) {
            input.read(buffer, 0, buffer.length);
        } catch (Exception e) {
            Log.warn("Error reading file: ", e);
        }
        return buffer;
    }

    /**
     * Replaces any existing content; an error is logged and the file may be left partly written.
     */
    public static void writeFile(File file, byte[] buffer) {
        try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file))) {
            output.write(buffer, 0, buffer.length);
            output.flush();
        } catch (Exception e) {
            Log.warn("Error writing file: ", e);
        }
    }

    public static boolean copyFile(File src, File dst) {
        boolean result = true;

        Log.info("Copying file from: " + src + " to: " + dst);

        // Both streams are closed here too when opening dst or the copy fails.
        try (FileInputStream srcInputStream = new FileInputStream(src);
             FileOutputStream dstOutputStream = new FileOutputStream(dst)) {
            FileUtils.copy(srcInputStream, dstOutputStream);
        } catch (IOException e) {
            Log.error("Failed to copy file to " + dst.getPath(), e);
            result = false;
        }

        return result;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 and then closes both streams itself; the
     * try-with-resources in copyFile closes them again, which has no further effect.
     */
    private static void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte buf[] = new byte[1024];
        int len;

        while ((len = inputStream.read(buf, 0, buf.length)) >= 0) {
            outputStream.write(buf, 0, len);
        }

        inputStream.close();
        outputStream.flush();
        outputStream.close();
    }
}
