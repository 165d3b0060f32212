/*
 * Holds the application context that PNUtils.getContext reads, so init must run before any toast
 * or other use of the context.
 */
package app.ui;

import android.app.Application;
import android.content.Context;

import com.norvolin.rallenor.lib_pre_network.PNUtils;

/**
 * Keeps the application context that App hands over and shows short toasts with it.
 */
public class ToastHelper {
    public static ToastHelper instance;
    public Context context;

    public static synchronized ToastHelper getInstance() {
        if (instance == null) {
            instance = new ToastHelper();
        }
        return instance;
    }

    public void init(Application application) {
        // The application context is kept rather than the Application itself, so it outlives any
        // screen.
        context = application.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public void toast(String text) {
        PNUtils.toast(text);
    }
}
