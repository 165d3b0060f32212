/*
 * Activity that asks for a set of runtime permissions passed in its launch intent and returns
 * PERMISSIONS_GRANTED or PERMISSIONS_DENIED as its result. Callers start it through the static
 * startActivityForResult, which stores the permission array under EXTRA_PERMISSION; onCreate
 * rejects any launch without it. onResume checks the permissions and either finishes at once or
 * requests them. The answer arrives in onRequestPermissionsResult, which finishes on a full grant
 * or else shows a dialog offering Exit or Again. The needsCheck flag makes the onResume that
 * follows a denial skip its check once, so the dialog is not replaced by a fresh request.
 */
package com.bravabex.rallenor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.ui.PermissionChecker;

public class PNPermissionsActivity extends AppCompatActivity {
    public final static int PERMISSIONS_GRANTED = 0; // 权限授权
    public final static int PERMISSIONS_DENIED = 1; // 权限拒绝

    public static final int REQUEST_CODE = 0; // 权限请求码
    public static final String PACKAGE_SCHEME = "package:"; // 方案
    public static final String EXTRA_PERMISSION = "com.bravabex.rallenor.permission.extra_permission";    // 权限参数


    public PermissionChecker permissionChecker;         // 权限检测器

    public boolean needsCheck; // 是否需要检查权限

    /**
     * 启动当前Activity(权限检测入口)
     */
    public static void startActivityForResult(Activity activity, int requestCode, String... permissions) {
        Intent intent = new Intent(activity, PNPermissionsActivity.class);
        intent.putExtra(EXTRA_PERMISSION, permissions);
        ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
        // Zero animations make the permission screen appear without a visible transition, matching
        // the transitions used when it finishes.
        activity.overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra there is no permission list to check, so a launch that bypasses the
        // static starter fails at once.
        if (getIntent() == null || !getIntent().hasExtra(EXTRA_PERMISSION))
            throw new RuntimeException("PermissionsActivity需要使用静态startActivityForResult方法启动!");
        permissionChecker = new PermissionChecker(this);
        needsCheck = true;
    }

    /**
     * 申请权限结果返回
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A mismatched request code is handled like a denial and also shows the dialog.
        if (requestCode == REQUEST_CODE && allGranted(grantResults)) {
            needsCheck = true;
            finishWithResult();
        } else {
            // Cleared so the onResume that runs after the system prompt closes does not request
            // again while the dialog is up; that onResume sets it back to true.
            needsCheck = false;
            showPermissionDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needsCheck) {
            // 获取权限
            String[] permissions = getExtras(EXTRA_PERMISSION);
            // If permissionChecker.lacksPermissions reports any missing, the system prompt is
            // shown; otherwise every permission is already held and the activity returns GRANTED
            // at once.
            if (permissionChecker.lacksPermissions(permissions)) {
                // 请求权限
                requestAppPermissions(permissions);
            } else {
                finishWithResult();
            }
        } else {
            needsCheck = true;
        }
    }

    private String[] getExtras(String extraPermission) {

        return getIntent().getStringArrayExtra(extraPermission);
    }

    private void finishWithResult() {
        setResult(PERMISSIONS_GRANTED);
        overridePendingTransition(0, 0);
        finish();
    }


    /**
     * 请求各个系统权限
     */
    private void requestAppPermissions(String... permissions) {
        ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE);
    }

    /**
     * 检测全部权限是否都已授权
     */
    private boolean allGranted(@NonNull int[] grantResults) {
        // For example, results of granted then denied return false at the second entry.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        // An empty result array means the request was cancelled, not granted.
        return grantResults.length > 0;
    }

    /**
     * 显示提示对话框
     */
    private void showPermissionDialog() {
        AlertDialog.Builder builder=new AlertDialog.Builder(PNPermissionsActivity.this);
        builder.setMessage("Please allow the permissions");
        builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Exit is the only path in this class that returns PERMISSIONS_DENIED.
                PNPermissionsActivity.this.setResult(PERMISSIONS_DENIED);
                overridePendingTransition(0, 0);
                PNPermissionsActivity.this.finish();

            }
        });
        builder.setPositiveButton("Again", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Again re-requests the same array from the intent, and the answer comes back
                // through onRequestPermissionsResult as before.
                requestAppPermissions(getExtras(EXTRA_PERMISSION));
            }
        });
        builder.show();
    }

    /**
     * 启动应用的设置
     */
    private void openAppSettings() {
        // Opens this app's system details screen, with a URI built from PACKAGE_SCHEME plus the
        // package name.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse(PACKAGE_SCHEME + getPackageName()));
        startActivity(intent);
    }
}
