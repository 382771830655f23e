// Stand-in for the Azure Speech SDK (audio.PushAudioInputStream): only what this app calls.
package com.microsoft.cognitiveservices.speech.audio;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

/** Audio the caller pushes: write appends bytes, close marks the end of the stream. */
public final class PushAudioInputStream extends AudioInputStream {
    private final AudioStreamFormat format;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private boolean closed;

    private PushAudioInputStream(AudioStreamFormat format) {
        this.format = format;
    }

    public static PushAudioInputStream create(AudioStreamFormat format) {
        return new PushAudioInputStream(format);
    }

    public static PushAudioInputStream create() {
        return new PushAudioInputStream(AudioStreamFormat.getWaveFormatPCM(16000, (short) 16, (short) 1));
    }

    public synchronized void write(byte[] dataBuffer) {
        if (closed || dataBuffer == null) return;
        pending.write(dataBuffer, 0, dataBuffer.length);
        notifyAll();
    }

    @Override
    public synchronized void close() {
        closed = true;
        notifyAll();
    }

    /** Waits for bytes; -1 once the stream is closed and drained, or when stopped. */
    synchronized int read(byte[] b, int off, int len, BooleanSupplier stopped) throws InterruptedException {
        while (pending.size() == 0 && !closed) {
            if (stopped.getAsBoolean()) return -1;
            wait(50);
        }
        if (pending.size() == 0) return -1;
        byte[] all = pending.toByteArray();
        int n = Math.min(len, all.length);
        System.arraycopy(all, 0, b, off, n);
        pending.reset();
        pending.write(all, n, all.length - n);
        return n;
    }
}
