package org.peldalin.player;

/**
 * Pure decisions for physical Back handling.
 */
final class BackNavigationPolicy {
  /** Main-UI two-press exit window. */
  static final long MAIN_EXIT_WINDOW_MS = 2500L;

  private BackNavigationPolicy() {}

  /** Resolves player Back without crossing any Activity or service boundary. */
  static Action resolvePlayer(
      boolean leaveInProgress, boolean hasOverlay, boolean closeOnBack) {
    // A leave already under way finishes the player even if an overlay is open.
    if (leaveInProgress) {
      return Action.FINISH_PLAYER;
    }
    if (hasOverlay) {
      return Action.CLOSE_TOP_LAYER;
    }
    // An overlay wins, then either Back closes the Activity
    // or the event is consumed while playback remains in its Activity.
    return closeOnBack ? Action.FINISH_PLAYER : Action.NONE;
  }

  /** Resolves main-UI Back. */
  static Decision resolveMain(
      boolean overlayOpen,
      boolean playerOpening,
      long nowElapsedRealtimeMs,
      long exitArmedUntilMs) {
    if (overlayOpen) {
      return new Decision(Action.CLOSE_TOP_LAYER, 0L);
    }
    // While the player is opening, Back finishes it instead of arming the UI exit.
    if (playerOpening) {
      return new Decision(Action.FINISH_PLAYER, 0L);
    }
    // 0 means not armed. The bound is inclusive: armed at 10,000 gives 12,500, so a press at
    // 12,500 exits and one at 12,501 re-arms.
    if (exitArmedUntilMs > 0L && nowElapsedRealtimeMs <= exitArmedUntilMs) {
      return new Decision(Action.FINISH_UI, 0L);
    }
    return new Decision(
        Action.ARM_UI_EXIT,
        nowElapsedRealtimeMs + MAIN_EXIT_WINDOW_MS);
  }

  enum Action {
    CLOSE_TOP_LAYER,
    FINISH_PLAYER,
    ARM_UI_EXIT,
    FINISH_UI,
    NONE
  }

  static final class Decision {
    final Action action;

    /**
     * 0 whenever no exit window is armed.
     */
    final long armedUntilMs;

    Decision(Action action, long armedUntilMs) {
      this.action = action;
      this.armedUntilMs = armedUntilMs;
    }
  }
}
