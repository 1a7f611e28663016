package org.peldalin.player;

import java.io.IOException;

/** Enigma2 tuner response stayed too short after the retry. */
final class TunerResponseException extends IOException {
    /**
     * Byte count of the second short response, also shown in the message.
     */
    final int responseLength;

    TunerResponseException(int responseLength) {
        super("Enigma2 tuner response too short: " + responseLength + " bytes");
        this.responseLength = responseLength;
    }
}
