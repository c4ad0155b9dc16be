/*
 * Stand-in for the support library's shrunk ViewCompat (not served as a jar): c redraws the view
 * on the next animation frame.
 */
package android.support.v4.view;

import android.view.View;

public class r {
    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
