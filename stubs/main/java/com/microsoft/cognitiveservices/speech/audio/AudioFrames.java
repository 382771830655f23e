// Stand-in internals (not part of the Azure Speech SDK): cuts a recognizer's input into the 20 ms
// frames that ToneSpeech hears.
package com.microsoft.cognitiveservices.speech.audio;

import com.microsoft.cognitiveservices.speech.ToneSpeech;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Reads 640-byte frames from a pull callback or push stream. When the audio starts with a WAV
 * header ("RIFF....WAVE"), the header is skipped up to the data chunk, so a WAV file pushed as it is
 * is heard like its PCM. A partial last frame is dropped.
 */
public final class AudioFrames {
    private final PullAudioInputStreamCallback pull;
    private final PushAudioInputStream push;
    private byte[] carry = new byte[0];   // bytes read while looking for a header, not yet consumed
    private boolean headerChecked;
    private boolean ended;
    private boolean closed;

    AudioFrames(PullAudioInputStreamCallback pull, PushAudioInputStream push) {
        this.pull = pull;
        this.push = push;
    }

    /** The next frame, or null at the end of the stream (or when stopped). */
    public byte[] next(BooleanSupplier stopped) throws InterruptedException {
        if (!headerChecked) {
            headerChecked = true;
            skipWavHeader(stopped);
        }
        byte[] frame = new byte[ToneSpeech.FRAME_BYTES];
        return readFully(frame, frame.length, stopped) ? frame : null;
    }

    /** Ends the stream for the source: the SDK's final close of a pull callback. Runs once. */
    public synchronized void close() {
        if (closed) return;
        closed = true;
        try {
            if (pull != null) pull.close();
            if (push != null) push.close();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void skipWavHeader(BooleanSupplier stopped) throws InterruptedException {
        byte[] head = new byte[12];
        if (!readFully(head, 12, stopped)) {
            carry = head;
            return;
        }
        if (!"RIFF".equals(new String(head, 0, 4, StandardCharsets.US_ASCII))
                || !"WAVE".equals(new String(head, 8, 4, StandardCharsets.US_ASCII))) {
            carry = head;
            return;
        }
        byte[] chunk = new byte[8];
        while (readFully(chunk, 8, stopped)) {
            String id = new String(chunk, 0, 4, StandardCharsets.US_ASCII);
            int size = ByteBuffer.wrap(chunk, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (id.equals("data")) return;
            long skip = (size & 0xFFFFFFFFL) + (size & 1);
            byte[] body = new byte[4096];
            while (skip > 0) {
                int n = (int) Math.min(body.length, skip);
                if (!readFully(body, n, stopped)) return;
                skip -= n;
            }
        }
    }

    private boolean readFully(byte[] buf, int len, BooleanSupplier stopped) throws InterruptedException {
        int got = 0;
        if (carry.length > 0) {
            int n = Math.min(len, carry.length);
            System.arraycopy(carry, 0, buf, 0, n);
            byte[] rest = new byte[carry.length - n];
            System.arraycopy(carry, n, rest, 0, rest.length);
            carry = rest;
            got = n;
        }
        while (got < len) {
            if (ended || stopped.getAsBoolean()) return false;
            int n = readSome(buf, got, len - got, stopped);
            if (n <= 0) {
                ended = true;
                return false;
            }
            got += n;
        }
        return true;
    }

    private int readSome(byte[] buf, int off, int len, BooleanSupplier stopped) throws InterruptedException {
        if (push != null) return push.read(buf, off, len, stopped);
        if (pull == null || closed) return -1;
        byte[] tmp = new byte[len];
        int n;
        try {
            n = pull.read(tmp);
        } catch (Exception e) {
            return -1;   // a read that fails (its source closed under it) ends the stream, like a closed one
        }
        if (n > 0) System.arraycopy(tmp, 0, buf, off, Math.min(n, len));
        return Math.min(n, len);
    }
}
