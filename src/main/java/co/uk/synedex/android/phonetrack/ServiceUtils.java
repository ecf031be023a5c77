/*
 * Checks whether a service of this app is running. It scans the system's running-service list for
 * an entry in this app's process whose class is the given simple name inside this package.
 */
package co.uk.synedex.android.phonetrack;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ServiceUtils
{
	/**
	 * Only the first 255 running services are examined.
	 */
	private static final int MAX_N_SERVICES = 255;
	
	public static boolean serviceIsActive(String serviceName, Context context)
	{		
		List<ActivityManager.RunningServiceInfo> serviceList = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(MAX_N_SERVICES);

		for (int i=0 ; i < serviceList.size() ; i++)
		{
			ActivityManager.RunningServiceInfo service = serviceList.get(i);

			if (	   service.process.equals("co.uk.synedex.android.phonetrack")
					&& service.service.getClassName().equals("co.uk.synedex.android.phonetrack." + serviceName)) return true;
		}
		
		return false;
	}
}
