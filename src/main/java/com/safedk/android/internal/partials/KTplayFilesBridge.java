/*
 * Replaces a direct FileOutputStream(String) construction: it logs the requested path, opens the
 * stream, and returns whatever CreativeInfoManager yields for the stream with its package label
 * and path.
 */
package com.safedk.android.internal.partials;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class KTplayFilesBridge {

    public static FileOutputStream fileOutputStreamCtor(String filename) throws FileNotFoundException {
        Logger.d("KTplayFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/KTplayFilesBridge;->fileOutputStreamCtor(Ljava/lang/String;)Ljava/io/FileOutputStream;");

        // Any failure while logging is caught, so it can never stop the file from being opened.
        try {
            Logger.d("SafeDKFiles", "fileOutputStreamCtor started, path = " + filename);
        } catch (Throwable e) {
            Logger.d("SafeDKFiles", "fileOutputStreamCtor Exception : " + e.getMessage());
        }
        // A FileNotFoundException here reaches the caller, after the path has been logged.
        FileOutputStream stream = new FileOutputStream(filename);
        return CreativeInfoManager.a("com.ktplay", filename, stream);
    }
}
