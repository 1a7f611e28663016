// The host's stand-in for what a device gives every app and Robolectric leaves out: the
// "AndroidKeyStore" provider (HostKeyStore) and the media decoders (HostDecoders). Named as the
// application in src/test/resources/robolectric.properties.
package org.peldalin.host;

import android.app.Application;

public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        HostKeyStore.install();
        HostDecoders.install();
    }
}
