/*
 * Builds a ten-frame video with jcodec at 10 fps and one second of silent WAV audio. It joins them
 * with JavaGuiFrameGrabber.mux into one MP4, then reopens the output with jcodec's MP4 demuxer.
 * The test expects exactly one video track holding all ten frames and one audio track.
 */
package net.dorroria.ccps.media.recorder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.jcodec.api.awt.AWTSequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavaGuiFrameGrabberTest {

    @Test
    void recordedVideoAndAudioAreJoinedIntoOneMp4(@TempDir Path dir) throws Exception {
        File video = dir.resolve("v.mp4").toFile();
        AWTSequenceEncoder encoder = AWTSequenceEncoder.createSequenceEncoder(video, 10);
        for (int i = 0; i < 10; i++) {
            encoder.encodeImage(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB));
        }
        encoder.finish();
        File wav = dir.resolve("a.wav").toFile();
        // One second of 16-bit mono at 44100 Hz: 44100 samples of 2 bytes each, all zero.
        byte[] pcm = new byte[44100 * 2];
        // The length argument counts sample frames, not bytes, so 44100 equals the buffer's 88200
        // bytes divided by the 2-byte frame.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(44100f, 16, 1, true, false),
                44100), AudioFileFormat.Type.WAVE, wav);

        File out = dir.resolve("out.mp4").toFile();
        JavaGuiFrameGrabber.mux(video, wav, out);

        try (SeekableByteChannel in = NIOUtils.readableChannel(out)) {
            MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(in);
            assertEquals(1, demuxer.getVideoTracks().size());
            assertEquals(1, demuxer.getAudioTracks().size());
            assertEquals(10, demuxer.getVideoTrack().getMeta().getTotalFrames());
        }
    }
}
