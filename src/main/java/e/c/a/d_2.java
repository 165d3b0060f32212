package e.c.a;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * The call screen's AlertDialog, built through d_2.a.
 */
public class d_2 extends AlertDialog {

    public d_2(Context context) {
        super(context);
    }

    public static class a {
        public Context context;
        public CharSequence message;
        public boolean cancelable = true;
        public CharSequence positiveText;
        public DialogInterface.OnClickListener positiveListener;

        public a(Context context) {
            this.context = context;
        }

        public a setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public a setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public a setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public d_2 create() {
            d_2 dialog = new d_2(context);
            dialog.setMessage(message);
            dialog.setCancelable(cancelable);
            if (positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            }
            return dialog;
        }
    }
}
