package screen.recorder.facecam;

import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCompatibility;

/**
 * The host's compatibility switches for an app that targets API 22: a device leaves the switch that
 * makes a screen-capture projection require a callback off below API 34, while Robolectric turns
 * it on whatever the target.
 */
@Implements(value = android.compat.Compatibility.class, isInAndroidSdk = false)
public class TargetSdkCompatibility extends ShadowCompatibility {
    private static final long MEDIA_PROJECTION_REQUIRES_CALLBACK = 269849258L;

    @Implementation
    protected static boolean isChangeEnabled(long changeId) {
        if (changeId == MEDIA_PROJECTION_REQUIRES_CALLBACK) {
            return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
        }
        return ShadowCompatibility.isChangeEnabled(changeId);
    }
}
