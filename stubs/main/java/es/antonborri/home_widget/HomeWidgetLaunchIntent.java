// Stand-in for the home_widget package's es.antonborri.home_widget.HomeWidgetLaunchIntent (a Flutter
// plugin library not served here). Written from this project's callers only: a PendingIntent that
// opens the given activity with the given Uri as the intent's data.
package es.antonborri.home_widget;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class HomeWidgetLaunchIntent {
    private HomeWidgetLaunchIntent() {
    }

    public static <T extends Activity> PendingIntent getActivity(Context context, Class<T> activityClass, Uri uri) {
        Intent intent = new Intent(context, activityClass);
        intent.setData(uri);
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
