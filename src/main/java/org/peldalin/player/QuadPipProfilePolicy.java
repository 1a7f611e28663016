/*
 * Pure helpers over four slots: moving to the next occupied slot in either direction, and picking
 * lower-profile video and full volume per slot from the audio slot.
 */
package org.peldalin.player;

final class QuadPipProfilePolicy {
    private QuadPipProfilePolicy() {}

    static int nextOccupied(int last, int dir, boolean[] occupied) {
        if (occupied == null || occupied.length != 4
                || (dir != -1 && dir != 1)) {
            return -1;
        }
        // With no valid last slot, the search starts just outside the array, so direction 1 first
        // checks slot 0 and direction -1 first checks slot 3.
        int start = last >= 0 && last < occupied.length ? last
                : (dir > 0 ? occupied.length - 1 : 0);
        for (int step = 1; step <= occupied.length; step++) {
            // Adding twice the length keeps the sum non-negative before modulo; for example start
            // 0, direction -1, step 1 gives (0 - 1 + 8) % 4 = 3. Step 4 returns to the start slot,
            // so it is found when it is the only occupied one.
            int index = (start + (dir * step) + (occupied.length * 2)) % occupied.length;
            if (occupied[index]) return index;
        }
        return -1;
    }

    static boolean useLowerProfile(int slot, int audioSlot) {
        return slot != audioSlot;
    }

    /**
     * Only a ready, unsuppressed audio slot is audible.
     */
    static float volume(int slot, int audioSlot, boolean ready, boolean suppressed) {
        return !suppressed && ready && slot == audioSlot ? 1f : 0f;
    }
}
