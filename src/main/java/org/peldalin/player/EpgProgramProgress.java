package org.peldalin.player;

/** Progress of the current moment through a programme window. */
final class EpgProgramProgress {
    private EpgProgramProgress() {}

    /** Return {@code -1} when the programme window is empty or inverted. */
    static float fraction(long programStart, long programStop, long currentTimeUtc) {
        // The result is clamped to 0..1 for a valid window. For example, start 1000, stop 4600 and
        // now 1900 give 900/3600 = 0.25.
        if (programStop <= programStart) return -1f;
        if (currentTimeUtc <= programStart) return 0f;
        if (currentTimeUtc >= programStop) return 1f;
        // The difference is computed in double before the cast to float.
        double duration = programStop - programStart;
        return (float) ((currentTimeUtc - programStart) / duration);
    }
}
