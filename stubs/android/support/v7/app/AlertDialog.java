/*
 * Stand-in for the support library's AlertDialog (not served as a jar): a framework
 * android.app.AlertDialog, built by its Builder with the shrunk builder calls the code makes:
 * a() cancelable (as a framework dialog already is), a(View) view, b(CharSequence) message,
 * a(OnClickListener) positive (OK) button, b(OnClickListener) negative (Cancel) button,
 * a(OnCancelListener) cancel listener, b() create.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positive;
        private DialogInterface.OnClickListener negative;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder a() {
            return this;
        }

        public Builder a(View view) {
            this.view = view;
            return this;
        }

        public Builder b(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder a(DialogInterface.OnClickListener listener) {
            positive = listener;
            return this;
        }

        public Builder b(DialogInterface.OnClickListener listener) {
            negative = listener;
            return this;
        }

        public Builder a(DialogInterface.OnCancelListener listener) {
            return setOnCancelListener(listener);
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public AlertDialog b() {
            AlertDialog dialog = new AlertDialog(context);
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positive != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positive);
            }
            if (negative != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negative);
            }
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
