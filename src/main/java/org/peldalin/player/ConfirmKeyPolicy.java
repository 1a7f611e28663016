/*
 * Tracks a single press of the confirm key across down, long-press and up events and turns each
 * event into an Action. The context of the first down fixes the action that the release will
 * return. In four contexts, a long press fires once and the later release is consumed. onUp ends
 * the press by calling reset.
 */
package org.peldalin.player;

final class ConfirmKeyPolicy {
    enum Context {
        DEFAULT,
        PASS_THROUGH,
        CHANNELS_AVAILABLE,
        PLAYER_CONTROLLER,
        PLAYER_CONTROL,
        CHANNEL_OVERLAY,
        CHANNEL_BROWSER,
    }

    enum Action {
        PASS_THROUGH,
        CONSUME,
        SHOW_CHANNELS,
        SHOW_PLAYER_CONTROLLER,
        SELECT_CHANNEL,
        OPEN_CONTEXT_MENU,
        ACTIVATE_PLAYER_CONTROL,
    }

    /**
     * The state below lasts for one press, from the first onDown to onUp or reset.
     */
    private boolean keyDown;
    private boolean longPressTriggered;
    private Context downContext = Context.DEFAULT;
    private Action releaseAction = Action.CONSUME;

    Action onDown(Context context, int repeatCount, boolean longPress) {
        // PASS_THROUGH is honored only at the start of a press; later downs in the same press use
        // the stored context.
        if (!keyDown && context == Context.PASS_THROUGH) {
            return Action.PASS_THROUGH;
        }
        // Repeated downs skip this block, so the first down's context stays in force for the whole
        // press.
        if (!keyDown) {
            keyDown = true;
            downContext = context;
            longPressTriggered = false;
            switch (context) {
                case DEFAULT:
                    releaseAction = Action.SHOW_PLAYER_CONTROLLER;
                    break;
                case CHANNELS_AVAILABLE:
                    releaseAction = Action.SHOW_CHANNELS;
                    break;
                case PLAYER_CONTROL:
                    releaseAction = Action.ACTIVATE_PLAYER_CONTROL;
                    break;
                case CHANNEL_OVERLAY:
                case CHANNEL_BROWSER:
                    releaseAction = Action.SELECT_CHANNEL;
                    break;
                // PLAYER_CONTROLLER and PASS_THROUGH release with CONSUME, and like PLAYER_CONTROL
                // they never trigger a long press.
                case PLAYER_CONTROLLER:
                case PASS_THROUGH:
                default:
                    releaseAction = Action.CONSUME;
                    break;
            }
        }
        // In these contexts a long-press or repeated down counts as a long press.
        if (isLongPressContext() && (longPress || repeatCount > 0)) {
            return triggerLongPress();
        }
        return Action.CONSUME;
    }

    Action onLongPress() {
        return keyDown && isLongPressContext() ? triggerLongPress() : Action.CONSUME;
    }

    Action onUp() {
        // An up with no tracked down, such as a press that began in PASS_THROUGH, is passed
        // through.
        if (!keyDown) return Action.PASS_THROUGH;
        Action action = longPressTriggered ? Action.CONSUME : releaseAction;
        reset();
        return action;
    }

    private boolean isLongPressContext() {
        return downContext == Context.DEFAULT
            || downContext == Context.CHANNELS_AVAILABLE
            || downContext == Context.CHANNEL_OVERLAY
            || downContext == Context.CHANNEL_BROWSER;
    }

    private Action triggerLongPress() {
        // A long press acts only once per press; later triggers and the release are consumed.
        if (longPressTriggered) return Action.CONSUME;
        longPressTriggered = true;
        releaseAction = Action.CONSUME;
        return downContext == Context.CHANNEL_BROWSER
            ? Action.OPEN_CONTEXT_MENU
            : Action.SHOW_PLAYER_CONTROLLER;
    }

    void reset() {
        keyDown = false;
        longPressTriggered = false;
        downContext = Context.DEFAULT;
        releaseAction = Action.CONSUME;
    }
}
