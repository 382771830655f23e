/*
 * Robolectric tests for WavMergeUtil, AmrEncoder and AACDecoder. In the encoder and decoder tests,
 * the registered codec is replaced by a shadow that outputs the bitwise complement of its input.
 * The output can only equal the complement of the input if every byte passed through the codec
 * exactly once and in order. The merge test checks the merged WAV header fields and sample bytes
 * directly.
 */
package com.draretra.lib.lua.utils

import android.media.MediaFormat
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** J20: WavMergeUtil, AmrEncoder and AACDecoder (on Robolectric's codec shadows). */
@RunWith(RobolectricTestRunner::class)
class AudioUtilsTest {
    /**
     * A new temporary folder is created for each test and deleted afterwards.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /** Stands in for a codec: every input byte becomes its bitwise complement. */
    private val invert = ShadowMediaCodec.CodecConfig.Codec { input, output ->
        while (input.hasRemaining()) output.put(input.get().toInt().inv().toByte())
    }

    /**
     * Builds the bytes the invert codec should produce for the given input.
     */
    private fun inverted(bytes: ByteArray) = ByteArray(bytes.size) { bytes[it].toInt().inv().toByte() }

    @Test
    fun mergeWavJoinsSamplesUnderOneHeader() {
        val a = tmp.newFile("a.wav").apply { writeBytes(WavMergeUtil.pcmToWav(byteArrayOf(1, 2, 3, 4), 1, 16000)) }
        val b = tmp.newFile("b.wav").apply { writeBytes(WavMergeUtil.pcmToWav(byteArrayOf(5, 6), 1, 16000)) }
        val out = File(tmp.root, "out/merged.wav")

        assertTrue(WavMergeUtil.mergeWav(listOf(a.path, b.path), out, tmp.root.path))

        val bytes = out.readBytes()
        // These reads use the 44-byte RIFF header layout: the sample rate is at offset 24 and the
        // data size at offset 40, here 4 + 2 = 6.
        val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(bytes, 0, 4))
        assertEquals(16000, header.getInt(24))
        assertEquals(6, header.getInt(40))
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5, 6), bytes.copyOfRange(44, bytes.size))
        // mergeWav is given tmp.root as its work folder and must delete its intermediate file
        // there.
        assertFalse(File(tmp.root, "temp_output.wav").exists())

        val notWav = tmp.newFile("c.wav").apply { writeText("not audio") }
        // One input that is not a WAV makes the whole merge return false.
        assertFalse(WavMergeUtil.mergeWav(listOf(a.path, notWav.path), File(tmp.root, "x.wav"), tmp.root.path))
    }

    @Test
    fun amrEncoderPassesEveryPcmFrameThroughTheEncoder() {
        // The shadow encoder uses 1024-byte input and output buffers, larger than one 320-byte
        // frame.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AMR_NB, ShadowMediaCodec.CodecConfig(1024, 1024, invert))
        // This is 1060 bytes: three full 320-byte frames plus a 100-byte tail. At 8 kHz 16-bit
        // mono, 320 bytes is 20 ms.
        val pcm = ByteArray(320 * 3 + 100) { it.toByte() }

        val amr = AmrEncoder().pcm2Amr(ByteArrayInputStream(pcm))

        // The 100-byte tail must also come out, so a partial last frame is still fed to the codec.
        assertArrayEquals(inverted(pcm), amr)
        // the encoder still holds the one frame of a 20 ms clip when the input ends
        val frame = pcm.copyOf(320)
        assertArrayEquals(inverted(frame), AmrEncoder().pcm2Amr(ByteArrayInputStream(frame)))
    }

    @Test
    fun aacDecoderDecodesTheAudioTrack() {
        val file = tmp.newFile("in.m4a")
        val encoded = ByteArray(700) { (it * 7).toByte() }
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 16000, 1)
        // Registers an AAC track (16 kHz, mono) for the file's path, with these 700 bytes as its
        // samples, so MediaExtractor finds audio in a file that is otherwise empty.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.absolutePath), format, encoded)
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(1024, 1024, invert))
        val decoder = AACDecoder()

        val pcm = decoder.decode(file)

        // sampleRate and channel must match the track format registered above.
        assertEquals(16000, decoder.sampleRate)
        assertEquals(1, decoder.channel)
        assertArrayEquals(inverted(encoded), pcm)
    }
}
