/*
 * Checks runtime permissions against the application context through a shared instance that is
 * created lazily. getInstance builds it on the first call and returns it after that.
 * lacksPermissions reports true as soon as any listed permission is denied.
 */
package app.ui;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * 应用的权限检查
 */
public class PermissionChecker {
    /**
     * The monitor held while the shared instance is created.
     */
    public static final String[] LOCK = new String[]{"true"};
    public Context appContext;
    public static PermissionChecker checker;


    /** 检查是否缺少权限
     * @param permission 权限的字符串
     * @return 未授权返回true
     */
    private boolean lacksPermission(String permission) {
        // Any other result counts as granted.
        return ContextCompat.checkSelfPermission(this.appContext, permission) == PackageManager.PERMISSION_DENIED;//未授权的话就返回真
    }

    /**
     * Once the instance exists, the context passed in later calls is ignored.
     */
    public static PermissionChecker getInstance(Context context) {
        if (checker == null) {
            synchronized (LOCK) {
                checker = new PermissionChecker(context);
            }
        }

        return checker;
    }

    /**
     * 返回是否缺少其中任一权限
     * @param permissions 权限列表
     * @return 缺少任一权限返回true
     */
    public boolean lacksPermissions(String... permissions) {
        // Stops at the first denied permission. An empty argument list returns false.
        for (String permission : permissions) {
            if (lacksPermission(permission)) {
                return true;
            }
        }

        return false;
    }

    public PermissionChecker(Context context) {
        // Keeps the application context instead of the given one, so an activity passed in is not
        // held.
        this.appContext = context.getApplicationContext();
    }
}
