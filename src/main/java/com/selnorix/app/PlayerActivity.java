/*
 * Runs a full-screen video player for live channels, movies and series episodes, driven entirely
 * by Intent extras that describe the item, its stream URLs and its season order. onCreate builds a
 * FrameLayout of overlays around a Media3 PlayerView, then hands the URLs to a Playback whose
 * callbacks drive the status text, the error box and the end-of-episode logic. A 500 ms handler
 * loop saves progress and shows a "next episode" countdown. Both autoplay and the manual
 * previous/next buttons go through goToEpisode, which saves the old item, swaps currentItem and
 * key, and reuses the same Playback. The system bars, the controller and the overlays are kept in
 * step across touch, key, focus and picture-in-picture events.
 */
package com.selnorix.app;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Rational;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

/** Vídeo em tela cheia (com autoplay do próximo episódio e operação do controlo remoto). */
public class PlayerActivity extends Activity {

    /**
     * Points to the most recently created instance so the static helpers below can reach it;
     * onDestroy clears it only while it still points at that instance, so a newer player is not
     * unset by an older one being destroyed.
     */
    private static PlayerActivity current;

    private Playback playback;
    private PlayerView playerView;
    private TextView statusText;
    private LinearLayout errorBox;
    private TextView errorText;

    /**
     * Built from the launch extras and replaced by goToEpisode; its id is the key for progress
     * saves and for the per-episode autoplay cancel.
     */
    private Xtream.Item currentItem;
    /**
     * Used only to write the legacy "pos_" + key position; goToEpisode rebuilds it as type + "_" +
     * id for the new episode.
     */
    private String key;
    private boolean isLive;
    /**
     * Position passed to play and to retry; a value of 0 or less at launch means "look up saved
     * progress instead".
     */
    private long startPos = 0;
    private String progressScope = "";        // escopo de progresso da conta de origem
    /**
     * Ordered episode references used by nextRef/prevRef/indexOf; when it is empty, every episode
     * navigation returns null and the nav row stays hidden.
     */
    private List<Progress.Ref> episodeSeq = new ArrayList<>(); // sequência da temporada (ordenada)

    // overlay "Próximo episódio"
    private LinearLayout nextBox;
    private TextView nextText;
    /**
     * Together with nextCancelledFor, this makes "Cancel" apply only while the same item id is
     * playing; goToEpisode clears both.
     */
    private boolean nextCancelled = false;
    private String nextCancelledFor = "";
    /**
     * Counts 500 ms ticks, so saving on every 10th tick means progress is written about every 5 s
     * of playback.
     */
    private int progressTicks = 0;

    /** Atualiza progresso e overlay do próximo episódio a cada meio segundo. */
    private final Runnable progressRunnable = new Runnable() {
        // tickProgress catches everything itself, so the repost below always runs and the loop
        // lasts until onDestroy removes this runnable.
        @Override public void run() {
            tickProgress();
            uiHandler.postDelayed(this, 500L);
        }
    };

    /**
     * Turns missing extras into empty strings so the item fields and the progress scope are never
     * null.
     */
    private static String nz(String s) { return s == null ? "" : s; }

    // modo da tela escolhido pelo usuário
    private int screenMode = ScreenMode.AJUSTAR;
    private Button screenBtn;
    private FrameLayout.LayoutParams screenParams;
    private FrameLayout.LayoutParams titleParams;

    /**
     * Set only by onPictureInPictureModeChanged; read by onPause and isPipActive, which may be
     * called from outside this instance.
     */
    private volatile boolean pipActive = false; // real só depois do sistema confirmar PiP
    /**
     * True from the moment PiP is requested until the system reports the change, so an onPause
     * that arrives mid-transition does not pause playback.
     */
    private volatile boolean enteringPip = false; // protege a janela durante a animação de entrada
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts true to match the controller being shown at launch; updated by the controller
     * visibility listener and read to decide whether bars and the nav row should be visible.
     */
    private boolean controllerVisible = true; // visibilidade atual do controlador
    /**
     * Skips hiding while the error box is showing so its buttons and the system bars stay
     * reachable; PiP is also skipped because the bars are left alone there.
     */
    private final Runnable hideBarsRunnable = () -> {
        if (!isInPictureInPictureMode() && (errorBox == null || errorBox.getVisibility() != View.VISIBLE)) {
            hideSystemBars();
        }
    };

    /** Fecha o player somente quando ele já está em PiP. */
    static void closePipIfAny() {
        try {
            PlayerActivity a = current;
            if (a != null && a.isInPictureInPictureMode()) a.finish();
        } catch (Throwable ignored) {}
    }

    /**
     * Counts the entering transition as active too, so callers see PiP as soon as it has been
     * requested.
     */
    static boolean isPipActive() {
        try {
            PlayerActivity a = current;
            return a != null && (a.pipActive || a.enteringPip || a.isInPictureInPictureMode());
        } catch (Throwable ignored) { return false; }
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Must be set before anything else so closePipIfAny and isPipActive see this instance.
        current = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Lets the video draw behind the system bars; the insets listener further down then pushes
        // the top overlays below the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        }
        // Usa a área dos recortes/notch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams a = getWindow().getAttributes();
            a.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(a);
        }

        String title = getIntent().getStringExtra("title");
        key = getIntent().getStringExtra("key");
        isLive = getIntent().getBooleanExtra("live", false);
        startPos = getIntent().getLongExtra("start_pos", 0);

        // A multi-URL list takes priority; otherwise the single "url" extra is used, and if
        // neither is present play receives an empty list.
        ArrayList<String> urls = getIntent().getStringArrayListExtra("urls");
        if (urls == null || urls.isEmpty()) {
            urls = new ArrayList<>();
            String one = getIntent().getStringExtra("url");
            if (one != null) urls.add(one);
        }

        // Dados do item/próximo episódio vêm na Intent.
        progressScope = nz(getIntent().getStringExtra("progress_scope"));
        currentItem = new Xtream.Item(
                nz(getIntent().getStringExtra("item_id")),
                title == null ? "" : title,
                nz(getIntent().getStringExtra("item_icon")),
                nz(getIntent().getStringExtra("item_cat")),
                nz(getIntent().getStringExtra("item_ext")),
                nz(getIntent().getStringExtra("item_type")));
        currentItem.url = nz(getIntent().getStringExtra("item_url"));
        currentItem.seriesId = nz(getIntent().getStringExtra("series_id"));
        currentItem.seriesName = nz(getIntent().getStringExtra("series_name"));
        currentItem.season = nz(getIntent().getStringExtra("season"));
        currentItem.episodeNum = nz(getIntent().getStringExtra("episode_num"));
        currentItem.episodeTitle = nz(getIntent().getStringExtra("episode_title"));
        // The sequence normally travels in the Intent; the saved copy is only consulted for
        // episode items, using the same scope and series id under which it is stored.
        episodeSeq = Progress.decodeSeq(getIntent().getStringExtra("episode_seq"));
        if (episodeSeq.isEmpty() && Progress.isEpisodeItem(currentItem)) {
            episodeSeq = Progress.loadSeq(
                    getSharedPreferences("playmax", MODE_PRIVATE), progressScope, currentItem.seriesId);
        }

        // Retomada: usa a posição salva se não houver start_pos explícito
        // (progress v2 por conta/item; legado pos_<id> como fallback).
        if (!isLive && startPos <= 0) {
            Progress.Entry e = Progress.load(
                    getSharedPreferences("playmax", MODE_PRIVATE), Progress.itemKey(progressScope, currentItem));
            startPos = Progress.resumePosition(e);
            if (startPos <= 0 && key != null) {
                startPos = getSharedPreferences("playmax", MODE_PRIVATE).getLong("pos_" + key, 0);
            }
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        // --- playerView ---
        playerView = new PlayerView(this);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        // The controller hides 3 s after its last interaction, and its visibility listener then
        // hides the title, the screen button and the nav row with it.
        playerView.setControllerShowTimeoutMs(3000); // auto-ocultar após 3s

        // Reaplica o modo de tela escolhido sempre que o tamanho da janela muda.
        root.addView(playerView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        screenMode = ScreenMode.load(this);
        // Reapplies the mode only when the width or height really changed, for example on rotation
        // from 1920x1080 to 1080x1920 or when the window shrinks into PiP; pure position changes
        // are ignored.
        root.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if ((right - left) != (oldRight - oldLeft) || (bottom - top) != (oldBottom - oldTop))
                ScreenMode.applyFull(playerView, screenMode);
        });
        // Posted so the first application happens after the view has been measured.
        playerView.post(() -> ScreenMode.applyFull(playerView, screenMode));
        try {
            // The PiP button is hidden when the feature is missing, but it keeps its listener;
            // enterPip repeats the feature check anyway.
            View pipBtn = playerView.findViewById(R.id.exo_pip);
            if (pipBtn != null) {
                if (!supportsPip()) pipBtn.setVisibility(View.GONE);
                // Botão de PiP da UI do ExoPlayer.
                pipBtn.setOnClickListener(v -> enterPip());
            }
        } catch (Throwable ignored) {}

        // --- título habitual (fica visível ao chamar os botões) ---
        titleText = new TextView(this);
        titleText.setText(title);
        titleText.setTextColor(Color.WHITE);
        titleText.setTextSize(15);
        titleText.setMaxLines(1);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        // Caps the title at 75% of the screen width measured at creation; the cap is not
        // recomputed on rotation.
        titleText.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels * 0.75));
        titleText.setBackgroundColor(0x66000000);
        titleText.setPadding(20, 10, 20, 10);
        titleParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START);
        titleParams.setMargins(16, 16, 0, 0);
        root.addView(titleText, titleParams);

        // --- botão de modo de tela, no canto oposto ao título ---
        screenBtn = new Button(this);
        screenBtn.setText(ScreenMode.label(screenMode));
        screenBtn.setTextColor(Color.WHITE);
        screenBtn.setTextSize(13);
        screenBtn.setAllCaps(false);
        screenBtn.setMinWidth(0); screenBtn.setMinimumWidth(0);
        screenBtn.setMinHeight(0); screenBtn.setMinimumHeight(0);
        screenBtn.setPadding(24, 8, 24, 8);
        screenBtn.setBackgroundColor(0x66000000);
        screenBtn.setContentDescription("Tipo de tela");
        // The menu callback updates the field, the label and the video scaling, and reshows the
        // controller so the user sees the result with the overlays visible.
        screenBtn.setOnClickListener(v -> ScreenMode.showMenu(this, screenMode, mode -> {
            screenMode = mode;
            screenBtn.setText(ScreenMode.label(mode));
            ScreenMode.applyFull(playerView, mode);
            try { playerView.showController(); } catch (Throwable ignored) {}
        }));
        screenParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        screenParams.setMargins(0, 16, 16, 0);
        root.addView(screenBtn, screenParams);

        // --- navegação de episódios: anterior / próximo. ---
        // O autoplay ao fim continua ativo e usa exatamente o mesmo Playback.
        epNavRow = new LinearLayout(this);
        epNavRow.setOrientation(LinearLayout.HORIZONTAL);
        epNavRow.setGravity(Gravity.CENTER_VERTICAL);
        prevEpBtn = epNavButton("\u23ee Anterior", "Epis\u00f3dio anterior", v -> goToPrevEpisode());
        nextEpBtn = epNavButton("\u23ed Pr\u00f3ximo epis\u00f3dio", "Pr\u00f3ximo epis\u00f3dio", v -> goToNextEpisodeManual());
        epNavRow.addView(prevEpBtn);
        LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nextParams.setMargins(dp(8), 0, 0, 0);
        epNavRow.addView(nextEpBtn, nextParams);
        epNavParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        epNavParams.setMargins(0, dp(44) + 16, 16, 0);
        root.addView(epNavRow, epNavParams);
        // Runs before the controller listener exists; it relies on controllerVisible starting true
        // to show the row at launch.
        updateEpisodeNav();

        try {
            // Keeps the title, the screen button and the nav row in step with the controller; in
            // PiP only the flag is recorded, so the overlays stay hidden.
            playerView.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) vis -> {
                controllerVisible = (vis == View.VISIBLE);
                if (isInPictureInPictureMode()) return;
                if (titleText != null) titleText.setVisibility(vis);
                if (screenBtn != null) screenBtn.setVisibility(vis);
                updateEpisodeNav();
                if (controllerVisible) showSystemBarsTemporarily(); else hideSystemBars();
            });
        } catch (Throwable ignored) {}

        // acomoda o título sob a barra de status / recorte (margem segura dinâmica)
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            try {
                int top;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    android.graphics.Insets in = insets.getInsets(WindowInsets.Type.statusBars());
                    top = in.top + 16;
                } else {
                    top = insets.getSystemWindowInsetTop() + 16;
                }
                if (titleParams != null && titleParams.topMargin != top) {
                    titleParams.topMargin = top;
                    titleText.setLayoutParams(titleParams);
                }
                if (screenParams != null && screenParams.topMargin != top) {
                    screenParams.topMargin = top;
                    screenBtn.setLayoutParams(screenParams);
                }
                if (epNavParams != null && epNavParams.topMargin != top + dp(44)) {
                    epNavParams.topMargin = top + dp(44);
                    epNavRow.setLayoutParams(epNavParams);
                }
            } catch (Throwable ignored) {}
            return insets;
        });

        // --- overlay "Próximo episódio" (não-bloqueante; seta/D-pad operam) ---
        nextBox = new LinearLayout(this);
        nextBox.setOrientation(LinearLayout.HORIZONTAL);
        nextBox.setGravity(Gravity.CENTER_VERTICAL);
        nextBox.setBackgroundColor(0xCC1E1438);
        nextBox.setPadding(24, 14, 14, 14);
        nextText = new TextView(this);
        nextText.setTextColor(Color.WHITE);
        nextText.setTextSize(14);
        nextText.setMaxLines(2);
        nextText.setEllipsize(TextUtils.TruncateAt.END);
        nextBox.addView(nextText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        Button nowBtn = new Button(this);
        nowBtn.setText("\u25b6 Agora");
        nowBtn.setTextColor(Color.WHITE);
        nowBtn.setTextSize(13);
        nowBtn.setAllCaps(false);
        nowBtn.setMinWidth(0); nowBtn.setMinimumWidth(0);
        nowBtn.setMinHeight(0); nowBtn.setMinimumHeight(0);
        nowBtn.setPadding(24, 10, 24, 10);
        nowBtn.setBackgroundColor(0xFF7C3AED);
        nowBtn.setOnClickListener(v -> advanceNextEpisode());
        nextBox.addView(nowBtn);
        Button cancelBtn = new Button(this);
        cancelBtn.setText("Cancelar");
        cancelBtn.setTextColor(Color.WHITE);
        cancelBtn.setTextSize(13);
        cancelBtn.setAllCaps(false);
        cancelBtn.setMinWidth(0); cancelBtn.setMinimumWidth(0);
        cancelBtn.setMinHeight(0); cancelBtn.setMinimumHeight(0);
        cancelBtn.setPadding(24, 10, 24, 10);
        cancelBtn.setBackgroundColor(0xFF374151);
        LinearLayout.LayoutParams cpar = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cpar.setMargins(14, 0, 0, 0);
        cancelBtn.setLayoutParams(cpar);
        // Cancels autoplay only for the current item id and hides the overlay; tickProgress and
        // onPlaybackEnded both compare against this id.
        cancelBtn.setOnClickListener(v -> {
            nextCancelled = true;
            nextCancelledFor = currentItem == null ? "" : currentItem.id;
            if (nextBox != null) nextBox.setVisibility(View.GONE);
            Toast.makeText(this, "Pr\u00f3ximo epis\u00f3dio autom\u00e1tico cancelado neste epis\u00f3dio", Toast.LENGTH_SHORT).show();
        });
        nextBox.addView(cancelBtn);
        nextBox.setVisibility(View.GONE);
        // Width is 72% of the screen width at creation, anchored to the bottom-right above the
        // controller bar.
        FrameLayout.LayoutParams nb = new FrameLayout.LayoutParams(
                (int) (getResources().getDisplayMetrics().widthPixels * 0.72),
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        nb.setMargins(0, 0, 24, 110);
        root.addView(nextBox, nb);

        // status / erro
        statusText = new TextView(this);
        statusText.setTextColor(Color.WHITE);
        statusText.setTextSize(15);
        statusText.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        sp.setMargins(48, 0, 48, 0);
        root.addView(statusText, sp);

        // While visible, this box stops the delayed bar hiding and blocks the auto-play in
        // onResume.
        errorBox = new LinearLayout(this);
        errorBox.setOrientation(LinearLayout.VERTICAL);
        errorBox.setGravity(Gravity.CENTER);
        errorBox.setPadding(64, 48, 64, 48);
        errorBox.setBackgroundColor(0xE61E1438);
        errorText = new TextView(this);
        errorText.setTextColor(Color.WHITE);
        errorText.setTextSize(17);
        errorText.setGravity(Gravity.CENTER);
        errorBox.addView(errorText);
        Button retry = new Button(this);
        retry.setText("Tentar novamente");
        retry.setTextColor(Color.WHITE);
        retry.setBackgroundColor(0xFF7C3AED);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.setMargins(0, 36, 0, 0);
        errorBox.addView(retry, rp);
        Button backBtn = new Button(this);
        backBtn.setText("Voltar");
        backBtn.setTextColor(Color.WHITE);
        backBtn.setBackgroundColor(0xFF374151);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.setMargins(0, 20, 0, 0);
        errorBox.addView(backBtn, bp);
        errorBox.setVisibility(View.GONE);
        FrameLayout.LayoutParams ep = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        ep.setMargins(40, 0, 40, 0);
        root.addView(errorBox, ep);

        // Bars are shown briefly at start and hidden after the usual delay unless an error appears
        // first.
        setContentView(root);
        showSystemBarsTemporarily();

        // Instancia o player depois de montar a tela.
        try {
            playback = new Playback(this);
            playerView.setPlayer(playback.player);
            retry.setOnClickListener(v -> {
                errorBox.setVisibility(View.GONE);
                statusText.setText("Conectando...");
                // Retries from the current value of startPos, which goToEpisode updates for a
                // newly loaded episode.
                playback.retry(startPos);
            });
            backBtn.setOnClickListener(v -> finish());
            statusText.setText("Conectando...");

            // The progress loop starts before play; tickProgress simply reads whatever position
            // the player reports until media is ready.
            uiHandler.postDelayed(progressRunnable, 500L);

            playback.play(urls, startPos, new Playback.Callback() {
                @Override public void onReady() {
                    statusText.setText("");
                    errorBox.setVisibility(View.GONE);
                    showSystemBarsTemporarily();
                }
                @Override public void onTrying(String msg) {
                    statusText.setText(msg);
                }
                @Override public void onEnded() {
                    onPlaybackEnded();
                }
                @Override public void onError(String msg) {
                    statusText.setText("");
                    // The error text gets an instruction to photograph it appended, and the bars
                    // are pinned visible because hideBarsRunnable is cancelled.
                    errorText.setText(msg + "\n\nSe continuar, tire uma foto desta tela e envie para o suporte.");
                    errorBox.setVisibility(View.VISIBLE);
                    uiHandler.removeCallbacks(hideBarsRunnable);
                    showSystemBars();
                }
            });
        } catch (Throwable t) {
            // Mostra o erro em vez de encerrar silenciosamente.
            statusText.setText("");
            errorText.setText("N\u00e3o foi poss\u00edvel abrir o player neste aparelho.\n"
                    + t.getClass().getSimpleName() + (t.getMessage() == null ? "" : ": " + t.getMessage())
                    + "\n\nTire uma foto desta tela e envie para o suporte.");
            errorBox.setVisibility(View.VISIBLE);
            uiHandler.removeCallbacks(hideBarsRunnable);
            showSystemBars();
        }
    }

    // referências do overlay de title/botão visíveis apenas quando o controlador do usuário aparece

    private TextView titleText;
    private FrameLayout.LayoutParams epNavParams;
    private LinearLayout epNavRow;
    private Button prevEpBtn;
    private Button nextEpBtn;

    // --- imersão/UI de TV -----------------------------------------------

    private void hideSystemBars() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController controller = getWindow().getInsetsController();
                if (controller != null) {
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                }
            } else {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * On older versions the layout flags are kept when the bars return, so content stays full-size
     * and does not jump when they appear.
     */
    private void showSystemBars() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController controller = getWindow().getInsetsController();
                if (controller != null) {
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    controller.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                }
            } else {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        } catch (Throwable ignored) {}
    }

    /** Exibe as barras do sistema quando o usuário interage e as oculta após alguns segundos. */
    private void showSystemBarsTemporarily() {
        // Em PiP as barras do sistema não são alteradas.
        if (isInPictureInPictureMode()) return;
        showSystemBars();
        uiHandler.removeCallbacks(hideBarsRunnable);
        if (errorBox == null || errorBox.getVisibility() != View.VISIBLE) {
            uiHandler.postDelayed(hideBarsRunnable, 3200);
        }
    }

    /**
     * On regaining focus, for example after a dialog or the screen-mode menu, the bars follow the
     * controller state.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !isInPictureInPictureMode()) {
            if (controllerVisible) showSystemBarsTemporarily(); else hideSystemBars();
        }
    }

    /**
     * Only the initial touch counts, not moves, and the event is still passed on so the player
     * view handles it normally.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN && !isInPictureInPictureMode()) {
            showSystemBarsTemporarily();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Any key press on a remote reveals the bars and the controller, and the event is still
     * dispatched so the same press also acts on the controller.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent ev) {
        if (ev != null && ev.getAction() == KeyEvent.ACTION_DOWN && !isInPictureInPictureMode()) {
            showSystemBarsTemporarily();
            try {
                if (playerView != null && !controllerVisible) playerView.showController();
            } catch (Throwable ignored) {}
        }
        return super.dispatchKeyEvent(ev);
    }

    /**
     * Restores the bars before leaving so the next screen does not inherit hidden bars, and
     * cancels the pending hide.
     */
    @Override public void finish() {
        uiHandler.removeCallbacks(hideBarsRunnable);
        showSystemBars();
        super.finish();
    }

    // --- PiP ----------------------------------------------------------------

    private boolean supportsPip() {
        try {
            return getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
        } catch (Throwable t) { return false; }
    }

    /** Entrada defensiva em PiP. */
    private void enterPip() {
        try {
            if (isFinishing() || isDestroyed() || isInPictureInPictureMode()) return;
            if (!supportsPip()) {
                Toast.makeText(this, "Janela flutuante n\u00e3o dispon\u00edvel neste aparelho", Toast.LENGTH_LONG).show();
                return;
            }
            PictureInPictureParams.Builder pb = new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(16, 9));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pb.setAutoEnterEnabled(false); // sem entrada automática em PiP
                pb.setSeamlessResizeEnabled(true);
            }
            // Área do vídeo como dica de origem da animação.
            try {
                // The hint rectangle comes from the player view's position in the window, which
                // gives the system a starting frame for the animation; it is skipped before the
                // view has been laid out.
                if (playerView != null && playerView.getWidth() > 0 && playerView.getHeight() > 0) {
                    int[] loc = new int[2];
                    playerView.getLocationInWindow(loc);
                    Rect r = new Rect(loc[0], loc[1], loc[0] + playerView.getWidth(), loc[1] + playerView.getHeight());
                    pb.setSourceRectHint(r);
                }
            } catch (Throwable ignored) {}
            enteringPip = true;
            if (!enterPictureInPictureMode(pb.build())) {
                enteringPip = false;
                Toast.makeText(this, "N\u00e3o foi poss\u00edvel abrir a janela flutuante", Toast.LENGTH_LONG).show();
            }
        } catch (Throwable t) {
            enteringPip = false;
            try {
                Toast.makeText(this, "N\u00e3o foi poss\u00edvel abrir a janela flutuante", Toast.LENGTH_LONG).show();
            } catch (Throwable ignored) {}
        }
    }

    // Não entra em PiP automaticamente ao sair.
    @Override
    public void onUserLeaveHint() {}

    // --- navegação / overlay --------------------------------------------

    private Progress.Ref nextRef() {
        // Only episode items have neighbours; Progress looks up the current id in episodeSeq.
        if (currentItem == null || !Progress.isEpisodeItem(currentItem)) return null;
        return Progress.nextRef(episodeSeq, currentItem.id);
    }

    private Progress.Ref prevRef() {
        if (currentItem == null || !Progress.isEpisodeItem(currentItem)) return null;
        return Progress.prevRef(episodeSeq, currentItem.id);
    }

    /**
     * Converts dp to pixels with rounding; for example, 14 dp at density 2.75 is 38.5, which
     * rounds to 39 px.
     */
    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private Button epNavButton(String text, String desc, View.OnClickListener click) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextColor(Color.WHITE);
        b.setTextSize(13);
        b.setAllCaps(false);
        b.setMinWidth(0); b.setMinimumWidth(0);
        b.setMinHeight(0); b.setMinimumHeight(0);
        b.setPadding(dp(14), dp(6), dp(14), dp(6));
        b.setBackgroundColor(0x66000000);
        b.setContentDescription(desc);
        b.setOnClickListener(click);
        return b;
    }

    /**
     * The row is visible only for an episode that is found in the sequence, while the controller
     * is up and outside PiP. Button states are still refreshed when the row is hidden, so they are
     * correct the next time it appears. The previous button disappears on the first episode, while
     * the next button stays but is disabled and dimmed on the last one.
     */
    private void updateEpisodeNav() {
        try {
            if (epNavRow == null) return;
            boolean episode = currentItem != null
                    && Progress.isEpisodeItem(currentItem)
                    && Progress.indexOf(episodeSeq, currentItem.id) >= 0;
            boolean visible = episode && controllerVisible && !isInPictureInPictureMode();
            epNavRow.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (!episode) return;

            Progress.Ref prev = prevRef();
            if (prevEpBtn != null) {
                prevEpBtn.setVisibility(prev == null ? View.GONE : View.VISIBLE);
                prevEpBtn.setEnabled(prev != null);
                if (prev != null) prevEpBtn.setContentDescription("Epis\u00f3dio anterior: " + prev.label());
            }

            Progress.Ref next = nextRef();
            if (nextEpBtn != null) {
                if (next != null) {
                    nextEpBtn.setText("\u23ed Pr\u00f3ximo epis\u00f3dio");
                    nextEpBtn.setEnabled(true);
                    nextEpBtn.setAlpha(1f);
                    nextEpBtn.setContentDescription("Pr\u00f3ximo epis\u00f3dio: " + next.label());
                } else {
                    nextEpBtn.setText("\u23ed \u00daltimo epis\u00f3dio");
                    nextEpBtn.setEnabled(false);
                    nextEpBtn.setAlpha(0.55f);
                    nextEpBtn.setContentDescription("Voc\u00ea est\u00e1 no \u00faltimo epis\u00f3dio da s\u00e9rie");
                }
            }
        } catch (Throwable ignored) {}
    }

    // --- progresso + autoplay -------------------------------------------

    private void tickProgress() {
        try {
            if (playback == null || isLive || currentItem == null) return;
            long pos = playback.player.getCurrentPosition();
            long dur = playback.player.getDuration();
            progressTicks++;

            // persiste a cada ~5s e avalia autoplay/overlay a cada 500ms
            if (playback.player.isPlaying() && progressTicks % 10 == 0) savePos();

            Progress.Ref next = nextRef();
            boolean cancelled = nextCancelled && currentItem.id.equals(nextCancelledFor);
            int seconds = playback.player.isPlaying()
                    ? Progress.countdownSeconds(pos, dur, next != null,
                    Progress.autoplayNext(getSharedPreferences("playmax", MODE_PRIVATE)), cancelled)
                    : -1;
            if (seconds > 0 && next != null && !isInPictureInPictureMode()) {
                if (nextText != null) nextText.setText("Pr\u00f3ximo epis\u00f3dio em " + seconds + "s: " + next.label());
                if (nextBox != null) nextBox.setVisibility(View.VISIBLE);
            } else if (nextBox != null && playback.player.getPlaybackState() != Player.STATE_ENDED) {
                nextBox.setVisibility(View.GONE);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Saves first so the finished state is recorded before any switch. It autoplays when a next
     * episode exists, autoplay is on and it was not cancelled; otherwise it offers the overlay
     * with the manual "Now" button, or shows a toast after the last episode.
     */
    private void onPlaybackEnded() {
        try {
            savePos();
            Progress.Ref next = nextRef();
            boolean cancelled = nextCancelled && currentItem != null && currentItem.id.equals(nextCancelledFor);
            if (next != null && Progress.autoplayNext(getSharedPreferences("playmax", MODE_PRIVATE)) && !cancelled) {
                advanceNextEpisode();
            } else if (next != null && !isInPictureInPictureMode()) {
                if (nextText != null) nextText.setText("Pr\u00f3ximo epis\u00f3dio: " + next.label());
                if (nextBox != null) nextBox.setVisibility(View.VISIBLE);
                showSystemBarsTemporarily();
            } else if (next == null && Progress.isEpisodeItem(currentItem)) {
                Toast.makeText(this, "Voc\u00ea chegou ao \u00faltimo epis\u00f3dio da s\u00e9rie \u2713", Toast.LENGTH_LONG).show();
            }
        } catch (Throwable ignored) {}
    }

    /** Autoplay: salva o atual como concluído e troca o próprio player para o próximo. */
    private void advanceNextEpisode() {
        goToEpisode(nextRef(), true, "\u25b6 Pr\u00f3ximo epis\u00f3dio: ");
    }

    /** Navegação manual: salva o atual pela sua posição real (não 100%) e vai ao seguinte. */
    private void goToNextEpisodeManual() {
        Progress.Ref next = nextRef();
        if (next == null) {
            Toast.makeText(this, "Voc\u00ea est\u00e1 no \u00faltimo epis\u00f3dio da s\u00e9rie \u2713", Toast.LENGTH_SHORT).show();
            return;
        }
        goToEpisode(next, false, "\u23ed Pr\u00f3ximo epis\u00f3dio: ");
    }

    private void goToPrevEpisode() {
        Progress.Ref prev = prevRef();
        if (prev == null) return;
        goToEpisode(prev, false, "\u23ee Epis\u00f3dio anterior: ");
    }

    /**
     * Saving happens before currentItem is replaced, because saveProgress writes under
     * currentItem. For autoplay, Math.max(curPos, dur) records a full watch; for example, 1795000
     * against 1800000 saves 1800000. If the account for the scope cannot be found, progress is
     * already saved but the item is not switched.
     */
    private void goToEpisode(Progress.Ref target, boolean markCurrentFinished, String toastPrefix) {
        try {
            if (target == null || playback == null) {
                if (nextBox != null) nextBox.setVisibility(View.GONE);
                return;
            }
            long dur = playback.player.getDuration();
            long curPos = playback.player.getCurrentPosition();

            // 1) salva o atual naquele exato momento antes de mudar de item
            if (markCurrentFinished) {
                saveProgress(Math.max(curPos, dur), dur, true);
            } else {
                saveProgress(curPos, dur, false);
            }

            Xtream.Account acc = Progress.accountByScope(
                    getSharedPreferences("playmax", MODE_PRIVATE), progressScope);
            if (acc == null) {
                Toast.makeText(this, "N\u00e3o foi poss\u00edvel carregar o pr\u00f3ximo epis\u00f3dio", Toast.LENGTH_LONG).show();
                return;
            }

            // 2) atualiza os metadados da tela para a key/progresso do novo episódio
            Xtream.Item cur = Progress.episodeItem(currentItem.seriesId, currentItem.seriesName,
                    currentItem.icon, target);
            // From here on key, the cancel state, the title, the nav buttons and later saves all
            // refer to the new episode.
            currentItem = cur;
            key = cur.type + "_" + cur.id;
            nextCancelled = false;
            nextCancelledFor = "";
            if (nextBox != null) nextBox.setVisibility(View.GONE);
            if (titleText != null) titleText.setText(cur.name);
            updateEpisodeNav();
            if (errorBox != null) errorBox.setVisibility(View.GONE);
            if (statusText != null) statusText.setText("Conectando...");

            // The new episode resumes only from its v2 progress entry; the legacy pos_ fallback
            // from onCreate is not consulted here.
            startPos = Progress.resumePosition(Progress.load(
                    getSharedPreferences("playmax", MODE_PRIVATE), Progress.itemKey(progressScope, cur)));

            // 3) troca a mídia no MESMO player
            playback.play(Xtream.streamUrls(acc, cur), startPos, new Playback.Callback() {
                @Override public void onReady() {
                    statusText.setText("");
                    errorBox.setVisibility(View.GONE);
                    showSystemBarsTemporarily();
                }
                @Override public void onTrying(String msg) {
                    statusText.setText(msg);
                }
                @Override public void onEnded() {
                    onPlaybackEnded();
                }
                @Override public void onError(String msg) {
                    statusText.setText("");
                    errorText.setText(msg + "\n\nSe continuar, tire uma foto desta tela e envie para o suporte.");
                    errorBox.setVisibility(View.VISIBLE);
                    uiHandler.removeCallbacks(hideBarsRunnable);
                    showSystemBars();
                }
            });
            try { if (playerView != null) playerView.showController(); } catch (Throwable ignored) {}

            Toast.makeText(this, toastPrefix + target.label(), Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {}
    }

    /** Salva o progresso; mantém o "concluído" anterior quando o novo fica abaixo de 50%. */
    private void saveProgress(long pos, long dur, boolean finished) {
        try {
            if (isLive || currentItem == null || currentItem.id.isEmpty()) return;
            if (pos <= 0 && !finished) return;
            SharedPreferences p = getSharedPreferences("playmax", MODE_PRIVATE);
            Progress.Entry e = Progress.entryFor(progressScope, currentItem, pos, dur);
            if (finished) {
                e.finished = true;
                if (dur > 0) e.pos = Math.max(e.pos, dur);
            }
            Progress.Entry existing = Progress.load(p, e.key);
            if (existing != null && existing.finished && !e.finished && e.percent() < 50.0) {
                e.finished = true;
            }
            Progress.save(p, e);
            if (key != null) p.edit().putLong("pos_" + key, e.finished ? 0 : Progress.resumePosition(e)).apply();
            if (Progress.isEpisodeItem(currentItem) && e.finished) {
                p.edit().putBoolean("watched_" + currentItem.id, true).apply();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Treats STATE_ENDED as finished and reports at least the duration, so an episode that played
     * to its end is always recorded as complete.
     */
    private void savePos() {
        try {
            if (playback == null || isLive) return;
            long pos = playback.player.getCurrentPosition();
            long dur = playback.player.getDuration();
            boolean ended = playback.player.getPlaybackState() == Player.STATE_ENDED;
            saveProgress(ended ? Math.max(pos, dur) : pos, dur, ended);
        } catch (Throwable ignored) {}
    }

    /**
     * Progress is saved before pausing. Playback continues when PiP is being entered or is active;
     * the flags cover the moment before isInPictureInPictureMode turns true.
     */
    @Override protected void onPause() {
        super.onPause();
        savePos();                    // salva antes de pausar
        try {
            // Em PiP continua reproduzindo; fora dele pausa ao sair.
            if (playback != null
                    && !enteringPip
                    && !pipActive
                    && !isInPictureInPictureMode()) {
                playback.player.pause();
            }
        } catch (Throwable ignored) {}
    }

    /** Pausa ao parar, inclusive quando a janela flutuante (PiP) é fechada. */
    @Override protected void onStop() {
        super.onStop();
        try { if (playback != null) playback.player.pause(); } catch (Throwable ignored) {}
    }

    /**
     * Playback resumes on return unless an error is showing, which avoids restarting a failed
     * stream behind the error box.
     */
    @Override protected void onResume() {
        super.onResume();
        try {
            if (playback != null && (errorBox == null || errorBox.getVisibility() != View.VISIBLE))
                playback.player.play();
        } catch (Throwable ignored) {}
        if (!isInPictureInPictureMode()) showSystemBarsTemporarily();
    }

    /**
     * The loops are removed first so no tick touches the player after release; the last save
     * happens before release while the position is still readable.
     */
    @Override protected void onDestroy() {
        uiHandler.removeCallbacks(hideBarsRunnable);
        uiHandler.removeCallbacks(progressRunnable);
        if (current == this) current = null;
        savePos();                    // salva antes de liberar o player
        if (playback != null) { playback.release(); playback = null; }
        super.onDestroy();
    }

    /**
     * Clears enteringPip whatever the outcome and keeps playback running in the floating window.
     * It hides every overlay and the controller in PiP, and restores them on exit; the nav row is
     * rebuilt from the current episode state instead of being forced visible.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPip, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPip, newConfig);
        pipActive = isInPip;
        enteringPip = false;
        if (isInPip && playback != null) {
            try { playback.player.play(); } catch (Throwable ignored) {}
        }
        try {
            if (titleText != null) titleText.setVisibility(isInPip ? View.GONE : View.VISIBLE);
            if (screenBtn != null) screenBtn.setVisibility(isInPip ? View.GONE : View.VISIBLE);
            if (epNavRow != null) {
                if (isInPip) epNavRow.setVisibility(View.GONE); else updateEpisodeNav();
            }
            if (statusText != null && isInPip) statusText.setText("");
            if (nextBox != null && isInPip) nextBox.setVisibility(View.GONE);
            if (playerView != null) {
                playerView.setUseController(!isInPip);
                if (!isInPip) playerView.showController();
            }
        } catch (Throwable ignored) {}
        if (isInPip) {
            uiHandler.removeCallbacks(hideBarsRunnable);
            showSystemBars();
        } else {
            showSystemBarsTemporarily();
        }
    }
}
