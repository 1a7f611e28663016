/*
 * Runs without UI, in one of two modes chosen by the "mode" intent extra. With "invalid-config" it
 * launches StreamPlayerActivity with a fixed test URL and empty-object configuration. Otherwise it
 * writes a line reporting whether the framework supports the ClearKey and Widevine crypto schemes
 * to drm-probe-result.txt in the app files directory. The write goes through a temporary file that
 * is renamed into place, so the result name only ever points at a complete file.
 */
package org.peldalin.player;

import android.app.Activity;
import android.os.Bundle;

import androidx.media3.common.C;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** Hidden route for DRM capability checks and the invalid-config player launch. */
public final class DrmProbeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ("invalid-config".equals(getIntent().getStringExtra("mode"))) {
            StreamPlayerActivity.launch(this, "https://example.test/invalid.mpd", "{}",
                15_000, 50_000, 2_500, 5_000, -1, true, "", "", "", "", "");
            finish();
            return;
        }
        String state = "clearkey=" + FrameworkMediaDrm.isCryptoSchemeSupported(C.CLEARKEY_UUID)
            + " widevine=" + FrameworkMediaDrm.isCryptoSchemeSupported(C.WIDEVINE_UUID);
        File result = new File(getFilesDir(), "drm-probe-result.txt");
        File temporaryResult = new File(getFilesDir(), "drm-probe-result.txt.tmp");
        try (FileOutputStream output = new FileOutputStream(temporaryResult)) {
            output.write(state.getBytes(StandardCharsets.US_ASCII));
            output.write('\n');
            // The data is synced to disk before the rename, so the final name never refers to a
            // partly written file.
            output.getFD().sync();
            if (!temporaryResult.renameTo(result)) throw new IllegalStateException("E_PROBE");
        } catch (Throwable ignored) {
            // Any failure, including the IllegalStateException thrown when the rename fails,
            // deletes the temporary file; the activity then finishes as normal.
            temporaryResult.delete();
        }
        finish();
    }
}
