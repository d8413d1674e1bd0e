package zesty.pinout.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves bitmaps as JPEG files in the app's own external files dir (its files dir when there is no
 * external storage). getFilePath returns the path of the last file saved.
 */
public class FileUtil {

    private static String gFilePath = null;

    public static String saveFile(Context context, String fileName, Bitmap bitmap) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null)
            dir = context.getFilesDir();
        File file = new File(dir, fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (IOException e) {
            Log.e("FileUtil", e.toString());
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e("FileUtil", e.toString());
                }
            }
        }
        gFilePath = file.getAbsolutePath();
        return gFilePath;
    }

    public String getFilePath() {
        return gFilePath;
    }
}
