/*
 * Wraps a cancelable AlertDialog that shows the loading bar layout in the library's dialog style.
 * The dialog is built once in the constructor, so openLoading and closeLoading act on that same
 * instance each time.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.norvolin.rallenor.lib_pre_network.R;

public class LoadingDialog {
    public AlertDialog dialog;
    public Context context;

    @SuppressLint("WrongConstant")
    public LoadingDialog(Context context){
        this.context = context;
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.tm_dialog);
        builder.setCancelable(true);
        View v = LayoutInflater.from(context).inflate(R.layout.loading_bar_dialog_view,null);
        builder.setView(v);
        dialog = builder.create();
    }

    public void closeLoading(){
        dialog.cancel();
    }

    public void openLoading(){
        dialog.show();
    }
}
