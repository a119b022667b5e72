/*
 * Shows a modal prompt whose view has an update button, which opens a fixed web address with
 * ACTION_VIEW, and a no button; both close the prompt. The built dialog is kept in a static field
 * so that the click handlers made in getView can dismiss it. That field is assigned only after
 * getView returns, which is before any click can happen.
 */
package screen.recorder.facecam.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import screen.recorder.facecam.R;

public class UpdateDialog {

    private static AlertDialog alert;

    @SuppressLint("PrivateResource")
    public static void showDialog(Context mContext) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext,
                R.style.Base_Theme_AppCompat_Dialog_Alert);

        builder.setView(getView(mContext));

        alert = builder.create();

        // A white background with rounded corners replaces the window's default one;
        // GradientDrawable takes the radius of 25 in pixels.
        GradientDrawable shape = new GradientDrawable();

        shape.setColor(Color.WHITE);
        shape.setCornerRadius(25);


        alert.getWindow().setBackgroundDrawable(shape);

        // Neither back nor a tap outside closes the prompt, so one of the two buttons must be
        // pressed.
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.show();

    }

    private static View getView(Context mContext) {
        View rootView = View.inflate(mContext, R.layout.update_dialog, null);

        TextView buttonUpdate = rootView.findViewById(R.id.button_update);
        buttonUpdate.setOnClickListener(v -> {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://redirect.appmetrica.yandex.com/serve/TRACKING_ID")));
                    alert.dismiss();
                }
        );

        TextView buttonNo = rootView.findViewById(R.id.button_no);
        buttonNo.setOnClickListener(v -> alert.dismiss());

        return rootView;
    }


}
