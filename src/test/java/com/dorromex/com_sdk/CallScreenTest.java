package com.dorromex.com_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;

/**
 * The WebRTC call screen against the stand-in signalling server (stubs/server), reached through
 * the JVM's proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {
    static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    @Test
    public void twoScreensCallEachOtherAndConnect() throws Exception {
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/StandInServer.java", "--port", "0")
                .redirectErrorStream(true).start();
        try {
            String started = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", started.substring(started.lastIndexOf(':') + 1));
            MainActivity callee = screen();
            MainActivity caller = screen();
            callee.editText.setText("111");
            callee.button.performClick();
            caller.editText.setText("222");
            caller.button.performClick();
            caller.editText2.setText("111");
            caller.button2.performClick();
            boolean dialled = false;
            for (int i = 0; i < 150 && !(connected(callee) && connected(caller)); i++) {
                Thread.sleep(20);
                idle(100);
                dialled |= caller.callDialog.isShowing();
            }
            assertTrue(dialled && connected(callee) && connected(caller));
            assertFalse(caller.callDialog.isShowing());
            assertEquals("222", callee.editText2.getText().toString());
            String calleeLog = callee.show.getText().toString();
            String callerLog = caller.show.getText().toString();
            assertTrue(calleeLog.contains("receiver offer:") && calleeLog.contains("answer created:") && calleeLog.contains("receiver candidate:"));
            assertTrue(callerLog.contains("offer created:") && callerLog.contains("receiver answer:") && callerLog.contains("receiver candidate:"));
        } finally {
            server.destroy();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void emptyNumberToastsAndSendsNothing() {
        MainActivity screen = screen();
        screen.button.performClick();
        idle(10);
        assertEquals("你需要绑定手机", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.editText.isEnabled());
        screen.editText.setText("111");
        screen.button2.performClick();
        idle(10);
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(screen.rtcCall.peerConnection);
    }

    @Test
    public void refusedPermissionsCloseTheScreen() {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertTrue(screen.isFinishing());
        assertNull(screen.rtcCall);
    }

    /** A call screen on a device that has a front camera, with its permissions allowed. */
    static MainActivity screen() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static boolean connected(MainActivity screen) {
        return screen.rtcCall.remoteVideoTrack != null && screen.inputLayout.getVisibility() == View.GONE;
    }

    static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
