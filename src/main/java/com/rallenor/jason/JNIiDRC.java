/*
 * Activity backed by native libraries. On creation it shows the main layout and asks for storage,
 * camera, audio and location permissions through EasyPermissions. A grant leads back to
 * checkPermissions, which calls onPermissionsReady once every permission is held, while a denial
 * finishes the activity. Clicks go to the native changeState with 0, and sendPCM writes the bytes
 * it is given to pcmFile.
 */
package com.rallenor.jason;

import android.Manifest;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class JNIiDRC extends AppCompatActivity implements View.OnClickListener {


    public static final int WRITE_EXTERNAL_STORAGE = 100;
    private void checkPermissions() {
        String[] perms = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        };
        // hasPermissions is true only when every entry in perms is already granted.
        if (EasyPermissions.hasPermissions(this, perms)) {
            onPermissionsReady();
        } else {
            // Request code 100 ties the system answer back to this request; the string is the
            // rationale shown to the user.
            EasyPermissions.requestPermissions(this, "需要读写本地权限", WRITE_EXTERNAL_STORAGE, perms);
        }
    }

    private void onPermissionsReady() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The results are forwarded to EasyPermissions, which sorts them into granted and denied
        // lists and calls the matching callbacks below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, new EasyPermissions.PermissionCallbacks() {
            @Override
            public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
                // Running the check again rather than proceeding means onPermissionsReady runs
                // only once the whole list is held; if anything is still missing, it is requested
                // again.
                checkPermissions();
            }

            @Override
            public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
                finish();
            }

            @Override
            public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

            }
        });
    }



    public String logTag="jason";

    public RandomAccessFile pcmFile;

    // Used to load the 'native-lib' library on application startup.
    static {
        // These run once when the class is first initialised, before any native method can be
        // called, with native-lib loaded last.
        System.loadLibrary("swscale");
        System.loadLibrary("swresample");
        System.loadLibrary("avfilter");
        System.loadLibrary("avformat");
        System.loadLibrary("avcodec");
        System.loadLibrary("avutil");
        System.loadLibrary("native-lib");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        checkPermissions();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onClick(View view) {
        changeState(0);
    }


    private void onCleanup(){

    }
    public native void  changeState(int ret );

    public native int initAudioDecode();
    public native int sendAudioData(byte[] src_data,int audioSize);
    public native int destroyAudioDecode();

    public native String stringFromJNI(String ts);
    public void sendAudio(byte[] data,int dts){
    }
    public void sendPCM(byte[] data,int dts){
        try {
            // An IOException is printed and dropped, so a failed write loses that chunk without
            // telling the caller.
            pcmFile.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void sendVideo(byte[] data ,int width,int height){
    }
}
