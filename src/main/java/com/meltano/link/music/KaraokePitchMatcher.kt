package com.meltano.link.music

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaRecorder
import android.util.Log
import kotlin.concurrent.thread
import kotlin.math.sqrt
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.stream.StreamInfo

/**
 * Karaoke auto-seek via PCM-based pitch cross-correlation.
 *
 * Pipeline:
 *  1. User sings into mic → AudioRecord captures at 16kHz mono
 *  2. The YouTube audio stream URL is resolved via NewPipeExtractor
 *  3. MediaExtractor decodes the start of the audio → raw PCM resampled to 16kHz
 *  4. Both user PCM and song PCM are converted to pitch (YIN algorithm)
 *  5. Cross-correlation finds the song position where your pitch matches
 *  6. The position in seconds is handed to the caller
 */
object KaraokePitchMatcher {

    private const val TAG = "KaraokePitch"

    private const val SAMPLE_RATE = 16_000  // 16kHz mono — sufficient for vocal pitch
    private const val FRAME_SIZE = 2_048    // ~128ms window per pitch frame
    private const val HOP_SIZE = 512        // new frame every ~32ms
    private const val YIN_THRESHOLD = 0.12f // YIN dip threshold for vocal detection

    /**
     * The capacity is only a hint; the list keeps growing for as long as capture runs.
     */
    private val captureBuffer = ArrayList<Short>(80_000) // ~5s @ 16kHz
    @Volatile private var audioRecord: AudioRecord? = null
    @Volatile private var isCapturing = false

    // ── Capture phase ─────────────────────────────────────────────────────────

    /**
     * Start capturing mic audio. Capture runs until stopCapture() is called.
     */
    @Suppress("MissingPermission")
    fun startCapture() {
        // Clears the previous take so it is not mixed into this one.
        synchronized(captureBuffer) { captureBuffer.clear() }
        val bufSize = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // getMinBufferSize returns a negative error code when this configuration is unsupported.
        if (bufSize <= 0) return
        try {
            val record = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufSize * 4,
            )
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                record.release()
                return
            }
            audioRecord = record
            // Set before the reader thread starts so its loop condition is already true.
            isCapturing = true
            record.startRecording()
            // Read loop — runs until stopCapture() sets isCapturing = false
            thread(name = "karaoke-capture", isDaemon = true) {
                // bufSize is in bytes; each 16-bit sample takes two.
                val buf = ShortArray(bufSize / 2)
                while (isCapturing) {
                    val read = record.read(buf, 0, buf.size)
                    if (read > 0) {
                        // Locked because stopCapture copies the list from another thread.
                        synchronized(captureBuffer) {
                            for (i in 0 until read) captureBuffer.add(buf[i])
                        }
                    }
                }
            }
        } catch (e: Exception) {
            audioRecord?.release()
            audioRecord = null
        }
    }

    /**
     * Stop capturing and return the raw PCM 16-bit samples recorded so far.
     */
    fun stopCapture(): ShortArray {
        // Cleared first so the reader loop exits after its current read.
        isCapturing = false
        audioRecord?.stop()
        audioRecord?.release()
        audioRecord = null
        return synchronized(captureBuffer) { captureBuffer.toShortArray() }
    }

    // ── Analysis phase ────────────────────────────────────────────────────────

    /**
     * Find the position in the song (by videoId) where the user's singing matches.
     *
     * EXPENSIVE — runs on a background thread:
     *   - Network fetch of audio stream URL
     *   - MediaExtractor decode of the song audio
     *   - Pitch extraction + cross-correlation
     *
     * @param userPcm    Raw 16-bit PCM captured from mic (16kHz mono)
     * @param videoId    YouTube video ID of the song to search
     * @param onResult   Called on background thread with match position in seconds, or null
     */
    fun findPosition(
        userPcm: ShortArray,
        videoId: String,
        songDurationSec: Int,
        onProgress: (String) -> Unit = {},
        onResult: (positionSec: Int?) -> Unit,
    ) {
        // onProgress and onResult are called on this worker thread, not the caller's.
        thread(name = "karaoke-match") {
            try {
                // 1. Extract pitch from user's voice
                onProgress("Step 1: Got user singing — ${userPcm.size} PCM samples")
                Log.d(TAG, "PCM samples received: ${userPcm.size}")
                val userPitch = extractPitch(userPcm)
                val voicedCount = userPitch.count { it > 0f }
                Log.d(TAG, "User pitch frames: ${userPitch.size}, voiced: $voicedCount")

                // At least 30% of frames must be voiced; for example, 46 of 152.
                if (voicedCount < userPitch.size * 0.3f) {
                    onProgress("Step 1 FAIL: Not enough voiced frames (${voicedCount}/${userPitch.size}) — no match possible")
                    Log.w(TAG, "Not enough voiced frames — skipping match")
                    onResult(null); return@thread
                }
                onProgress("Step 1 OK: User pitch extracted — $voicedCount voiced frames")

                // 2. Resolve audio stream URL
                onProgress("Step 2: Calling YouTube API for audio stream URL…")
                Log.d(TAG, "Resolving audio URL for videoId=$videoId")
                val audioUrl = resolveAudioUrl(videoId)
                if (audioUrl == null) {
                    onProgress("Step 2 FAIL: Both IOS and ANDROID YouTube clients failed — check Logcat for HTTP response")
                    Log.e(TAG, "Failed to resolve YouTube audio URL"); onResult(null); return@thread
                }
                onProgress("Step 2 OK: Got audio stream URL")
                Log.d(TAG, "Audio URL resolved OK, decoding song pitch...")

                // 3. Decode song audio and extract pitch
                onProgress("Step 3: Downloading song audio and extracting pitch…")
                val songPitch = decodeAndExtractPitch(audioUrl, songDurationSec)
                Log.d(TAG, "Song pitch frames: ${songPitch.size}")
                // The song needs at least as many frames as the user template. Without that, the
                // sliding range in findBestMatch is empty and it would return frame 0.
                if (songPitch.size < userPitch.size) {
                    onProgress("Step 3 FAIL: Song audio decode failed — got ${songPitch.size} frames")
                    Log.e(TAG, "Song pitch too short — decode likely failed"); onResult(null); return@thread
                }
                onProgress("Step 3 OK: Song pitch extracted — ${songPitch.size} frames")

                // 4. Cross-correlate to find best match position
                onProgress("Step 4: Running pitch cross-correlation match…")
                val bestFrame = findBestMatch(userPitch, songPitch)
                // Converts a pitch-frame index to whole seconds; for example, frame 1000 gives
                // 1000 × 512 / 16000 = 32 s. Integer division drops the fraction, and the Long
                // math keeps the product from overflowing Int.
                val seekSec = (bestFrame.toLong() * HOP_SIZE / SAMPLE_RATE).toInt()
                Log.d(TAG, "Best match at frame=$bestFrame → seekSec=$seekSec")
                onProgress("Step 4 OK: Best match → ${seekSec}s into song")

                // Any match inside the first second (frames 0–31) is reported as null, the same as
                // no match.
                onResult(if (seekSec > 0) seekSec else null)
            } catch (e: Exception) {
                onProgress("ERROR: ${e.javaClass.simpleName} — ${e.message}")
                Log.e(TAG, "findPosition failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    // ── YouTube audio URL resolver ─────────────────────────────────────────────
    // Delega para o NewPipeExtractor.
    // Returns a direct audio stream URL, or null on failure.

    private fun resolveAudioUrl(videoId: String): String? {
        return try {
            NewPipe.init(NewPipeDownloader)
            val streamInfo = StreamInfo.getInfo(
                ServiceList.YouTube,
                "https://www.youtube.com/watch?v=$videoId",
            )
            // Pega o de maior bitrate disponível.
            val url = streamInfo.audioStreams
                .maxByOrNull { it.averageBitrate }
                ?.content
            if (url != null) Log.d(TAG, "NewPipe audio URL resolved OK")
            url
        } catch (e: Exception) {
            Log.e(TAG, "NewPipe resolveAudioUrl failed: ${e.message}")
            null
        }
    }

    // ── Audio decoder + resampler ──────────────────────────────────────────────

    /**
     * Uses MediaExtractor + MediaCodec to decode the start of the audio stream
     * (at most [durationSec] seconds at the track's own rate), then resamples to
     * [SAMPLE_RATE] mono pitch frames.
     */
    private fun decodeAndExtractPitch(url: String, durationSec: Int): FloatArray {
        val extractor = MediaExtractor()
        extractor.setDataSource(url, mapOf(
            "User-Agent" to "Mozilla/5.0",
            "Origin" to "https://www.youtube.com",
            "Referer" to "https://www.youtube.com/",
        ))

        // The first track with an audio MIME type is used.
        val trackIndex = (0 until extractor.trackCount).firstOrNull { i ->
            val mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: return@firstOrNull false
            mime.startsWith("audio/")
        } ?: run {
            extractor.release()
            return FloatArray(0)
        }

        extractor.selectTrack(trackIndex)
        val format = extractor.getTrackFormat(trackIndex)
        val mime = format.getString(MediaFormat.KEY_MIME) ?: run { extractor.release(); return FloatArray(0) }
        // Falls back to 16 kHz mono when the format omits these keys.
        val srcSampleRate = format.safeInt(MediaFormat.KEY_SAMPLE_RATE, SAMPLE_RATE)
        val channelCount = format.safeInt(MediaFormat.KEY_CHANNEL_COUNT, 1)

        val codec = MediaCodec.createDecoderByType(mime)
        codec.configure(format, null, null, 0)
        codec.start()

        // Collect raw PCM up to durationSec × srcSampleRate samples, as it is before resampling
        val maxFrames = durationSec * srcSampleRate
        val rawPcm = ArrayList<Short>(maxFrames)
        val info = MediaCodec.BufferInfo()
        var eos = false
        var sawInputEos = false

        // The cap is checked once per output chunk, so the last chunk can push the total past it.
        while (!eos && rawPcm.size < maxFrames) {
            if (!sawInputEos) {
                val inIdx = codec.dequeueInputBuffer(5_000L)
                if (inIdx >= 0) {
                    val inputBuf = codec.getInputBuffer(inIdx)!!
                    val size = extractor.readSampleData(inputBuf, 0)
                    if (size < 0) {
                        // An empty input buffer carrying the end-of-stream flag tells the decoder
                        // that no more input follows.
                        codec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        sawInputEos = true
                    } else {
                        codec.queueInputBuffer(inIdx, 0, size, extractor.sampleTime, 0)
                        extractor.advance()
                    }
                }
            }

            val outIdx = codec.dequeueOutputBuffer(info, 5_000L)
            if (outIdx >= 0) {
                val outputBuf = codec.getOutputBuffer(outIdx)!!
                // Limits the view to the bytes this output buffer holds as valid.
                outputBuf.position(info.offset)
                outputBuf.limit(info.offset + info.size)
                val sb = outputBuf.asShortBuffer()
                val chunk = ShortArray(sb.remaining())
                sb.get(chunk)

                // Keep only the first channel if multi-channel
                if (channelCount > 1) {
                    // Interleaved PCM: stepping by the channel count keeps only channel 0.
                    var i = 0
                    while (i < chunk.size) {
                        rawPcm.add(chunk[i])
                        i += channelCount
                    }
                } else {
                    rawPcm.addAll(chunk.toList())
                }
                codec.releaseOutputBuffer(outIdx, false)
                // The loop ends once the decoder has flushed its last output.
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) eos = true
            }
        }

        codec.stop(); codec.release(); extractor.release()

        // Resample to SAMPLE_RATE if needed
        val resampled = if (srcSampleRate != SAMPLE_RATE) {
            resample(rawPcm.toShortArray(), srcSampleRate)
        } else {
            rawPcm.toShortArray()
        }

        return extractPitch(resampled)
    }

    private fun MediaFormat.safeInt(key: String, default: Int): Int =
        try { getInteger(key) } catch (_: Exception) { default }

    /** Nearest-sample resampler — good enough for pitch analysis. */
    private fun resample(input: ShortArray, srcRate: Int): ShortArray {
        val ratio = srcRate.toDouble() / SAMPLE_RATE
        // For example, 441,000 samples at 44.1 kHz give a ratio of 2.75625, which produces 160,000
        // output samples.
        val outLen = (input.size / ratio).toInt()
        return ShortArray(outLen) { i ->
            input[(i * ratio).toInt().coerceIn(0, input.size - 1)]
        }
    }

    // ── YIN pitch extractor ────────────────────────────────────────────────────

    /**
     * Extract pitch (F0) for each frame using the YIN algorithm.
     * Returns Hz per frame; 0f means unvoiced / silence.
     */
    fun extractPitch(pcm: ShortArray): FloatArray {
        if (pcm.size < FRAME_SIZE) return FloatArray(0)
        // A 5 s take is 80,000 samples, so it gives (80,000 − 2,048) / 512 = 152 frames.
        val frameCount = (pcm.size - FRAME_SIZE) / HOP_SIZE
        return FloatArray(frameCount) { i ->
            val frame = FloatArray(FRAME_SIZE) { j -> pcm[i * HOP_SIZE + j] / 32768f }
            yinPitch(frame)
        }
    }

    private fun yinPitch(frame: FloatArray): Float {
        // Lags run up to 1023 of the 2048-sample frame, and each difference sums over 1024
        // samples.
        val halfLen = frame.size / 2
        val diff = FloatArray(halfLen)

        for (tau in 1 until halfLen) {
            var sum = 0f
            for (i in 0 until halfLen) {
                val d = frame[i] - frame[i + tau]
                sum += d * d
            }
            diff[tau] = sum
        }

        // Cumulative mean normalized difference
        diff[0] = 1f
        var runningSum = 0f
        for (tau in 1 until halfLen) {
            runningSum += diff[tau]
            // Cumulative mean normalized difference: d'(tau) = d(tau) × tau / sum of d(1..tau).
            // While the running sum is still zero, as with digital silence, the value is pinned to
            // 1 so it can never fall below the threshold.
            diff[tau] = if (runningSum > 0f) diff[tau] * tau / runningSum else 1f
        }

        // Find first dip below threshold
        for (tau in 2 until halfLen) {
            if (diff[tau] < YIN_THRESHOLD) {
                // Parabolic interpolation for sub-sample accuracy
                val betterTau = if (tau + 1 < halfLen) {
                    val s0 = diff[tau - 1]; val s1 = diff[tau]; val s2 = diff[tau + 1]
                    // Vertex of the parabola through the three points around the dip gives a
                    // fractional lag.
                    tau + (s2 - s0) / (2 * (2 * s1 - s2 - s0))
                } else tau.toFloat()
                val freq = SAMPLE_RATE / betterTau
                // Only the first dip is judged. A lag outside 80–1200 Hz (about tau 13.3 to 200 at
                // 16 kHz) makes the frame count as unvoiced, and no later dip is tried.
                return if (freq in 80f..1200f) freq else 0f
            }
        }
        return 0f  // unvoiced
    }

    // ── Normalized cross-correlation ───────────────────────────────────────────

    /**
     * Slide [userPitch] template over [songPitch] and return the frame index
     * in songPitch where normalized cross-correlation is highest.
     */
    fun findBestMatch(userPitch: FloatArray, songPitch: FloatArray): Int {
        val template = normalizePitch(userPitch)
        val song = normalizePitch(songPitch)
        val tLen = template.size

        var bestFrame = 0
        var bestScore = Float.NEGATIVE_INFINITY

        // Every offset where the whole template fits inside the song is tried.
        for (start in 0..song.size - tLen) {
            var dot = 0f
            // The raw dot product is used as the score. This is comparable across offsets because
            // the template length never changes.
            for (i in 0 until tLen) dot += template[i] * song[start + i]
            if (dot > bestScore) {
                bestScore = dot
                bestFrame = start
            }
        }
        return bestFrame
    }

    /** Zero-mean, unit-variance normalization. Unvoiced frames (0f) are excluded. */
    private fun normalizePitch(pitch: FloatArray): FloatArray {
        val voiced = pitch.filter { it > 0f }
        // If every frame is unvoiced, the all-zero array is returned as is.
        if (voiced.isEmpty()) return pitch
        val mean = voiced.average().toFloat()
        val std = sqrt(voiced.sumOf { ((it - mean) * (it - mean)).toDouble() }.toFloat() / voiced.size)
            .coerceAtLeast(1f)
        return FloatArray(pitch.size) { i ->
            if (pitch[i] > 0f) (pitch[i] - mean) / std else 0f
        }
    }
}
