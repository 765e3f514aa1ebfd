package app.device;

import android.app.Activity;

/**
 * Loads the native library kingid_authen for the screen that builds it.
 */
public class SdkInitializer {

    public SdkInitializer(Activity activity) {
        System.loadLibrary("kingid_authen");
    }
}
