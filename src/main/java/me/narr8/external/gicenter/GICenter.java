/*
 * Links a hosting activity to an FzView in its layout and to the background FzService.
 * Construction finds the view and attaches a logging observer, starts the service with a support
 * id and settings, then binds to it, so fzService is filled in later by the connection callback.
 * The lifecycle methods pass through to the view, and onDestroy unbinds from the service and stops
 * it.
 */
package me.narr8.external.gicenter;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.fzview.FzView;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.FzServiceInterface;

import me.narr8.android.dev.R;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.Log;

class GICenter
{
	public static final String TAG = "NARR8-GICenter";

	private Context context;
	private FzView fzView;

	/**
	 * Null until onServiceConnected runs and again after a disconnect; volatile, so every thread
	 * sees the latest value.
	 */
	private volatile FzServiceInterface fzService;

	private ServiceConnection connection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			Log.d(TAG, "FzService connected");
			fzService = FzServiceInterface.Stub.asInterface(service);
		}

		public void onServiceDisconnected(ComponentName className)
		{
			Log.d(TAG, "FzService disconnected");
			fzService = null;
		}
	};

	/**
	 * The view must be found first, because startService calls its controller; if the layout has
	 * no fzView, an IllegalArgumentException is thrown.
	 */
	protected GICenter(Activity activity)
	{
		Log.d(TAG, "GICenter()");
		context = activity;

		initFzView(activity);
		startService();
		bindService();
	}

	private void initFzView(Activity activity)
	{
		fzView = (FzView) activity.findViewById(R.id.fzView);
		if (fzView == null)
		{
			throw new IllegalArgumentException("fzView is null");
		}
		fzView.addObserver(new GICenterUtils.FzObserverImpl());
	}

	public FzView getFzView()
	{
		return fzView;
	}
	
	public void testShow()
	{
		fzView.getController().showFunzay(Constants.Location.PAGE_EMPTY);
	}

	
	/**
	 * Uses the bound service, so onServiceConnected must have run first; it then restarts the
	 * service with a freshly computed support id and settings.
	 */
	public void resetConnection() 
	{
		Log.d(TAG, "initConnection()");
		try 
		{
			fzService.resetCookies();
		} 
		catch (RemoteException e) 
		{
			Log.e(TAG, "Error: ", e);
		}
		startService();
	}

	private void bindService()
	{
		Log.d(TAG, "init()");
		// BIND_AUTO_CREATE creates the service if it is not already running.
		context.bindService(new Intent(context, FzService.class), connection, Context.BIND_AUTO_CREATE);
	}
	
	private void startService()
	{
		Log.d(TAG, "startService()");
		String supportId = getSupportId();
		Log.d(TAG, String.format("supportId: %s", supportId));

		fzView.getController().setSupportId(supportId);

		Settings setup = new Settings(new GameValuesProviderImpl());
		Intent intent = new Intent(context, FzService.class);
		intent.putExtra("KEY_SETTINGS", setup);

		context.startService(intent);
	}


	/**
	 * True only when the current build target is GP, AMAZON or YA.
	 */
	private boolean isOfferAllowed()
	{
		me.narr8.utils.Constants.Target[] saleAvailable = 
		{ 
				me.narr8.utils.Constants.Target.GP, 
				me.narr8.utils.Constants.Target.AMAZON,
				me.narr8.utils.Constants.Target.YA
		};

		for(me.narr8.utils.Constants.Target it : saleAvailable)
			if(it.isCurrentTarget())
				return true;

		return false;
	}

	/**
	 * Uses the current user's id, and falls back to Constants.ODIN when there is no user or the id
	 * is empty.
	 */
	private String getSupportId() 
	{
		String ret = null;

		if(IGetObjectController.getInstance().getUser() != null)
			ret = IGetObjectController.getInstance().getUser().getId();

		if (TextUtils.isEmpty(ret))
		{
			ret = me.narr8.utils.Constants.ODIN;
		}

		return ret;
	}

	/**
	 * Push permission is recomputed on every resume; notifications are always turned off.
	 */
	protected void onResume()
	{
		Log.d(TAG, "onResume()");
		Log.d(TAG, String.format("setPushesAllowed = %s", isOfferAllowed()));
		Log.d(TAG, String.format("setNotificationsAllowed = %s", false));
		
		fzView.getController().setPushesAllowed(isOfferAllowed());
		fzView.getController().setNotificationsAllowed(false);

		fzView.onResume();
	}

	protected void onPause()
	{
		Log.d(TAG, "onPause()");
		fzView.onPause();
	}

	/**
	 * Unbinds before stopping, so the stop request is not kept alive by this connection.
	 */
	protected void onDestroy()
	{
		Log.d(TAG, "onDestroy()");

		if (connection != null)
		{
			context.unbindService(connection);
		}

		context.stopService(new Intent(context, FzService.class));
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, String.format("onActivityResult(%s, %s, %s)", requestCode, resultCode, data));
		fzView.onActivityResult(requestCode, resultCode, data);
	}

	protected boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Log.d(TAG, String.format("onKeyDown(%s, %s)", keyCode, event));
		return fzView.onKeyDown(keyCode, event);
	}	
}
