package net.dorroria.ccps.media.recorder;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.UUID;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.jcodec.api.awt.AWTSequenceEncoder;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.PCMMP4MuxerTrack;

import com.github.sarxos.webcam.Webcam;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.widget.JavaGuiMasker;
import net.dorroria.ccps.util.EnvironmentFactory;

/**
 * Grabs frames from a webcam (webcam-capture) and records them as H.264 MP4 video (JCodec),
 * optionally joined with a WAV recording as the audio track. Without a camera no frame is returned
 * and no video is recorded.
 */
public class JavaGuiFrameGrabber {
	private static final Logger LOG = LoggerFactory.getLogger();

	private static final int FRAMES_PER_SECOND = 10;

	/** Pause of getImage() without a camera, so frame loops do not spin. */
	private static final long NO_CAMERA_WAIT_MS = 100;

	private final boolean highResolution;
	private volatile Webcam webcam;
	private volatile BufferedImage latestImage;

	private volatile boolean recording;
	private Thread recorder;
	private File videoOutput;
	private volatile BufferedImage videoThumbnail;
	private volatile IOException recordingError;

	/**
	 * @param camIndex index of the camera in the system's list
	 * @param highResolution true to open the camera at its largest view size, false for its default
	 */
	public JavaGuiFrameGrabber(int camIndex, boolean highResolution) {
		this.highResolution = highResolution;
		initGrabber(camIndex);
	}

	/**
	 * Releases the current camera and opens the one at camIndex. A missing or unusable camera is
	 * logged and leaves the grabber without one.
	 */
	public synchronized void initGrabber(int camIndex) {
		cleanupGrabber();
		try {
			List<Webcam> webcams = Webcam.getWebcams();
			if (camIndex < 0 || camIndex >= webcams.size()) {
				LOG.error(JavaGuiFrameGrabber.class, "No camera with index " + camIndex + " (" + webcams.size() + " found)");
				return;
			}
			Webcam cam = webcams.get(camIndex);
			if (highResolution) {
				Dimension largest = null;
				for (Dimension size : cam.getViewSizes()) {
					if (largest == null || size.width * size.height > largest.width * largest.height) {
						largest = size;
					}
				}
				if (largest != null) {
					cam.setViewSize(largest);
				}
			}
			if (cam.open()) {
				webcam = cam;
			} else {
				LOG.error(JavaGuiFrameGrabber.class, "Unable to open the camera " + cam.getName());
			}
		} catch (RuntimeException e) {
			LOG.error(JavaGuiFrameGrabber.class, "Unable to open camera " + camIndex, e);
		}
	}

	/**
	 * Stops any recording and releases the camera.
	 */
	public synchronized void cleanupGrabber() {
		stopRecorder();
		Webcam cam = webcam;
		webcam = null;
		if (cam != null) {
			cam.close();
		}
	}

	/**
	 * A new file path, with the given extension, in the cache's media folder.
	 */
	public File createTempMediaFile(String ext) {
		File dir = new File(EnvironmentFactory.getCacheDirectory(), "CameraV2Media");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, UUID.randomUUID().toString() + "." + ext);
	}

	/**
	 * Grabs the next frame from the camera, or returns null (after a short pause) when there is no
	 * open camera or no frame.
	 */
	public BufferedImage getImage() {
		Webcam cam = webcam;
		if (cam == null || !cam.isOpen()) {
			try {
				Thread.sleep(NO_CAMERA_WAIT_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return null;
		}
		BufferedImage image = cam.getImage();
		if (image != null) {
			latestImage = image;
		}
		return image;
	}

	/**
	 * The last frame grabbed, grabbing one when there is none yet.
	 */
	public BufferedImage getLatestImage() {
		BufferedImage image = latestImage;
		return image != null ? image : getImage();
	}

	/**
	 * The first frame of the last recording, or null.
	 */
	public BufferedImage getVideoThumbnail() {
		return videoThumbnail;
	}

	/**
	 * The file the last recording was written to.
	 */
	public File getVideoOutput() {
		return videoOutput;
	}

	/**
	 * Starts recording the camera into output at a steady frame rate (the latest frame is repeated
	 * when the camera is slower). Without a camera the failure is logged and nothing is recorded.
	 *
	 * @param async true to return at once; false to block until the recording is stopped
	 */
	public void record(boolean async, final File output) {
		Thread thread;
		synchronized (this) {
			stopRecorder();
			videoOutput = output;
			videoThumbnail = null;
			recordingError = null;
			if (webcam == null) {
				recordingError = new IOException("No camera to record from");
				LOG.error(JavaGuiFrameGrabber.class, recordingError.getMessage());
				return;
			}
			recording = true;
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					encode(output);
				}
			}, "Video Recording Thread");
			thread.setDaemon(true);
			recorder = thread;
			thread.start();
		}
		if (!async) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void encode(File output) {
		try {
			AWTSequenceEncoder encoder = AWTSequenceEncoder.createSequenceEncoder(output, FRAMES_PER_SECOND);
			long start = System.currentTimeMillis();
			long frames = 0;
			BufferedImage frame = null;
			while (recording) {
				BufferedImage grabbed = getImage();
				if (grabbed != null) {
					frame = grabbed;
				}
				if (frame == null) {
					continue;
				}
				if (videoThumbnail == null) {
					videoThumbnail = frame;
				}
				long due = (System.currentTimeMillis() - start) * FRAMES_PER_SECOND / 1000 + 1;
				for (; frames < due; frames++) {
					encoder.encodeImage(frame);
				}
				long next = start + frames * 1000 / FRAMES_PER_SECOND;
				long wait = next - System.currentTimeMillis();
				if (wait > 0) {
					Thread.sleep(wait);
				}
			}
			encoder.finish();
		} catch (IOException e) {
			recordingError = e;
			LOG.error(JavaGuiFrameGrabber.class, "Unable to record video to " + output, e);
		} catch (InterruptedException e) {
			recordingError = new IOException("Video recording interrupted", e);
		}
	}

	private void stopRecorder() {
		recording = false;
		Thread thread = recorder;
		recorder = null;
		if (thread != null && thread != Thread.currentThread()) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Ends the recording. With an audio grabber its recording is finished too and the video and
	 * the audio are joined into out (through tmp); without one the video stays in
	 * getVideoOutput().
	 *
	 * @param keepTemporaryFiles false deletes the separate video and audio files after joining
	 * @throws IOException when nothing was recorded or the files can't be joined
	 */
	public void stopRecording(File out, File tmp, JavaGuiAudioGrabber audioGrabber, boolean keepTemporaryFiles,
			JavaGuiMasker masker) throws IOException {
		synchronized (this) {
			stopRecorder();
		}
		if (audioGrabber != null) {
			audioGrabber.finish();
		}
		if (recordingError != null) {
			throw recordingError;
		}
		if (videoOutput == null || !videoOutput.exists()) {
			throw new IOException("No video was recorded");
		}
		if (audioGrabber == null) {
			return;
		}
		File audio = audioGrabber.getOutput();
		if (audio == null || !audio.exists() || audio.length() == 0) {
			LOG.warn(JavaGuiFrameGrabber.class, "No audio was recorded; the video is kept without sound.");
			Files.copy(videoOutput.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} else {
			mux(videoOutput, audio, tmp);
			Files.move(tmp.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
			if (!keepTemporaryFiles) {
				audio.delete();
			}
		}
		if (!keepTemporaryFiles && !videoOutput.equals(out)) {
			videoOutput.delete();
		}
	}

	/**
	 * Writes an MP4 holding the video's track and the WAV's samples as a PCM track.
	 */
	static void mux(File video, File wav, File out) throws IOException {
		try (SeekableByteChannel in = NIOUtils.readableChannel(video);
				SeekableByteChannel target = NIOUtils.writableChannel(out);
				AudioInputStream audio = AudioSystem.getAudioInputStream(wav)) {
			MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(in);
			DemuxerTrack videoTrack = demuxer.getVideoTrack();
			DemuxerTrackMeta meta = videoTrack.getMeta();
			MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(target);
			MuxerTrack videoOut = muxer.addVideoTrack(meta.getCodec(), meta.getVideoCodecMeta());
			Packet packet;
			while ((packet = videoTrack.nextFrame()) != null) {
				videoOut.addFrame(packet);
			}
			javax.sound.sampled.AudioFormat format = audio.getFormat();
			PCMMP4MuxerTrack audioOut = muxer.addPCMAudioTrack(new org.jcodec.common.AudioFormat(
					(int) format.getSampleRate(), format.getSampleSizeInBits(), format.getChannels(), true,
					format.isBigEndian()));
			byte[] buffer = new byte[8192];
			int read;
			while ((read = audio.read(buffer)) > 0) {
				audioOut.addSamples(ByteBuffer.wrap(buffer, 0, read));
			}
			muxer.finish();
		} catch (UnsupportedAudioFileException e) {
			throw new IOException("Unsupported audio file " + wav, e);
		}
	}
}
