/*
 * Opens the downloaded update package in the system installer through a content URI granted for
 * reading.
 */
package app.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Hands the APK that the app downloads to the system package installer.
 */
public class ApkInstaller {
    public static final String APK_NAME = "update.apk";
    public static final String APK_TYPE = "application/vnd.android.package-archive";

    /**
     * The download lands in the app's external Download folder as APK_NAME.
     */
    public static void installApk(Context context) {
        File apk = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), APK_NAME);
        // The authority must match a FileProvider declared for this package whose paths cover the
        // Download folder, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, APK_TYPE);
        // NEW_TASK lets a non-Activity context start it; the read grant lets the installer open
        // the URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
