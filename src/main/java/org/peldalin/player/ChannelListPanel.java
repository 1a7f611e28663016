package org.peldalin.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The channel list drawn into a host root: the sections of ChannelPanelConfig placed on its 12 x 12
 * grid, the guide of the focused channel read off the main thread through the two loaders, and
 * D-pad focus over the channel rows. CHANNEL_BROWSER serves ChannelBrowserController. PLAYER is the
 * player's channel overlay; only it draws the pip area, where the programme picture belongs.
 */
final class ChannelListPanel {
    enum Mode { CHANNEL_BROWSER, PLAYER }

    interface Callbacks {
        /**
         * Returns true once the selection was accepted; the row then becomes the current one.
         */
        boolean onSelectIndex(int index);

        /** Any key the panel acted on. */
        void onInteraction();

        /**
         * PLAYER only: preview mode is on and the focus has rested on another channel, whose index
         * focusedChannelIndex gives.
         */
        void onFocusPlaybackRequested();

        /** PLAYER only: the pip area, in pixels of the host root, after each layout that moved it. */
        void onViewportChanged(PipViewport viewport);
    }

    interface GuideLoader {
        EpgOverlayRepository.Guide load(Context context, String playlistName, int position,
                long nowUtc, int upcomingRows);
    }

    interface CurrentProgramsLoader {
        Map<Integer, EpgOverlayRepository.ProgramSummary> load(Context context,
                String playlistName, long nowUtc);
    }

    /**
     * The pip rectangle narrowed to its aspect ratio ("auto" keeps the whole rectangle). cover is
     * the pip's fit_mode: fill the area and crop, instead of fitting inside it.
     */
    static final class PipViewport {
        final int left;
        final int top;
        final int width;
        final int height;
        final boolean cover;

        PipViewport(int left, int top, int width, int height, boolean cover) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
            this.cover = cover;
        }

        boolean sameAs(PipViewport other) {
            return other != null && left == other.left && top == other.top
                    && width == other.width && height == other.height && cover == other.cover;
        }
    }

    /** Programme start times and progress move by the minute. */
    private static final long REFRESH_MS = 60_000L;
    /** Preview playback waits until the focus has rested this long, so scrolling plays nothing. */
    private static final long PREVIEW_DELAY_MS = 700L;
    /** Drawing order: "current" is a box under its current_program_* children. */
    private static final String[] SECTIONS = {"header", "channels_title", "channels",
            "upcoming_title", "upcoming", "current_title", "current", "current_program_title",
            "current_program_time", "current_program_category", "current_program_description",
            "pip"};

    private final Activity activity;
    private final Context appContext;
    private final FrameLayout root;
    private final Handler handler;
    private final Mode mode;
    private final ChannelPanelConfig config;
    private final Callbacks callbacks;
    private final GuideLoader guideLoader;
    private final CurrentProgramsLoader programsLoader;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "ChannelListPanel");
        thread.setDaemon(true);
        return thread;
    });
    private final Grid grid;
    private final Map<String, TextView> texts = new HashMap<>();
    private final LinearLayout rowList;
    private final List<Row> rows = new ArrayList<>();
    private final Runnable refreshTask = this::refresh;
    private final Runnable previewTask;

    private ChannelMenuConfig menu;
    private int currentIndex = -1;
    private int focusedPosition = -1;
    private Map<Integer, EpgOverlayRepository.ProgramSummary> programs = Collections.emptyMap();
    /** Only the newest request of each kind may show its result. */
    private volatile int guideRequest;
    private volatile int programsRequest;
    private int guideIndex = -1;
    private View pipView;
    private PipViewport viewport;
    private boolean released;

    ChannelListPanel(Activity activity, FrameLayout root, Handler handler, Mode mode,
            ChannelPanelConfig config, Callbacks callbacks, GuideLoader guideLoader,
            CurrentProgramsLoader programsLoader) {
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
        this.root = root;
        this.handler = handler;
        this.mode = mode;
        this.config = config;
        this.callbacks = callbacks;
        this.guideLoader = guideLoader;
        this.programsLoader = programsLoader;
        previewTask = () -> {
            if (!released && focusedPosition >= 0) callbacks.onFocusPlaybackRequested();
        };
        grid = new Grid(activity);
        grid.setPadding(dp(config.paddingDp), dp(config.paddingDp), dp(config.paddingDp),
                dp(config.paddingDp));
        addLayer(config.background, config.background.relativePath());
        addLayer(config.overlayBackground, ChannelPanelConfig.OVERLAY_RELATIVE_PATH);
        rowList = new LinearLayout(activity);
        rowList.setOrientation(LinearLayout.VERTICAL);
        for (String name : SECTIONS) {
            ChannelPanelConfig.Element element = config.element(name);
            if (element.visible && (mode == Mode.PLAYER || element != config.pip)) {
                View view = sectionView(element);
                if (element == config.pip) pipView = view;
                grid.addView(view, new ViewGroup.LayoutParams(0, 0));
            }
        }
        setText("channels_title", "Kanały");
        setText("upcoming_title", "Kolejne audycje");
        setText("current_title", "Aktualna audycja");
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        int margin = dp(config.marginDp);
        layout.setMargins(margin, margin, margin, margin);
        grid.setVisibility(View.GONE);
        // Index 0 keeps the host's own buttons, added later or raised, above the panel.
        root.addView(grid, 0, layout);
    }

    /**
     * Rebuilds the rows. The focused channel keeps the focus when the new menu still has it.
     */
    void updateMenu(ChannelMenuConfig newMenu) {
        if (released) return;
        int focusedIndex = focusedChannelIndex();
        menu = newMenu;
        currentIndex = newMenu.currentIndex;
        focusedPosition = -1;
        guideIndex = -1;
        programs = Collections.emptyMap();
        rows.clear();
        rowList.removeAllViews();
        for (ChannelMenuConfig.Item item : newMenu.channels) {
            Row row = new Row(rows.size(), item);
            rows.add(row);
            rowList.addView(row.view, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            row.style();
        }
        String title = newMenu.playlistName;
        setText("header", title.substring(0, title.length() - ".m3u8".length()));
        if (focusedIndex < 0 || !focusChannelIndex(focusedIndex)) {
            showGuide(null);
        }
        loadPrograms();
        loadGuide();
    }

    /** Shows the panel with the current channel focused. */
    void show() {
        if (released) return;
        grid.setVisibility(View.VISIBLE);
        if (!focusChannelIndex(currentIndex)) focusChannels();
    }

    boolean isVisible() {
        return !released && grid.getVisibility() == View.VISIBLE
                && root.getVisibility() == View.VISIBLE;
    }

    /** Reloads the guide now and then every minute until onHostPause. */
    void onHostResume() {
        if (released) return;
        handler.removeCallbacks(refreshTask);
        refresh();
    }

    void onHostPause() {
        handler.removeCallbacks(refreshTask);
        handler.removeCallbacks(previewTask);
    }

    /** The focused row's channel index, or -1 while no row has the focus. */
    int focusedChannelIndex() {
        return focusedPosition >= 0 ? rows.get(focusedPosition).item.index : -1;
    }

    boolean focusChannelIndex(int index) {
        int position = menu == null ? -1 : menu.positionForIndex(index);
        return position >= 0 && rows.get(position).view.requestFocus();
    }

    /** Focuses the row last focused, else the current channel, else the first. */
    boolean focusChannels() {
        if (released || rows.isEmpty()) return false;
        if (guideIndex >= 0 && focusChannelIndex(guideIndex)) return true;
        return focusChannelIndex(currentIndex) || rows.get(0).view.requestFocus();
    }

    boolean isFirstChannelFocused() {
        return focusedPosition == 0;
    }

    /**
     * Up and down move the focus over the rows while one of them has it. Up from the first row is
     * left to the host; down at the last row is consumed.
     */
    boolean handleKeyEvent(KeyEvent event, View focus) {
        int keyCode = event.getKeyCode();
        if (!isVisible() || (keyCode != KeyEvent.KEYCODE_DPAD_UP
                && keyCode != KeyEvent.KEYCODE_DPAD_DOWN)) {
            return false;
        }
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        if (focusedPosition < 0) {
            // Focus on a host control is the host's; with no focus at all the key brings it here.
            if (focus != null || !down) return false;
            callbacks.onInteraction();
            return focusChannels();
        }
        int target = focusedPosition + (keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
        if (target < 0) return false;
        if (!down) return true;
        callbacks.onInteraction();
        if (target < rows.size() && rows.get(target).view.requestFocus()
                && mode == Mode.PLAYER && NativeUiSettings.previewMode(activity)) {
            handler.removeCallbacks(previewTask);
            handler.postDelayed(previewTask, PREVIEW_DELAY_MS);
        }
        return true;
    }

    boolean selectFocusedChannel() {
        if (released || focusedPosition < 0) return false;
        Row row = rows.get(focusedPosition);
        if (!callbacks.onSelectIndex(row.item.index)) return false;
        markCurrent(row.item.index);
        return true;
    }

    /** Marks the channel that now plays as the current one. */
    void markCurrent(int index) {
        if (released || menu == null) return;
        int previous = menu.positionForIndex(currentIndex);
        currentIndex = index;
        if (previous >= 0) rows.get(previous).style();
        int position = menu.positionForIndex(index);
        if (position >= 0) rows.get(position).style();
    }

    /** Idempotent. Results still on their way are dropped. */
    void release() {
        if (released) return;
        released = true;
        handler.removeCallbacks(refreshTask);
        handler.removeCallbacks(previewTask);
        worker.shutdownNow();
        root.removeView(grid);
        rows.clear();
    }

    private void refresh() {
        loadPrograms();
        loadGuide();
        handler.postDelayed(refreshTask, REFRESH_MS);
    }

    private void loadPrograms() {
        if (released || menu == null) return;
        int request = ++programsRequest;
        String playlist = menu.playlistName;
        worker.execute(() -> {
            Map<Integer, EpgOverlayRepository.ProgramSummary> loaded =
                    programsLoader.load(appContext, playlist, nowUtc());
            handler.post(() -> {
                if (released || request != programsRequest) return;
                programs = loaded;
                for (Row row : rows) row.showProgram();
            });
        });
    }

    /** Loads the guide of the focused channel, or of the current one while no row is focused. */
    private void loadGuide() {
        if (released || menu == null) return;
        int request = ++guideRequest;
        int index = focusedPosition >= 0 ? focusedChannelIndex()
                : guideIndex >= 0 ? guideIndex : currentIndex;
        guideIndex = index;
        String playlist = menu.playlistName;
        ChannelPanelConfig.Element upcoming = config.element("upcoming");
        worker.execute(() -> {
            // A request overtaken while it waited is not worth a query.
            if (request != guideRequest) return;
            EpgOverlayRepository.Guide guide = guideLoader.load(appContext, playlist, index,
                    nowUtc(), upcoming.font.maxLines);
            handler.post(() -> {
                if (!released && request == guideRequest) showGuide(guide);
            });
        });
    }

    private void showGuide(EpgOverlayRepository.Guide guide) {
        setText("upcoming", guide == null ? "" : guide.upcoming);
        setText("current_program_title", guide == null ? "" : guide.title);
        setText("current_program_time", guide == null ? "" : guide.time);
        setText("current_program_category", guide == null ? "" : guide.category);
        setText("current_program_description", guide == null ? "" : guide.description);
    }

    private void onRowFocus(Row row, boolean hasFocus) {
        if (hasFocus) {
            focusedPosition = row.position;
            if (config.pip.showChannelName) setText("pip", row.item.title);
            if (guideIndex != row.item.index) {
                showGuide(null);
                loadGuide();
            }
        } else if (focusedPosition == row.position) {
            focusedPosition = -1;
        }
        row.style();
    }

    private View sectionView(ChannelPanelConfig.Element element) {
        final View view;
        if (element == config.channels) {
            // The rows carry the list's padding themselves, so selection colours reach the edges.
            ScrollView scroll = new ScrollView(activity);
            scroll.setVerticalScrollBarEnabled(false);
            scroll.addView(rowList);
            view = scroll;
        } else if (element.font != null) {
            TextView text = textView(element.font);
            text.setGravity((element.font.maxLines == 1 ? Gravity.CENTER_VERTICAL : Gravity.TOP)
                    | Gravity.START);
            if (element == config.pip) text.setGravity(Gravity.BOTTOM | Gravity.START);
            texts.put(element.name, text);
            view = text;
            int padding = dp(element.paddingDp);
            view.setPadding(padding, padding, padding, padding);
        } else {
            view = new View(activity);
        }
        GradientDrawable frame = new GradientDrawable();
        frame.setColor(element.backgroundColor);
        frame.setStroke(dp(element.borderWidthDp), element.borderColor);
        view.setBackground(frame);
        view.setTag(element);
        return view;
    }

    /** A disabled or unreadable image leaves its layer out. */
    private void addLayer(ChannelPanelConfig.Background layer, String relativePath) {
        if (!layer.enabled()) return;
        Bitmap bitmap = BitmapFactory.decodeFile(
                new File(activity.getFilesDir(), relativePath).getAbsolutePath());
        if (bitmap == null) return;
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.MATRIX);
        image.setImageBitmap(bitmap);
        image.setImageAlpha(layer.opacity * 255 / 100);
        image.setTag(layer);
        grid.addView(image, new ViewGroup.LayoutParams(0, 0));
    }

    private TextView textView(ChannelPanelConfig.Font font) {
        TextView text = new TextView(activity);
        text.setTypeface(font.typeface());
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, font.sizeSp);
        text.setTextColor(font.textColor);
        text.setMaxLines(font.maxLines);
        // Without wrap only the text's own line breaks start new lines.
        text.setHorizontallyScrolling(!font.wrap);
        text.setEllipsize(TextUtils.TruncateAt.END);
        return text;
    }

    private void setText(String section, String value) {
        TextView text = texts.get(section);
        if (text != null) text.setText(value);
    }

    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private static long nowUtc() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * One channel: its name, then the programme on air (start time, title, progress) either on the
     * same line or on a second one.
     */
    private final class Row {
        final int position;
        final ChannelMenuConfig.Item item;
        final LinearLayout view;
        final TextView name;
        final TextView start;
        final TextView title;
        final LinearLayout progress;
        final View elapsed;
        final View remaining;

        Row(int position, ChannelMenuConfig.Item item) {
            this.position = position;
            this.item = item;
            ChannelPanelConfig.Program program = config.program;
            view = new LinearLayout(activity);
            view.setOrientation(program.placement.equals("second_line")
                    ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            view.setGravity(Gravity.CENTER_VERTICAL);
            int padding = dp(config.channels.paddingDp);
            view.setPadding(padding, padding, padding, padding);
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.setTag(this);
            view.setOnFocusChangeListener((rowView, hasFocus) -> onRowFocus(this, hasFocus));
            name = textView(config.channels.font);
            name.setText(item.title);
            view.addView(name);
            LinearLayout line = new LinearLayout(activity);
            line.setGravity(Gravity.CENTER_VERTICAL);
            start = textView(program.startTimeFont);
            title = textView(program.currentTitleFont);
            line.addView(start);
            line.addView(title, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            progress = new LinearLayout(activity);
            elapsed = new View(activity);
            elapsed.setBackgroundColor(program.progressElapsedColor);
            remaining = new View(activity);
            remaining.setBackgroundColor(program.progressRemainingColor);
            progress.addView(elapsed, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT, 0f));
            progress.addView(remaining, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1f));
            LinearLayout.LayoutParams bar = new LinearLayout.LayoutParams(
                    dp(program.progressWidthDp), dp(program.progressHeightDp));
            bar.setMarginStart(dp(4));
            line.addView(progress, bar);
            view.addView(line, view.getOrientation() == LinearLayout.VERTICAL
                    ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT)
                    : new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            showProgram();
        }

        /**
         * The focused row takes the selected colours, for the programme too, over the current
         * row's colours.
         */
        void style() {
            ChannelPanelConfig.ChannelsElement channels = config.channels;
            boolean focused = position == focusedPosition;
            boolean current = item.index == currentIndex;
            view.setBackgroundColor(focused ? channels.selectedBackgroundColor
                    : current ? channels.currentBackgroundColor : Color.TRANSPARENT);
            name.setTextColor(focused ? channels.selectedTextColor
                    : current ? channels.currentTextColor : channels.font.textColor);
            start.setTextColor(focused ? channels.selectedTextColor
                    : config.program.startTimeFont.textColor);
            title.setTextColor(focused ? channels.selectedTextColor
                    : config.program.currentTitleFont.textColor);
        }

        /**
         * With after_channel the separator also parts the programme from the channel name. A
         * programme without a valid window shows no progress.
         */
        void showProgram() {
            ChannelPanelConfig.Program program = config.program;
            EpgOverlayRepository.ProgramSummary summary = programs.get(item.index);
            String lead = program.placement.equals("after_channel") ? program.separatorText() : "";
            boolean showStart = summary != null && program.showStartTime;
            boolean showTitle = summary != null && program.showCurrentTitle;
            start.setText(showStart ? lead + summary.startTime : "");
            start.setVisibility(showStart ? View.VISIBLE : View.GONE);
            title.setText(showTitle ? (showStart ? program.separatorText() : lead) + summary.title : "");
            title.setVisibility(showTitle ? View.VISIBLE : View.GONE);
            float fraction = summary == null || !program.showProgramProgress ? -1f
                    : EpgProgramProgress.fraction(summary.startUtc, summary.stopUtc, nowUtc());
            progress.setVisibility(fraction < 0f ? View.GONE : View.VISIBLE);
            if (fraction >= 0f) {
                ((LinearLayout.LayoutParams) elapsed.getLayoutParams()).weight = fraction;
                ((LinearLayout.LayoutParams) remaining.getLayoutParams()).weight = 1f - fraction;
                progress.requestLayout();
            }
        }
    }

    /**
     * Places each section on the 12 x 12 grid inside the padding, each rectangle inset by half
     * the gap on every side. The image layers fill the whole panel.
     */
    private final class Grid extends ViewGroup {
        /** overlay_opacity scales the alpha of the panel colour. */
        private final int color = Color.argb(
                Color.alpha(config.backgroundColor) * config.overlayOpacity / 255,
                Color.red(config.backgroundColor), Color.green(config.backgroundColor),
                Color.blue(config.backgroundColor));

        Grid(Context context) {
            super(context);
            setWillNotDraw(false);
        }

        /**
         * The panel colour and the image layers leave the pip area out, so that the programme
         * picture under the panel shows there.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            clipOutPip(canvas);
            canvas.drawColor(color);
            canvas.restore();
        }

        @Override
        protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
            if (!(child.getTag() instanceof ChannelPanelConfig.Background)) {
                return super.drawChild(canvas, child, drawingTime);
            }
            canvas.save();
            clipOutPip(canvas);
            boolean invalidated = super.drawChild(canvas, child, drawingTime);
            canvas.restore();
            return invalidated;
        }

        private void clipOutPip(Canvas canvas) {
            if (pipView != null) {
                canvas.clipOutRect(pipView.getLeft(), pipView.getTop(), pipView.getRight(),
                        pipView.getBottom());
            }
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            int height = MeasureSpec.getSize(heightSpec);
            setMeasuredDimension(width, height);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int[] rect = rect(child, width, height);
                child.measure(MeasureSpec.makeMeasureSpec(rect[2] - rect[0], MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(rect[3] - rect[1], MeasureSpec.EXACTLY));
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int[] rect = rect(child, right - left, bottom - top);
                child.layout(rect[0], rect[1], rect[2], rect[3]);
                if (child.getTag() instanceof ChannelPanelConfig.Background) {
                    placeImage((ImageView) child,
                            (ChannelPanelConfig.Background) child.getTag());
                } else if (child == pipView) {
                    reportViewport(child);
                }
            }
        }

        private int[] rect(View child, int width, int height) {
            if (!(child.getTag() instanceof ChannelPanelConfig.Element)) {
                return new int[] {0, 0, width, height};
            }
            ChannelPanelConfig.Element element = (ChannelPanelConfig.Element) child.getTag();
            float cellWidth = (width - getPaddingLeft() - getPaddingRight()) / ChannelPanelConfig.GRID;
            float cellHeight = (height - getPaddingTop() - getPaddingBottom()) / ChannelPanelConfig.GRID;
            int inset = dp(config.gapDp) / 2;
            int x0 = getPaddingLeft() + Math.round(element.x * cellWidth) + inset;
            int y0 = getPaddingTop() + Math.round(element.y * cellHeight) + inset;
            int x1 = getPaddingLeft() + Math.round((element.x + element.width) * cellWidth) - inset;
            int y1 = getPaddingTop() + Math.round((element.y + element.height) * cellHeight) - inset;
            return new int[] {x0, y0, Math.max(x0, x1), Math.max(y0, y1)};
        }

        /**
         * contain fits the whole image, cover fills the panel, stretch fills it unevenly and
         * center keeps the image's own size. position_x/y (0..100) place what is left over.
         */
        private void placeImage(ImageView image, ChannelPanelConfig.Background layer) {
            Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
            float width = image.getWidth();
            float height = image.getHeight();
            float scaleX = width / bitmap.getWidth();
            float scaleY = height / bitmap.getHeight();
            if (layer.fit.equals("contain")) scaleX = scaleY = Math.min(scaleX, scaleY);
            else if (layer.fit.equals("cover")) scaleX = scaleY = Math.max(scaleX, scaleY);
            else if (layer.fit.equals("center")) scaleX = scaleY = 1f;
            Matrix matrix = new Matrix();
            matrix.setScale(scaleX, scaleY);
            matrix.postTranslate((width - bitmap.getWidth() * scaleX) * layer.positionX / 100f,
                    (height - bitmap.getHeight() * scaleY) * layer.positionY / 100f);
            image.setImageMatrix(matrix);
        }

        private void reportViewport(View pip) {
            int left = getLeft() + pip.getLeft();
            int top = getTop() + pip.getTop();
            int width = pip.getWidth();
            int height = pip.getHeight();
            String ratio = config.pip.aspectRatio;
            if (!ratio.equals("auto") && width > 0 && height > 0) {
                float aspect = ratio.equals("16:9") ? 16f / 9f : 4f / 3f;
                int fitWidth = Math.min(width, Math.round(height * aspect));
                int fitHeight = Math.min(height, Math.round(width / aspect));
                left += (width - fitWidth) / 2;
                top += (height - fitHeight) / 2;
                width = fitWidth;
                height = fitHeight;
            }
            PipViewport next = new PipViewport(left, top, width, height,
                    config.pip.fitMode.equals("cover"));
            if (!next.sameAs(viewport)) {
                viewport = next;
                callbacks.onViewportChanged(next);
            }
        }
    }
}
