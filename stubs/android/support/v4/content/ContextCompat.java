// Stand-in for the Android support library's ContextCompat (not served by any registry here):
// only the member this app calls, handing the work on to the framework's Context.
package android.support.v4.content;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ContextCompat {
    public static ComponentName startForegroundService(Context context, Intent intent) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? context.startForegroundService(intent) : context.startService(intent);
    }
}
