/*
 * Stand-in for the support library's shrunk AlertDialog (not served as a jar): a framework
 * android.app.AlertDialog, built by c.a with the shrunk builder calls: a() cancelable (as a
 * framework dialog already is), a(View) view, b(CharSequence) message, a(OnClickListener) positive
 * (OK) button, b(OnClickListener) negative (Cancel) button, a(OnCancelListener) cancel listener,
 * b() create.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends android.app.AlertDialog {
    protected c(Context context) {
        super(context);
    }

    /** T is the builder's own type, so that AlertDialog.Builder's chained calls stay typed. */
    public static class a<T extends a<T>> {
        private final Context context;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positive;
        private DialogInterface.OnClickListener negative;
        private DialogInterface.OnCancelListener cancelListener;

        public a(Context context) {
            this.context = context;
        }

        public T a() {
            return self();
        }

        public T a(View view) {
            this.view = view;
            return self();
        }

        public T b(CharSequence message) {
            this.message = message;
            return self();
        }

        public T a(DialogInterface.OnClickListener listener) {
            positive = listener;
            return self();
        }

        public T b(DialogInterface.OnClickListener listener) {
            negative = listener;
            return self();
        }

        public T a(DialogInterface.OnCancelListener listener) {
            return setOnCancelListener(listener);
        }

        public T setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return self();
        }

        @SuppressWarnings("unchecked")
        private T self() {
            return (T) this;
        }

        public c b() {
            return apply(new c(context));
        }

        /** Sets the collected parts on the dialog. */
        protected c apply(c dialog) {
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
