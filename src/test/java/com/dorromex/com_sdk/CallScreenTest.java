/*
 * Drives MainActivity, the WebRTC call screen, under Robolectric: two instances register numbers
 * and one calls the other until both count as connected, while the other tests cover an empty
 * number, refused permissions and a device with no camera. The static screen helper grants or
 * withholds the three permissions and registers a front camera before building each activity. The
 * connected check is the condition the call test polls through Host.until, so the main looper
 * keeps running while the call progresses on other threads.
 */
package com.dorromex.com_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.rallenor.jason.Host;
import com.rallenor.jason.StandInServerProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/**
 * The WebRTC call screen against the stand-in signalling server (stubs/server), reached through
 * the JVM's proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {

    @Test
    public void twoScreensCallEachOtherAndConnect() throws Exception {
        // Started before either screen exists, so the registrations below have a server to reach.
        StandInServerProcess.start();
        MainActivity callee = screen(true);
        MainActivity caller = screen(true);
        // The callee registers as 111 first, then the caller registers as 222 and dials 111
        // through editText2 and button2.
        callee.editText.setText("111");
        callee.button.performClick();
        caller.editText.setText("222");
        caller.button.performClick();
        caller.editText2.setText("111");
        caller.button2.performClick();
        // The caller's dialog must be seen open first, so the later check that it is closed shows
        // it was dismissed when the call connected.
        Host.until(caller.callDialog::isShowing, 10000);
        // Allows up to 15 s of real time for both sides to get a remote video track and hide their
        // input layout.
        Host.until(() -> connected(callee) && connected(caller), 15000);
        assertFalse(caller.callDialog.isShowing());
        // The callee learns the caller's number from the incoming call and shows 222 in its own
        // editText2.
        assertEquals("222", callee.editText2.getText().toString());
        String calleeLog = callee.show.getText().toString();
        String callerLog = caller.show.getText().toString();
        // Each side logs its signalling steps to its show TextView: the callee must have received
        // an offer, created an answer and received a candidate, and the caller the mirror of that.
        assertTrue(calleeLog.contains("receiver offer:") && calleeLog.contains("answer created:") && calleeLog.contains("receiver candidate:"));
        assertTrue(callerLog.contains("offer created:") && callerLog.contains("receiver answer:") && callerLog.contains("receiver candidate:"));
    }

    @Test
    public void emptyNumberToastsAndSendsNothing() {
        MainActivity screen = screen(true);
        // Clicking register with an empty number must toast and leave the number field editable.
        screen.button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("你需要绑定手机", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.editText.isEnabled());
        // With a number to register but none to dial, button2 must toast a second time and create
        // no peer connection.
        screen.editText.setText("111");
        screen.button2.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(screen.rtcCall.peerConnection);
    }

    @Test
    public void refusedPermissionsCloseTheScreen() {
        // Built without granted permissions; denying every requested permission must finish the
        // screen before rtcCall is created.
        MainActivity screen = screen(false);
        Host.answerPermissions(screen, false);
        assertTrue(screen.isFinishing());
        assertNull(screen.rtcCall);
    }

    @Test
    public void screenWithoutCameraStartsAndCloses() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // With every camera info cleared the device has no camera, yet the screen must still
        // create a local stream and survive the full teardown.
        ShadowCamera.clearCameraInfo();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(screen.get().rtcCall.localStream);
        screen.pause().stop().destroy();
    }

    /** A call screen on a device that has a front camera, its permissions allowed beforehand or not. */
    static MainActivity screen(boolean allowed) {
        if (allowed) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        }
        // A front-facing camera at id 0 gives the screen a camera to open.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static boolean connected(MainActivity screen) {
        // Both must hold: a remote video track has arrived and the screen has hidden its input
        // layout.
        return screen.rtcCall.remoteVideoTrack != null && screen.inputLayout.getVisibility() == View.GONE;
    }
}
