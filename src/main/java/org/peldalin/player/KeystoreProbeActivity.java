/*
 * A launcher activity that runs one Keystore probe for the "mode" extra, saves a single result
 * line to the app files directory, and finishes at once without showing anything.
 */
package org.peldalin.player;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Entry point for the Keystore probe diagnostics. */
public final class KeystoreProbeActivity extends Activity {
    private static final String TAG = "E2KodiKeystoreProbe";
    private static final String EXTRA_MODE = "mode";
    private static final String RESULT_FILE = "keystore-probe-result.txt";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String result;
        try {
            String mode = getIntent().getStringExtra(EXTRA_MODE);
            result = KeystoreProbe.run(mode, getFilesDir());
        } catch (Throwable error) {
            result = "probe=failed type=" + error.getClass().getSimpleName()
                    + " message=" + KeystoreProbe.safeMessage(error);
        }
        try {
            writeResult(result);
        } catch (IOException error) {
            Log.e(TAG, "Unable to write Keystore probe result", error);
        }
        finish();
    }

    /**
     * Writes to a ".tmp" sibling, syncs it, then renames it over the result file, so readers never
     * see a half-written line; a failed rename becomes an IOException that onCreate logs.
     */
    private void writeResult(String result) throws IOException {
        File file = new File(getFilesDir(), RESULT_FILE);
        File temporary = new File(getFilesDir(), RESULT_FILE + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(result.getBytes(StandardCharsets.UTF_8));
            output.write('\n');
            output.getFD().sync();
        }
        if (!temporary.renameTo(file)) {
            throw new IOException("unable to publish probe result");
        }
    }
}
