/*
 * Shows an AlertDialog over an activity while keeping that activity's system UI visibility. On
 * show, the window is first made not focusable, then shown, and then given the activity's system
 * UI flags before focus is enabled again. String resources are looked up through Helpchatter's
 * context, and dismissal is reported to a listener when one is set.
 */
package com.alvolor.helpchatter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import java.lang.ref.WeakReference;

public class ImmersiveDialog extends AlertDialog implements Dismissible
{
	private DismissListener dismissListener;
	private ShowListener showListener;

	private WeakReference<Activity> activityRef;
	private boolean cancelable = true;

	public ImmersiveDialog(Context context)
	{
		super(context);
		// The context is cast to an Activity, so it must be one. It is held weakly, so the dialog
		// does not keep the activity alive.
		activityRef = new WeakReference<>((Activity)context);
	}

    @NonNull
    private String resolveString(final @StringRes int resId)
    {
        // Before Helpchatter is initialised, every resource string resolves to an empty string.
        if (!Helpchatter.getInstance().isInit())
        {
            return "";
        }

        return Helpchatter.getInstance().getContext().getResources().getString(resId);
    }

	public void setMessageRes(final int resId)
	{
		setMessage(resolveString(resId));
	}

	public void setPositiveButtonRes(final @StringRes int resId,final OnClickListener onClickListener)
	{
		setPositiveButton(resolveString(resId), onClickListener);
	}

	public void setPositiveButton(final String text, final OnClickListener onClickListener) {
		setButton(DialogInterface.BUTTON_POSITIVE, text, onClickListener);
	}

	public void setNegativeButtonRes(final @StringRes int resId,final OnClickListener onClickListener)
	{
		setNegativeButton(resolveString(resId), onClickListener);
	}

	public void setNegativeButton(final String text, final OnClickListener onClickListener) {
		setButton(DialogInterface.BUTTON_NEGATIVE, text, onClickListener);
	}

	@Override
	public void dismiss()
	{
		super.dismiss();

		if (dismissListener != null)
		{
			// Passes the cancelable field, which starts as true.
			dismissListener.onDismissed(this, cancelable);
		}
	}

	@Override
	public void show() {

		Window window = getWindow();
		// Shown not focusable, so the dialog takes no focus from the activity and its system bars
		// stay hidden
		if (window != null && activityRef.get() != null) {
			// The flag has to be set before super.show(), because the window is added to the
			// screen during that call.
			window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}
		super.show();
		// If there is no window or the activity is gone, the dialog stays shown but the show
		// listener is not called.
		if (window == null) {
			return;
		}

		if (activityRef.get() == null) {
			return;
		}

		// Copy the activity's system UI visibility while the window is not focusable
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.getDecorView().setSystemUiVisibility(activityRef.get().getWindow().getDecorView().getSystemUiVisibility());
		// Clearing the flag only after the visibility is copied lets the dialog take input while
		// the copied flags stay in effect.
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		setCancelable(true);
		setCanceledOnTouchOutside(true);

		if (showListener != null) {
			showListener.onShow();
		}
	}

	public interface ShowListener {
		void onShow();
	}
}
