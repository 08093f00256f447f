/*
 * Plays one piece of content by trying a list of candidate URLs in order, then re-preparing the
 * last one up to three times before it reports an error. The constructor builds the buffering from
 * a stored preference, an HTTP source with a VLC-style agent, and a listener that drives this
 * failover. play() fills the de-duplicated candidate list, and startCurrent() loads the entry at
 * index. The fields index, retries, callback and released are shared between the public calls and
 * the listener. The keep-screen-on flag follows the playback state through a weakly held Activity,
 * and release() must be the last call.
 */
package com.selnorix.app;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import java.util.ArrayList;
import java.util.List;

/** Reproduz conteúdo tentando os endereços candidatos em sequência, com reconexão. */
public class Playback {

    /**
     * Receives progress from play and retry: onTrying with a status text for each fallback or
     * reconnection, onReady on every reach of READY, onError once all options fail or starting
     * throws, and onEnded only if overridden.
     */
    public interface Callback {
        void onReady();
        void onTrying(String attemptLabel);
        void onError(String message);
        default void onEnded() {}
    }

    public final ExoPlayer player;
    /**
     * Weak, so the Activity is not held alive by the player; null when the context is not an
     * Activity, and then the window flag is never touched.
     */
    private final java.lang.ref.WeakReference<android.app.Activity> activityRef;
    /**
     * Non-null, non-empty URLs without duplicates, in caller order; index points at the one
     * currently loaded.
     */
    private final List<String> candidates = new ArrayList<>();
    private int index = 0;
    /**
     * Reconnections made on the last candidate; cleared on READY, play and retry, so it is never
     * reset by moving between candidates.
     */
    private int retries = 0;
    private Callback callback;
    /**
     * Set once by release and never cleared; the listener, startCurrent and play all check it.
     */
    private boolean released = false;

    public Playback(Context context) {
        activityRef = new java.lang.ref.WeakReference<>(context instanceof android.app.Activity
                ? (android.app.Activity) context : null);

        // Buffer da reprodução conforme a preferência (padrão/grande/pequeno).
        int bufferMode = context.getSharedPreferences("playmax", Context.MODE_PRIVATE).getInt("buffer_mode", 0);
        int minBuf, maxBuf, playBuf, rebufBuf;
        // Preference 1 means large, 2 means small, and any other value, including the absent
        // default 0, uses the standard set; e.g. mode 2 gives 8 s minimum, 30 s maximum, 1.5 s to
        // start and 3 s to resume.
        if (bufferMode == 1) { minBuf = 30000; maxBuf = 120000; playBuf = 3000; rebufBuf = 8000; }       // grande
        else if (bufferMode == 2) { minBuf = 8000; maxBuf = 30000; playBuf = 1500; rebufBuf = 3000; }    // pequeno
        else { minBuf = 15000; maxBuf = 60000; playBuf = 2500; rebufBuf = 5000; }                        // padrão

        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        minBuf,   // mínimo em buffer
                        maxBuf,   // máximo em buffer
                        playBuf,  // para começar a tocar
                        rebufBuf) // para retomar após faltar
                .setPrioritizeTimeOverSizeThresholds(true)
                .setTargetBufferBytes(-1)
                .build();

        // Seleção adaptativa de faixa.
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context,
                new androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection.Factory());

        // User-Agent estilo VLC/LibVLC
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(Xtream.USER_AGENT)
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(30000);

        // Wrapping the HTTP factory means network URIs go through the agent and timeouts above,
        // while local and content URIs are handled by DefaultDataSource itself.
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(context, http);
        DefaultMediaSourceFactory msf = new DefaultMediaSourceFactory(dataSourceFactory);

        player = new ExoPlayer.Builder(context)
                .setLoadControl(loadControl)
                .setTrackSelector(trackSelector)
                .setMediaSourceFactory(msf)
                .build();

        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                // Errors after release are ignored so nothing is prepared or reported on a
                // released player.
                if (released) return;
                // 1) tenta o próximo formato/endereço
                if (index + 1 < candidates.size()) {
                    index++;
                    if (callback != null) {
                        callback.onTrying("Tentando outra forma de conexão ("
                                + (index + 1) + "/" + candidates.size() + ")...");
                    }
                    // Restarts at position 0, so a resume position passed to play is not carried
                    // to the next candidate.
                    startCurrent(0);
                    return;
                }
                // 2) reconexão (até 3 tentativas)
                if (retries < 3) {
                    retries++;
                    if (callback != null) {
                        callback.onTrying("Reconectando... (" + retries + "/3)");
                    }
                    // Re-preparing the same media item moves the player out of the error state
                    // without reloading the candidate.
                    player.prepare();
                    player.play();
                    return;
                }
                if (callback != null) callback.onError(describe(error));
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                // mantém a tela ligada enquanto reproduz
                updateKeepScreenOn();
                // READY resets the counter, so each later stall gets three fresh reconnections;
                // onReady can therefore fire many times per play.
                if (state == Player.STATE_READY) {
                    retries = 0; // zera o contador de reconexão
                    if (callback != null) callback.onReady();
                }
                if (state == Player.STATE_ENDED && callback != null) callback.onEnded();
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) { updateKeepScreenOn(); }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) { updateKeepScreenOn(); }
        });
    }

    /** Liga a tela quando está reproduzindo; solta quando pausa/parado/finalizado/liberado. */
    private void updateKeepScreenOn() {
        try {
            android.app.Activity a = activityRef.get();
            // A gone or finishing Activity is skipped, because its window no longer matters.
            if (a == null || a.isFinishing() || a.isDestroyed()) return;
            // BUFFERING counts as playing, so the screen stays on while rebuffering as long as
            // playWhenReady is set.
            boolean keep = !released && player.getPlayWhenReady()
                    && player.getPlaybackState() != Player.STATE_IDLE
                    && player.getPlaybackState() != Player.STATE_ENDED;
            if (keep) a.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else a.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable t) {
            // segurança: nunca deixa isso derrubar o app
        }
    }

    /**
     * Unlike updateKeepScreenOn, it skips the finishing check, so release always clears the flag
     * on any Activity still referenced.
     */
    private void clearKeepScreenOn() {
        try {
            android.app.Activity a = activityRef.get();
            if (a != null) a.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable ignored) {}
    }

    /** Traduz o erro do ExoPlayer em mensagem clara em português, com o código. */
    static String describe(PlaybackException e) {
        // Known codes map to a short phrase and all others to a generic one; the result is the
        // phrase line, the numeric code line and, if present, the exception message.
        int code = e.errorCode;
        String titulo;
        if (code == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
            titulo = "o servidor recusou o acesso (HTTP)";
        } else if (code == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND) {
            titulo = "conteúdo não encontrado no servidor";
        } else if (code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED) {
            titulo = "falha de conexão com o servidor";
        } else if (code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) {
            titulo = "tempo esgotado ao conectar";
        } else if (code == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED
                || code == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED) {
            titulo = "formato de vídeo não reconhecido";
        } else if (code == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                || code == PlaybackException.ERROR_CODE_DECODING_FAILED) {
            titulo = "o aparelho não conseguiu decodificar o vídeo";
        } else {
            titulo = "erro de reprodução";
        }
        // A null message counts as empty, so no trailing blank line is added.
        String detalhe = e.getMessage() == null ? "" : e.getMessage();
        return "Não foi possível reproduzir: " + titulo + ".\n"
                + "Código do erro: " + code
                + (detalhe.isEmpty() ? "" : "\n" + detalhe);
    }

    /** MIME explícito pelo sufixo da URL (sem a query). */
    static String mimeFor(String url) {
        // Lowercasing and cutting the query make the suffix test case-insensitive; e.g.
        // "live.M3U8?t=1" becomes "live.m3u8" and maps to HLS.
        String u = url.toLowerCase();
        int q = u.indexOf('?');
        if (q >= 0) u = u.substring(0, q);
        if (u.endsWith(".m3u8")) return MimeTypes.APPLICATION_M3U8;
        if (u.endsWith(".ts"))   return MimeTypes.VIDEO_MP2T;
        if (u.endsWith(".mp4"))  return MimeTypes.VIDEO_MP4;
        if (u.endsWith(".mkv"))  return MimeTypes.VIDEO_MATROSKA;
        if (u.endsWith(".webm")) return MimeTypes.VIDEO_WEBM;
        // With no MIME type set, the player works out the format from the content.
        return null; // desconhecido -> usa sniffing
    }

    /** Inicia a reprodução. `startPositionMs` acima de 5 s retoma dessa posição. */
    public void play(List<String> urls, long startPositionMs, Callback cb) {
        // After release, play reports an error instead of touching the released player.
        if (released) {
            if (cb != null) cb.onError("Não foi possível reproduzir: player encerrado. Tente novamente.");
            return;
        }
        // The callback is stored before validation, so it stays in place for the listener even
        // when the list turns out empty.
        this.callback = cb;
        candidates.clear();
        // The first occurrence keeps its position; e.g. [a, "", a, b] becomes [a, b].
        if (urls != null) for (String u : urls) {
            if (u != null && !u.isEmpty() && !candidates.contains(u)) candidates.add(u);
        }
        index = 0;
        retries = 0;
        if (candidates.isEmpty()) {
            if (cb != null) cb.onError("Não foi possível reproduzir: endereço do conteúdo vazio.");
            return;
        }
        startCurrent(startPositionMs);
    }

    private void startCurrent(long startPositionMs) {
        if (released || candidates.isEmpty()) return;
        // Keeps candidates.get from throwing if index ever drifts out of range.
        if (index < 0 || index >= candidates.size()) index = 0; // proteção
        try {
            String url = candidates.get(index);
            MediaItem.Builder mb = new MediaItem.Builder().setUri(Uri.parse(url));
            String mime = mimeFor(url);
            if (mime != null) mb.setMimeType(mime);

            player.setMediaItem(mb.build());
            player.prepare();
            // Positions of 5 s or less start from the beginning; the seek comes after prepare on
            // the newly set item.
            if (startPositionMs > 5000) player.seekTo(startPositionMs);
            player.play();
            // Sets the flag at once instead of waiting for the next listener event.
            updateKeepScreenOn();
        } catch (Throwable t) {
            // qualquer falha ao iniciar vira mensagem de erro em vez de derrubar o app
            if (callback != null) {
                // Any exception while loading becomes an onError text with the exception's simple
                // class name and message.
                callback.onError("Não foi possível reproduzir: "
                        + t.getClass().getSimpleName()
                        + (t.getMessage() == null ? "" : "\n" + t.getMessage()));
            }
        }
    }

    /** Recomeça pelo primeiro endereço candidato, zerando o contador de reconexão. */
    public void retry(long startPositionMs) {
        // Keeps the callback from the last play; after release, startCurrent returns without doing
        // anything.
        index = 0;
        retries = 0;
        if (!candidates.isEmpty()) startCurrent(startPositionMs);
    }

    /** Libera o player. Idempotente; falhas ao parar/liberar são ignoradas. */
    public void release() {
        if (released) return;
        // Set before stopping, so listener events raised by stop are ignored and
        // updateKeepScreenOn would clear the flag.
        released = true;
        // Cleared before stop, so the screen lock is dropped even if stopping or releasing throws.
        clearKeepScreenOn();
        try { player.stop(); } catch (Throwable ignored) {}
        try { player.release(); } catch (Throwable ignored) {}
    }
}
