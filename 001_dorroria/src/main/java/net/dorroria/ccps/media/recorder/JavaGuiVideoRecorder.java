package net.dorroria.ccps.media.recorder;

import java.io.File;
import java.io.IOException;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

/**
 * Records a video with sound (when the system has a microphone) straight into one MP4 file: the
 * camera is recorded into a temporary file and joined with the audio when recording stops.
 */
public class JavaGuiVideoRecorder {
	private static final Logger LOG = LoggerFactory.getLogger();

	private final String output;
	private final JavaGuiFrameGrabber frameGrabber;
	private final JavaGuiAudioGrabber audioGrabber;
	private File video;

	public JavaGuiVideoRecorder(String output, JavaGuiFrameGrabber frameGrabber, JavaGuiAudioGrabber audioGrabber) {
		this.output = output;
		this.frameGrabber = frameGrabber;
		this.audioGrabber = audioGrabber;
	}

	public void recordLive() {
		video = frameGrabber.createTempMediaFile("mp4");
		if (audioGrabber != null && JavaGuiAudioGrabber.hasAudioRecordingDevice()) {
			audioGrabber.record(frameGrabber, video);
		} else {
			frameGrabber.record(true, video);
		}
	}

	/**
	 * Stops recording and writes the result to the output path; failures are logged.
	 */
	public void stopLiveRecording() {
		File out = new File(output);
		try {
			boolean withAudio = audioGrabber != null && JavaGuiAudioGrabber.hasAudioRecordingDevice();
			frameGrabber.stopRecording(out, frameGrabber.createTempMediaFile("mp4"), withAudio ? audioGrabber : null, false, null);
			if (!withAudio && video != null && !video.equals(out)) {
				java.nio.file.Files.move(video.toPath(), out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			LOG.error(JavaGuiVideoRecorder.class, "Unable to record the video to " + output, e);
		}
	}

	public String getOutput() {
		return output;
	}
}
