package org.peldalin.player;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public final class StreamPlayerActivity$$ExternalSyntheticLambda17 implements Runnable {
    public final AtomicBoolean f$0;
    public final PlaybackConfig f$1;
    public final StreamPlayerActivity f$2;
    public final int f$3;
    public final String f$4;
    public final String f$5;
    public final String f$6;
    public final String f$7;
    public final AtomicBoolean f$8;
    public final String f$9;
    public final CountDownLatch f$10;

    /**
     * Fields are stored in parameter order, and run passes them on in that same order.
     */
    public StreamPlayerActivity$$ExternalSyntheticLambda17(AtomicBoolean atomicBoolean, PlaybackConfig playbackConfig, StreamPlayerActivity streamPlayerActivity, int i, String str, String str2, String str3, String str4, AtomicBoolean atomicBoolean2, String str5, CountDownLatch countDownLatch) {
        this.f$0 = atomicBoolean;
        this.f$1 = playbackConfig;
        this.f$2 = streamPlayerActivity;
        this.f$3 = i;
        this.f$4 = str;
        this.f$5 = str2;
        this.f$6 = str3;
        this.f$7 = str4;
        this.f$8 = atomicBoolean2;
        this.f$9 = str5;
        this.f$10 = countDownLatch;
    }

    @Override
    public final void run() {
        // The argument order must match the parameter order of
        // StreamPlayerActivity._lambda$switchChannel$8 exactly.
        StreamPlayerActivity._lambda$switchChannel$8(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10);
    }
}
