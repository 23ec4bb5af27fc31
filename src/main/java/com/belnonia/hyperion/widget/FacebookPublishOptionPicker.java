/*
 * Shows a modal dialog offering three publish choices inflated from a layout, plus a neutral
 * button that opens an explanation, and reports the chosen option or a cancellation to the
 * caller's listener. showDialog() builds the picker view, wraps the caller's listener in one that
 * dismisses the dialog first, and stores that wrapper in the picker before showing the dialog.
 * Each option click in the picker sends its fixed FacebookPublishOption through that wrapper.
 */
package com.belnonia.hyperion.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;

import com.belnonia.hyperion.R;
import com.belnonia.hyperion.publishers.FacebookPublishOption;

public class FacebookPublishOptionPicker extends FrameLayout
{
    /**
     * Assigned by showDialog() after the constructor has wired the clicks; the handlers read it at
     * click time, so it must be set before the dialog is shown.
     */
    private FacebookPublishOptionPickerListener mListener;

    /**
     * Private so pickers are only built by showDialog(), which supplies the listener.
     */
    private FacebookPublishOptionPicker(Context context)
    {
        super(context);

        inflate(context, R.layout.facebook_publish_option_picker, this);

        findViewById(R.id.option_imgur_auth).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.onSelected(FacebookPublishOption.ImgurAuthenticated);
            }
        });

        findViewById(R.id.option_imgur_anon).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.onSelected(FacebookPublishOption.ImgurAnonymous);
            }
        });

        findViewById(R.id.option_video).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.onSelected(FacebookPublishOption.Mp4Video);
            }
        });
    }

    public static void showDialog(@NonNull final Context context, @NonNull final FacebookPublishOptionPickerListener listener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        // A back press cancels the dialog; this reports it straight to the caller rather than
        // through the wrapper, because the dialog is already closing.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                listener.onCancelled();
            }
        });

        // The neutral button shows an explanation; its click listener is replaced once the dialog is shown
        // so that pressing it doesn't dismiss the dialog.
        builder.setNeutralButton(R.string.why_facebook_publish_option_title, null);

        builder.setTitle(R.string.facebook_publish_option_title);

        final FacebookPublishOptionPicker picker = new FacebookPublishOptionPicker(context);
        builder.setView(picker);

        final AlertDialog dialog = builder.create();
        // With outside touches ignored and the neutral button not dismissing, the dialog ends only
        // through the back key or an option click.
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The explanation opens as a separate dialog on top, and the picker stays
                        // open beneath it.
                        new AlertDialog.Builder(context)
                                .setMessage(R.string.why_facebook_publish_option)
                                .setTitle(R.string.why_facebook_publish_option_title)
                                .setIcon(android.R.drawable.ic_menu_help)
                                .setCancelable(true)
                                .setNegativeButton(android.R.string.ok, null)
                                .show();
                    }
                });
            }
        });

        // The wrapper dismisses before notifying, so the caller's callback always runs with the
        // picker dialog already closed.
        picker.mListener = new FacebookPublishOptionPickerListener()
        {
            @Override
            public void onSelected(@NonNull FacebookPublishOption option)
            {
                dialog.dismiss();
                listener.onSelected(option);
            }

            @Override
            public void onCancelled()
            {
                dialog.dismiss();
                listener.onCancelled();
            }
        };

        dialog.show();
    }

    public interface FacebookPublishOptionPickerListener
    {
        void onSelected(@NonNull FacebookPublishOption option);

        void onCancelled();
    }
}
