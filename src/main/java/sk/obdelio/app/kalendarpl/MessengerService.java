/*
 * Bound service reached through a Messenger. Each client binds, receives the binder of mMessenger
 * and sends Messages whose what code selects an action in IncomingHandler. Registered clients'
 * replyTo messengers receive replies, and a request for the main-calendar flag sends the value to
 * every registered client. Setting the flag stores it in default SharedPreferences and schedules
 * or cancels future event alarms on a change. Other codes store the time of the last notification
 * click or dismissal, or create an event's pending intents while this app is the main calendar,
 * posting a warning when exact alarms are not allowed.
 */
package sk.obdelio.app.kalendarpl;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

import sk.obdelio.app.kalendarpl.data.KalendarDataLanguageSpecific;
import sk.obdelio.app.kalendarpl.notifications.UdalostNotificationAlarmHelper;

public class MessengerService extends Service 
{
	private static final String TAG = "MessengerService";
	/**
	 * Bundle key for the timestamp carried by the last-clicked-or-deleted message.
	 */
	static final String KEY_TIME = "time";
    
    NotificationManager mNM;

    // Keeps track of all current registered clients.
    ArrayList<Messenger> mClients = new ArrayList<Messenger>();
    
    // Target we publish for clients to send messages to IncomingHandler.
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    // Handler of incoming messages from clients.
    class IncomingHandler extends Handler 
    {
        /**
         * The handler is created with the service instance, so it runs on that thread's Looper and
         * handles messages one at a time; mClients is touched only here, so it needs no locking.
         */
        @Override
        public void handleMessage(Message msg) 
        {
        	Log.d(TAG, "in IncomingHandler.handleMessage");
        	
            switch (msg.what) 
            {
                // Clients must set replyTo to receive replies; unregistering removes the first
                // entry equal to the given Messenger.
                case MSG_REGISTER_CLIENT:
                	mClients.add(msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
                	mClients.remove(msg.replyTo);
                    break;
                case MSG_GET_MAIN_CALENDAR_VALUE:
                    // The flag travels in arg1, 1 for true and 0 for false. A missing preference
                    // reads as false. The reply reuses the same what code and goes to every
                    // registered client, not only the sender.
                    int valueToTransmit = (PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext()).getBoolean(IS_MAIN_CALENDAR, false) ? 1 : 0);
                	
                	for (int i=mClients.size()-1; i>=0; i--) {
                        try {
                        	mClients.get(i).send(Message.obtain(null, MSG_GET_MAIN_CALENDAR_VALUE, valueToTransmit, 0));
                        } catch (RemoteException e) {
                            // The client is dead.  Remove it from the list;
                            // we are going through the list from back to front
                            // so this is safe to do inside the loop.
                        	mClients.remove(i);
                        }
                    }
                    break;
                case MSG_SET_MAIN_CALENDAR_VALUE:
                    // Any nonzero arg1 counts as true, so arg1 = 2 also turns the flag on.
                    boolean newIsMainCalendar = msg.arg1 != 0;
                    
                    // set alarms, if we are switching main calendar
                    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext());
                    boolean oldIsMainCalendar = sp.getBoolean(IS_MAIN_CALENDAR, false);
                    
                    // Alarms change only on a real transition. For example, setting true while
                    // already true rewrites the preference but neither schedules nor cancels
                    // anything.
                    if( oldIsMainCalendar != newIsMainCalendar )
                    {
                    	if( newIsMainCalendar == true )
                    	{
                    		UdalostNotificationAlarmHelper.setFutureAlarms(getApplication().getApplicationContext());
                    	}
                    	else
                    	{
                    		UdalostNotificationAlarmHelper.cancelFutureAlarms(getApplication().getApplicationContext());
                    	}
                    }
                    
                    final SharedPreferences.Editor editor = sp.edit();
    	        	editor.putBoolean(IS_MAIN_CALENDAR, newIsMainCalendar);
    	        	// commit writes synchronously, so the value is stored before the next queued
    	        	// message is handled.
    	        	editor.commit();
    	        	
    	        	Log.d(TAG, "setting IS_MAIN_CALENDAR=" + newIsMainCalendar);

                    break;  
                case MSG_SET_UDALOST_NOTIFICATION_LAST_CLICKED_OR_DELETED_VALUE:
                	// msg.obj must be a Bundle or the cast throws; a missing KEY_TIME reads as 0.
                	Bundle b = (Bundle) msg.obj;
            		long nowTime = b.getLong(KEY_TIME);

            		final SharedPreferences sp2 = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext());
        	    	final SharedPreferences.Editor editor2 = sp2.edit();
        	    	editor2.putLong("udalost_notification_last_clicked_or_deleted", nowTime);
        	    	editor2.commit();
        	    	
                	break;
                case MSG_CREATE_PENDING_INTENTS:
                	boolean isMainCalendar = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext()).getBoolean(IS_MAIN_CALENDAR, false);
                	
                	// When this app is not the main calendar, the message is dropped without
                	// creating pending intents. Missing bundle keys read as 0.
                	if( isMainCalendar )
                	{
                		Bundle extras = (Bundle) msg.obj;
                		long eventId = extras.getLong(KEY_EVENT_ID);
                		long casUdalostiMin = extras.getLong(KEY_CAS_UDALOSTI_MIN);
                		long casMax = extras.getLong(KEY_CAS_MAX);
                		long casUpozorneniaMin = extras.getLong(KEY_CAS_UPOZORNENIA_MIN);
                        
                		UdalostNotificationAlarmHelper.createPendingIntents(getApplicationContext(), eventId, casUdalostiMin, casMax, casUpozorneniaMin);
                		
                		// canScheduleExactAlarms exists from Android 12 (S) on, so earlier
                		// versions skip both the check and the warning.
                		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) 
                        {
                            AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                            
                            if( !alarmManager.canScheduleExactAlarms() ) 
                            {
                                // ask the user to enable SCHEDULE_EXACT_ALARM permission
                            	final String titleString = getString(R.string.app_name);
                            	final Resources res = getResources();
                            	
                            	// notification with content
                            	String bigContent = getString(R.string.exact_alarm_not_enabled_notification_from_main_calendar, titleString);
                            	
                            	// a notification with long text - define big text style
                            	NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle().bigText(bigContent);
                            	
                            	// Posts to the events channel id; on Android 8.0 and later the
                            	// notification appears only if that channel has been created.
                            	NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "events_notification_channel")
                            	.setTicker(getString(R.string.app_name) + " - " + getString(R.string.upozornenie))
                            	.setAutoCancel(true)	                         	   // the notification will be automatically dismissed just after an user clicks on it ("tap" on it).
                            	.setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.ic_launcher_icon))
                            	.setSmallIcon(R.drawable.ic_stat_notify_kalendar)
                            	.setContentTitle(getString(R.string.exact_alarm_not_enabled_after_save_alert_title))
                            	.setContentText(bigContent)	         
                            	.setCategory(Notification.CATEGORY_REMINDER)
                            	.setVisibility(Notification.VISIBILITY_PUBLIC)
                            	.setPriority(NotificationCompat.PRIORITY_MAX) // set priority explicitly (for devices prior Android 8.0)
                            	.setGroup(KalendarDataLanguageSpecific.getAppUri() + ".events")
                            	.setStyle(bts); 
 
                            	// go to the exact alarm settings
                            	Intent intentExactAlarmSettings = new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
                            	
                            	int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                            	// FLAG_IMMUTABLE exists from API 23; inside the S branch this
                            	// check always holds.
                            	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) 
                            	{
                            		pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
                            	}
                            	
                            	// Request code 0 with FLAG_UPDATE_CURRENT means repeated warnings
                            	// reuse one PendingIntent instead of creating new ones.
                            	PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 
                            			0, 
                            			intentExactAlarmSettings, 
                            			pendingFlags);
                            	
                            	builder.setContentIntent(pendingIntent);
                            	
                            	NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); 
                            	// A null tag with the fixed id 2 makes each new warning replace
                            	// the previous one rather than stack.
                            	mNotificationManager.notify(null, 2, builder.build());
                            	
                            } // end if( !alarmManager.canScheduleExactAlarms() ) 
                        } // end if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) 
                	} 
                		
                	break;
                default:
                    // Unknown codes fall through to Handler's default handling.
                    super.handleMessage(msg);
            }
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) 
    {
        // Every bind returns the same binder, so all clients share one handler and one client
        // list.
        return mMessenger.getBinder();
    }
	
	/**
	 * Message what codes; clients must send exactly these values.
	 */
	static final int MSG_REGISTER_CLIENT = 1;
    static final int MSG_UNREGISTER_CLIENT = 2;
    static final int MSG_GET_MAIN_CALENDAR_VALUE = 3;
    static final int MSG_SET_MAIN_CALENDAR_VALUE = 4;
    static final int MSG_SET_UDALOST_NOTIFICATION_LAST_CLICKED_OR_DELETED_VALUE = 5;
    static final int MSG_CREATE_PENDING_INTENTS = 6;
    
    public static final String ACTION_CONNECT_CALENDAR = "sk.obdelio.app.kalendar.action.CONNECT_CALENDAR";
    
    /**
     * Preference key for the main-calendar flag, read with a default of false.
     */
    public static final String IS_MAIN_CALENDAR = "is_main_calendar";
    
    // keys for bundle with data for creating pending intents
    public static final String KEY_EVENT_ID = "eventId";
    public static final String KEY_CAS_UDALOSTI_MIN = "casUdalostiMin";
    public static final String KEY_CAS_MAX = "casMax";
    public static final String KEY_CAS_UPOZORNENIA_MIN = "casUpozorneniaMin";
}
