/*
 * Bootstraps a JavaFX desktop runtime for a CCPS application. A static initializer installs one
 * implementation into each platform abstraction's IMPL field before any instance exists. start
 * keeps the stage and application in statics and loads plugins. It then either shows an
 * undecorated splash and, once that is shown, initializes on a background thread, or initializes
 * inline. Initialization loads the XML model named by the subclass, publishes its parts to global
 * holders, runs its scripts, and hands window setup back to the JavaFX thread. Static accessors
 * expose the primary stage, the application, and the pane or window of whichever dialog is
 * showing.
 */
package net.dorroria.ccps;

import java.util.List;
import java.util.Optional;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import net.dorroria.ccps.bluetooth.BluetoothFactory;
import net.dorroria.ccps.bluetooth.JavaGuiBluetoothFactory;
import net.dorroria.ccps.db.JDBCSQLiteDatabaseFactory;
import net.dorroria.ccps.db.SQLiteDatabaseFactory;
import net.dorroria.ccps.email.Emailer;
import net.dorroria.ccps.email.JavaGuiEmailer;
import net.dorroria.ccps.external.ExternalActivitiesFactory;
import net.dorroria.ccps.external.JavaGuiExternalActivitiesFactory;
import net.dorroria.ccps.gestures.GestureDetectorFactory;
import net.dorroria.ccps.gestures.JavaGuiGestureDetectorFactory;
import net.dorroria.ccps.graphics.FontFactory;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.JavaGuiFontFactory;
import net.dorroria.ccps.graphics.JavaGuiGraphicsFactory;
import net.dorroria.ccps.hardware.ExternalStorageListener;
import net.dorroria.ccps.hardware.JavaGuiExternalStorageListener;
import net.dorroria.ccps.hardware.NotificationHandler;
import net.dorroria.ccps.hardware.location.JavaGuiLocatorFactory;
import net.dorroria.ccps.hardware.location.LocatorFactory;
import net.dorroria.ccps.hardware.network.JavaGuiNetworkStatusFactory;
import net.dorroria.ccps.hardware.network.NetworkStatus;
import net.dorroria.ccps.hardware.network.NetworkStatusFactory;
import net.dorroria.ccps.http.HttpClientFactory;
import net.dorroria.ccps.http.HttpClientResourceRetriever;
import net.dorroria.ccps.http.JavaGuiHttpClientFactory;
import net.dorroria.ccps.i18n.I18NFactory;
import net.dorroria.ccps.i18n.JavaGuiI18NFactory;
import net.dorroria.ccps.log.Log4JLogger;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.media.JavaGuiCaptureMediaSessionFactory;
import net.dorroria.ccps.media.JavaGuiMetadataProviderFactory;
import net.dorroria.ccps.media.metadata.MetadataProviderFactory;
import net.dorroria.ccps.media.v2.CaptureMediaSessionFactory;
import net.dorroria.ccps.notification.JavaNotificationHandler;
import net.dorroria.ccps.obj.CCPS;
import net.dorroria.ccps.obj.action.OnForeground;
import net.dorroria.ccps.obj.action.OnLoad;
import net.dorroria.ccps.obj.datamodel.DataModel;
import net.dorroria.ccps.obj.dialog.DialogFactory;
import net.dorroria.ccps.obj.dialog.JavaGuiCCPSDialog;
import net.dorroria.ccps.obj.dialog.JavaGuiDialogFactory;
import net.dorroria.ccps.obj.layout.JavaGuiLayoutFactory;
import net.dorroria.ccps.obj.layout.LayoutFactory;
import net.dorroria.ccps.obj.menu.Menu;
import net.dorroria.ccps.obj.panel.JavaGuiPanelFactory;
import net.dorroria.ccps.obj.panel.PanelFactory;
import net.dorroria.ccps.obj.panel.listpanel.JavaGuiListPanelFactory;
import net.dorroria.ccps.obj.panel.listpanel.ListPanelFactory;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.JavaGuiProjectionFactory;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.ProjectionFactory;
import net.dorroria.ccps.obj.screen.JavaGuiScreenRendererFactory;
import net.dorroria.ccps.obj.screen.ScreenRendererFactory;
import net.dorroria.ccps.obj.skin.JavaSkinFactory;
import net.dorroria.ccps.obj.skin.SkinFactory;
import net.dorroria.ccps.obj.widget.JavaGuiWidgetFactory;
import net.dorroria.ccps.obj.widget.WidgetFactory;
import net.dorroria.ccps.parser.CCPSXmlSerializer;
import net.dorroria.ccps.parser.JavaGuiXmlPullParserFactory;
import net.dorroria.ccps.parser.XmlPullParserFactory;
import net.dorroria.ccps.plugins.PluginLoader;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.DeviceCapabilities;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.ExternalCommunication;
import net.dorroria.ccps.script.I18N;
import net.dorroria.ccps.script.JavaGuiDeviceCapabilities;
import net.dorroria.ccps.script.JavaGuiExternalCommunication;
import net.dorroria.ccps.script.JavaGuiSkinUtils;
import net.dorroria.ccps.script.JavaGuiVersionUtils;
import net.dorroria.ccps.script.ScriptRunner;
import net.dorroria.ccps.script.SkinUtils;
import net.dorroria.ccps.script.VersionUtils;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.script.loadables.CCPSJavaGuiLoadables;
import net.dorroria.ccps.script.loadables.CCPSLoadableFinder;
import net.dorroria.ccps.spreadsheet.JavaGuiSpreadsheetFactory;
import net.dorroria.ccps.spreadsheet.SpreadsheetFactory;
import net.dorroria.ccps.sync.JavaGuiSyncFactory;
import net.dorroria.ccps.sync.SyncFactory;
import net.dorroria.ccps.util.Base64Utils;
import net.dorroria.ccps.util.EncryptionUtil;
import net.dorroria.ccps.util.EnvironmentFactory;
import net.dorroria.ccps.util.JavaGuiBase64Utils;
import net.dorroria.ccps.util.JavaGuiEnvironmentFactory;
import net.dorroria.ccps.util.JavaGuiMIMETypeUtils;
import net.dorroria.ccps.util.JavaGuiResourceFactory;
import net.dorroria.ccps.util.MIMETypeUtils;
import net.dorroria.ccps.util.ResourceFactory;
import net.dorroria.map3d.core.ResourceRetriever;
import net.dorroria.map3d.desktop.DesktopApplication;
import net.dorroria.map3d.log.LoggerFactory;

/**
 * The main JavaGui application for CoreCPS
 *
 */
public abstract class CCPSJavaGui extends Application {

	/**
	 * Minimum window size, also used as the initial scene size when the main scene is created.
	 */
	private final static int              MIN_WIDTH  = 800;
	private final static int              MIN_HEIGHT = 600;
	/**
	 * Matched against each launch argument after trimming and ignoring case, so " fullscreen "
	 * also enables full-screen mode.
	 */
	private final static String           ARG_FULLSCREEN = "FullScreen";
	/**
	 * Run-time title set through setApplicationTitle; while null, the subclass's
	 * getApplicationTitle supplies the title instead.
	 */
	private String                        applicationTitle = null;
	/**
	 * Stays null when the subclass returns no splash image, which is why the JavaFX-thread setup
	 * checks it before hiding.
	 */
	private Stage                         splashStage = null;
	/**
	 * Assigned in start and returned by getApplication; null before JavaFX calls start.
	 */
	private static Application            applicationInstance;
	
	/**
	 * Assigned at the end of the static initializer, after the logger factory has been installed.
	 */
	private final static Logger           LOG;
	
	/**
	 * Initialize the JavaGui run time environment
	 */
	static {
		// One Log4JLogger instance backs both logger factories, so map3d and ccps code log through
		// the same implementation.
		Log4JLogger loggerFactory = new Log4JLogger();
		LoggerFactory.IMPL = loggerFactory;
		net.dorroria.ccps.log.LoggerFactory.IMPL = loggerFactory;

		// These assignments run once, when the class is initialized and before start, so every
		// factory is in place before plugins, the model loader or scripts ask for one.
		Base64Utils.IMPL = new JavaGuiBase64Utils();
		CaptureMediaSessionFactory.IMPL = new JavaGuiCaptureMediaSessionFactory();
		SpreadsheetFactory.IMPL = new JavaGuiSpreadsheetFactory();
		DeviceCapabilities.IMPL = new JavaGuiDeviceCapabilities();
		DialogFactory.IMPL = new JavaGuiDialogFactory();
		EnvironmentFactory.IMPL = new JavaGuiEnvironmentFactory();
		ExternalActivitiesFactory.IMPL = new JavaGuiExternalActivitiesFactory();
		ExternalStorageListener.IMPL = new JavaGuiExternalStorageListener();
		GestureDetectorFactory.IMPL = new JavaGuiGestureDetectorFactory();
		GraphicsFactory.IMPL = new JavaGuiGraphicsFactory();
		NotificationHandler.IMPL = new JavaNotificationHandler();
		FontFactory.IMPL = new JavaGuiFontFactory();
		HttpClientFactory.IMPL = new JavaGuiHttpClientFactory();
		I18NFactory.IMPL = new JavaGuiI18NFactory();
		LayoutFactory.IMPL = new JavaGuiLayoutFactory();
		ListPanelFactory.IMPL = new JavaGuiListPanelFactory();
		LocatorFactory.IMPL = new JavaGuiLocatorFactory();
		MIMETypeUtils.IMPL = new JavaGuiMIMETypeUtils();
		NetworkStatusFactory.IMPL = new JavaGuiNetworkStatusFactory();
		PanelFactory.IMPL = new JavaGuiPanelFactory();
		ProjectionFactory.IMPL = new JavaGuiProjectionFactory();
		ScreenRendererFactory.IMPL = new JavaGuiScreenRendererFactory();
		SQLiteDatabaseFactory.IMPL = new JDBCSQLiteDatabaseFactory();
		SyncFactory.IMPL = new JavaGuiSyncFactory();
		// The geopackage package has its own SyncFactory with the same simple name, so it is
		// written fully qualified to avoid clashing with the imported one.
		net.dorroria.ccps.geopackage.sync.SyncFactory.IMPL = new net.dorroria.ccps.geopackage.sync.JavaGuiSyncFactory();
		ThreadDispatcher.IMPL = new JavaGuiThreadDispatcher();
		VersionUtils.IMPL = new JavaGuiVersionUtils();
		WidgetFactory.IMPL = new JavaGuiWidgetFactory();
		XmlPullParserFactory.IMPL = new JavaGuiXmlPullParserFactory();
		MetadataProviderFactory.IMPL = new JavaGuiMetadataProviderFactory();
		ExternalCommunication.IMPL = new JavaGuiExternalCommunication();
		Emailer.IMPL = new JavaGuiEmailer();
		SkinFactory.IMPL = new JavaSkinFactory();
		SkinUtils.IMPL = new JavaGuiSkinUtils();
		ResourceFactory.IMPL = new JavaGuiResourceFactory();
		BluetoothFactory.IMPL = new JavaGuiBluetoothFactory();
		
		// Runs after all factory implementations above are installed and before the resource
		// retriever factory is set.
		DesktopApplication.init();		
		ResourceRetriever.Factory.IMPL = new HttpClientResourceRetriever();
		
		// Builds the encryption method name by appending the selected algorithm name to a fixed
		// prefix; if that name were "AES_256", the result would be "PBEWithHmacSHA256AndAES_256".
		EncryptionUtil.ENCRYPTION_METHOD = "PBEWithHmacSHA256And" + EncryptionUtil.selectedAlgorithm;
		CCPSLoadableFinder.registerCCPSLoadables(new CCPSJavaGuiLoadables());

		// Must come after the IMPL assignment at the top of this block, so getLogger is served by
		// the Log4J-backed factory rather than an unset one.
		LOG = net.dorroria.ccps.log.LoggerFactory.getLogger();
	}
	
	/**
	 * Initialize the main stage for the Java GUI runtime implementation
	 * 
	 * @param primaryStage the main Java GUI application stage
	 */
	@Override
	public void start(Stage primaryStage) {
		// Any exception here is logged and not rethrown, so the JavaFX launcher never sees it.
		try {

			// Stored statically so getPrimarystage, getRootWindow and the JavaFX-thread setup
			// inside initializeApplication can reach the stage; this must happen before
			// initialization starts.
			CCPSJavaGui.primaryStage = primaryStage;
			CCPSJavaGui.applicationInstance = this;

			PluginLoader.loadAvailablePlugins();

			// The default implementation returns null, which takes the inline branch below.
			Image splashImage = getApplicationSplashImage();
			if (splashImage != null) {
				
				StackPane pane = new StackPane();
				ImageView  imgView = new ImageView(splashImage);
				pane.getChildren().add(imgView);
				// The scene is sized exactly to the image, so the undecorated splash shows only
				// the picture.
				Scene scene = new Scene(pane, splashImage.getWidth(), splashImage.getHeight());
				
				splashStage = new Stage();
				splashStage.setScene(scene);
				splashStage.initStyle(StageStyle.UNDECORATED);
				// Initialization is started only after the splash is shown, and on its own thread,
				// so the JavaFX thread stays free to paint the splash while the model loads.
				splashStage.setOnShown(new EventHandler<WindowEvent>() {
					@Override
					public void handle(WindowEvent event) {
						initializeApplicationAsync();
					}
				});
				
				// Centers the splash within the primary screen's visual bounds; a 1920-wide area
				// and a 600-wide image give X = (1920 - 600) / 2 = 660.
				Rectangle2D primScreenBounds = Screen.getPrimary().getVisualBounds();
				splashStage.setX((primScreenBounds.getWidth() - splashImage.getWidth()) / 2);
				splashStage.setY((primScreenBounds.getHeight() - splashImage.getHeight()) / 2);
				splashStage.show();

			} else {
				// Without a splash, initialization runs synchronously on the JavaFX application
				// thread inside start.
				initializeApplication();
			}

		} catch(Exception e) {
			LOG.error(CCPSJavaGui.class, "Error occured in CCPSGUI.", e);
		}
	}

	/**
	 * Start the application initialization in a separate thread.
	 */
	private void initializeApplicationAsync() {
		
		// Named thread so it can be identified in thread dumps; it only calls
		// initializeApplication.
		new Thread("ApplicationInitThread") {
			@Override
			public void run() {
				initializeApplication();
			}
		}.start();
		
	}
	
	/**
	 * Initalize the application using the contents of the CCPS model
	 * implementation.
	 */
	private void initializeApplication() {
		
		try {

			// The title is pushed to the environment first, ahead of model loading and scripts.
			EnvironmentFactory.setApplicationTitle(_getApplicationTitle());
			
			String xmlResource = getXmlResource();
			// Any failure to read or parse the resource is caught below, which leaves the main
			// window unbuilt.
			CCPS model =  CCPSXmlSerializer.loadCCPSFromXmlResource(xmlResource);

			// The model's strings, layout, screens, styles, skins, alerts, menus, functions and
			// properties are published before DataModel is initialized and before the onLoad and
			// onForeground scripts run.
			I18N.i18nStrings = model.getI18NStrings();

			AppContext.setLayout(model.getLayout());
			AppContext.setScreens(model.getScreens());
			AppContext.setStyles(model.getStyles());
			AppContext.setSkins(model.getSkins());
			AppContext.setAlerts(model.getAlerts());
			Menu.menus = model.getMenus();
			
			Functions.setFunctions(model.getFunctions());

			PropertyManager.getInstance().setValues(model.getProperties());

			// Called after the properties and functions have been set.
			DataModel.getInstance().initialize();
			
			// onLoad runs before onForeground; each script runs synchronously or asynchronously
			// according to its own isAsynchronous flag.
			handleOnLoadAction(model.getOnLoadAction());
	
			OnForeground onForegroundAction = model.getOnForegroundAction();
			if (onForegroundAction != null) {
				ScriptRunner.runScript(onForegroundAction.getScript(), this, onForegroundAction.isAsynchronous());
			}
			
			// Online and offline actions are handed to the shared NetworkStatus only when the
			// model defines them; a missing action leaves that setting untouched.
			NetworkStatus networkStatus = NetworkStatus.getInstance();
			if (model.getOnOnlineAction() != null) {
				networkStatus.setOnlineAction(model.getOnOnlineAction());
			}
			if (model.getOnOfflineAction() != null) {
				networkStatus.setOfflineAction(model.getOnOfflineAction());
			}
	
			// Stage and scene work is queued onto the JavaFX application thread, because this
			// method may be running on ApplicationInitThread and JavaFX requires stage changes on
			// its own thread.
			Platform.runLater(new Runnable() {
				@Override
				public void run() {

					// Hidden only if a splash was created in start.
					if (splashStage != null) {
						splashStage.hide();
					}					

					// The first argument that matches the full-screen flag switches the stage to
					// full screen and stops the scan; other arguments are ignored.
					List<String> rawParams = getParameters().getRaw();
					if (rawParams != null) {
						for(String rawParam : rawParams) {
							rawParam = rawParam.trim();
							if (rawParam.equalsIgnoreCase(ARG_FULLSCREEN)) {
								Stage fsStage = primaryStage;
								fsStage.setFullScreen(true);
								fsStage.setFullScreenExitHint("Press F11 to toggle full-screen mode.");
								break;
							}
						}
					}
					
					// Every close request from the window shows a confirmation; consuming the
					// event cancels the close.
					primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
						@Override
						public void handle(WindowEvent event) {
							
							// This uses the subclass's title directly, not a title set through
							// setApplicationTitle.
							String applicationTitle = getApplicationTitle();
							Alert confirmationAlert = new Alert(Alert.AlertType.CONFIRMATION, I18N.getMessage("confirm_exit", applicationTitle));
													
							// The standard OK and Cancel buttons keep their roles but are
							// relabeled with localized "exit" and "cancel" strings.
							Button exitButton  = (Button) confirmationAlert.getDialogPane().lookupButton( ButtonType.OK );
							exitButton.setText(I18N.getString("exit"));

							Button cancelButton  = (Button) confirmationAlert.getDialogPane().lookupButton( ButtonType.CANCEL );
							cancelButton.setText(I18N.getString("cancel"));

							confirmationAlert.setHeaderText(I18N.getMessage("close_object", applicationTitle));
							// Application-modal and owned by the primary stage, so it blocks input
							// to the other windows and is placed relative to the main window.
							confirmationAlert.initModality(Modality.APPLICATION_MODAL);
							confirmationAlert.initOwner(primaryStage);
							
							// Any result other than OK, including Cancel, consumes the event and
							// keeps the window open.
							Optional<ButtonType> response = confirmationAlert.showAndWait();
							if (!ButtonType.OK.equals(response.get())) {
								event.consume();
							}
							
						}				
					});
	
					// An icon is added only when the subclass supplies one.
					Image icon = getApplicationIcon();
					if (icon != null) {
						primaryStage.getIcons().add(icon);
					}
					// Uses the run-time title when one has been set, otherwise the subclass title.
					primaryStage.setTitle(_getApplicationTitle());
					primaryStage.setMinWidth(MIN_WIDTH);
					primaryStage.setMinHeight(MIN_HEIGHT);
					
					// Kept in a static field so getRootStackPane can return it when no dialog is
					// showing; the rendered layout is cast to a JavaFX Node.
					rootStackPane = new StackPane();
					rootStackPane.getChildren().add((Node)(AppContext.getLayout().render()));
					rootStackPane.setStyle(ROOT_STYLE);
					
					// The initial scene size equals the minimum window size.
					primaryStage.setScene(new Scene(rootStackPane, MIN_WIDTH, MIN_HEIGHT));
					
					primaryStage.show();
					// The default stylesheet is attached after the stage is shown.
					primaryStage.getScene().getStylesheets().add("default.css");
					
					EventHandler<KeyEvent> keyEventHandler = new EventHandler<KeyEvent>() {
						@Override
						public void handle(KeyEvent keyEvent) {
							// F12 opens the layout debugger only in debug builds and consumes the
							// event; F11 toggles full screen, matching the exit hint shown on
							// entering full screen.
							if (BuildConfiguration.DEBUG && keyEvent.getCode() == KeyCode.F12) {
								new LayoutDebugger(rootStackPane);
								keyEvent.consume();
							} else if (keyEvent.getCode() == KeyCode.F11) {
								Stage stage = primaryStage;
								stage.setFullScreen(!stage.isFullScreen());
							}
						}
					};
					
					// Handled on key release at the scene, so it sees key releases that bubble up
					// from a focused child, and those sent to the scene when no node has focus.
					primaryStage.getScene().setOnKeyReleased(keyEventHandler);
										
				}
	
			});
			
		} catch(Exception e) {
			LOG.error(CCPSJavaGui.class, "Error occured in CCPSGUI.", e);
		}
	}

	@Override
	public void stop() throws Exception {
		// System.exit(0) ends the JVM after JavaFX shutdown, even if non-daemon threads are still
		// running.
		super.stop();
		System.exit(0);
	}
	
	/**
	 * Handle the configured OnLoad action
	 * 
	 * @param onLoadAction contains the onLoad script that will be executed
	 */
	private void handleOnLoadAction(OnLoad onLoadAction) {
		// A model without an onLoad action runs nothing.
		if (onLoadAction != null) {
			ScriptRunner.runScript(onLoadAction.getScript(), this, onLoadAction.isAsynchronous());
		}
	}
	
	/**
	 * Get the primary Java GUI stage
	 * 
	 * @return the primary Java GUI stage
	 */
	public static Stage getPrimarystage() {
		// Null until start has run.
		return primaryStage;
	}

	/**
	 * Get the application instance
	 * 
	 * @return the application instance
	 */
	public static Application getApplication() {
		return CCPSJavaGui.applicationInstance;
	}

	/**
	 * Get the stack pane for the main screen display, or the stack pane of the
	 * modal or popup dialog that is currently showing.
	 * 
	 * @return the current root stack pane
	 */
	public static StackPane getRootStackPane() {
		// The modal dialog is checked before the popup, so when both are showing the modal
		// dialog's pane is returned; either dialog must be a JavaGuiCCPSDialog for the cast to
		// succeed.
		if (Display.getModalDialog() != null && Display.getModalDialog().isShowing()) {
			return ((JavaGuiCCPSDialog) Display.getModalDialog()).getRootStackPane();
		}
		if (Display.getPopupDialog() != null && Display.getPopupDialog().isShowing()) {
			return ((JavaGuiCCPSDialog) Display.getPopupDialog()).getRootStackPane();
		}
		return rootStackPane;
	}

	/**
	 * Get the parent window for a modal dialog/alert. This will be the
	 * primary stage unless there is already an active dialog. 
	 * 
	 * @return the parent window
	 */
	public static Window getRootWindow() {
		// Returns the window that holds the dialog pane's scene, using the same modal-before-popup
		// order as getRootStackPane.
		if (Display.getModalDialog() != null && Display.getModalDialog().isShowing()) {
			return ((JavaGuiCCPSDialog) Display.getModalDialog()).getDialog().getDialogPane().getScene().getWindow();
		}
		if (Display.getPopupDialog() != null && Display.getPopupDialog().isShowing()) {
			return ((JavaGuiCCPSDialog) Display.getPopupDialog()).getDialog().getDialogPane().getScene().getWindow();
		}
		return primaryStage;
	}

	/**
	 * Get the application icon
	 * 
	 * @return the application icon. Returns <code>null</code> unless overridden by the
	 * application.
	 */
	protected Image getApplicationIcon() {
		// When this stays null, no icon is added to the primary stage.
		return null;
	}
	
	/**
	 * Get the application splash image
	 * 
	 * @return the application splash image. Returns <code>null</code> unless overridden by
	 * the application.
	 */
	protected Image getApplicationSplashImage() {
		// When this stays null, start skips the splash and initializes on the JavaFX thread.
		return null;
	}
	
	/**
	 * Set the main application title during run time.
	 * 
	 * @param applicationTitle the application title to set
	 */
	public void setApplicationTitle(String applicationTitle) {
		// Only stores the value; a title already applied to the primary stage is not updated by
		// this call.
		this.applicationTitle = applicationTitle;
	}
	
	/**
	 * Either return the application title that was set during run time, or the application title
	 * that the application has provided. 
	 * 
	 * @return the application title
	 */
	private String _getApplicationTitle() {
		// A run-time title, when set, takes precedence over the subclass title.
		if (this.applicationTitle != null) {
			return this.applicationTitle;
		} else {
			return getApplicationTitle();
		}
	}
	
	/**
	 * Get the application title
	 * 
	 * @return the application title
	 */
	public abstract String getApplicationTitle();
	
	/**
	 * Get the Core CPS XML model resource identifier
	 * 
	 * @return the Core CPS XML model resource identifier
	 */
	public abstract String getXmlResource();
			
	/** Used to style the root stack pane */
	private final String ROOT_STYLE = "-fx-background-color: #000000;";

	/** The primary stage used to display all application components */
	private static Stage primaryStage = null;

	/** The root stack pane for the primary stage */
	private static StackPane rootStackPane = null;
		
}
