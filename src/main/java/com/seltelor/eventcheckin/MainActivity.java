/*
 * Runs a tablet check-in app in one activity. The device first pairs with a portal through a short
 * code that an administrator approves in a browser, then polls until approval arrives, then loads
 * the event list. Once an event is chosen, it shows a full-screen scanner that reads QR codes from
 * a camera preview and either judges them on the device or posts them to the portal. Every screen
 * is rebuilt in code by show(), which picks the screen from session, selected, settingsOpen and
 * settingsRequest. Network calls, poster downloads and QR decoding each run on their own
 * single-thread executor. Their results come back through runOnUiThread and are dropped when the
 * activity is gone or the captured session or event is no longer current.
 */
package com.seltelor.eventcheckin;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Layout;
import android.util.AtomicFile;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import com.seltelor.eventcheckin.PortalClient.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All UI state lives in plain fields that only the main thread touches, so the state fields must
 * be set before show() is called and the screen is rebuilt from them.
 */
public final class MainActivity extends Activity {
    private static final int INK = 0xFF102838;
    private static final int BRAND = 0xFF086959;
    private static final int HERO = 0xFF102F41;
    private static final int MUTE = 0xFF405D6C;
    private static final int PAPER = 0xFFEDF4F6;
    private static final int WHITE = Color.WHITE;
    /**
     * How long a scan result stays on screen before clearResult puts the prompt back.
     */
    private static final long RESULT_MS = 1500;
    /**
     * 5 * 60 * 1000 = 300000 ms, after which cameraLimit marks the scan session as timed out.
     */
    private static final long CAMERA_LIMIT_MS = 5 * 60 * 1000;
    /**
     * ToneGenerator volumes run from 0 to 100, so this is full volume on the music stream.
     */
    private static final int SCAN_TONE_VOLUME = 100;

    /**
     * Only one request runs at a time, in submission order, so a sign-out request queues behind
     * any check-in still running.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Handed to QrPreview so frame decoding stays off both the UI thread and the network queue.
     */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    /**
     * Runs on the main looper, so polls, result clearing and the camera limit can read and write
     * fields without locking.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Replaced as a whole in loadEvents, on the UI thread, only after the full response has
     * parsed.
     */
    private final List<EventProfile> events = new ArrayList<>();
    private final LocalCheckIn localCheckIn = new LocalCheckIn();

    private PortalClient api;
    private Session session;
    private EventProfile selected;
    private Bitmap art;
    /**
     * Last token passed to review() and when it was last seen; onDecoded uses them to ignore a QR
     * that stays in front of the camera.
     */
    private String heldQr = "";
    private long heldAt;
    /**
     * True between onResume and onPause; it gates polling, camera start and opening the browser
     * after pairing.
     */
    private boolean resumed;
    /**
     * Guards the single in-flight operation (pairing, approval check, event load or check-in); the
     * completion callback clears it on the UI thread.
     */
    private boolean busy;
    /**
     * Set once the permission dialog has been shown, so a later refusal with no rationale sends
     * the user to the app's system settings instead.
     */
    private boolean requestedCamera;
    /**
     * Captured when the camera starts, so the local-only mode stays fixed for the whole scan
     * session even if the selection state changes.
     */
    private boolean localScan;
    /**
     * Set only by choose(); a selection restored from storage in onCreate stays unverified until
     * loadEvents finds it in the server list.
     */
    private boolean verifiedSelection;
    /**
     * Set by cameraLimit; it lets a check-in that finishes after the limit still stop the camera.
     */
    private boolean cameraTimedOut;
    private boolean settingsOpen;
    /**
     * Kept apart from busy so settings approval requests don't block the main flow; onDecoded
     * ignores scans while it is set.
     */
    private boolean settingsBusy;
    /**
     * A second pairing session used only to unlock settings; while it is non-null, show() displays
     * its approval code.
     */
    private Session settingsRequest;
    /**
     * Created lazily on the first tone and released in onDestroy.
     */
    private ToneGenerator scanTones;

    private String email = "";
    private String message = "";
    /**
     * These view references exist only while the scanner screen is shown; show() nulls them and
     * every helper checks for null before using them.
     */
    private QrPreview preview;
    private ImageView poster;
    private TextView posterNote;
    private LinearLayout scanStatus;
    private TextView scanStatusTitle;
    private TextView scanStatusDetail;
    private Button cameraAction;
    private Button cameraStop;
    private FrameLayout scanArea;
    /**
     * Separate from network so a slow poster download never delays check-ins or approval polls.
     */
    private final ExecutorService posterNetwork = Executors.newSingleThreadExecutor();
    /**
     * True only after a fresh download finished and no bitmap, cached or new, is available.
     */
    private boolean posterUnavailable;
    private boolean scanning;

    /**
     * Each status style pairs a background colour with whether the text is drawn white
     * (highlighted) or in the dark ink colours.
     */
    private enum ScanStatusStyle {
        READY(0xFFEBF2F6, false),
        CHECKING(0xFFE7F0F3, false),
        SUCCESS(0xFF065F46, true),
        WARNING(0xFF7C4805, true),
        ERROR(0xFFA61C32, true);

        private final int background;
        private final boolean highlighted;

        ScanStatusStyle(int background, boolean highlighted) {
            this.background = background;
            this.highlighted = highlighted;
        }
    }

    /**
     * Runs whichever approval check is pending, with settings first. Each check reschedules itself
     * through schedulePoll while still pending, so one post starts a chain of polls.
     */
    private final Runnable poll = () -> {
        if (resumed) {
            if (settingsRequest != null) checkSettingsApproval();
            else if (session != null && !session.approved) checkApproval();
        }
    };

    // After the result hold period, return to the scan prompt.
    private final Runnable clearResult = this::showScanPrompt;
    /**
     * When a check-in is in flight, stopping is deferred: the check-in's completion calls
     * finishCameraTimeout once it is done.
     */
    private final Runnable cameraLimit = () -> {
        cameraTimedOut = true;
        if (!busy) finishCameraTimeout();
    };

    /**
     * Restores the saved session; a stored event selection is restored only for an approved
     * session.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Volume keys then control the same stream the scan tones play on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        api = new PortalClient(this);
        session = api.session();
        if (session != null && session.approved) {
            selected = api.selectedEvent();
        }
        // The screen is built before loadEvents runs, so its updateCameraAction call finds the
        // scanner views in place.
        show();
        if (session != null && session.approved) {
            // A restored selection shows only its cached poster (refresh false); the fresh
            // download waits until choose() verifies the event.
            if (selected != null) loadPoster(selected, false);
            loadEvents(true);
        }
    }

    /**
     * Callbacks are removed first so returning from the browser never starts a second poll chain;
     * the immediate post picks up an approval granted while the app was away.
     */
    @Override protected void onResume() {
        super.onResume(); resumed = true;
        timer.removeCallbacks(poll);
        // && binds tighter than ||, so this polls when a settings request is pending or when the
        // tablet pairing is not yet approved.
        if (settingsRequest != null || session != null && !session.approved)
            timer.post(poll);
    }

    @Override protected void onPause() {
        // The camera never runs in the background, and the scanner button and prompt are reset for
        // the next resume.
        resumed = false; timer.removeCallbacks(poll); stopCamera();
        if (scanTones != null) scanTones.stopTone();
        if (isScanner()) updateCameraAction();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Passing null removes every pending runnable; shutdownNow interrupts workers, and
        // callbacks that are already queued drop themselves through isDestroyed checks.
        timer.removeCallbacksAndMessages(null); stopCamera();
        if (scanTones != null) { scanTones.release(); scanTones = null; }
        network.shutdownNow(); posterNetwork.shutdownNow(); decoder.shutdownNow();
        super.onDestroy();
    }

    /**
     * Back first cancels a settings approval, then closes settings. On the scanner it sends the
     * task to the background instead of finishing the activity.
     */
    @Override public void onBackPressed() {
        if (settingsRequest != null) { settingsRequest = null; message = ""; show(); }
        else if (settingsOpen) { settingsOpen = false; show(); }
        else if (isScanner()) moveTaskToBack(true);
        else super.onBackPressed();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is applied again whenever the scanner window regains focus, since focus
        // changes can bring the system bars back.
        if (hasFocus && isScanner()) fullScreen(true);
    }

    private boolean isScanner() {
        // The scanner shows only for an approved session with a chosen event and no settings
        // screen or settings approval in front of it.
        return session != null && session.approved && selected != null
                && !settingsOpen && settingsRequest == null;
    }

    private void fullScreen(boolean on) {
        getWindow().setStatusBarColor(on ? HERO : PAPER);
        getWindow().setNavigationBarColor(on ? Color.BLACK : PAPER);
        // API 30 and later use WindowInsetsController; older releases fall back to system UI
        // visibility flags.
        if (Build.VERSION.SDK_INT >= 30 && getWindow().getInsetsController() != null) {
            WindowInsetsController controller = getWindow().getInsetsController();
            int lightBars = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
            // With lightBars as the mask, full screen clears both light-bar flags so the icons
            // draw light over the dark hero, and the normal screens set them for dark icons on the
            // pale background.
            controller.setSystemBarsAppearance(on ? 0 : lightBars, lightBars);
            if (on) {
                // Hidden bars come back briefly on a swipe and then hide again.
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.systemBars());
            } else controller.show(WindowInsets.Type.systemBars());
        } else {
            getWindow().getDecorView().setSystemUiVisibility(on
                    ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }

    private void show() {
        // Tearing down first stops the camera and any pending result reset before the views they
        // refer to are discarded.
        stopCamera();
        timer.removeCallbacks(clearResult);
        preview = null; poster = null; posterNote = null; scanStatus = null;
        scanStatusTitle = null; scanStatusDetail = null; cameraAction = null; cameraStop = null; scanArea = null;
        // The scanner builds and sets its own content view, so this path returns early.
        if (isScanner()) { showScanner(); return; }

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true); scroll.setBackgroundColor(PAPER);
        scroll.setClipToPadding(false);
        int side = dp(LayoutPolicy.sidePadding(width()));
        scroll.setPadding(side, dp(14), side, dp(22));
        // On API 35 and above, content can be drawn behind the system bars. The listener adds the
        // bar and cutout insets to the fixed base padding captured here, so repeated inset passes
        // never add up.
        if (Build.VERSION.SDK_INT >= 35) {
            scroll.setOnApplyWindowInsetsListener((v, insets) -> { Insets b = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                v.setPadding(side + b.left, dp(14) + b.top, side + b.right, dp(22) + b.bottom);
                return insets; });
        }
        LinearLayout content = box(false);
        scroll.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout top = box(true); top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(appLogo(42), new LinearLayout.LayoutParams(dp(42), dp(42)));
        TextView brand = text("PlayCheck", 21, INK, true); brand.setPadding(dp(12), 0, 0, 0);
        top.addView(brand, weight());
        // The menu appears only on the approved event list; the scanner adds its own white menu in
        // the hero.
        if (session != null && session.approved && !settingsOpen && settingsRequest == null)
            top.addView(moreButton(INK), new LinearLayout.LayoutParams(dp(48), dp(48)));
        content.addView(top, fill()); gap(content, 14);
        // Screen priority: settings approval, then settings, then login, then pending approval,
        // then the event list.
        if (settingsRequest != null) showSettingsApproval(content);
        else if (settingsOpen) showSettings(content);
        else if (session == null) showLogin(content);
        else if (!session.approved) showPending(content);
        else showEvents(content);

        setContentView(scroll);
        fullScreen(false);
    }

    /**
     * Login offers two paths. The button built by googleLogin pairs and then opens the approval
     * page, while the second button only pairs and shows the code for approval from another
     * computer.
     */
    private void showLogin(LinearLayout layout) {
        LinearLayout panel = card(WHITE);
        panel.addView(text("행사 체크인", 28, INK, true));
        gap(panel, 8);
        panel.addView(text("브라우저에서 Google 관리자 계정으로 로그인하고 태블릿 연결을 승인하세요.",
                16, MUTE, false));
        gap(panel, 16); panel.addView(googleLogin(),
                fill());
        gap(panel, 8); panel.addView(button("PC에서 승인하기", false,
                () -> startSignIn(false)), fill());
        if (!message.isEmpty()) { gap(panel, 10); panel.addView(text(message, 15, MUTE, false)); }
        layout.addView(panel, fill());
    }

    /**
     * Shows the pairing code so it can be approved elsewhere, with buttons to open the approval
     * page, pick a browser, check at once or discard the pairing.
     */
    private void showPending(LinearLayout layout) {
        LinearLayout panel = card(WHITE);
        panel.addView(text("태블릿 연결 번호", 25, INK, true)); gap(panel, 7);
        panel.addView(text(session.code, 32, BRAND, true)); gap(panel, 10);
        panel.addView(text("Google 관리자 계정으로 로그인하고 같은 번호의 태블릿 연결을 승인한 뒤 돌아오세요.",
                16, MUTE, false));
        gap(panel, 8); panel.addView(text("PC에서는 PlayCheck 행사 관리의 태블릿 연결 승인에 위 번호를 입력하세요. "
                + "번호는 발급 후 10분 동안 사용할 수 있습니다.", 15, MUTE, false));
        gap(panel, 14); panel.addView(button("관리자 연결 승인 열기", true, this::openBrowser), fill());
        gap(panel, 8); panel.addView(button("다른 브라우저에서 열기", false,
                () -> openBrowser(true)), fill());
        gap(panel, 8); panel.addView(button("승인 상태 확인", false, this::checkApproval), fill());
        gap(panel, 8); panel.addView(button("다시 로그인", false, () -> {
            // Ignored while busy because in-flight completions clear busy only when their captured
            // session is still current; discarding the session mid-request would leave busy set.
            if (busy) return; api.clear(); session = null; message = ""; show();
        }), fill());
        if (!message.isEmpty()) panel.addView(text(message, 15, MUTE, false));
        layout.addView(panel, fill());
    }

    /**
     * Each event is one button whose text stacks name, schedule, venue and stage label, skipping
     * empty schedule or venue lines. A message, such as a failed refresh's, shows above the list.
     */
    private void showEvents(LinearLayout layout) {
        LinearLayout panel = card(WHITE);
        panel.addView(text("행사 선택", 27, INK, true));
        if (!email.isEmpty()) panel.addView(text(email, 14, MUTE, false));
        gap(panel, 12);
        if (events.isEmpty() || !message.isEmpty()) {
            panel.addView(text(message.isEmpty() ? "목록을 불러오려면 새로고침하세요." : message, 16, MUTE, false));
        }
        for (EventProfile event : events) {
            Button item = button(event.name + (event.schedule.isEmpty() ? "" : "\n" + event.schedule)
                    + (event.venue.isEmpty() ? "" : "\n" + event.venue)
                    + "\n" + event.stageLabel()
                    + (event.checkinEnabled ? "" : " · 기기에서 QR 확인"),
                true, () -> choose(event));
            item.setGravity(Gravity.CENTER_VERTICAL | Gravity.START); panel.addView(item, fill()); gap(panel, 8);
        }
        panel.addView(button("행사 목록 새로고침", false, () -> loadEvents(false)), fill());
        layout.addView(panel, fill());
    }

    private ImageView appLogo(int sizeDp) {
        ImageView logo = new ImageView(this);
        // Uses the application icon; it is hidden from accessibility because a text label always
        // sits beside it.
        logo.setImageResource(getApplicationInfo().icon);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setMinimumWidth(dp(sizeDp)); logo.setMinimumHeight(dp(sizeDp));
        logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return logo;
    }

    private View moreButton(int color) {
        Button button = new Button(this); button.setText("⋮"); button.setTextSize(28);
        button.setTextColor(color); button.setContentDescription("더보기");
        button.setPadding(0, 0, 0, 0); button.setGravity(Gravity.CENTER);
        button.setStateListAnimator(null); button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x4088B9C6), null, round(Color.WHITE, 24)));
        // The menu's single item asks for a fresh administrator approval rather than opening
        // settings directly.
        button.setOnClickListener(view -> {
            PopupMenu menu = new PopupMenu(this, button);
            menu.getMenu().add("설정");
            menu.setOnMenuItemClickListener(item -> { requestSettingsApproval(); return true; });
            menu.show();
        });
        return button;
    }

    /**
     * Builds a row with the venue centred across the full width and the logo mark overlaid at the
     * end edge; the custom onMeasure works out the margins that keep them apart.
     */
    private View venueRow(String venue) {
        int logoSize = dp(26), logoGap = dp(5), rightRegion = dp(44), venueGap = dp(8);
        boolean hasVenue = !venue.isEmpty();
        LinearLayout mark = box(true); mark.setGravity(Gravity.CENTER_VERTICAL);
        mark.addView(appLogo(26), new LinearLayout.LayoutParams(logoSize, logoSize));
        TextView name = text("PlayCheck", 16, WHITE, true); name.setSingleLine(true);
        name.setPaddingRelative(logoGap, 0, 0, 0); mark.addView(name);
        // The name's natural width is measured once here, from its text and paint, so onMeasure
        // can decide on visibility before measuring the mark.
        int nameWidth = (int) Math.ceil(Layout.getDesiredWidth(name.getText(), name.getPaint()));
        FrameLayout.LayoutParams markParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL | Gravity.END);
        // rightRegion keeps the mark clear of the end edge, where the hero's menu button sits.
        markParams.setMarginEnd(rightRegion);
        FrameLayout.LayoutParams venueParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        FrameLayout row = new FrameLayout(this) {
            @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                if (hasVenue && View.MeasureSpec.getMode(widthMeasureSpec)
                        != View.MeasureSpec.UNSPECIFIED) {
                    int available = View.MeasureSpec.getSize(widthMeasureSpec);
                    // minVenue is the narrow width the venue must keep: 88dp, or a third of the
                    // row when that is smaller.
                    int minVenue = Math.min(dp(88), available / 3);
                    int required = rightRegion + logoSize + logoGap + nameWidth + venueGap;
                    // Room is reserved on both sides so the venue stays centred. At density 2 with
                    // a 150px name, required = 88 + 52 + 10 + 150 + 16 = 316. A 900px row leaves
                    // 900 - 632 = 268 ≥ 176, so the name shows; at 800px 168 < 176 hides it.
                    name.setVisibility(available - required * 2 >= minVenue
                            ? View.VISIBLE : View.GONE);
                    measureChildWithMargins(mark, widthMeasureSpec, 0,
                            heightMeasureSpec, 0);
                    // The same inset is applied on both sides so the venue stays visually centred,
                    // capped at half the width so the margins can never exceed the row.
                    int centeredInset = rightRegion + mark.getMeasuredWidth() + venueGap;
                    int inset = Math.min(available / 2, centeredInset);
                    // venueParams is the very object passed to addView, so changing it before
                    // super.onMeasure changes how the venue is measured in this pass.
                    venueParams.leftMargin = inset; venueParams.rightMargin = inset;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        row.setPadding(0, dp(4), 0, 0);
        if (hasVenue) {
            TextView place = text(venue, 14, 0xFFD9EEF2, false); place.setGravity(Gravity.CENTER);
            row.addView(place, venueParams);
        }
        row.addView(mark, markParams);
        return row;
    }

    private void showScanner() {
        LinearLayout layout = box(false); layout.setBackgroundColor(PAPER);
        // Only display-cutout insets are padded here, since fullScreen(true) hides the system
        // bars.
        if (Build.VERSION.SDK_INT >= 30) layout.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets b = insets.getInsets(WindowInsets.Type.displayCutout()); v.setPadding(b.left,
                    b.top, b.right, b.bottom); return insets; });

        FrameLayout hero = new FrameLayout(this);
        hero.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] { HERO, 0xFF17536C }));
        // The banner is capped at 32% of the screen height (at least 76dp); the rest scrolls.
        ScrollView bannerScroll = new ScrollView(this) {
            @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The cap is 32% of the screen height in dp, never below 76dp: an 800dp-tall
                // screen gives 256dp, and a 200dp-tall one gives 76dp.
                int maximum = dp(Math.max(76, height() * 32 / 100));
                if (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
                    maximum = Math.min(maximum, View.MeasureSpec.getSize(heightMeasureSpec));
                }
                // AT_MOST lets a short banner wrap its content; only a tall one is clipped and
                // scrolls.
                super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(
                        maximum, View.MeasureSpec.AT_MOST));
            }
        };
        LinearLayout banner = box(false);
        int heroPadding = dp(LayoutPolicy.bannerPadding(height()));
        banner.setPadding(dp(12), heroPadding, dp(12), dp(8));
        TextView title = text(selected.name, LayoutPolicy.titleSize(width(), height()),
                WHITE, true);
        // 36dp of padding on each side keeps the centred title clear of the 48dp menu button in
        // the top end corner.
        title.setGravity(Gravity.CENTER); title.setPadding(dp(36), 0, dp(36), 0);
        title.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
        title.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
        banner.addView(title, fill());
        if (!selected.schedule.isEmpty()) {
            TextView schedule = text(selected.schedule, 14, 0xFFD9EEF2, false);
            schedule.setGravity(Gravity.CENTER); schedule.setPadding(dp(36), dp(5), dp(36), 0);
            banner.addView(schedule, fill());
        }
        banner.addView(venueRow(selected.venue), fill());
        bannerScroll.addView(banner, fill());
        hero.addView(bannerScroll, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(dp(48), dp(48),
                Gravity.TOP | Gravity.END);
        menuParams.setMarginEnd(dp(8)); hero.addView(moreButton(WHITE), menuParams);
        layout.addView(hero, fill());

        // In the wide layout the poster and scan panes sit side by side; otherwise they are
        // stacked.
        boolean wide = LayoutPolicy.sideBySide(width(), height());
        // Screens under 440dp tall get tighter margins, and the same threshold shrinks the buttons
        // and status text below.
        int margin = dp(height() < 440 ? 8 : 14);
        LinearLayout body = box(wide); body.setPadding(margin, margin, margin, margin);
        // A poster pane appears when the event has a poster, or always in the wide layout, where
        // it shows a welcome note instead of an image.
        if (selected.hasPoster || wide) {
            FrameLayout posterPane = new FrameLayout(this);
            posterPane.setBackground(round(WHITE, 14)); posterPane.setClipToOutline(true);
            posterPane.setPadding(margin, margin, margin, margin);
            poster = new ImageView(this); poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
            poster.setContentDescription(selected.name + " 포스터");
            posterPane.addView(poster, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            posterNote = text(selected.hasPoster
                    ? "행사 포스터를 불러오는 중입니다." : "행사에 오신 것을 환영합니다.",
                    16, MUTE, true);
            posterNote.setGravity(Gravity.CENTER);
            posterPane.addView(posterNote, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            // Applies whatever art is already loaded, such as a cached bitmap kept from an earlier
            // screen build.
            setScanPoster();
            // Wide gives a 1:1 split. Stacked gives the poster weight 1 against the scan pane's 2,
            // so the scan area takes two thirds of the height.
            LinearLayout.LayoutParams posterParams = wide
                    ? new LinearLayout.LayoutParams(0, MATCH_PARENT, 1)
                    : new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1);
            if (wide) posterParams.setMarginEnd(margin); else posterParams.bottomMargin = margin;
            body.addView(posterPane, posterParams);
        }

        LinearLayout scanPane = box(false); scanPane.setBackground(round(WHITE, 14));
        scanPane.setPadding(margin, margin, margin, margin);
        scanArea = new FrameLayout(this);
        scanArea.setBackground(round(0xFFE7F2F5, 12)); scanArea.setClipToOutline(true);
        preview = new QrPreview(this, decoder, new QrPreview.Result() {
            @Override public void decoded(String token) { onDecoded(token); }
            // The preview reports a camera it cannot open; the camera is stopped, and the start
            // button comes back labelled to turn it on again.
            @Override public void unavailable() {
                stopCamera(); showCameraAction("카메라 다시 켜기");
                setScanStatus("전면 카메라를 사용할 수 없습니다",
                        "카메라 권한과 기기 상태를 확인하세요.", ScanStatusStyle.ERROR);
            }
        }); preview.setVisibility(View.INVISIBLE);
        scanArea.addView(preview, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // 600dp and wider counts as a large screen, for bigger action text and minimum sizes.
        boolean largeScreen = width() >= 600;
        int actionHeight = dp(height() < 440 ? 60 : (largeScreen ? 72 : 64));
        cameraAction = button("QR 스캔 시작", true, this::startCamera);
        cameraAction.setTextSize(largeScreen ? 21 : 19); cameraAction.setMinHeight(actionHeight);
        cameraAction.setMinWidth(dp(largeScreen ? 224 : 170));
        cameraAction.setPaddingRelative(dp(18), dp(10), dp(18), dp(10));
        FrameLayout.LayoutParams actionParams = new FrameLayout.LayoutParams(WRAP_CONTENT,
                WRAP_CONTENT, Gravity.CENTER);
        actionParams.setMarginStart(margin); actionParams.setMarginEnd(margin);
        scanArea.addView(cameraAction, actionParams);
        scanPane.addView(scanArea, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        scanStatus = box(false); scanStatus.setGravity(Gravity.CENTER);
        scanStatus.setPadding(dp(10), dp(6), dp(10), dp(6));
        scanStatus.setMinimumHeight(dp(height() < 440 ? 62 : 76));
        scanStatusTitle = text("", height() < 440 ? 16 : 19, INK, true);
        scanStatusTitle.setGravity(Gravity.CENTER);
        scanStatusTitle.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        scanStatusDetail = text("", height() < 440 ? 12 : 14, MUTE, false);
        scanStatusDetail.setGravity(Gravity.CENTER); scanStatusDetail.setPadding(0, dp(2), 0, 0);
        scanStatusDetail.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        scanStatus.addView(scanStatusTitle, fill());
        scanStatus.addView(scanStatusDetail, fill());
        LinearLayout scanRow = box(true); scanRow.setGravity(Gravity.CENTER_VERTICAL);
        scanRow.addView(scanStatus, weight());
        cameraStop = button("스캔 중지", false, () -> {
            // Stopping is ignored while a check-in is in flight, so its result can still finish
            // the scan session.
            if (busy) return; stopCamera(); updateCameraAction();
        });
        cameraStop.setTextSize(largeScreen ? 19 : 17); cameraStop.setMinHeight(actionHeight);
        cameraStop.setMinWidth(dp(largeScreen ? 140 : 106));
        cameraStop.setVisibility(View.GONE);
        LinearLayout.LayoutParams stopParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        stopParams.setMarginStart(margin); scanRow.addView(cameraStop, stopParams);
        LinearLayout.LayoutParams statusParams = fill(); statusParams.topMargin = margin;
        scanPane.addView(scanRow, statusParams);
        body.addView(scanPane, wide
                ? new LinearLayout.LayoutParams(0, MATCH_PARENT, 1)
                : new LinearLayout.LayoutParams(MATCH_PARENT, 0, 2));
        layout.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // updateCameraAction sets the first button label and status, including the checking state
        // while a restored selection is still being verified.
        setContentView(layout); fullScreen(true); updateCameraAction();
    }

    /**
     * Exactly one of the image and the note is visible. The note switches to the unavailable text
     * only after a completed load left no art.
     */
    private void setScanPoster() {
        if (poster == null) return;
        poster.setImageBitmap(art);
        poster.setVisibility(art == null ? View.GONE : View.VISIBLE);
        posterNote.setVisibility(art == null ? View.VISIBLE : View.GONE);
        if (art == null && posterUnavailable) {
            posterNote.setText("행사 포스터를 불러올 수 없습니다.");
        }
    }

    private void showSettings(LinearLayout layout) {
        LinearLayout panel = card(WHITE);
        panel.addView(text("설정", 26, INK, true));
        if (!email.isEmpty()) { gap(panel, 7); panel.addView(text(email, 15, MUTE, false)); }
        gap(panel, 16);

        // Choosing another event clears the selection locally and in storage, shows the event
        // list, then reloads it with fromSettings false so no stored selection is restored.
        panel.addView(button("다른 행사 선택", false, () -> {
            if (busy) return; settingsOpen = false; selected = null;
            art = null; verifiedSelection = false; api.clearSelection(); show(); loadEvents(false);
        }), fill()); gap(panel, 8);
        panel.addView(button("PlayCheck 소개 페이지", false, () -> openPage(Uri.parse(
                "https://vendor.example/tools/playcheck"))), fill()); gap(panel, 8);
        panel.addView(button("로그아웃", false, this::signOut), fill()); gap(panel, 8);
        panel.addView(button("돌아가기", false, () -> { settingsOpen = false; show(); }), fill());

        gap(panel, 15);
        panel.addView(text("PlayCheck  v" + appVersion() + "  ·  © 2026 Example Co.",
                13, MUTE, false));
        layout.addView(panel, fill());
    }

    /**
     * Settings need a fresh administrator approval each time. The positive choice pairs and opens
     * the approval page at once; the neutral one only shows the code.
     */
    private void requestSettingsApproval() {
        if (settingsBusy || session == null || !session.approved) return;
        new AlertDialog.Builder(this).setTitle("관리자 로그인")
                .setMessage("설정을 열려면 Google 관리자 계정으로 승인하세요.")
                .setPositiveButton("Google로 승인",
                        (dialog, which) -> startSettingsApproval(true))
                .setNeutralButton("PC에서 승인",
                        (dialog, which) -> startSettingsApproval(false))
                .setNegativeButton("취소", null).show();
    }

    private void showSettingsApproval(LinearLayout layout) {
        LinearLayout panel = card(WHITE);
        panel.addView(text("설정 승인", 26, INK, true)); gap(panel, 8);
        panel.addView(text(settingsRequest.code, 30, BRAND, true)); gap(panel, 8);
        panel.addView(text("PlayCheck 행사 관리에서 이 번호를 승인한 뒤 앱으로 돌아오세요.", 16, MUTE, false));
        gap(panel, 14);
        panel.addView(button("Google 관리자 승인 열기", true,
                () -> openApproval(settingsRequest, false)), fill());
        gap(panel, 8); panel.addView(button("승인 상태 확인", false, this::checkSettingsApproval),
                fill());
        gap(panel, 8); panel.addView(button("취소", false, () -> {
            settingsRequest = null; message = ""; show();
        }), fill());
        if (!message.isEmpty()) panel.addView(text(message, 15, MUTE, false));
        layout.addView(panel, fill());
    }

    /**
     * The session is captured so that a sign-out or lost approval during the request makes its
     * result be dropped.
     */
    private void startSettingsApproval(boolean openNow) {
        if (settingsBusy || session == null || !session.approved) return;
        settingsBusy = true; Session current = session;
        network.execute(() -> {
            try {
                Session request = requestPair("settings");
                runOnUiThread(() -> { settingsBusy = false;
                    if (isDestroyed() || session != current) return;
                    settingsRequest = request; message = ""; show();
                    // Polling and browser launch happen only while resumed; otherwise onResume
                    // posts the poll, since settingsRequest is now set.
                    if (resumed) { if (openNow) openApproval(request, false); schedulePoll(); }
                });
            } catch (Exception error) {
                runOnUiThread(() -> { settingsBusy = false;
                    if (!isDestroyed()) new AlertDialog.Builder(this)
                            .setMessage("관리자 승인 연결을 시작하지 못했습니다. 다시 시도하세요.")
                            .setPositiveButton("확인", null).show();
                });
            }
        });
    }

    /**
     * One check of the settings pairing. Approval opens settings; a still-pending answer schedules
     * the next poll.
     */
    private void checkSettingsApproval() {
        if (settingsBusy || settingsRequest == null) return;
        settingsBusy = true; Session current = settingsRequest;
        network.execute(() -> {
            try {
                boolean approved = isApproved(current);
                runOnUiThread(() -> { settingsBusy = false;
                    // Dropped when the request was cancelled or replaced in the meantime, so a
                    // late approval cannot open settings.
                    if (isDestroyed() || settingsRequest != current) return;
                    if (approved) { settingsRequest = null; settingsOpen = true; message = ""; show(); }
                    else if (resumed) schedulePoll();
                });
            } catch (Exception error) {
                runOnUiThread(() -> { settingsBusy = false;
                    if (isDestroyed() || settingsRequest != current) return;
                    // A 401 means the settings code is no longer valid, so the request is dropped
                    // with a notice. Any other failure just keeps polling.
                    if (isUnauthorized(error)) {
                        settingsRequest = null; message = ""; show();
                        new AlertDialog.Builder(this)
                                .setMessage("설정 승인 시간이 만료되었습니다. 다시 승인해 주세요.")
                                .setPositiveButton("확인", null).show();
                    } else if (resumed) schedulePoll();
                });
            }
        });
    }

    /**
     * Removing first keeps one poll chain at a 4000 ms interval, however many completions call
     * this.
     */
    private void schedulePoll() { timer.removeCallbacks(poll); timer.postDelayed(poll, 4000); }

    /**
     * Sends the code with its local proof. Anything other than approved or pending throws, so
     * callers handle it like a failed request.
     */
    private boolean isApproved(Session current) throws Exception {
        JSONObject request = new JSONObject().put("code", current.code).put("proof", current.proof);
        JSONObject result = api.data("/device/state", request, null);
        String status = result.getString("status");
        if ("approved".equals(status)) return true;
        if ("pending".equals(status)) return false;
        throw new IllegalStateException("Unexpected device approval status");
    }

    /** True when the portal answered with HTTP 401. */
    private static boolean isUnauthorized(Exception error) {
        return error instanceof PortalClient.PortalException
                && ((PortalClient.PortalException) error).status == 401;
    }

    /** Re-verifies an authenticated request failure before clearing the approved tablet. */
    private boolean approvalLostAfter(Exception error, Session current) {
        // Only a 401 can lead to clearing the approval; timeouts and other failures never sign the
        // tablet out.
        if (!isUnauthorized(error)) return false;
        // The 401 is confirmed by asking for the pairing state. Pending or another 401 means the
        // approval is gone, while any other failure of this second call keeps the session.
        try { return !isApproved(current); }
        catch (Exception checkError) { return isUnauthorized(checkError); }
    }

    /**
     * The proof stays on the device and only its hash is sent. The device label is manufacturer
     * plus model with control characters turned into spaces, prefixed for settings requests and
     * cut to 40 characters.
     */
    private Session requestPair(String purpose) throws Exception {
        String proof = PortalClient.proof(); String device = (Build.MANUFACTURER + " "
                + Build.MODEL).replaceAll("[\\p{Cntrl}]", " ").trim();
        if (purpose.equals("settings")) device = "설정 승인 · " + device;
        if (device.length() > 40) device = device.substring(0, 40);
        JSONObject request = new JSONObject().put("proofHash", PortalClient.hash(proof))
                .put("device", device).put("purpose", purpose);
        String code = api.data("/device/start", request, null).getString("code");
        // Only a code of exactly ten uppercase hex characters is accepted before it is shown on
        // screen and put into the approval link.
        if (!code.matches("[A-F0-9]{10}")) throw new IllegalStateException();
        return new Session(code, proof, false);
    }

    /**
     * A no-op while busy or when a session already exists. The session is saved on the worker
     * thread before the UI adopts it.
     */
    private void startSignIn(boolean openNow) {
        if (busy || session != null) return; busy = true;
        message = "Google 로그인 연결을 준비하고 있습니다."; show();
        network.execute(() -> {
            try {
                Session created = requestPair("device"); api.save(created);
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    busy = false; session = created; message = ""; show();
                    if (resumed) {
                        // Polling starts right away; the browser opens only on the path that asked
                        // for it.
                        timer.post(poll); if (openNow) openBrowser();
                    }
                });
            } catch (Exception error) {
                // On failure, showError clears busy and, with no event selected, shows the message
                // on the login screen.
                runOnUiThread(() -> { if (session == null)
                        showError("관리자 로그인 연결을 시작하지 못했습니다. 인터넷 연결을 확인한 뒤 다시 시도하세요."); });
            }
        });
    }

    private void openBrowser() { openBrowser(false); }
    /**
     * When choose is true, the page opens through a browser chooser rather than the default
     * handler.
     */
    private void openBrowser(boolean choose) {
        if (session != null && !session.approved) openApproval(session, choose);
    }

    private void openApproval(Session current, boolean choose) {
        if (current == null) return;
        Uri base = Uri.parse("https://playcheck-admin.example/");
        // The pairing code goes to the approval page as a query parameter; nothing opens for a
        // null session.
        openPage(base.buildUpon().appendQueryParameter("pair", current.code).build(), choose);
    }

    private void openPage(Uri page) { openPage(page, false); }

    private void openPage(Uri page, boolean choose) {
        try {
            // BROWSABLE limits the intent to handlers that accept links from a browser; with no
            // handler, a dialog is shown instead.
            Intent intent = new Intent(Intent.ACTION_VIEW, page)
                    .addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(choose ? Intent.createChooser(intent, "로그인에 사용할 브라우저") : intent);
        } catch (ActivityNotFoundException error) {
            new AlertDialog.Builder(this).setTitle("브라우저를 열 수 없습니다")
                    .setMessage("태블릿에서 웹 브라우저를 사용할 수 있는지 확인해 주세요.")
                    .setPositiveButton("확인", null).show();
        }
    }

    /**
     * Reads the installed version name, with a fixed fallback string if the package lookup fails.
     */
    private String appVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException error) {
            return "0.2.12";
        }
    }

    private void checkApproval() {
        // Checks one step of the tablet pairing, only while it is still unapproved and nothing
        // else is in flight.
        if (busy || session == null || session.approved) return; Session current = session;
        busy = true;
        network.execute(() -> {
            try {
                if (isApproved(current)) {
                    // A new approved Session is saved before the UI switches to it, so a restart
                    // keeps the approval.
                    Session approved = new Session(current.code, current.proof, true);
                    api.save(approved);
                    runOnUiThread(() -> {
                        if (isDestroyed() || session != current) return;
                        // loadEvents(true) then restores any stored event selection from the fresh
                        // list.
                        busy = false; session = approved; message = ""; show(); loadEvents(true);
                    });
                } else runOnUiThread(() -> { if (!isDestroyed() && session == current) {
                    // Still pending: busy is released and the next poll is scheduled while the app
                    // is in the foreground.
                    busy = false; if (resumed) schedulePoll(); } });
            } catch (Exception error) { runOnUiThread(() -> {
                if (!isDestroyed() && session == current) {
                    // 401 means the pairing code expired or was rejected, so everything is reset
                    // to login. Other errors keep polling and show a notice.
                    if (isUnauthorized(error)) {
                        clearApproval("연결 번호가 만료되었거나 유효하지 않습니다. 로그인 화면에서 새 연결 번호를 받으세요.");
                    } else {
                        showError("승인 상태를 다시 확인하고 있습니다. 연결이 지연되면 네트워크를 확인하세요.");
                        if (resumed) schedulePoll();
                    }
                } }); }
        });
    }

    /**
     * When fromSettings is true, the fetched list is also checked against the stored selection. A
     * stored event that is found is chosen again and verified, otherwise it is cleared.
     */
    private void loadEvents(boolean fromSettings) {
        if (busy || session == null || !session.approved) return; Session current = session;
        busy = true;
        // While busy with an unverified selection, the scanner button switches to its disabled
        // checking state.
        if (fromSettings && isScanner()) updateCameraAction();
        network.execute(() -> {
            try {
                JSONObject response = api.data("/device/events", null, current);
                JSONArray values = response.getJSONArray("events");
                List<EventProfile> next = new ArrayList<>();
                // The whole list is parsed on the worker thread before touching events, so a
                // malformed entry throws and leaves the old list in place.
                for (int index = 0; index < values.length(); index++)
                    next.add(new EventProfile(values.getJSONObject(index)));
                runOnUiThread(() -> {
                    if (isDestroyed() || session != current) return;
                    events.clear(); events.addAll(next);
                    email = response.optString("email"); busy = false;
                    message = events.isEmpty()
                            ? "관리자 화면에서 행사 선택 목록 표시를 켜고 저장한 뒤 새로고침하세요." : "";
                    if (fromSettings) {
                        String code = api.selection(); EventProfile target = null;
                        for (EventProfile event : events) if (event.code.equals(code)) { target = event; break; }
                        // choose() rebuilds the screen itself, so show() is skipped.
                        if (target != null) { choose(target); return; }
                        selected = null; art = null; verifiedSelection = false;
                        api.clearSelection();
                    }
                    show();
                });
            } catch (Exception error) { boolean reauthorize = approvalLostAfter(error, current);
                    runOnUiThread(() -> { if (!isDestroyed() && session == current) {
                    if (reauthorize) clearApproval(
                            "태블릿 승인이 만료되었거나 취소되었습니다. 새 연결 번호로 다시 승인해 주세요.");
                    else showError("행사 목록을 불러오지 못했습니다. 연결을 확인한 뒤 다시 시도하세요.");
                } }); }
        });
    }

    /**
     * Ignored while busy, so an in-flight request's captured event stays valid.
     */
    private void choose(EventProfile event) {
        if (busy || session == null) return;
        // The current art is kept when the same event is chosen again, so the poster doesn't blank
        // while it reloads.
        if (selected == null || !selected.code.equals(event.code)) art = null;
        // Clearing heldQr lets a QR just read for the previous event be read again at once.
        selected = event; posterUnavailable = false; verifiedSelection = true; heldQr = "";
        api.select(event); show(); loadPoster(event, true);
    }

    /**
     * Posters are cached per event code in the cache directory. The cached copy is shown first,
     * and a refresh then downloads, shows and re-caches the image.
     */
    private void loadPoster(EventProfile event, boolean refresh) {
        if (!event.hasPoster) return;
        Session current = session;
        posterNetwork.execute(() -> {
            File file = new File(getCacheDir(), "poster-" + event.code); byte[] bytes = null;
            // A missing or unreadable cache file just leaves bytes null.
            try { bytes = new AtomicFile(file).readFully(); } catch (IOException ignored) {}
            // The cached image is passed as not completed, so a failed cache read never shows the
            // unavailable note.
            if (bytes != null) displayPoster(event, current, decodePoster(bytes), false);
            if (!refresh) return;
            FileOutputStream output = null;
            try {
                bytes = api.poster(event.code, current);
                Bitmap decoded = decodePoster(bytes);
                // Passed as completed, so a null decode marks the poster unavailable unless cached
                // art is already shown.
                displayPoster(event, current, decoded, true);
                // Do not replace a cached poster with a corrupt or undecodable download.
                if (decoded == null) return;
                AtomicFile atomicFile = new AtomicFile(file);
                try {
                    // AtomicFile writes to a separate file and replaces the old one only on
                    // finishWrite; failWrite discards it, so a reader never sees a half-written
                    // poster.
                    output = atomicFile.startWrite();
                    output.write(bytes);
                    atomicFile.finishWrite(output);
                }
                catch (IOException ignored) { if (output != null) atomicFile.failWrite(output); }
            } catch (Exception ignored) { displayPoster(event, current, null, true); }
        });
    }

    /**
     * A bounds-only pass reads the size. Data it can't read gives a size ≤ 0 and returns null
     * without a full decode.
     */
    private static Bitmap decodePoster(byte[] bytes) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        int largest = Math.max(bounds.outWidth, bounds.outHeight);
        if (largest <= 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (largest / options.inSampleSize > 1600) options.inSampleSize *= 2;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    private void displayPoster(EventProfile event, Session current, Bitmap image,
                               boolean completed) {
        runOnUiThread(() -> {
            // Results are dropped when the event object or session changed after the load began,
            // so a slow download never shows on another event.
            if (isDestroyed() || selected != event || session != current) return;
            if (image != null) art = image;
            // A null image keeps the existing art, and the note is flagged only when a finished
            // load leaves nothing to show.
            posterUnavailable = completed && art == null;
            setScanPoster();
        });
    }

    /**
     * Ignored while busy. Local state is wiped at once, and the server is told on the network
     * queue, without waiting, only when the session had been approved.
     */
    private void signOut() {
        Session current = session; if (busy || current == null) return;
        api.clear(); session = null; selected = null; art = null;
        verifiedSelection = false; localCheckIn.clear(); settingsOpen = false; settingsRequest = null; events.clear(); email = ""; message = "";
        show();
        if (current.approved) network.execute(() -> {
            try { api.data("/device/signout", new JSONObject(), current); } catch (Exception ignored) {}
        });
    }

    private boolean canSendCheckIn() {
        // Check-ins are sent only for a selection verified by choose() whose event has check-in
        // enabled; otherwise scans are judged on the device only.
        return verifiedSelection && selected != null && selected.checkinEnabled;
    }

    private void updateCameraAction() {
        if (cameraAction == null || selected == null) return;
        // The checking state covers only the verification of a restored selection; a check-in in
        // flight leaves the button as it is.
        boolean checking = busy && !verifiedSelection;
        showCameraAction(checking ? "행사 연결 확인 중" : "QR 스캔 시작");
        cameraAction.setEnabled(!checking);
        if (checking) setScanStatus("행사 연결 확인 중",
                "저장된 태블릿 승인을 확인하고 있습니다.", ScanStatusStyle.CHECKING);
        else showScanPrompt();
    }

    private void showCameraAction(String label) {
        if (cameraAction == null) return;
        // Always re-enables the start button and hides the stop button; updateCameraAction then
        // disables it if needed.
        cameraAction.setText(label); cameraAction.setEnabled(true);
        cameraAction.setVisibility(View.VISIBLE);
        cameraStop.setVisibility(View.GONE);
    }

    private void showScanPrompt() {
        if (scanStatus == null) return;
        // During a scan the mode fixed at start decides the prompt; while idle, the current
        // canSendCheckIn decides.
        boolean localOnly = scanning ? localScan : !canSendCheckIn();
        if (localOnly) {
            setScanStatus(scanning ? "QR을 보여주세요" : "기기에서 QR 확인",
                    scanning ? "가이드 안에 개인 입장 QR을 맞춰 주세요. 기록 전송 없음"
                            : "전면 카메라로 QR을 확인할 수 있습니다. 기록 전송 없음",
                    ScanStatusStyle.READY);
        } else {
            setScanStatus(scanning ? "QR을 보여주세요" : "개인 입장 QR을 준비해 주세요",
                    scanning ? "화면의 가이드 안에 QR을 맞춰 주세요."
                            : "스캔을 시작하면 입장 결과가 여기에 표시됩니다.", ScanStatusStyle.READY);
        }
    }

    private void startCamera() {
        // Starts only on the visible scanner with no work in flight and no scan already running.
        if (!isScanner() || !resumed || busy || scanning || preview == null) return;
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // After a request has been made, a false rationale is treated as a permanent refusal
            // and opens the app's details screen instead of asking again.
            if (requestedCamera && !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null)));
            } else { requestedCamera = true;
                // 51 is the request code that onRequestPermissionsResult matches.
                requestPermissions(new String[] { Manifest.permission.CAMERA }, 51);
            }
            setScanStatus("카메라 권한 필요", "전면 카메라를 사용할 수 있도록 권한을 허용해 주세요.",
                    ScanStatusStyle.WARNING);
            return;
        }
        scanning = true;
        cameraTimedOut = false;
        heldQr = "";
        // The mode is decided once here; later changes apply only from the next camera start.
        localScan = !canSendCheckIn();
        timer.removeCallbacks(clearResult);
        showScanPrompt();
        cameraAction.setVisibility(View.GONE);
        cameraStop.setVisibility(View.VISIBLE);
        preview.setVisibility(View.VISIBLE);
        timer.removeCallbacks(cameraLimit);
        // The limit restarts with each scan session.
        timer.postDelayed(cameraLimit, CAMERA_LIMIT_MS);
        preview.start();
    }

    @Override public void onRequestPermissionsResult(int requestCode,
                                                     String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result means the request was interrupted, and it is ignored.
        if (requestCode == 51 && grantResults.length != 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // When the grant arrives while paused, the camera waits and only the button is
                // reset.
                if (resumed) startCamera(); else updateCameraAction();
            }
            else { showCameraAction("카메라 권한 허용");
                setScanStatus("카메라 권한 필요", "전면 카메라를 사용하려면 권한을 허용해 주세요.",
                        ScanStatusStyle.WARNING); }
        }
    }

    private void stopCamera() {
        // Clears the timeout flag along with scanning, so a stale limit cannot stop a later
        // session.
        scanning = false; cameraTimedOut = false;
        timer.removeCallbacks(cameraLimit);
        if (preview != null) { preview.stop(); preview.setVisibility(View.INVISIBLE); }
    }

    private void finishCameraTimeout() {
        // Acts only after cameraLimit has fired, so check-in completions can call this every time.
        if (!cameraTimedOut) return;
        stopCamera();
        showCameraAction("카메라 다시 켜기");
        setScanStatus("카메라가 꺼졌습니다",
                "계속하려면 카메라 다시 켜기를 눌러 주세요.", ScanStatusStyle.READY);
    }

    private void onDecoded(String token) {
        if (!scanning || cameraTimedOut || settingsBusy) return;
        long now = SystemClock.elapsedRealtime();
        // Seeing the same token within 1100 ms is ignored, and each sighting refreshes heldAt.
        // Reads at 0, 500 and 1000 ms give one review; the QR is read again only after a gap of at
        // least 1100 ms, such as at 2100.
        if (token.equals(heldQr)) { boolean reject = now - heldAt < 1100; heldAt = now; if (reject) return; }
        // The busy check comes after the hold update, so a new token seen while busy is not
        // recorded and is reviewed on its next sighting.
        if (busy) return; heldQr = token; heldAt = now; review(token);
    }

    /**
     * The tone generator is created on first use. A RuntimeException from creating or playing it
     * is logged, and scanning carries on silently.
     */
    private void playScanTone(int tone) {
        if (!resumed || !isScanner() || isDestroyed()) return;
        try {
            if (scanTones == null) {
                scanTones = new ToneGenerator(AudioManager.STREAM_MUSIC, SCAN_TONE_VOLUME);
            }
            scanTones.startTone(tone, 600);
        } catch (RuntimeException error) {
            Log.w("PlayCheck", "Scan audio unavailable", error);
        }
    }

    private void review(String token) {
        if (busy || selected == null || session == null) return;
        // The local check decides most cases on the spot; only SEND goes on to the portal.
        switch (localCheckIn.inspect(selected.code, token, localScan)) {
            case INVALID:
                playScanTone(ToneGenerator.TONE_PROP_NACK);
                showScanResult("개인 입장 QR을 보여주세요", "입장 안내에서 받은 QR을 사용하세요.",
                        ScanStatusStyle.ERROR);
                return;
            case OTHER_EVENT:
                playScanTone(ToneGenerator.TONE_PROP_NACK);
                showScanResult("다른 행사 QR입니다", "선택한 행사의 개인 입장 QR을 사용하세요.",
                        ScanStatusStyle.ERROR);
                return;
            case READ:
                playScanTone(ToneGenerator.TONE_PROP_BEEP);
                showScanResult("QR 판독 완료", "이 기기에서 확인했습니다. 기록 전송 없음",
                        ScanStatusStyle.SUCCESS);
                return;
            case DUPLICATE:
                playScanTone(ToneGenerator.TONE_PROP_BEEP2);
                showScanResult("이미 확인한 QR입니다",
                        "이 기기에서 다시 읽었습니다. 기록 전송 없음",
                        ScanStatusStyle.WARNING);
                return;
            case SEND:
                playScanTone(ToneGenerator.TONE_PROP_BEEP);
                break;
            default:
                break;
        }
        // The session and event are captured so a late response can be matched against what is
        // current.
        busy = true; Session current = session; EventProfile event = selected;
        setScanStatus("명단 확인 중", "발급된 QR을 확인하고 있습니다.",
                ScanStatusStyle.CHECKING);
        network.execute(() -> {
            try {
                JSONObject request = new JSONObject().put("code", event.code).put("token", token);
                JSONObject response = api.data("/device/checkin", request, current);
                runOnUiThread(() -> {
                    if (isDestroyed() || session != current) return;
                    // busy is cleared before the selection check, so switching events during a
                    // check-in never leaves busy stuck.
                    busy = false; if (selected != event) return;
                    String outcome = response.optString("status");
                    boolean accepted = "accepted".equals(outcome);
                    boolean duplicate = "duplicate".equals(outcome);
                    playScanTone(accepted ? ToneGenerator.TONE_PROP_ACK
                            : duplicate ? ToneGenerator.TONE_PROP_BEEP2
                            : ToneGenerator.TONE_PROP_NACK);
                    ScanStatusStyle style = accepted ? ScanStatusStyle.SUCCESS
                            : duplicate ? ScanStatusStyle.WARNING
                            : ScanStatusStyle.ERROR;
                    // Accepted and duplicate results show the name and time from the response; any
                    // other status shows its message, and optString gives "" for missing fields.
                    showScanResult(accepted ? "입장 확인 완료"
                            : duplicate ? "이미 체크인했습니다" : "입장을 확인해 주세요",
                            accepted || duplicate
                                    ? response.optString("name") + " · " + response.optString("at")
                                    : response.optString("message"), style);
                    // Stops the camera now if the time limit passed while this check-in was
                    // running.
                    finishCameraTimeout();
                });
            } catch (Exception error) { boolean reauthorize = approvalLostAfter(error, current);
                    runOnUiThread(() -> { if (isDestroyed() || session != current) return;
                    // The error tone plays only when the tablet is still on the scanned event.
                    if (selected == event) playScanTone(ToneGenerator.TONE_SUP_ERROR);
                    if (reauthorize) {
                        clearApproval("태블릿 승인이 만료되었거나 취소되었습니다. 새 연결 번호로 다시 승인해 주세요.");
                    } else {
                        showError("입장 결과를 확인할 수 없습니다. QR을 다시 보여주세요.");
                        finishCameraTimeout();
                    } }); }
        });
    }

    /**
     * Fully resets to the login screen: stops polling, forgets stored credentials and every piece
     * of per-session state, and shows the given message there.
     */
    private void clearApproval(String approvalMessage) {
        timer.removeCallbacks(poll);
        api.clear();
        session = null;
        selected = null;
        art = null;
        verifiedSelection = false;
        localCheckIn.clear();
        settingsOpen = false;
        settingsRequest = null;
        events.clear();
        email = "";
        busy = false;
        message = approvalMessage;
        show();
    }

    /**
     * With a verified event, the error shows as a scan result. With an unverified one, the scanner
     * falls back to the device-only prompt. With no event, the message appears on the rebuilt
     * non-scanner screen.
     */
    private void showError(String text) {
        if (isDestroyed()) return; busy = false;
        if (selected != null) {
            if (!verifiedSelection) {
                updateCameraAction();
                setScanStatus("기기에서 QR 확인",
                        "행사 연결을 확인하지 못했습니다. 기록 전송 없음", ScanStatusStyle.WARNING);
            } else showScanResult("연결 확인 필요", text, ScanStatusStyle.ERROR);
        }
        else { message = text; show(); }
    }

    private void setScanStatus(String title, String detail, ScanStatusStyle style) {
        if (scanStatus == null) return;
        // Removing a pending clearResult keeps an earlier timer from overwriting this newer
        // status.
        timer.removeCallbacks(clearResult);
        scanStatusTitle.setText(title); scanStatusTitle.setTextColor(style.highlighted ? WHITE : INK);
        scanStatusDetail.setText(detail);
        scanStatusDetail.setTextColor(style.highlighted ? WHITE : MUTE);
        scanStatusDetail.setVisibility(detail.isEmpty() ? View.GONE : View.VISIBLE);
        scanStatus.setBackground(round(style.background, 12));
    }

    private void showScanResult(String title, String detail, ScanStatusStyle style) {
        setScanStatus(title, detail, style);
        // Scheduled only when the scanner is shown; the prompt comes back after RESULT_MS.
        if (scanStatus != null) timer.postDelayed(clearResult, RESULT_MS);
    }

    /**
     * Width and height come from the configuration in dp, so layout decisions don't depend on
     * screen density.
     */
    private int width() { return getResources().getConfiguration().screenWidthDp; }
    private int height() { return getResources().getConfiguration().screenHeightDp; }
    /**
     * Converts dp to pixels and rounds: at density 2.625, dp(48) = round(126.0) = 126.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private LinearLayout box(boolean horizontal) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL); return layout;
    }

    private LinearLayout.LayoutParams fill() {
        return new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    }

    private LinearLayout.LayoutParams weight() {
        return new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
    }

    private void gap(LinearLayout layout, int heightDp) {
        // A 1px-wide blank view used as vertical spacing.
        layout.addView(new View(this), new LinearLayout.LayoutParams(1, dp(heightDp)));
    }

    private GradientDrawable round(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color); drawable.setCornerRadius(dp(radiusDp)); return drawable;
    }

    private LinearLayout card(int color) {
        LinearLayout card = box(false); card.setPadding(dp(19), dp(18), dp(19), dp(18));
        card.setBackground(round(color, 15)); return card;
    }

    private TextView text(String value, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(sizeSp);
        view.setTextColor(color); if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private Button googleLogin() {
        Button button = button("Google로 로그인", false, () -> startSignIn(true));
        // Disabled while a pairing is in flight; show() rebuilds the button once busy changes.
        button.setEnabled(!busy); button.setTextColor(0xFF1F1F1F); button.setGravity(
                Gravity.CENTER_VERTICAL | Gravity.START); button.setPaddingRelative(dp(12), dp(8),
                dp(12), dp(8));
        button.setCompoundDrawablePadding(dp(10)); button.setCompoundDrawablesRelativeWithIntrinsicBounds(
                getResources().getIdentifier("ic_google_mark", "drawable", getPackageName()), 0, 0, 0);
        GradientDrawable surface = round(WHITE, 5); surface.setStroke(dp(1), 0xFF747775);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x1F1F1F1F), surface, null));
        return button;
    }

    private Button button(String label, boolean primary, Runnable action) {
        Button button = new Button(this); button.setAllCaps(false); button.setText(label);
        button.setTextSize(primary ? 17 : 15); button.setTextColor(primary ? WHITE : BRAND);
        button.setElevation(0); button.setStateListAnimator(null); button.setMinHeight(dp(primary ? 57 : 48));
        button.setPadding(dp(12), dp(8), dp(12), dp(8));
        // The rounded fill is the ripple's content with no mask, so the ripple is clipped to the
        // rounded shape.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x3394E3C5), round(primary
                ? BRAND : 0xFFE4F1F0, 9), null));
        button.setOnClickListener(view -> action.run()); return button;
    }
}
