package com.selnorix.app;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;

/**
 * Part of the simulated host (registered in robolectric.properties): Robolectric's AudioTrack
 * counts every written frame as played at once, so a new track reports a whole item as played
 * before it starts and the next episode would end at once. Here, as on a device, the playback
 * head advances with the (simulated) clock while playing, never past what was written, and
 * flush() and stop() set it back to zero. A write takes no more than the track's buffer has room
 * for, so the flush ExoPlayer makes when the audio session id arrives drops a buffer's worth of
 * sound, not the rest of the item.
 */
@Implements(AudioTrack.class)
public class AudioTrackClockShadow extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private long playedFrames;
    private long playingSinceMs = -1;

    @Implementation
    protected int getPlaybackHeadPosition() {
        long frames = playedFrames;
        if (playingSinceMs >= 0) frames += (SystemClock.uptimeMillis() - playingSinceMs) * track.getSampleRate() / 1000;
        return (int) Math.min(frames, super.getPlaybackHeadPosition());
    }

    @Implementation
    protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking) {
        int frame = track.getFormat().getFrameSizeInBytes();
        long free = track.getBufferSizeInFrames() - (super.getPlaybackHeadPosition() - getPlaybackHeadPosition());
        return super.native_write_native_bytes(data, position, (int) Math.min(size, Math.max(0, free) * frame), format, blocking);
    }

    @Implementation
    protected void play() {
        super.play();
        if (playingSinceMs < 0) playingSinceMs = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void pause() {
        playedFrames = getPlaybackHeadPosition();
        playingSinceMs = -1;
        Shadow.directlyOn(track, AudioTrack.class, "pause");
    }

    @Implementation
    protected void flush() {
        super.flush();
        playedFrames = 0;
        if (playingSinceMs >= 0) playingSinceMs = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void stop() {
        Shadow.directlyOn(track, AudioTrack.class, "stop");
        super.flush();
        playedFrames = 0;
        playingSinceMs = -1;
    }
}
