/*
 * Shows a rate prompt that cannot be cancelled, on a white rounded background, with three buttons
 * that each close it. Rate opens the app's store page through a market link and catches the case
 * where no app handles it. Later only dismisses. No records in SharedPreferences that the prompt
 * is not to be shown again. Preferences are initialised while the view is built, before any button
 * can use them.
 */
package screen.recorder.facecam.dialogs;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import screen.recorder.facecam.R;
import screen.recorder.facecam.utils.SharedPreferences;

public class RateDialog {

    /**
     * Static; the button handlers read it when clicked to dismiss the dialog.
     */
    private static AlertDialog alert;

    @SuppressLint("PrivateResource")
    public static void showDialog(Context context) {
        alert = new AlertDialog.Builder(context, R.style.Base_Theme_AppCompat_Dialog_Alert)
            .setView(getView(context))
            .create();
        // Replaces the window background with a white shape whose corners have a 25-pixel radius.
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(25f);
        alert.getWindow().setBackgroundDrawable(background);
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    private static View getView(Context context) {
        @SuppressLint("InflateParams")
        final View rateUsView = View.inflate(context, R.layout.rate_us_dialog, null);
        // Initialises preferences here, so setRateDialogNoShow has them ready by the time No is
        // tapped.
        SharedPreferences.initSharedPreferences(context);

        TextView buttonRate = rateUsView.findViewById(R.id.button_rate);
        buttonRate.setOnClickListener(v -> {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=screen.recorder.facecam")).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } catch (ActivityNotFoundException e) {
                // No app store on the device handles the link.
                e.printStackTrace();
            }
            alert.dismiss();
        });

        TextView buttonRemindLater = rateUsView.findViewById(R.id.button_later);
        buttonRemindLater.setOnClickListener(v -> alert.dismiss());

        TextView buttonNo = rateUsView.findViewById(R.id.button_no);
        buttonNo.setOnClickListener(v -> {
            SharedPreferences.setRateDialogNoShow();
            alert.dismiss();
        });
        return rateUsView;
    }
}
