/*
 * Checks three entry points under Robolectric: JNIiDRC asking five permissions and finishing when
 * refused, PNPermissionsActivity as a gate started for a result, and the receiver that turns
 * download broadcasts into activity starts. The gate finishes with PERMISSIONS_GRANTED, or after a
 * denial shows a dialog that either asks again or finishes with PERMISSIONS_DENIED. The gate
 * helper launches it the way a caller would and builds a fresh instance from the intent the caller
 * started, so each use begins with a new request.
 */
package com.rallenor.jason;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravabex.rallenor.PNPermissionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The native test screen, the permission gate and the download receiver. */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {

    @Test
    public void nativeTestScreenAsksPermissionsAndClickReachesNativeCode() {
        // A first instance answered with all denied must finish; a second one is then answered
        // with all granted.
        JNIiDRC refused = Robolectric.buildActivity(JNIiDRC.class).setup().get();
        Host.answerPermissions(refused, false);
        assertTrue(refused.isFinishing());
        JNIiDRC activity = Robolectric.buildActivity(JNIiDRC.class).setup().get();
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        Host.answerPermissions(activity, true);
        activity.findViewById(R.id.changeState).performClick(); // native changeState(0)
    }

    ActivityController<PNPermissionsActivity> gate() {
        // A plain AppCompatActivity acts as the caller, and the intent it would have started, for
        // request code 7 and CAMERA, is used to build the gate.
        AppCompatActivity caller = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PNPermissionsActivity.startActivityForResult(caller, 7, Manifest.permission.CAMERA);
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PNPermissionsActivity.class, intent).setup();
    }

    @Test
    public void permissionGateGrantsOrAsksAgainOrExitsDenied() {
        PNPermissionsActivity activity = gate().get();
        Host.answerPermissions(activity, true);
        assertEquals(PNPermissionsActivity.PERMISSIONS_GRANTED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // Once CAMERA has been granted by the answer above, a fresh gate finishes at once, with no
        // answer needed.
        assertTrue("held already: granted at once", gate().get().isFinishing());

        // With CAMERA denied again, the next gate asks; after a denial, the dialog appears once
        // the gate is paused and resumed.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ActivityController<PNPermissionsActivity> controller = gate();
        Host.answerPermissions(controller.get(), false);
        controller.pause().resume();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please allow the permissions", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The request is kept so that a new request after the positive button can be told apart
        // from it.
        Object firstRequest = shadowOf(controller.get()).getLastRequestedPermission();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("Again asks again", firstRequest != shadowOf(controller.get()).getLastRequestedPermission());
        // Empty arrays, as for a cancelled request, must neither grant nor finish the gate.
        controller.get().onRequestPermissionsResult(PNPermissionsActivity.REQUEST_CODE, new String[0], new int[0]);
        assertTrue("a cancelled request grants nothing", !controller.get().isFinishing());
        // A second denial brings the dialog back, and its negative button ends the gate with
        // PERMISSIONS_DENIED.
        Host.answerPermissions(controller.get(), false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PNPermissionsActivity.PERMISSIONS_DENIED, shadowOf(controller.get()).getResultCode());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void downloadBroadcastsStartInstallerAndDownloadsList() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The broadcast is limited to this package, and idling the looper lets the receiver run.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer must get a URI from the app's file provider and the package-archive MIME
        // type.
        assertTrue(installer.getData().toString().startsWith("content://com.rallenor.jason.fileprovider/"));
        // A click on the download notification must open the system list of downloads.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
