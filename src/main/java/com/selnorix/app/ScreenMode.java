/*
 * The user's choice of video scaling for the player: three modes, each one of media3's resize
 * modes. Mode numbers index the LABELS array, and valid() maps any out-of-range mode to the first
 * one before a label is read or a mode is applied. The choice is kept as the int "screen_mode" in
 * the "playmax" preferences.
 */
package com.selnorix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

/** Modo de tela do vídeo escolhido pelo usuário (ajustar, esticar, zoom). */
public class ScreenMode {
    public static final int AJUSTAR = 0;
    public static final int ESTICAR = 1;
    public static final int ZOOM = 2;

    /** The order of entries must match the mode constants above. */
    public static final String[] LABELS = {"Ajustar", "Esticar", "Zoom"};

    /** Recebe o modo escolhido no menu. */
    public interface Listener {
        void onMode(int mode);
    }

    public static int valid(int m) {
        return (m < 0 || m >= LABELS.length) ? AJUSTAR : m;
    }

    public static String label(int m) { return LABELS[valid(m)]; }

    public static int load(Context context) {
        return valid(context.getSharedPreferences("playmax", Context.MODE_PRIVATE).getInt("screen_mode", AJUSTAR));
    }

    /** Aplica o modo ao vídeo: ajustar mantém a proporção, esticar preenche, zoom corta as bordas. */
    public static void applyFull(PlayerView playerView, int mode) {
        if (playerView == null) return;
        switch (valid(mode)) {
            case ESTICAR:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                break;
            case ZOOM:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                break;
            case AJUSTAR:
            default:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                break;
        }
    }

    /** Menu de escolha única; a escolha é salva, o menu fecha e o modo vai para o listener. */
    public static void showMenu(Activity activity, int current, Listener listener) {
        new AlertDialog.Builder(activity)
                .setTitle("Tipo de tela")
                .setSingleChoiceItems(LABELS, valid(current), (dialog, which) -> {
                    activity.getSharedPreferences("playmax", Context.MODE_PRIVATE)
                            .edit().putInt("screen_mode", which).apply();
                    dialog.dismiss();
                    if (listener != null) listener.onMode(which);
                })
                .show();
    }
}
