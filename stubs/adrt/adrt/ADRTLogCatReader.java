// Stand-in for the on-device IDE's log hook (adrt.ADRTLogCatReader), which every Activity calls first.
// The IDE is not part of this build, so the hook does nothing here.
package adrt;

import android.content.Context;

public class ADRTLogCatReader {
    public static void onContext(Context context, String ideVersion) {
    }
}
