// Stand-in for androidx.core's ContextCompat (an AAR not served here): calls the platform.
package androidx.core.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Process;

public class ContextCompat {
    public static final int RECEIVER_NOT_EXPORTED = 0x4;

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        if (Build.VERSION.SDK_INT >= 33) {
            return context.registerReceiver(receiver, filter, flags);
        }
        // Before API 33 a not-exported receiver is guarded by the app's own signature permission,
        // which androidx.core's manifest declares.
        return context.registerReceiver(receiver, filter, (flags & RECEIVER_NOT_EXPORTED) != 0
                ? context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION" : null, null);
    }
}
