/*
 * Checks and requests the WRITE_EXTERNAL_STORAGE permission and shows the related dialogs. A
 * request shows the system prompt the first time, tracked by a stored UserDefaults flag, or when
 * the system says a rationale is due. Otherwise it shows a dialog that leads to the app's settings
 * screen. A separate dialog reports that no storage is available.
 */
package com.alvolor.helpchatter;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alvolor.sharedlibs.core.UserDefaults;

public class StoragePermissionHelper
{
	private final static String WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	public static boolean hasStoragePermission(final Context context)
	{
		return ContextCompat.checkSelfPermission(context, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	public static void requestStoragePermission(final Activity activity)
	{
		if (ContextCompat.checkSelfPermission(activity, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The stored flag defaults to true, so the first request always reaches the system
			// prompt. After that, when the system no longer asks for a rationale, for example
			// after the user chose not to be asked again, the settings dialog is used instead.
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity,WRITE_EXTERNAL_STORAGE) ||
					UserDefaults.getBoolean("HelpchatterStoragePermissionFirstAsk", true))
			{
				requestPermission(activity);
				// Cleared right after the first request, so later denials take the rationale check
				// path.
				UserDefaults.putBoolean("HelpchatterStoragePermissionFirstAsk", false);
				UserDefaults.synchronize();
			}
			else
			{
				final ImmersiveDialog dialog = new ImmersiveDialog(activity);
				dialog.setTitle(R.string.permission_notification_title);
				dialog.setMessageRes(R.string.permission_notification_message);
				dialog.setPositiveButtonRes(R.string.permission_notification_button_accept, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog1, int which)
					{
						openAppSettings(activity);
						dialog.dismiss();
					}
				});
				// A null listener makes the cancel button just close the dialog.
				dialog.setNegativeButtonRes(R.string.permission_notification_button_cancel, null);
				dialog.show();
			}
		}
	}

	private static void requestPermission(final Activity activity)
	{
		// The request code is passed back to the activity's permission result callback.
		ActivityCompat.requestPermissions(activity,new String[]{WRITE_EXTERNAL_STORAGE},0x70);
	}

	private static void openAppSettings(final Context context)
	{
		// A null context opens nothing.
		if (context == null) return;

		try
		{
			// Try to open up app settings
			final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.parse("package:" + context.getPackageName()));
			context.startActivity(intent);
		}
		// If not work, open application settings page
		catch (final ActivityNotFoundException e)
		{
			// Used when no activity handles the per-app details screen, so the user lands on the
			// general list of apps instead.
			context.startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
		}
	}

	public static void showNoStorageDialog()
	{
		// Uses Helpchatter's stored context, which ImmersiveDialog casts to an Activity.
		final Context context = Helpchatter.getInstance().getContext();
		final ImmersiveDialog dialog = new ImmersiveDialog(context);
		dialog.setTitle(R.string.hc_error_text);
		dialog.setMessageRes(R.string.hc_activity_no_storage_available);
		// The empty cancel listener leaves cancellation with no further action.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {}
		});
		// The positive button reuses the title string, and pressing it only dismisses the dialog.
		dialog.setPositiveButtonRes(R.string.hc_error_text, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog0, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
