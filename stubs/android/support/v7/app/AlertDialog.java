/*
 * Stand-in for the support library's AlertDialog (not served as a jar): the shrunk c under its
 * unshrunk name, its Builder returning this type where the app keeps the result.
 */
package android.support.v7.app;

import android.content.Context;

public class AlertDialog extends c {
    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder extends c.a<Builder> {
        private final Context context;

        public Builder(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public AlertDialog b() {
            return (AlertDialog) apply(new AlertDialog(context));
        }
    }
}
