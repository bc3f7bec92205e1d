package com.velvoria.ergosky.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velvoria.ergosky.util.MainUtl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Image URLs, downloads into the local cache and decoding of cached files.
 */
public class DataHelper {

    private static final String TAG = DataHelper.class.getSimpleName();

    private static final String URL_LDPI = "http://thumbs.example/data/objects/ldpi/";

    private DataHelper() {
        //prevent this class to be instantiated
    }

    /**
     * The URL of the small (ldpi) image of an object id.
     */
    public static String getUrlLdpi(String data_img_var) {
        return URL_LDPI + data_img_var + ".jpg";
    }

    /**
     * Downloads a thumbnail to file. Returns true when the download failed.
     */
    public static boolean dlThumb(File file, String url) {
        return download(file, url);
    }

    /**
     * Downloads an image to file. Returns true when the download failed.
     */
    public static boolean dlData(File file, String url) {
        return download(file, url);
    }

    /**
     * Decodes a cached image. Null when the file is missing or does not decode.
     */
    public static Bitmap loadLocalFile(File file) {
        try {
            return BitmapFactory.decodeFile(file.toString());
        } catch (Exception e) {
            MainUtl.setLogErr(TAG, "unable to decode " + file + ":" + e.toString());
        } catch (OutOfMemoryError e) {
            MainUtl.setLogErr(TAG, "out of memory decoding " + file);
        }
        return null;
    }

    // The body goes to a temporary file in the same folder, renamed over file when complete, so
    // an interrupted download never leaves a partial image under the final name.
    private static boolean download(File file, String url) {
        boolean error = true;
        InputStream in = null;
        OutputStream out = null;
        File tmp = null;

        try {
            // null when offline or when the answer is not 200
            in = MainUtl.OpenHttpConnection(url);

            if (in == null) {
                MainUtl.setLogErr(TAG, "download failed:" + url);
                return true;
            }

            tmp = File.createTempFile(file.getName(), ".part", file.getParentFile());
            out = new FileOutputStream(tmp);

            byte[] buf = new byte[16384];
            int len;
            long total = 0;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
                total += len;
            }
            out.close();
            out = null;

            error = (total == 0) || !tmp.renameTo(file);

        } catch (Exception e) {
            MainUtl.setLogErr(TAG, "download error " + url + ":" + e.toString());
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                MainUtl.setLogErr(TAG, "download close:" + e.toString());
            }
            if (error && tmp != null) tmp.delete();
        }

        return error;
    }
}
