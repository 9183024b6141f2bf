package sk.obdelio.app.kalendarpl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;

import sk.obdelio.app.kalendarpl.data.KalendarDataLanguageSpecific;

/**
 * Binds to the messenger services of the CZ, PL and SK calendar apps, this one included, and
 * exchanges main-calendar state and event data with whichever of them are installed and reachable.
 */
public class MessengerServiceConnector
{
	Context context; 
	boolean getMainCalendarInfo ;
	
	volatile Messenger mServiceCZ = null; 
    public volatile boolean mIsBoundCZ;
	volatile Messenger mServicePL = null; 
    public volatile boolean mIsBoundPL;
	volatile Messenger mServiceSK = null; 
    public volatile boolean mIsBoundSK;
	
    /**
     * Null means no reply to message 3 has arrived yet; the second wait loop relies on this to
     * tell "not answered" apart from "answered false".
     */
    volatile Boolean isMainCalendarCZ = null; 
    volatile Boolean isMainCalendarPL = null; 
    volatile Boolean isMainCalendarSK = null; 
    /**
     * Each service gets its own reply messenger, so a reply with what=3 can be attributed to the
     * app that sent it.
     */
    final Messenger mMessengerCZ = new Messenger(new IncomingHandlerCZ());
    final Messenger mMessengerPL = new Messenger(new IncomingHandlerPL());
    final Messenger mMessengerSK = new Messenger(new IncomingHandlerSK());
    
    public MessengerServiceConnector(Context context, boolean getMainCalendarInfo)
    {
    	this.context = context;
    	this.getMainCalendarInfo = getMainCalendarInfo;
    }
	
    private ServiceConnection mConnectionCZ = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			mServiceCZ = new Messenger(service);
			
			try 
			{
				// 1 = register this client, 3 = ask whether this is the main calendar
				Message msg = Message.obtain(null, MessengerService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessengerCZ;
				mServiceCZ.send(msg);
				if(getMainCalendarInfo)
				{
					msg = Message.obtain(null, MessengerService.MSG_GET_MAIN_CALENDAR_VALUE, 0, 0);
					mServiceCZ.send(msg);
				}
			} 
			catch (RemoteException e) 
			{
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) 
		{
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mServiceCZ = null;
		}
	};
	
    private ServiceConnection mConnectionPL = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			mServicePL = new Messenger(service);
			
			try 
			{
				Message msg = Message.obtain(null, MessengerService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessengerPL;
				mServicePL.send(msg);
				if(getMainCalendarInfo)
				{
					msg = Message.obtain(null, MessengerService.MSG_GET_MAIN_CALENDAR_VALUE, 0, 0);
					mServicePL.send(msg);
				}
			} 
			catch (RemoteException e) 
			{
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) 
		{
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mServicePL = null;
		}
	};
	
    private ServiceConnection mConnectionSK = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			mServiceSK = new Messenger(service);
			
			try 
			{
				Message msg = Message.obtain(null, MessengerService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessengerSK;
				mServiceSK.send(msg);
				if(getMainCalendarInfo)
				{
					msg = Message.obtain(null, MessengerService.MSG_GET_MAIN_CALENDAR_VALUE, 0, 0);
					mServiceSK.send(msg);
				}
			} 
			catch (RemoteException e) 
			{
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) 
		{
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mServiceSK = null;
		}
	};
	
	/**
	 * bindService returns false when the target app is not installed or cannot be bound; the
	 * mIsBound flags record this so the wait loops skip that service instead of waiting out the
	 * timeout.
	 */
	public void doBindServices() 
	{
    	Intent intent = new Intent("sk.obdelio.app.kalendar.action.CONNECT_CALENDAR");
    	intent.setComponent(new ComponentName("sk.obdelio.app.kalendarcz", "sk.obdelio.app.kalendarcz.MessengerService"));
    	// BIND_AUTO_CREATE starts the service process if it is not running; the Messenger arrives
    	// later through onServiceConnected, not here.
    	mIsBoundCZ = context.bindService(intent, mConnectionCZ, Context.BIND_AUTO_CREATE);
    	
    	intent = new Intent("sk.obdelio.app.kalendar.action.CONNECT_CALENDAR");
    	intent.setComponent(new ComponentName("sk.obdelio.app.kalendarpl", "sk.obdelio.app.kalendarpl.MessengerService"));
    	mIsBoundPL = context.bindService(intent, mConnectionPL, Context.BIND_AUTO_CREATE);
    	
    	intent = new Intent("sk.obdelio.app.kalendar.action.CONNECT_CALENDAR");
    	intent.setComponent(new ComponentName("sk.obdelio.app.kalendarsk", "sk.obdelio.app.kalendarsk.MessengerService"));
    	mIsBoundSK = context.bindService(intent, mConnectionSK, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Must be called at most once after doBindServices, because every connection is set to null
	 * afterwards and a second call would pass null to unbindService.
	 */
	public void doUnbindServices() 
	{
	    if (mServiceCZ != null) 
	    {
	        try 
	        {
	            // 2 = unregister this client
	            Message msg = Message.obtain(null, MessengerService.MSG_UNREGISTER_CLIENT);
	            msg.replyTo = mMessengerCZ;
	            mServiceCZ.send(msg);
	        } 
	        catch (RemoteException e) 
	        {
	            // there is nothing special we need to do if the service has crashed
	        }
	    }
	    // Unbinding happens even when the service never connected, because a binding request can
	    // still be pending.
	    context.unbindService(mConnectionCZ);
	    mConnectionCZ = null;
	    mServiceCZ = null;
	    
	    if (mServicePL != null) 
	    {
	        try 
	        {
	            Message msg = Message.obtain(null, MessengerService.MSG_UNREGISTER_CLIENT);
	            msg.replyTo = mMessengerPL;
	            mServicePL.send(msg);
	        } 
	        catch (RemoteException e) 
	        {
	            // there is nothing special we need to do if the service has crashed
	        }
	    }
	    context.unbindService(mConnectionPL);
	    mConnectionPL = null;
	    mServicePL = null;
	    
	    if (mServiceSK != null) 
	    {
	        try 
	        {
	            Message msg = Message.obtain(null, MessengerService.MSG_UNREGISTER_CLIENT);
	            msg.replyTo = mMessengerSK;
	            mServiceSK.send(msg);
	        } 
	        catch (RemoteException e) 
	        {
	            // there is nothing special we need to do if the service has crashed
	        }
	    }
	    context.unbindService(mConnectionSK);
	    mConnectionSK = null;
	    mServiceSK = null;
	}
	
	/**
	 * Blocks the calling thread. If called on the main thread, onServiceConnected and the handlers
	 * (which run there) cannot run, and both loops simply time out. Worst case about 10 s in
	 * total: 5 s for connections, then 5 s for answers.
	 */
	public boolean waitForBoundServicesAndMainCalendarInfo()
	{
		long startTime = System.currentTimeMillis();
		boolean allServicesConnected = false;
		while(!allServicesConnected)
		{
			allServicesConnected = true;
			if(mIsBoundSK && mServiceSK == null) allServicesConnected = false;
			if(mIsBoundCZ && mServiceCZ == null) allServicesConnected = false;
			if(mIsBoundPL && mServicePL == null) allServicesConnected = false;
			
			if(allServicesConnected)
				break;
			
			long runtime = System.currentTimeMillis() - startTime;
			if(runtime>5000) //do 5 sekund cakaj aby sa vytvorili objekty mServiceSK, mServicePL a mServiceCZ
				break;
			SystemClock.sleep(50);
		}
		
		//Cakaj aj na ziskanie hlavneho kalendara
		startTime = System.currentTimeMillis();
		allServicesConnected = false;
		while(!allServicesConnected)
		{
			allServicesConnected = true;
			if(mServiceCZ != null && isMainCalendarCZ == null) allServicesConnected = false;
			if(mServicePL != null && isMainCalendarPL == null) allServicesConnected = false;
			if(mServiceSK != null && isMainCalendarSK == null) allServicesConnected = false;
			
			if(allServicesConnected)
				break;
			
			long runtime = System.currentTimeMillis() - startTime;
			if(runtime>5000) //do 5 sekund cakaj na ziskanie informacie ktory z Messageservices je hlavny kalendar
				break;
			SystemClock.sleep(50);
		}
		
		// True when at least one service connected, even if some main-calendar answers never
		// arrived.
		if(mServiceCZ != null||
			mServicePL != null ||
			mServiceSK != null)
			return true;
		else
			return false;
	}
	
	/**
	 * Same as the first loop of waitForBoundServicesAndMainCalendarInfo, but with a 7 s limit and
	 * without waiting for main-calendar answers.
	 */
	public boolean waitForBoundServices()
	{
		long startTime = System.currentTimeMillis();
		boolean allServicesConnected = false;
		while(!allServicesConnected)
		{
			allServicesConnected = true;
			if(mIsBoundSK && mServiceSK == null) allServicesConnected = false;
			if(mIsBoundCZ && mServiceCZ == null) allServicesConnected = false;
			if(mIsBoundPL && mServicePL == null) allServicesConnected = false;
			
			if(allServicesConnected)
				break;
			
			long runtime = System.currentTimeMillis() - startTime;
			if(runtime>7000) //do 7 sekund cakaj aby sa vytvorili objekty mServiceSK, mServicePL a mServiceCZ
				break;
			SystemClock.sleep(50);
		}
		
		if(mServiceCZ != null||
			mServicePL != null ||
			mServiceSK != null)
			return true;
		else
			return false;
	}

	/**
	 * Handler() with no Looper binds to the thread that creates the connector, so that thread
	 * needs a Looper and is where replies get processed.
	 */
	class IncomingHandlerCZ extends Handler 
	{ 
        @Override
        public void handleMessage(Message msg) 
        {
            switch (msg.what) 
            {
                case MessengerService.MSG_GET_MAIN_CALENDAR_VALUE: // main calendar info
                    // Any non-zero arg1 counts as "is main calendar".
                    isMainCalendarCZ = msg.arg1!=0;
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
	
	class IncomingHandlerPL extends Handler 
	{ 
        @Override
        public void handleMessage(Message msg) 
        {
            switch (msg.what) 
            {
                case MessengerService.MSG_GET_MAIN_CALENDAR_VALUE:
                    isMainCalendarPL = msg.arg1!=0;
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
	
	class IncomingHandlerSK extends Handler 
	{ 
        @Override
        public void handleMessage(Message msg) 
        {
            switch (msg.what) 
            {
                case MessengerService.MSG_GET_MAIN_CALENDAR_VALUE:
                    isMainCalendarSK = msg.arg1!=0;
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

	/**
	 * If several apps report true, SK wins over PL and PL over CZ, because later checks overwrite
	 * earlier ones. Returns null when none reports true or no answers arrived.
	 */
	public String getMainCalendar()
	{
		String packageOfMainCalendar = null;
		if(isMainCalendarCZ != null && isMainCalendarCZ)
			packageOfMainCalendar = "sk.obdelio.app.kalendarcz";
		if(isMainCalendarPL != null && isMainCalendarPL)
			packageOfMainCalendar = "sk.obdelio.app.kalendarpl";
		if(isMainCalendarSK != null && isMainCalendarSK)
			packageOfMainCalendar = "sk.obdelio.app.kalendarsk";
		return packageOfMainCalendar;
	}
	
	
	/**
	 * Every connected service gets arg1=1 if it is the named package and 0 otherwise. A null or
	 * unknown package therefore clears the main flag in all of them.
	 */
	public void setMainCalendar(String packageOfMainCalendar)
	{
		if (mServiceCZ != null) 
	    {
	        try 
	        {
	            // 4 = set main calendar
	            Message msg = Message.obtain(null, MessengerService.MSG_SET_MAIN_CALENDAR_VALUE, 
	            								"sk.obdelio.app.kalendarcz".equals(packageOfMainCalendar)?1:0, 0);
	            mServiceCZ.send(msg);
	        } 
	        catch (RemoteException e) 
	        {
	            // there is nothing special we need to do if the service has crashed
	        }
	    }

		if (mServicePL != null) 
	    {
	        try 
	        {
	            Message msg = Message.obtain(null, MessengerService.MSG_SET_MAIN_CALENDAR_VALUE, 
	            								"sk.obdelio.app.kalendarpl".equals(packageOfMainCalendar)?1:0, 0);
	            mServicePL.send(msg);
	        } 
	        catch (RemoteException e) 
	        {
	            // there is nothing special we need to do if the service has crashed
	        }
	    }
		
		if (mServiceSK != null) 
	    {
	        try 
	        {
	            Message msg = Message.obtain(null, MessengerService.MSG_SET_MAIN_CALENDAR_VALUE, 
	            								"sk.obdelio.app.kalendarsk".equals(packageOfMainCalendar)?1:0, 0);
	            mServiceSK.send(msg);
	        } 
	        catch (RemoteException e) 
	        {
	            // there is nothing special we need to do if the service has crashed
	        }
	    }
	}
	
	public void setUdalostNotificationLastClickedOrDeletedForOtherCalendars(long udalostNotificationLastClickedOrDeleted)
	{
        Bundle b = new Bundle(); 
        b.putLong("time", udalostNotificationLastClickedOrDeleted); 
        // 5 = notification last clicked or deleted time
        Message msg = Message.obtain(null, MessengerService.MSG_SET_UDALOST_NOTIFICATION_LAST_CLICKED_OR_DELETED_VALUE, b);
        
        // The app running this code is skipped, so only the other calendars get the time.
        String appUri = KalendarDataLanguageSpecific.getAppUri(); 
		if(!appUri.equals("sk.obdelio.app.kalendarcz"))
		{
			if (mServiceCZ != null) 
		    {
		        try 
		        {
		            mServiceCZ.send(msg);
		        } 
		        catch (RemoteException e) 
		        {
		            // there is nothing special we need to do if the service has crashed
		        }
		    }
		}
		if(!appUri.equals("sk.obdelio.app.kalendarpl"))
		{
			if (mServicePL != null) 
		    {
		        try 
		        {
		        	mServicePL.send(msg);
		        } 
		        catch (RemoteException e) 
		        {
		            // there is nothing special we need to do if the service has crashed
		        }
		    }
		}
		if(!appUri.equals("sk.obdelio.app.kalendarsk"))
		{
			if (mServiceSK != null) 
		    {
		        try 
		        {
		            mServiceSK.send(msg);
		        } 
		        catch (RemoteException e) 
		        {
		            // there is nothing special we need to do if the service has crashed
		        }
		    }
		}
	}
	
	/**
	 * Unlike the notification time, this goes to every connected service, this app's own included.
	 */
	public void createPendingIntents(long udalostID, long casUdalostiMin, long casMax, long casUpozorneniaMin)
	{
        Bundle b = new Bundle(); 
        b.putLong("eventId", udalostID); 
        b.putLong("casUdalostiMin", casUdalostiMin); 
        b.putLong("casMax", casMax); 
        b.putLong("casUpozorneniaMin", casUpozorneniaMin); 
        // 6 = create pending intent for event
        Message msg = Message.obtain(null, MessengerService.MSG_CREATE_PENDING_INTENTS, b);

		if (mServiceCZ != null) 
	    {
	        try 
	        {
	            mServiceCZ.send(msg);
	        } 
	        catch (RemoteException e) 
	        {
	            // there is nothing special we need to do if the service has crashed
	        }
	    }
		if (mServicePL != null) 
	    {
	        try 
	        {
	            mServicePL.send(msg);
	        } 
	        catch (RemoteException e) 
	        {
	            // there is nothing special we need to do if the service has crashed
	        }
	    }
		if (mServiceSK != null) 
	    {
	        try 
	        {
	            mServiceSK.send(msg);
	        } 
	        catch (RemoteException e) 
	        {
	            // there is nothing special we need to do if the service has crashed
	        }
	    }
	}
}
