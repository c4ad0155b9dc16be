/*
 * Stand-in for the support library's shrunk ContextCompat (not served as a jar): the permission
 * check, answered by the framework.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class a_2 {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
