/*
 * Hosts the globe renderer inside a JavaFX window. start first runs the desktop setup, then builds
 * a stage whose ImageView fills the pane, and hands that view to LwjglFXApplication as the surface
 * it draws into.
 */
package net.dorroria.map3d.desktop;

import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl.LwjglFXApplication;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import net.dorroria.map3d.GlobeApplicationAdapter;

public class JavaFxApplication extends Application {

    @Override
    public void start(Stage primaryStage) throws Exception {
        // Runs DesktopApplication's static setup before the adapter is created below.
        DesktopApplication.init();

        StackPane pane = new StackPane();
        ImageView imgView = new ImageView();

        // Binding the fit size to the pane makes the rendered image follow window resizes.
        imgView.fitWidthProperty().bind(pane.widthProperty());
        imgView.fitHeightProperty().bind(pane.heightProperty());

        pane.getChildren().add(imgView);
        Scene scene = new Scene(pane, 1024 , 768);
        primaryStage.setScene(scene);
        primaryStage.show();

        LwjglApplicationConfiguration config = new LwjglApplicationConfiguration();
        config.useGL30 = true;

        new LwjglFXApplication(new GlobeApplicationAdapter(), imgView, config);
    }

    public static void main(String[] args) throws Exception {
        launch(args);
    }

}
