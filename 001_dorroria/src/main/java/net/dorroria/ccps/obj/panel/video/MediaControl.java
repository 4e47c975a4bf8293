/*
 * Builds a video view above a control bar and ties both to one caller-supplied MediaPlayer. Player
 * callbacks keep the play button's label in step with the player. The player's current time drives
 * the seek slider and time label through updateProgress, and user moves of the two sliders are
 * written back as seeks and volume changes. The seek slider works in percent of the total
 * duration, so it cannot seek until that duration is known. The rotation turns only the view, and
 * the video pane swaps its fit box when that turn is sideways.
 */
package net.dorroria.ccps.obj.panel.video;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.Renderable;

/**
 * Media player view: the video (turned by the track's rotation) above a bar with play/pause,
 * a seek slider, the time and a volume slider.
 */
public class MediaControl extends BorderPane {
    private static final Logger LOG = LoggerFactory.getLogger();

    private final MediaPlayer mediaPlayer;
    private final Slider timeSlider = new Slider();
    private final Label timeLabel = new Label();

    public MediaControl(final MediaPlayer mediaPlayer, Renderable parent, final String path, double rotation) {
        this.mediaPlayer = mediaPlayer;

        final MediaView mediaView = new MediaView(mediaPlayer);
        mediaView.setPreserveRatio(true);
        mediaView.setRotate(rotation);
        // A quarter turn counts as sideways when the rounded count of 90-degree steps is odd. For
        // example, 90 gives 1 and 270 gives 3, so both are sideways; 180 gives 2, so it is not;
        // -90 gives -1, whose remainder is non-zero, so it is sideways.
        final boolean sideways = Math.round(rotation / 90d) % 2 != 0;
        Pane videoPane = new Pane(mediaView) {
            @Override
            protected void layoutChildren() {
                // A sideways video swaps the fit box; the view is centred in the pane.
                mediaView.setFitWidth(sideways ? getHeight() : getWidth());
                mediaView.setFitHeight(sideways ? getWidth() : getHeight());
                // The fit sizes are reset on every layout pass, so the video follows the pane as
                // it is resized. It is then centred using its preferred size at those fit bounds.
                mediaView.relocate((getWidth() - mediaView.prefWidth(-1)) / 2, (getHeight() - mediaView.prefHeight(-1)) / 2);
            }
        };
        // A zero minimum lets the border pane shrink the video area below the video's own size, so
        // the video does not force the window open.
        videoPane.setMinSize(0, 0);
        setCenter(videoPane);

        final Button playButton = new Button(">");
        // The button toggles on the player's reported status. Any status other than PLAYING,
        // including READY, PAUSED or STOPPED, leads to play.
        playButton.setOnAction(event -> {
            MediaPlayer.Status status = mediaPlayer.getStatus();
            if (status == MediaPlayer.Status.PLAYING) {
                mediaPlayer.pause();
            } else {
                // At the end, play starts again from the beginning.
                if (mediaPlayer.getCurrentTime().greaterThanOrEqualTo(mediaPlayer.getTotalDuration())) {
                    mediaPlayer.seek(mediaPlayer.getStartTime());
                }
                mediaPlayer.play();
            }
        });
        // The label changes only through these player callbacks, not in the click handler, so it
        // also follows playback that is started or stopped by other code.
        mediaPlayer.setOnPlaying(() -> playButton.setText("||"));
        mediaPlayer.setOnPaused(() -> playButton.setText(">"));
        mediaPlayer.setOnStopped(() -> playButton.setText(">"));
        // Pausing at the end makes the next click take the play branch, where the end-of-media
        // check seeks back to the start time.
        mediaPlayer.setOnEndOfMedia(() -> {
            mediaPlayer.pause();
            playButton.setText(">");
        });
        mediaPlayer.setOnError(() -> LOG.error(MediaControl.class, "Media error: " + path, mediaPlayer.getError()));

        // The range is 0 to 100, a percentage of the total duration.
        timeSlider.setMin(0);
        timeSlider.setMax(100);
        HBox.setHgrow(timeSlider, Priority.ALWAYS);
        timeSlider.valueProperty().addListener((observable, oldValue, newValue) -> {
            // Only a drag or click on the slider seeks; progress updates set the value while not changing.
            if (timeSlider.isValueChanging() || timeSlider.isPressed()) {
                Duration total = mediaPlayer.getTotalDuration();
                if (total != null && !total.isUnknown() && !total.isIndefinite()) {
                    // The slider value is taken as a percent of the total. For example, a value of
                    // 25 on a 200 s clip seeks to 50 s. No seek happens while the duration is
                    // still unknown.
                    mediaPlayer.seek(total.multiply(newValue.doubleValue() / 100d));
                }
            }
        });
        mediaPlayer.currentTimeProperty().addListener((observable, oldValue, newValue) -> updateProgress());
        // Running the update on ready fills in the total as soon as it is known, before any time
        // change has fired.
        mediaPlayer.setOnReady(this::updateProgress);

        // The player's volume runs from 0 to 1 and the slider from 0 to 100. For example, a volume
        // of 0.5 starts the slider at 50.
        Slider volumeSlider = new Slider(0, 100, mediaPlayer.getVolume() * 100);
        volumeSlider.setPrefWidth(80);
        volumeSlider.valueProperty().addListener((observable, oldValue, newValue) -> mediaPlayer.setVolume(newValue.doubleValue() / 100d));

        timeLabel.setTextFill(Color.WHITE);
        Label volumeLabel = new Label("Vol");
        volumeLabel.setTextFill(Color.WHITE);

        HBox bar = new HBox(5, playButton, timeSlider, timeLabel, volumeLabel, volumeSlider);
        bar.setAlignment(Pos.CENTER);
        bar.setPadding(new Insets(5));
        setBottom(bar);
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * For example, at 30 s of 120 s the slider is set to 25 and the label reads "0:30/2:00". When
     * the total is unknown, indefinite or zero, only the current time is shown and the slider is
     * left alone, which also avoids a division by zero.
     */
    private void updateProgress() {
        Duration current = mediaPlayer.getCurrentTime();
        Duration total = mediaPlayer.getTotalDuration();
        if (total != null && !total.isUnknown() && !total.isIndefinite() && total.toMillis() > 0) {
            // While the user holds or drags the slider, progress does not move it, so playback
            // does not pull it away from the user's hand.
            if (!timeSlider.isValueChanging() && !timeSlider.isPressed()) {
                timeSlider.setValue(current.toMillis() / total.toMillis() * 100d);
            }
            timeLabel.setText(formatTime(current) + "/" + formatTime(total));
        } else {
            timeLabel.setText(formatTime(current));
        }
    }

    private static String formatTime(Duration duration) {
        // The seconds are floored and the minutes are not capped at 60. For example, 3725.9 s
        // gives "62:05".
        long seconds = (long) Math.floor(duration.toSeconds());
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
