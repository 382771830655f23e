/*
 * Encodes raw PCM from an InputStream into AMR-NB with a MediaCodec encoder set to 8000 Hz, one
 * channel and 12200 bit/s, and returns all encoded output as one byte array. Input is read in
 * 320-byte chunks, each chunk is queued, and output is drained briefly after it. When the stream
 * ends, an end-of-stream buffer is queued and output is drained until the flagged buffer arrives.
 * The encoder is then stopped and released.
 */
package com.draretra.lib.lua.utils

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.InputStream

class AmrEncoder {

    companion object {
        val TAG = "AmrEncoder"
    }

    /**
     * Replaced by a new encoder on every pcm2Amr call.
     */
    private var encoder: MediaCodec? = null

    fun pcm2Amr(inputStream: InputStream): ByteArray {
        Log.i(TAG, "pcm2Amr")
        this.encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AMR_NB)
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AMR_NB, 8000, 1)
        format.setInteger(MediaFormat.KEY_BIT_RATE, 12200)
        // 1024 * 100 = 102400 bytes, far above each 320-byte chunk.
        format.setInteger(
            MediaFormat.KEY_MAX_INPUT_SIZE,
            1024 * 100
        )
        this.encoder?.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        Log.i(TAG, "pcm2Amr init finish")

        // 160 * 2 = 320 bytes per read; any single read may return fewer.
        val bytes = ByteArray(160 * 2)
        val outputStream = ByteArrayOutputStream()
        this.encoder?.start()
        // read returns -1 only at the end of the stream, which ends the loop.
        var len = inputStream.read(bytes)
        while (len != -1) {
            Log.d(
                TAG,
                "pcm2Amr encoding readLen=$len"
            )
            val inputIndex = this.encoder!!.dequeueInputBuffer(-1)
            Log.d(
                TAG,
                "pcm2Amr encoding inputIndex=$inputIndex"
            )
            // With timeout -1 the dequeue waits for a buffer. A negative index stops reading input.
            if (inputIndex < 0) break
            val inputBuffer = this.encoder?.getInputBuffer(inputIndex)
            inputBuffer?.clear()
            // The whole 320-byte array is put, but only len bytes are queued. For example, after a
            // 100-byte read, the 220 stale bytes behind it are ignored.
            inputBuffer?.put(bytes)
            this.encoder?.queueInputBuffer(
                inputIndex,
                0, len, 0, 0
            )

            val bufferInfo = MediaCodec.BufferInfo()
            // Waits up to 1000 µs, that is 1 ms. A negative result skips the drain, and the next
            // chunk is read.
            var outputIndex = this.encoder!!.dequeueOutputBuffer(bufferInfo, 1000)
            Log.d(
                TAG,
                "pcm2Amr encoding outputIndex=$outputIndex"
            )
            while (outputIndex >= 0) {
                Log.d(
                    TAG,
                    "pcm2Amr encoding outputIndex=$outputIndex"
                )
                val outputBuffer = this.encoder?.getOutputBuffer(outputIndex)
                // Position and limit come from bufferInfo, so exactly the encoded bytes of this
                // output are copied.
                outputBuffer?.position(bufferInfo.offset)
                outputBuffer?.limit(bufferInfo.offset + bufferInfo.size)
                val data = ByteArray(bufferInfo.size)
                // 拷贝数据
                outputBuffer?.get(data)
                outputStream.write(data)
                // Releasing returns the buffer to the encoder so that later output can use it.
                this.encoder?.releaseOutputBuffer(outputIndex, false)
                outputIndex = this.encoder!!.dequeueOutputBuffer(bufferInfo, 1000)
            }

            len = inputStream.read(bytes)
        }
        // 输入读完后送入结束标志，再取出编码器里还留着的帧，直到带结束标志的输出
        val eosIndex = this.encoder!!.dequeueInputBuffer(-1)
        if (eosIndex >= 0) this.encoder?.queueInputBuffer(eosIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        val eosInfo = MediaCodec.BufferInfo()
        // Runs until an output carries END_OF_STREAM. If no input buffer was free for the flag, no
        // final drain takes place.
        while (eosIndex >= 0 && (eosInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
            // Each poll waits up to 10000 µs, that is 10 ms, and a negative index simply polls
            // again.
            val outputIndex = this.encoder!!.dequeueOutputBuffer(eosInfo, 10000)
            if (outputIndex < 0) continue
            val outputBuffer = this.encoder?.getOutputBuffer(outputIndex)
            outputBuffer?.position(eosInfo.offset)
            outputBuffer?.limit(eosInfo.offset + eosInfo.size)
            val data = ByteArray(eosInfo.size)
            outputBuffer?.get(data)
            outputStream.write(data)
            this.encoder?.releaseOutputBuffer(outputIndex, false)
        }
        // stop ends the session before release frees the codec; the field keeps the released codec
        // until the next call replaces it.
        this.encoder?.stop()
        this.encoder?.release()
        // The result is copied out before the stream is closed.
        val result = outputStream.toByteArray()
        outputStream.flush()
        outputStream.close()
        Log.d(TAG, "pcm2Amr finish")
        return result
    }
}
