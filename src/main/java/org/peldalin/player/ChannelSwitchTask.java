/*
 * Stores one channel switch's arguments in final fields and, when run, passes all of them
 * unchanged to StreamPlayerActivity.runSwitch, so the switch can be queued wherever a Runnable is
 * accepted.
 */
package org.peldalin.player;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ChannelSwitchTask implements Runnable {
    /**
     * abandoned, accepted and done are object references, so whoever built the task and runSwitch
     * share the same two flags and the same latch.
     */
    public final AtomicBoolean abandoned;
    public final PlaybackConfig switchConfig;
    public final StreamPlayerActivity player;
    public final int targetChannelId;
    public final String title;
    public final String logoUrl;
    public final String playbackUrl;
    public final String menuJson;
    public final AtomicBoolean accepted;
    public final String currentChannelKey;
    public final CountDownLatch done;

    /**
     * The switch that StreamPlayerActivity.switchChannel posts to the UI thread.
     */
    public ChannelSwitchTask(AtomicBoolean abandoned, PlaybackConfig switchConfig, StreamPlayerActivity player, int targetChannelId, String title, String logoUrl, String playbackUrl, String menuJson, AtomicBoolean accepted, String currentChannelKey, CountDownLatch done) {
        this.abandoned = abandoned;
        this.switchConfig = switchConfig;
        this.player = player;
        this.targetChannelId = targetChannelId;
        this.title = title;
        this.logoUrl = logoUrl;
        this.playbackUrl = playbackUrl;
        this.menuJson = menuJson;
        this.accepted = accepted;
        this.currentChannelKey = currentChannelKey;
        this.done = done;
    }

    @Override
    public final void run() {
        // The order must match runSwitch's parameters; several neighbouring ones are both String,
        // so swapping them would still compile.
        StreamPlayerActivity.runSwitch(this.abandoned, this.switchConfig, this.player, this.targetChannelId, this.title, this.logoUrl, this.playbackUrl, this.menuJson, this.accepted, this.currentChannelKey, this.done);
    }
}
