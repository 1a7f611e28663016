/*
 * Shows a stack of menu screens inside one AlertDialog list, swapping the adapter as the user
 * moves in and out of levels. An item either runs an action and then closes the menu or goes back
 * a level, or calls a provider that builds a child screen on demand and pushes it onto the screens
 * deque. Back or Escape pops a level, and at the root it closes the dialog. snapshot and
 * restoreState save and rebuild the path of selected rows, calling the providers again so restored
 * screens show current data.
 */
package org.peldalin.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Compact peldalin-native menu with fixed success/back/cancel semantics.
 */
final class TvContextMenu {
    /** Maximum number of menu levels kept in a saved state. */
    static final int MAX_SAVED_DEPTH = 8;

    /** Restorable visual state; callbacks are recreated from providers. */
    static final class State {
        /**
         * One selected row per level, root first. A null array becomes empty, and a longer array
         * is cut to MAX_SAVED_DEPTH.
         */
        final int[] selectedIndices;

        State(int[] selectedIndices) {
            this.selectedIndices = selectedIndices == null ? new int[0]
                    : Arrays.copyOf(selectedIndices, Math.min(selectedIndices.length, MAX_SAVED_DEPTH));
        }
    }

    interface Action { void run(); }
    interface LabelProvider { String value(); }
    /** Returns null when live state no longer has any usable choice. */
    interface ScreenProvider { Screen create(); }

    enum ItemType { ACTION, VALUE, SUBMENU }

    /**
     * The factory methods fix which fields are set. An ACTION has an action and no child, VALUE
     * and SUBMENU have a child, and only action() closes the menu after running.
     */
    static final class Item {
        final ItemType type;
        final String label;
        final LabelProvider value;
        final Action action;
        final ScreenProvider child;
        final boolean dismissAfterAction;

        private Item(ItemType type, String label, LabelProvider value,
                Action action, ScreenProvider child, boolean dismissAfterAction) {
            this.type = type;
            this.label = label;
            this.value = value;
            this.action = action;
            this.child = child;
            this.dismissAfterAction = dismissAfterAction;
        }

        static Item action(String label, Action action) {
            return new Item(ItemType.ACTION, label, null, action, null, true);
        }

        /** Runs the action and returns to the previous screen instead of closing the menu. */
        static Item selection(String label, Action action) {
            return new Item(ItemType.ACTION, label, null, action, null, false);
        }

        static Item value(String label, LabelProvider value, ScreenProvider child) {
            return new Item(ItemType.VALUE, label, value, null, child, false);
        }

        static Item submenu(String label, ScreenProvider child) {
            return new Item(ItemType.SUBMENU, label, null, null, child, false);
        }

        /**
         * Calls the value provider each time, so a VALUE row shows the current setting whenever
         * its screen's adapter is rebuilt.
         */
        String displayLabel() {
            return type == ItemType.VALUE
                    ? label + ": " + value.value()
                    : label;
        }
    }

    /**
     * selectedIndex is mutable so the row chosen last gets focus again when the user returns to
     * this screen.
     */
    static final class Screen {
        final String title;
        final List<Item> items;
        int selectedIndex;

        Screen(String title, int selectedIndex, Item... items) {
            this.title = title;
            this.items = Collections.unmodifiableList(Arrays.asList(items));
            // Clamps into the item range: 5 with three items gives 2, -1 gives 0, and an empty
            // screen gives 0.
            this.selectedIndex = Math.max(0,
                    Math.min(selectedIndex, Math.max(0, items.length - 1)));
        }
    }

    private final Activity activity;
    private final AlertDialog dialog;
    private final ArrayDeque<Screen> screens = new ArrayDeque<>();
    private Screen current;
    private ListView list;

    /**
     * restoreState runs before the dialog is built, so the title and first adapter belong to the
     * deepest restored screen. The ListView exists only after show, so the click listener and
     * focus are set up in the show listener.
     */
    private TvContextMenu(Activity activity, Screen root, State state) {
        this.activity = activity;
        current = root;
        screens.push(root);
        restoreState(state);
        dialog = new AlertDialog.Builder(activity)
                .setTitle(current.title)
                .setAdapter(adapter(current), null)
                .create();
        dialog.setOnKeyListener(this::onKey);
        dialog.setOnShowListener(shown -> {
            list = dialog.getListView();
            list.setOnItemClickListener((parent, view, position, id) -> activate(position));
            focusSelection();
        });
    }

    static TvContextMenu show(Activity activity, Screen root) {
        return show(activity, root, null);
    }

    /**
     * Builds and shows the dialog at once. The returned menu is what snapshot, isShowing and
     * dismiss are called on.
     */
    static TvContextMenu show(Activity activity, Screen root, State state) {
        TvContextMenu menu = new TvContextMenu(activity, root, state);
        menu.dialog.show();
        return menu;
    }

    /** Captures the selected indices of the open screens, at most MAX_SAVED_DEPTH levels. */
    State snapshot() {
        // ArrayDeque.push adds at the head, so the array lists the current screen first. The loop
        // reads it from the end, so index 0 is the root as restoreState expects and the
        // MAX_SAVED_DEPTH screens nearest the root are kept.
        Screen[] snapshot = screens.toArray(new Screen[0]);
        int depth = Math.min(snapshot.length, MAX_SAVED_DEPTH);
        int[] indices = new int[depth];
        // Example: root, then A, then B gives the array [B, A, root] and the indices [root, A, B].
        for (int i = 0; i < depth; ++i)
            indices[i] = snapshot[snapshot.length - i - 1].selectedIndex;
        return new State(indices);
    }

    boolean isShowing() { return dialog.isShowing(); }

    void dismiss() { dialog.dismiss(); }

    private boolean onKey(DialogInterface ignored, int keyCode, KeyEvent event) {
        // Every key press, including keys the list handles itself, counts as user activity.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
            UiInactivityCoordinator.noteInteraction(activity);
        // Other keys return false so the list keeps handling navigation and selection.
        if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_ESCAPE) return false;
        // Acting only on the first key-down means a held Back key pops one level. Returning true
        // for the key-up and for repeats keeps the dialog from cancelling itself.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            if (screens.size() > 1) popScreen(); else dismiss();
        }
        return true;
    }

    private void activate(int position) {
        UiInactivityCoordinator.noteInteraction(activity);
        // Positions outside the list are ignored. The selection is recorded before acting so the
        // row gets focus again on return.
        if (position < 0 || position >= current.items.size()) return;
        current.selectedIndex = position;
        Item item = current.items.get(position);
        if (item.type == ItemType.ACTION) {
            item.action.run();
            // A selection item goes back one level. At the root, popScreen closes the dialog
            // instead.
            if (item.dismissAfterAction) dismiss(); else popScreen();
            return;
        }
        // A null or empty child leaves the current screen in place, so choosing it does nothing.
        Screen child = item.child.create();
        if (child != null && !child.items.isEmpty()) {
            screens.push(child);
            showScreen(child);
        }
    }

    private void popScreen() {
        if (screens.size() <= 1) { dismiss(); return; }
        screens.pop();
        showScreen(screens.peek());
    }

    private void showScreen(Screen screen) {
        // current must change before focusSelection, which reads its selectedIndex.
        current = screen;
        dialog.setTitle(screen.title);
        list.setAdapter(adapter(screen));
        list.setOnItemClickListener((parent, view, position, id) -> activate(position));
        focusSelection();
    }

    private ArrayAdapter<String> adapter(Screen screen) {
        String[] labels = new String[screen.items.size()];
        for (int i = 0; i < labels.length; ++i) labels[i] = screen.items.get(i).displayLabel();
        return new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, labels);
    }

    private void focusSelection() {
        list.setSelection(current.selectedIndex);
        // Posting delays the focus request until the list has taken in the new adapter.
        list.post(list::requestFocus);
    }

    /**
     * Walks down from the root, clamping each saved index to its screen. Example: indices [2, 0]
     * where root row 2 is a submenu push its child and select row 0 there. If row 2 is an action,
     * the walk stops at the root with row 2 selected. The walk also stops when a provider returns
     * null or an empty screen.
     */
    private void restoreState(State state) {
        if (state == null || state.selectedIndices.length == 0) return;
        Screen screen = current;
        for (int depth = 0; depth < state.selectedIndices.length; ++depth) {
            screen.selectedIndex = boundedIndex(screen, state.selectedIndices[depth]);
            if (depth + 1 >= state.selectedIndices.length) break;
            Item selected = screen.items.get(screen.selectedIndex);
            if (selected.child == null) break;
            Screen child = selected.child.create();
            if (child == null || child.items.isEmpty()) break;
            screens.push(child);
            screen = child;
        }
        current = screen;
    }

    /**
     * Same clamp as the Screen constructor, applied to saved indices that may no longer fit the
     * rebuilt items.
     */
    private static int boundedIndex(Screen screen, int selectedIndex) {
        return Math.max(0, Math.min(selectedIndex, Math.max(0, screen.items.size() - 1)));
    }
}
