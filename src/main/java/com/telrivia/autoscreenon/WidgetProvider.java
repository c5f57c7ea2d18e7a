/*
 * Keeps every home-screen widget of this provider showing an icon and tap action that match two
 * stored flags: whether auto screen-on is enabled and whether it is paused. updateWidget builds
 * the view for each widget id. updateNow and the custom pause broadcast refresh all of this
 * provider's widgets with a given pause state, while onUpdate reads that state from the stored
 * preferences.
 */
package com.telrivia.autoscreenon;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class WidgetProvider extends AppWidgetProvider
{
    /**
     * For each id, reads the enabled flag (default true) from ScreenApp prefs, then picks the icon
     * and tap action; an empty id array updates nothing.
     */
    static void updateWidget (Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean pause)
    {
        for (int widgetId : appWidgetIds)
        {
        	boolean enabled = ScreenApp.getInstance().prefs.getBoolean("auto_acreen_on", true);

            Intent configIntent = new Intent (context, ScreenOnService.class);
            // A paused widget sends the start action to ScreenOnService when tapped and an active
            // one sends stop, so each tap flips the state.
            if (pause)
            	configIntent.setAction("com.telrivia.auto.screen.start");
            else
            	configIntent.setAction("com.telrivia.auto.screen.stop");
            // With request code 0 and FLAG_UPDATE_CURRENT, all widgets share one PendingIntent
            // whose action the latest call replaces.
            PendingIntent pendingIntent = PendingIntent.getService (context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            RemoteViews views = new RemoteViews (context.getPackageName(), R.layout.widget);
            // Disabled wins over pause: enabled=false with pause=true shows icon_none_64, not the
            // gray icon.
            if (!enabled)
            	views.setImageViewResource  (R.id.widget_imageView, R.drawable.icon_none_64);
            else
            	if (pause)
                	views.setImageViewResource  (R.id.widget_imageView, R.drawable.icon_gray_64);
                else
                	views.setImageViewResource  (R.id.widget_imageView, R.drawable.icon_64);
            views.setOnClickPendingIntent (R.id.widget_imageView, pendingIntent);
            appWidgetManager.updateAppWidget (widgetId, views);
        }    		
    }

    static void updateNow(Context context, boolean pause)
    {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        updateWidget(context, appWidgetManager, appWidgetIds, pause);
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // If the "pause" extra is missing, it defaults to true, so the widgets show the paused
        // state.
        if (action.equals("com.telrivia.auto.screen.pause")) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            boolean pause = intent.getBooleanExtra("pause", true);
            ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
            int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            updateWidget(context, appWidgetManager, allWidgetIds, pause);
        }
        // Passing the intent on lets AppWidgetProvider route standard widget broadcasts, such as
        // updates, to onUpdate.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
    	// With no stored value, pause defaults to true, so a new enabled widget shows the gray
    	// icon and a start action.
    	boolean pause = ScreenApp.getInstance().prefs.getBoolean("pause", true);
        updateWidget (context, appWidgetManager, appWidgetIds, pause);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
