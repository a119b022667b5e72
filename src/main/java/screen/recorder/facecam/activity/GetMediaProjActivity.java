/*
 * Transparent activity that asks the user for screen capture consent, then passes the resulting
 * MediaProjection to ServiceRecord and ServiceScreenShot through their static setters. It then
 * starts the service action named by the "VALUE" extra. A shared-preferences flag lets only the
 * first launch raise the consent prompt. Later launches forward to MainActivity. On devices below
 * Lollipop it closes at once, and on destroy it broadcasts a toggle-button intent.
 */
package screen.recorder.facecam.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;

import screen.recorder.facecam.R;
import screen.recorder.facecam.services.ServiceRecord;
import screen.recorder.facecam.services.ServiceScreenShot;
import screen.recorder.facecam.utils.SharedPreferences;

public class GetMediaProjActivity extends Activity {
    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    /**
     * Ties the consent screen's result back to this request in onActivityResult.
     */
    private static final int RECORD_REQUEST_CODE = 111;
    /**
     * Copied from the launching intent; selects which service action starts after consent.
     */
    private String extra;


    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transparent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            SharedPreferences.initSharedPreferences(this);
            // The flag lets the consent request start only once. Once it is set, later launches
            // open MainActivity instead. Recreated, e.g. by a rotation, while the consent screen is
            // open, the activity only waits for its result.
            if (savedInstanceState != null) {
                // Field values do not survive recreation, so the extra and the projection manager
                // are read again here; onActivityResult needs both.
                extra = getIntent().getStringExtra("VALUE");
                projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            } else if(!SharedPreferences.isGeted()) {
                SharedPreferences.setGeted(true);

                Intent intent = getIntent();
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    extra = extras.getString("VALUE");
                }

                projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
                if (projectionManager != null) {
                    // Opens the system consent dialog; its answer arrives in onActivityResult
                    // under RECORD_REQUEST_CODE.
                    Intent captureIntent = projectionManager.createScreenCaptureIntent();
                    try {
                        startActivityForResult(captureIntent, RECORD_REQUEST_CODE);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }else {
                Intent i = new Intent(this,MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(i);
            }
        }else {
            onBackPressed();
            finish();
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A refusal or any other request code is ignored, and the activity stays open.
        if (requestCode == RECORD_REQUEST_CODE && resultCode == RESULT_OK) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaProjection = projectionManager.getMediaProjection(resultCode, data);
                // Both services receive the same projection instance, so recording and screenshots
                // share one consent.
                ServiceRecord.setMediaProject(mediaProjection);
                ServiceScreenShot.setMediaProject(mediaProjection);
                if (extra != null && !extra.isEmpty()) {
                    // "RECORD" maps to START_RECORD, "RECORD_WITHOUT" to START_RECORD_WITHOUT, and
                    // "SCREEN" to START_SCREEN; an unknown value starts nothing but still closes
                    // the activity.
                    switch (extra){
                        case "RECORD":
                            Intent recordIntent = new Intent(this,ServiceRecord.class);
                            recordIntent.setAction("START_RECORD");
                            startService(recordIntent);
                            break;
                        case "RECORD_WITHOUT":
                            Intent recordWithoutIntent = new Intent(this,ServiceRecord.class);
                            recordWithoutIntent.setAction("START_RECORD_WITHOUT");
                            startService(recordWithoutIntent);
                            break;
                        case "SCREEN":
                            Intent screenIntent = new Intent(this,ServiceScreenShot.class);
                            screenIntent.setAction("START_SCREEN");
                            startService(screenIntent);
                            break;
                    }
                    // Only reached with a non-empty extra; otherwise the activity stays until
                    // onResume closes it.
                    onBackPressed();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After consent has been granted, returning to this activity closes it straight away.
        if (mediaProjection != null) {
            super.onBackPressed();


        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setIntent(null);
        // Sent on every destroy, whether or not consent was granted.
        sendBroadcast(new Intent("screen.record.TOGGLE_BUTTON"));

    }

    @Override
    protected void onStop() {
        super.onStop();
        setIntent(null);
    }
}
