/*
 * Checks two Playback helpers under Robolectric. describe turns a PlaybackException into a
 * Portuguese message chosen by error code, then "Código do erro:" with the code, then the
 * exception message on its own line when there is one. mimeFor picks a media3 MIME type from a
 * URL's path suffix.
 */
package com.selnorix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * A null cause leaves only the code and the message for describe to use.
     */
    private static String describe(int code, String message) {
        return Playback.describe(new PlaybackException(message, null, code));
    }

    @Test public void describeNamesTheCauseAndTheCode() {
        assertEquals("Não foi possível reproduzir: conteúdo não encontrado no servidor.\nCódigo do erro: "
                + PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND + "\n404",
                describe(PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND, "404"));
        assertEquals("Não foi possível reproduzir: formato de vídeo não reconhecido.\nCódigo do erro: "
                + PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
                describe(PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED, null));
        assertEquals("Não foi possível reproduzir: o aparelho não conseguiu decodificar o vídeo.\nCódigo do erro: "
                + PlaybackException.ERROR_CODE_DECODING_FAILED,
                describe(PlaybackException.ERROR_CODE_DECODING_FAILED, null));
        // An unlisted code falls back to the generic "erro de reprodução".
        assertEquals("Não foi possível reproduzir: erro de reprodução.\nCódigo do erro: "
                + PlaybackException.ERROR_CODE_UNSPECIFIED,
                describe(PlaybackException.ERROR_CODE_UNSPECIFIED, null));
    }

    @Test public void mimeComesFromTheSuffixWithoutTheQuery() {
        // The suffix match ignores case and the query string.
        assertEquals(MimeTypes.APPLICATION_M3U8, Playback.mimeFor("http://h/live.M3U8?t=1"));
        assertEquals(MimeTypes.VIDEO_MP2T, Playback.mimeFor("http://h/1.ts"));
        assertEquals(MimeTypes.VIDEO_MATROSKA, Playback.mimeFor("http://h/1.mkv"));
        // Only the end of the path counts: neither ".ts" in an earlier segment nor ".mp4" in the
        // query selects a type.
        assertNull(Playback.mimeFor("http://h/1.ts/x?f=a.mp4"));
    }
}
