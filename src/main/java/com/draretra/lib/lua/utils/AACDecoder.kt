/*
 * Decodes the first audio track of a file with MediaExtractor and a MediaCodec decoder, and
 * returns all decoded output bytes as one array. decode picks the first track whose MIME type
 * starts with audio/ and stores its sample rate and channel count in the public fields. It then
 * loops, feeding one sample in and draining output after each input. The extractor, the decoder
 * and the output stream live in instance fields, so concurrent calls on one instance would
 * overwrite one another's state. Exceptions are logged, and whatever output was collected up to
 * then is returned.
 */
package com.draretra.lib.lua.utils

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File

class AACDecoder {
    companion object {
        val TAG = "AACDecoder"
    }

    private var mMediaExtractor: MediaExtractor? = null
    private var mAudioDecoder: MediaCodec? = null
    /**
     * Set by decode from the chosen track. They keep their previous values, 0 at first, when no
     * audio track is found.
     */
    var sampleRate = 0
    var channel = 0
    /**
     * Gathers the decoded bytes from every drain pass of one decode call.
     */
    private var outputStream: ByteArrayOutputStream? = null

    fun decode(inputFile: File): ByteArray {
        try {
            this.outputStream = ByteArrayOutputStream()
            this.mMediaExtractor = MediaExtractor()
            this.mMediaExtractor!!.setDataSource(inputFile.absolutePath)

            Log.i(TAG, "decode start trackCount:" + this.mMediaExtractor!!.trackCount)
            val n = this.mMediaExtractor!!.trackCount
            // Tracks are scanned in order, and the break keeps the first audio track only.
            for (t in 0 until n) {
                val format = this.mMediaExtractor!!.getTrackFormat(t)
                val mime = format.getString(MediaFormat.KEY_MIME)
                Log.d(TAG, "decode mime:$mime")
                if (mime != null && mime.startsWith("audio/")) {
                    this.mMediaExtractor!!.selectTrack(t)
                    this.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    this.channel = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    this.mAudioDecoder = MediaCodec.createDecoderByType(mime)
                    // A null surface, null crypto and flags 0 set the codec up as a plain decoder
                    // that writes to byte buffers.
                    mAudioDecoder?.configure(format, null, null, 0)
                    break
                }
            }
            // With no audio track, the extractor is released and an empty array is returned
            // without starting any codec.
            if (this.mAudioDecoder == null) {
                Log.w(TAG, "Can't find audio info!")
                this.mMediaExtractor?.release()
                return ByteArray(0)
            }
            Log.i(TAG, "decode info sampleRate=" + this.sampleRate + ",channel=" + this.channel)
            this.mAudioDecoder!!.start()
            var inputEnd = false
            val bufferInfo = MediaCodec.BufferInfo()
            while (!inputEnd) {
                // A timeout of -1 blocks until an input buffer is free; a negative index ends the
                // input loop in the else branch.
                val inputIndex = this.mAudioDecoder!!.dequeueInputBuffer(-1)
                if (inputIndex >= 0) {
                    val buffer = this.mAudioDecoder!!.getInputBuffer(inputIndex) ?: return ByteArray(0)
                    buffer.clear()
                    // readSampleData returns a negative size once the track has no samples left,
                    // which leads to the end-of-stream buffer.
                    val readSize = this.mMediaExtractor!!.readSampleData(buffer, 0)
                    if (readSize < 0) {
                        // An empty buffer flagged END_OF_STREAM tells the codec that no input
                        // follows, so it flushes its last frames.
                        this.mAudioDecoder!!.queueInputBuffer(
                            inputIndex,
                            0,
                            0,
                            0,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM
                        )
                        inputEnd = true
                    } else {
                        this.mAudioDecoder!!.queueInputBuffer(
                            inputIndex,
                            0,
                            readSize,
                            0,
                            0
                        )
                        // Moves the extractor to the next sample for the following read.
                        this.mMediaExtractor!!.advance()
                    }
                    // After each input, output is drained with a 10 ms wait (10 * 1000 µs). Any
                    // negative index ends the drain, except after end of stream: then it goes on
                    // until the output that carries the end-of-stream flag.
                    var outputIndex = this.mAudioDecoder!!.dequeueOutputBuffer(
                        bufferInfo,
                        (10 * 1000).toLong()
                    )
                    // Codes such as INFO_OUTPUT_FORMAT_CHANGED are negative too. Before end of
                    // stream they end the drain just as a timeout does.
                    while (outputIndex >= 0 || inputEnd && (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                        if (outputIndex < 0) {
                            outputIndex = this.mAudioDecoder!!.dequeueOutputBuffer(bufferInfo, (10 * 1000).toLong())
                            continue
                        }
                        val outputBuffer = this.mAudioDecoder!!.getOutputBuffer(outputIndex)
                            ?: break

                        // Copies bufferInfo.size bytes starting at the position that
                        // getOutputBuffer returned.
                        val outData = ByteArray(bufferInfo.size)
                        outputBuffer.get(outData)
                        outputBuffer.clear()
                        outputStream?.write(outData)
                        // Hands the buffer back without rendering. If output buffers were never
                        // released, the codec would run out of them and stall.
                        this.mAudioDecoder!!.releaseOutputBuffer(outputIndex, false)
                        outputIndex = this.mAudioDecoder!!.dequeueOutputBuffer(
                            bufferInfo,
                            (10 * 1000).toLong()
                        )
                    }
                } else {
                    // A negative input index also ends the loop, and no further drain follows in
                    // that case.
                    inputEnd = true
                }
            }

        } catch (e: Exception) {
            // After any exception, decoding stops, but the release and return below still run and
            // return the bytes written so far.
            Log.e(TAG, e.message ?: "")

        }
        // These releases run on both the normal path and the exception path.
        this.mMediaExtractor?.release()
        this.mAudioDecoder?.release()

        // The bytes are taken before close; closing a ByteArrayOutputStream has no effect on its
        // contents.
        val bytes = outputStream?.toByteArray()!!
        this.outputStream?.flush()
        this.outputStream?.close()
        Log.i(TAG, "decode finish")

        return bytes
    }
}
