/*
 * Keeps the service in the foreground with an ongoing notification while a scan runs or pending
 * work is outstanding. pendingCount counts postPendingNotification calls not yet matched by
 * onPendingDone; while it is positive, the pending text notification stays up and startScanning
 * and stopScanning only flip the scanning flag. When the count falls to zero, onPendingDone either
 * re-posts the label notification or leaves the foreground. When setting ULSETT_z33 is on, each of
 * the four public state methods returns at once.
 */
package app.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageItemInfo;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.telteno.ms.raiffeisen.sa.R;
import com.telteno.ufo.SettingException;
import com.telteno.ufo.UltraLightServiceBase;

public final class ScanNotifier {

	private int iconRes;
	private final int colorRes;
	private String scanningText; 
	private int pendingCount;
	public UltraLightServiceBase service;
	public Notification notification = null;
	public NotificationHelper.Builder builder;
	public Context context;
	public boolean scanning;
	public String label;
	public Intent clickIntent;
    public String channelId;

	public ScanNotifier(final Context ctx, final UltraLightServiceBase parent){
		context         = ctx;
        iconRes 	    = R.drawable.ultralight_notification_scanning_icon;
		service         = parent;
		pendingCount	= 0;
        Resources res = ctx.getResources();
        // Resources are found by name in the app's package; a missing string leaves the text
        // empty.
        int id = res.getIdentifier("ultralight_notification_scanning", "string", ctx.getPackageName());
        scanningText = id != 0 ? res.getString(id) : ""; 
        // Zero when the color resource is missing, in which case buildNotification sets no color.
        colorRes = context.getResources().getIdentifier("ultralight_notification_icon_color", "color",  ctx.getPackageName());
        res = ctx.getResources();
        id = res.getIdentifier("ultralight_notification_channel_id", "string", ctx.getPackageName());
        channelId = id != 0 ? res.getString(id) : "";         
        builder = new NotificationHelper.Builder(ctx, channelId);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later, each of the two fixed channel ids that differs from
            // channelId is deleted if that channel exists.
            if (!"com.telteno.ufo".equals(channelId)){
		        if (((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("com.telteno.ufo")!=null)
	                ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).deleteNotificationChannel("com.telteno.ufo");
		    }          

            if (!"com.telteno.ufo.2".equals(channelId)){
                if (((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("com.telteno.ufo.2")!=null)
                    ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).deleteNotificationChannel("com.telteno.ufo.2");
            }       
       
		}
        scanning        = false;
        final PackageItemInfo info = ctx.getApplicationInfo();
        try
        {
        // Uses the non-localized label when labelRes is 0; a missing label resource leaves label
        // null.
        label           = info.labelRes==0?info.nonLocalizedLabel.toString():
                                            ctx.getString(info.labelRes);
        } catch (Resources.NotFoundException e) {}
	}
	

    /**
     * Each call raises pendingCount and must be matched by one onPendingDone.
     */
    public final synchronized void postPendingNotification()  {
		if (SettingsReader.getInstance().isEnabled("ULSETT_z33")) return;
		Notification n = buildNotification(scanningText, builder);
        pendingCount++;
        service.enterForeground(342424, n);
	}
	
	public final synchronized void startScanning() {
		if (SettingsReader.getInstance().isEnabled("ULSETT_z33") || scanning) return;
		scanning = true;
		// With pending work up, only the flag is recorded; onPendingDone posts the label
		// notification once the count reaches zero.
		if (pendingCount > 0) return;
        Notification n = buildNotification(label, builder);
        service.enterForeground(342424,n);
	}
	
	public final synchronized void stopScanning() {
		if (SettingsReader.getInstance().isEnabled("ULSETT_z33") || !scanning) return;
		scanning = false;
		// The foreground is kept while pending work remains.
		if (pendingCount > 0) return;
		service.leaveForeground();
	}
		
	/**
	 * The shared builder is reused, so each call overwrites the previous title, icon and intent.
	 * Request code 0 with FLAG_CANCEL_CURRENT replaces the earlier PendingIntent.
	 */
	public final Notification buildNotification(String title, NotificationHelper.Builder builder)  {
        Intent intent = getClickIntent();
        
        builder.setContentTitle(title);
        builder.setSmallIcon(iconRes);
        
        if(colorRes != 0) {
            builder.setColor(resolveColor());
        }
        
        builder.setOngoing(true);
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pending);
        return builder.build();
	}
	
	/**
	 * Falls back to 0 when the resource cannot be resolved.
	 */
	private int resolveColor() {
	    Resources res = context.getResources();
	    int color = colorRes;
	    try {
	        color = res.getColor(color);
	    } catch (Resources.NotFoundException e) {
	        //select default color
	        color = 0; //0 selects Android default color 
	    }
	    return color;
	}

	/**
	 * Only a parsed intent is cached; a missing setting leaves clickIntent null so the next call
	 * reads it again. A parse failure empties the setting, and an empty Intent is returned in
	 * place of a missing one.
	 */
	private Intent getClickIntent() {
        if (clickIntent == null) {
            Intent result = null;
            try {
                String uri = SettingsReader.getInstance().getString(
                        "ULSETT_z16");
                if (!TextUtils.isEmpty(uri))
                    result = Intent.parseUri(uri, 0);
            } catch (SettingException e) {
            } catch (Exception e) {
                SettingsReader.getInstance().setString("ULSETT_z16", "");
            }
            clickIntent = result;
        }
        return clickIntent != null ? clickIntent : new Intent();
    }

    public final synchronized void onPendingDone() {
		if (SettingsReader.getInstance().isEnabled("ULSETT_z33")) return;
		boolean resetNotification = false;
		// An extra call at zero is ignored and leaves the count at zero.
		if (pendingCount>0){
			pendingCount--;
			if (pendingCount==0) resetNotification = true;
		}
	
		if (!resetNotification) return;
		if (scanning) {
			// Clearing the flag first lets startScanning pass its guard and post the label
			// notification.
			scanning = false;
			startScanning();
		}else service.leaveForeground();
	}


}
