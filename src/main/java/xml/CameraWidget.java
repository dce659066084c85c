/*
 * Builds a single PendingIntent that opens MainActivity with CAMERA_ACTION on each update, and
 * sets it as the click handler of every widget instance passed in. All instances share that
 * intent, so each one behaves the same way.
 */
package xml;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import org.lorrenor.photoczip.R;
import org.lorrenor.photoczip.activity.MainActivity;

/**
 * Home-screen camera button: a tap opens MainActivity with CAMERA_ACTION, which starts the camera.
 */
public class CameraWidget extends AppWidgetProvider {

    /**
     * MainActivity receives this exact string as the intent action, which marks the launch as
     * coming from the widget.
     */
    public static final String CAMERA_ACTION = "org.lorrenor.photoczip.CAMERA_ACTION";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(CAMERA_ACTION);
        // Request code 0 and an identical intent make the same PendingIntent come back on each
        // update; FLAG_UPDATE_CURRENT refreshes it, and FLAG_IMMUTABLE is required by newer
        // Android versions.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.camera_widget);
            views.setOnClickPendingIntent(R.id.camera_widget_layout, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
