/*
 * Shows a full-screen overlay with a screenshot of the current screen and buttons to send it into
 * the conversation or to close it. The static fields are shared by every instance: show captures
 * the screenshot and records the pending instance, onCreate sets created, and onDetach clears
 * both, which allows the next popup. Sending hands the screenshot to MessageManager, opens the
 * conversation and then removes the overlay.
 */
package com.alvolor.helpchatter;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;


public class ShakePopupFragment extends Fragment
{
    /**
     * Set by show before the add transaction runs and cleared in onDetach.
     */
    private static ShakePopupFragment instance;
    public static boolean created;
    /**
     * Kept after the popup closes; the next show replaces it.
     */
    public static Bitmap screenshot;

    /**
     * Shared by the background and the cancel button, so both close the popup.
     */
    View.OnClickListener closeClickListener = this::onCloseClicked;

    public ShakePopupFragment()
    {

    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        created = true;
    }

    private void removeSelf()
    {
        // Removes the instance recorded by show when one exists, and this fragment otherwise.
        final ShakePopupFragment fragment = ShakePopupFragment.instance == null ? this : ShakePopupFragment.instance;

        // commitAllowingStateLoss lets the removal go ahead even after the activity has saved its
        // state.
        this.getActivity().getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_helpchatter_shake_popup, container, false);

        View viewBackground = view.findViewById(R.id.view_background);
        View viewShakePopup = view.findViewById(R.id.view_shake_popup);
        ImageView imageViewShakePopup = view.findViewById(R.id.image_view_shake_popup);
        Button buttonSendImage = view.findViewById(R.id.button_send_image);
        Button buttonCancel = view.findViewById(R.id.button_cancel);

        if (screenshot != null) imageViewShakePopup.setImageBitmap(screenshot);

        viewBackground.setOnClickListener(closeClickListener);
        // The empty handler makes the popup itself clickable, so taps inside it do not fall
        // through to the background's close listener.
        viewShakePopup.setOnClickListener(ShakePopupFragment::onPopupClicked);
        buttonSendImage.setOnClickListener(this::onSendClicked);
        buttonCancel.setOnClickListener(closeClickListener);

        return view;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        ShakePopupFragment.created = false;
        ShakePopupFragment.instance = null;
    }

    public static void show(Activity activity)
    {
        // Only one popup while one is attached or its add is still pending.
        if (ShakePopupFragment.created || ShakePopupFragment.instance != null) return;

        View view = activity.getWindow().getDecorView();
        if (view == null)
        {
            Log.e("Helpchatter", "Helpchatter can't get current view");
            return;
        }

        int orientation = activity.getResources().getConfiguration().orientation;
        ShakePopupFragment.screenshot = MessageManager.getInstance().captureView(activity, view, orientation);
        // Without a screenshot, no popup is added and instance stays null, so a later shake can
        // try again.
        if (ShakePopupFragment.screenshot == null)
        {
            Log.w("Helpchatter", "Helpchatter capture screen failed");
            return;
        }

        ShakePopupFragment.instance = new ShakePopupFragment();

        // add puts the popup over the screen's own content, which stays for when it closes.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, instance, "hcShakePopup").commitAllowingStateLoss();
    }

    private void onCloseClicked(View view)
    {
        removeSelf();
    }

    private static void onPopupClicked(View view)
    {

    }

    private void onSendClicked(View view)
    {
        // The image is handed over before the conversation opens, so it is already set when the
        // conversation starts.
        MessageManager.getInstance().setShakePopupImage(ShakePopupFragment.screenshot);
        Helpchatter.openConversation();
        removeSelf();
    }
}
