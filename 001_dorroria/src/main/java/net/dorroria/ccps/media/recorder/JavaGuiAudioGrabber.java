package net.dorroria.ccps.media.recorder;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

/**
 * Records the microphone into a WAV file (16-bit PCM). Recording runs on its own thread from
 * record() until finish(), which returns once the file is complete.
 */
public class JavaGuiAudioGrabber {
	private static final Logger LOG = LoggerFactory.getLogger();

	private static final AudioFormat DEFAULT_FORMAT = new AudioFormat(44100f, 16, 1, true, false);

	private final File output;
	private final AudioFormat format;
	private final Mixer.Info mixerInfo;
	private TargetDataLine line;
	private Thread writer;

	/**
	 * @param path the WAV file to write; null records into a new temporary file
	 * @param format the recording format; null for 44.1 kHz 16-bit mono
	 * @param mixerInfo the input device; null for the system's default
	 */
	public JavaGuiAudioGrabber(String path, AudioFormat format, Mixer.Info mixerInfo) {
		File file = null;
		if (path != null) {
			file = new File(path);
		} else {
			try {
				file = File.createTempFile("audio", ".wav");
				file.deleteOnExit();
			} catch (IOException e) {
				LOG.error(JavaGuiAudioGrabber.class, "Unable to create a temporary audio file", e);
			}
		}
		this.output = file;
		this.format = format != null ? format : DEFAULT_FORMAT;
		this.mixerInfo = mixerInfo;
	}

	/**
	 * True when the system has an input line that records the default format.
	 */
	public static boolean hasAudioRecordingDevice() {
		try {
			return AudioSystem.isLineSupported(new DataLine.Info(TargetDataLine.class, DEFAULT_FORMAT));
		} catch (Exception e) {
			LOG.warn(JavaGuiAudioGrabber.class, "Unable to query audio recording devices", e);
			return false;
		}
	}

	/**
	 * Starts recording. Without a usable input line the failure is logged and nothing is recorded.
	 */
	public synchronized void record() {
		if (line != null) {
			return;
		}
		try {
			DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
			TargetDataLine newLine = (TargetDataLine) (mixerInfo != null ? AudioSystem.getMixer(mixerInfo).getLine(info)
					: AudioSystem.getLine(info));
			newLine.open(format);
			newLine.start();
			line = newLine;
		} catch (LineUnavailableException | IllegalArgumentException | SecurityException e) {
			LOG.error(JavaGuiAudioGrabber.class, "Unable to open an audio recording line", e);
			return;
		}
		final TargetDataLine recordingLine = line;
		writer = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Blocks until the line is stopped and closed by finish().
					AudioSystem.write(new AudioInputStream(recordingLine), AudioFileFormat.Type.WAVE, output);
				} catch (IOException e) {
					LOG.error(JavaGuiAudioGrabber.class, "Unable to write the audio file : " + output, e);
				}
			}
		}, "Audio Recording Thread");
		writer.setDaemon(true);
		writer.start();
	}

	/**
	 * Records audio into this grabber's file and video from the frame grabber into video at the
	 * same time.
	 */
	public void record(JavaGuiFrameGrabber frameGrabber, File video) {
		record();
		frameGrabber.record(true, video);
	}

	/**
	 * Stops recording and waits until the WAV file is written.
	 */
	public synchronized void finish() {
		if (line == null) {
			return;
		}
		line.stop();
		line.close();
		line = null;
		try {
			writer.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		writer = null;
	}

	public File getOutput() {
		return output;
	}
}
