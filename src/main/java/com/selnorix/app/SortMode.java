/*
 * Orders a list of catalogue items by one of five modes and turns each item's rating into a common
 * 1–10 score or a short star label. Mode numbers index the LABELS and SHORT arrays, and valid()
 * maps any out-of-range mode to the list's own order before a label is read or a sort is chosen.
 * sort() copies its input, so the caller's list is never reordered. Ratings come from the item's
 * native 0–5 value first and otherwise from its free-text rating.
 */
package com.selnorix.app;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Ordenação universal da lista + nota padronizada em 1–10.
 * Normaliza acentos/maiúsculas para A–Z correto ("Álvaro" antes de "Bruno").
 */
public class SortMode {
    public static final int PADRAO = 0;
    public static final int RECENTES = 1;
    public static final int AZ = 2;
    public static final int ZA = 3;
    public static final int TOP = 4;

    /**
     * The order of entries must match the mode constants above, because label() and sort() use the
     * mode number as an index here.
     */
    public static final String[] LABELS = {
        "Padrão da lista",
        "Adicionados recentemente",
        "A–Z",
        "Z–A",
        "Top / Melhor avaliados ★"
    };
    public static final String[] SHORT = {"Padrão", "Recentes", "A–Z", "Z–A", "Top ★"};

    public static int valid(int m) {
        // A stored or unknown mode such as 7 or -1 falls back to 0, so label lookups never go out
        // of bounds.
        return (m < 0 || m >= LABELS.length) ? PADRAO : m;
    }

    public static String label(int m) { return LABELS[valid(m)]; }
    public static String shortLabel(int m) { return SHORT[valid(m)]; }

    /**
     * Builds the key used for A–Z and Z–A: NFD splits accented letters into base letter plus
     * combining mark, the marks are removed, then lowercase and trim, so "  Érica " becomes
     * "erica".
     */
    static String norm(String s) {
        if (s == null) return "";
        s = Normalizer.normalize(s, Normalizer.Form.NFD);
        s = s.replaceAll("\\p{M}", "");
        return s.toLowerCase(Locale.ROOT).trim();
    }

    /** Nota em 1–10; -1 se desconhecida. */
    public static double score(Xtream.Item item) {
        if (item == null) return -1;
        // The native 0–5 value wins and is doubled, e.g. 3.5 gives 7.0; otherwise a text rating
        // such as "8,4" is read as 8.4, and anything not above zero counts as unknown (-1).
        if (item.rating5 >= 0) return Math.min(10.0, item.rating5 * 2.0);
        double r = parseRating(item.rating);
        return r > 0 ? Math.min(10.0, r) : -1;
    }

    static double parseRating(String raw) {
        if (raw == null) return -1;
        // Accepts a decimal comma, so "7,5" parses as 7.5; empty text, the word "null" or
        // unparsable text all give -1.
        String s = raw.trim().replace(",", ".");
        if (s.isEmpty() || s.equalsIgnoreCase("null")) return -1;
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return -1;
        }
    }

    public static String ratingText(Xtream.Item item) {
        if (item == null) return "";
        // Shows the raw value, not the 1–10 score: rating5 4.0 becomes "4.0", then "4", then "★
        // 4", and 3.5 becomes "★ 3,5".
        double v = item.rating5 >= 0 ? item.rating5 : parseRating(item.rating);
        if (v <= 0) return "";
        String s = String.format(Locale.ROOT, "%.1f", v);
        if (s.endsWith(".0")) s = s.substring(0, s.length() - 2);
        return "★ " + s.replace(".", ",");
    }

    public static List<Xtream.Item> sort(List<Xtream.Item> src, int mode) {
        // A null source gives an empty result; the copy is what gets sorted, and List.sort is
        // stable, so ties keep the list's original order.
        List<Xtream.Item> out = new ArrayList<>(src == null ? Collections.<Xtream.Item>emptyList() : src);
        switch (valid(mode)) {
            case RECENTES:
                out.sort((a, b) -> Long.compare(b.added, a.added));
                break;
            case AZ:
                out.sort((a, b) -> norm(a.name).compareTo(norm(b.name)));
                break;
            case ZA:
                out.sort((a, b) -> norm(b.name).compareTo(norm(a.name)));
                break;
            case TOP:
                // Highest score first; unknown ratings score -1 and end up last.
                out.sort((a, b) -> Double.compare(score(b), score(a)));
                break;
            case PADRAO:
            default:
                break;
        }
        return out;
    }
}
