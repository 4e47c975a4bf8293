/*
 * Script-facing facade for UI work: it shows and dismisses screens, popups, modal screens, alerts,
 * prompts and menus, masks the screen with a progress indicator, and opens URLs, forms and PDFs
 * through the external-activities provider. Most UI changes are posted to the UI thread through
 * ThreadDispatcher, so the synchronized keyword on several methods serializes only the posting,
 * not the work itself. Static fields hold the current popup, modal, menu and alert dialogs and the
 * masker, which later calls reuse, replace or dismiss. Navigation goes through NavigationHandler's
 * history, which popToScreen unwinds and _destroyDialogs uses to pick a screen to return to. A
 * component cache maps ids to components for lookup and bulk reload.
 */
package net.dorroria.ccps.script;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.HistoryItem;
import net.dorroria.ccps.HistoryItem.HistoryLocation;
import net.dorroria.ccps.NavigationHandler;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.external.ExternalActivitiesFactory;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureHighlightStyles;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.Component;
import net.dorroria.ccps.obj.Text;
import net.dorroria.ccps.obj.dialog.AlertDialog;
import net.dorroria.ccps.obj.dialog.AlertDialogCallback;
import net.dorroria.ccps.obj.dialog.CCPSDialog;
import net.dorroria.ccps.obj.dialog.CCPSDialogHistoryItem;
import net.dorroria.ccps.obj.dialog.DialogFactory;
import net.dorroria.ccps.obj.dialog.DialogFactory.CancelHandler;
import net.dorroria.ccps.obj.dialog.DialogFactory.InputHandler;
import net.dorroria.ccps.obj.dialog.MenuDialog;
import net.dorroria.ccps.obj.menu.HasMenuItems;
import net.dorroria.ccps.obj.menu.Menu;
import net.dorroria.ccps.obj.menu.MenuItem;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.screen.Screen;
import net.dorroria.ccps.obj.screen.ScreenType;
import net.dorroria.ccps.obj.widget.Button;
import net.dorroria.ccps.obj.widget.Label;
import net.dorroria.ccps.obj.widget.Masker;
import net.dorroria.ccps.obj.widget.WidgetFactory;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.util.EnvironmentFactory;

public class Display implements CCPSLoadable {
    private static final Logger LOG = LoggerFactory.getLogger();
	/**
	 * The popup and modal dialogs are created lazily by the private popupScreen and then reused
	 * for later screens; _destroyDialogs and dismissScreen dismiss them and set the field back to
	 * null, so the next popup builds a fresh dialog.
	 */
	private static CCPSDialog popupDialog;
	private static CCPSDialog modalDialog;
	/**
	 * Holds only the most recent alert: each show call overwrites it, and
	 * showSynchronousYesNoPrompt reads its answer from here after waiting.
	 */
	private static AlertDialog alertDialog;
	/**
	 * Replaced by popupMenu on each matching name; _destroyDialogs dismisses it and clears the
	 * field.
	 */
	private static MenuDialog menuDialog;
	/**
	 * Obtained from WidgetFactory on first use through getMasker; isMasking reads the field
	 * directly.
	 */
	private static Masker masker;
	/**
	 * Set only through setShowingContext and read only by isShowingContext.
	 */
	private static boolean showingContext = false;

	/**
	 * Chooses which of the two shared dialog fields the private popupScreen uses.
	 */
	public static enum DialogType {
		NORMAL, MODAL
	};

	@ScriptCallable
	public static void destroyDialogs() {
		// Runs the teardown on the UI thread and blocks the caller until it finishes, so code
		// after this call sees the dialog fields already cleared.
		ThreadDispatcher.runOnUiThreadAndWait(new Runnable() {
			@Override
			public void run() {
				_destroyDialogs();
			}
		});
		
	}

	@ScriptCallable
	public static void _destroyDialogs() {
		// Returning to a base screen is attempted only when at least one of these three dialogs
		// exists; the alert dialog is not touched here and is closed by dismissAlert instead.
		if (popupDialog != null || modalDialog != null || menuDialog != null) {

			NavigationHandler navHandler = NavigationHandler.getInstance();
			int count = navHandler.getHistorySize();
			String screenToPopTo = null;
			// The displayed main screen is preferred. Only when none is reported does the loop
			// scan history from the newest entry down for the first main-location item; for
			// example, with history [A main, B main, P popup] and no displayed screen, P is
			// skipped and B is chosen.
			screenToPopTo = navHandler.getDisplayedScreenId();
			if (screenToPopTo == null && count > 0) {
				for (int i = count - 1; i >= 0; i--) {
					HistoryItem item = navHandler.peekAt(i);
					if (item != null
							&& item.getHistoryLocation() == HistoryLocation.main) {
						screenToPopTo = item.getScreenId();
						break;
					}
				}
			}

			if (screenToPopTo != null) {
				// History is unwound before the dialogs are dismissed, so popToScreen still sees
				// the popup and modal entries and can dismiss their screens as it pops them.
				popToScreen(screenToPopTo);
			}

		}

		// Each dialog is dismissed and its field nulled independently, so any mix of open dialogs
		// is closed and the next popup or modal call creates new ones.
		if (popupDialog != null) {
			popupDialog.dismiss();
			popupDialog = null;
		}

		if (modalDialog != null) {
			modalDialog.dismiss();
			modalDialog = null;
		}

		if (menuDialog != null) {
			menuDialog.dismiss();
			menuDialog = null;
		}
	}

	@ScriptCallable
	public static void toast(String text, String duration) {
		// WidgetFactory receives one string made of the text, a space and the duration; for
		// example, toast("Saved", "long") shows "Saved long".
		WidgetFactory.toast(text + " " + duration);
	}

	@ScriptCallable
	public static void toastLastClick(String text, String duration) {
		// Joins text and duration the same way as toast, but sends the result to the last-click
		// toast.
		WidgetFactory.toastLastClick(text + " " + duration);
	}

	@ScriptCallable
	public static void openExternalPage(String urlText) {
		ExternalActivitiesFactory.getExternalActivities().openUrlInExternalBrowser(urlText);
	}

	@ScriptCallable
	public static void maskScreen(Text text) {
		// Unwraps the Text object's value and delegates to the String overload; a null Text throws
		// before any masking happens.
		maskScreen(text.getValue());
	}

	/**
	 * Displays a progress indicator over top of the screen, and displays some
	 * text inserted beneath it.
	 * 
	 * @param text
	 */
	@ScriptCallable
	public static void maskScreen(String text) {
		// Every mask and unmask call goes through getMasker, which creates the shared masker on
		// first use.
		getMasker().maskScreen(text);
	}

	/**
	 * Displays a progress indicator over top of the screen, and displays some
	 * text inserted beneath it.
	 * 
	 * @param text
	 * @param allowTouchCancel
	 */
	@ScriptCallable
	public static void maskScreen(String text, boolean allowTouchCancel) {
		getMasker().maskScreen(text, allowTouchCancel);
	}

	/**
	 * Displays a progress indicator over top of the screen, and displays some
	 * text inserted beneath it.
	 * 
	 * @param uuid
	 * @param text
	 */
	@ScriptCallable
	public static void maskScreen(String uuid, String text) {
		getMasker().maskScreen(uuid, text);
	}

	/**
	 * Displays a progress indicator over top of the screen, and displays some
	 * text inserted beneath it.
	 * 
	 * @param uuid
	 * @param text
	 * @param allowTouchCancel
	 */
	@ScriptCallable
	public static void maskScreen(String uuid, String text, boolean allowTouchCancel) {
		getMasker().maskScreen(uuid, text, allowTouchCancel);
	}

	/**
	 * Unmasks the screen
	 */
	@ScriptCallable
	public static void unmaskScreen() {
		getMasker().unmaskScreen();
	}

	/**
	 * Unmasks the screen associated with the UUID.
	 * 
	 * @param uuid
	 */
	@ScriptCallable
	public static void unmaskScreen(String uuid) {
		getMasker().unmaskScreen(uuid);
	}

	public static void updateMaskerProgressText(String text) {
		// getMasker already creates the masker when needed, so this check only guards against
		// WidgetFactory returning null.
		if (getMasker() != null) {
			getMasker().updateProgressText(text);
		}
	}

	/**
	 * Script-callable wrapper: scripts invoke callback(), which forwards to the subclass's
	 * _callback. allowMaskerCancel takes an instance of it as the masker's cancel action.
	 */
	public static abstract class Callback {
		@ScriptCallable
		public void callback() {
			_callback();
		}

		protected abstract void _callback();
	}

	/**
	 * Allows the masker to be canceled.
	 * 
	 * @param callback
	 */
	public static void allowMaskerCancel(Callback callback) {
		// Hands the callback to the masker as its cancel action; disallowMaskerCancel removes it
		// again.
		getMasker().setCancelCallback(callback);
	}

	/**
	 * Removes the cancel callback.
	 */
	public static void disallowMaskerCancel() {
		getMasker().removeCancelCallback();
	}

	/**
	 * 
	 * @return True if the screen is currently masked.
	 */
	public static boolean isMasking() {
		// Unlike the mask calls, this does not create the masker, so it returns false until some
		// mask call has obtained one.
		return masker != null && masker.isMasking();
	}

	private static Masker getMasker() {
		if (masker == null) {
			masker = WidgetFactory.getMasker();
		}
		return masker;
	}

	/**
	 * Shows a Screen in a modal fashion. The screen is shown in RenderState.NEW
	 * and can be dismissed by clicking on the objects outside the window.
	 * 
	 * @param screenId
	 */
	@ScriptCallable()
	public static void showModalScreen(String screenId) {
		// Defaults to a new render with dismissal on outside touch, and routes to the modal dialog
		// rather than the popup one.
		showModalScreen(screenId, RenderState.NEW, true);
	}

	/**
	 * Shows a Screen in a modal fashion. The state of the screen can be
	 * specified and the ability to dismiss the screen by touching outside of
	 * the window can be determined.
	 * 
	 * @param screenId
	 * @param renderState
	 * @param cancelOnTouchOutside
	 */
	public static void showModalScreen(String screenId, RenderState renderState,
			boolean cancelOnTouchOutside) {
		popupScreen(screenId, renderState, DialogType.MODAL, cancelOnTouchOutside);
	}

	/**
	 * Destroys any open dialogs and changes the displayed screen.
	 * 
	 * @param screenId
	 * @param renderState
	 * @param addToHistory
	 */
	public synchronized static void showScreen(final String screenId, final RenderState renderState,
			final boolean addToHistory) {
		// Highlighting is cleared on the calling thread before the screen change is posted.
		GeoPackageFeatureHighlightStyles.removeAllHighlighting();

		// The synchronized lock covers only the posting of this runnable; the change itself runs
		// later on the UI thread. Dialogs are torn down first so the new screen is not left
		// beneath an open popup, and nothing changes if no layout exists yet.
		ThreadDispatcher.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				destroyDialogs();
				if (AppContext.getLayout() != null) {
					AppContext.getLayout().changeScreen(screenId, renderState, addToHistory);
				}
				}
		});
	}
	
	/**
	 * Reload the currently displayed screen.
	 */
	@ScriptCallable
	public static void reloadScreen(){
		((ScreenType)Display.getComponent(AppContext.getLayout().getLastRenderedScreenId())).reload();
	}

	/**
	 * Destroys any open dialogs and changes the displayed screen.
	 * 
	 * @param screenId
	 */
	@ScriptCallable
	public synchronized static void showScreen(String screenId) {
		// Script entry point: a new render that is recorded in history.
		showScreen(screenId, RenderState.NEW, true);
	}

	public synchronized static void showScreen(String screenId, Boolean animated) {
		showScreen(screenId, RenderState.NEW, true);
	}

	@ScriptCallable
	public static void popToScreen(String screenToPopTo) {
		// Clears highlighting, then walks history from the top, popping entries until the target
		// screen is reached; popped popup and modal entries also have their screens dismissed.
		GeoPackageFeatureHighlightStyles.removeAllHighlighting();
		NavigationHandler navHandler = NavigationHandler.getInstance();
		
		// Stays true until the target is first met, so the duplicate check below runs only once.
		boolean screenNotInFinalState = true;
		while (navHandler.hasHistory()) {
			HistoryItem nextHistoryItem = NavigationHandler.getInstance().peekHistory();
			// An entry with no screen id always counts as one to pop.
			boolean shouldPop = nextHistoryItem.getScreenId() == null
					|| !nextHistoryItem.getScreenId().equals(screenToPopTo);

			if (!shouldPop && screenNotInFinalState) {
				// If the target appears more than once in history, its topmost copy is popped as
				// well and the walk goes on to a deeper copy; after this first meeting, any match
				// stops the walk.
				if (NavigationHandler.getInstance().getHistoryScreenCount(screenToPopTo) > 1){
					shouldPop = true;
				}
				screenNotInFinalState = false;
			}

			if (!shouldPop) {
				// When the target is a popup or modal entry, it is re-shown with RenderState.BACK
				// through popupScreenX and keeps its cancel-on-touch-outside setting; the cast
				// requires such entries to be CCPSDialogHistoryItem instances.
				if (nextHistoryItem.getHistoryLocation()
						.equals(HistoryLocation.popup)
						|| nextHistoryItem.getHistoryLocation().equals(
								HistoryLocation.modal)) {
					CCPSDialogHistoryItem cm = (CCPSDialogHistoryItem) nextHistoryItem;
					popupScreenX(nextHistoryItem.getScreenId(), RenderState.BACK,
							cm.isCancelOnTouchOutside());
				} else {
					// A main entry is re-shown only when it is not already displayed: its entry is
					// popped first, and showScreen is then called with BACK and addToHistory true.
					if (!NavigationHandler.getInstance().getDisplayedScreenId()
							.equals(screenToPopTo)) {
						navHandler.popHistory();
						showScreen(screenToPopTo, RenderState.BACK, true);
					}
				}
				break;
			}

			// Stops without popping when a main entry is on top and the displayed screen is
			// already the target.
			if (nextHistoryItem.getHistoryLocation().equals(HistoryLocation.main)
					&& NavigationHandler.getInstance().getDisplayedScreenId() != null
					&& NavigationHandler.getInstance().getDisplayedScreenId()
							.equals(screenToPopTo)) {
				break;
			}
			
			// Popped main entries need no dismissal. Other entries have their dialog screen
			// dismissed with history removal off, because the entry is already gone, and not as a
			// back-button action.
			HistoryItem popped = navHandler.popHistory();
			if (!popped.getHistoryLocation().equals(HistoryLocation.main)) {
				dismissScreen(popped.getScreenId(),false,false);
			}
		}
	}

	@ScriptCallable
	public static void popupScreen(String screenId) {
		// Uses the normal popup dialog with a new render and outside-touch cancel enabled.
		popupScreenX(screenId, RenderState.NEW, true);
	}

	@ScriptCallable
	public static void popupScreen(String screenId, boolean cancelOnTouchOutside) {
		popupScreenX(screenId, RenderState.NEW, cancelOnTouchOutside);
	}

	@ScriptCallable
	public static void popupScreen(String screenId, Object data) {
		popupScreen(screenId);
	}

	@ScriptCallable
	public static void popupScreen(String screenId, Object data, Boolean animated) {
		popupScreen(screenId);
	}

	/**
	 * Displays a popupscreen above the current screen. The ability to cancel
	 * the popupscreen can be set.
	 * 
	 * @param screenId
	 * @param renderState
	 * @param cancelOnTouchOutside
	 */
	public static void popupScreenX(String screenId, RenderState renderState,
			boolean cancelOnTouchOutside) {
		// Routes to the normal popup dialog rather than the modal one.
		popupScreen(screenId, renderState, DialogType.NORMAL, cancelOnTouchOutside);
	}

	/**
	 * Shared by the popup and modal entry points. On the UI thread it builds the matching dialog
	 * only if its field is null and then asks it to show the screen, so successive popups reuse
	 * one dialog instance.
	 */
	private synchronized static void popupScreen(final String screenId, final RenderState renderState,
			final DialogType dialogType, final boolean cancelOnTouchOutside) {
		GeoPackageFeatureHighlightStyles.removeAllHighlighting();
		ThreadDispatcher.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (dialogType.equals(DialogType.MODAL)) {
					if (modalDialog == null) {
						modalDialog = DialogFactory
								.createDialog(DialogType.MODAL);
					}

					modalDialog.showScreen(screenId, renderState,
							cancelOnTouchOutside);

				} else {
					if (popupDialog == null) {
						popupDialog = DialogFactory.createDialog(DialogType.NORMAL);
					}

					popupDialog.showScreen(screenId, renderState,
							cancelOnTouchOutside);
				}

			}
		});
	}

	@ScriptCallable
	public static void showPopupGlassStyle(Boolean showPopupGlassStyle) {
		// The modal dialog takes priority; if neither dialog exists, the call does nothing.
		if (modalDialog != null) {
			modalDialog.showGlassStyle(showPopupGlassStyle);
		} else if (popupDialog != null) {
			popupDialog.showGlassStyle(showPopupGlassStyle);
		}
	}

	@ScriptCallable
	public static void popupMenu(String menuName, Object blah2) {
		// The first menu whose id equals menuName gets a new menu dialog, which is stored in the
		// field and shown; no match, or no menu list at all, shows nothing.
		if (Menu.menus != null) {
			for (Menu curMenu : Menu.menus) {
				if (curMenu.getId().equals(menuName)) {
					menuDialog = DialogFactory.createMenuDialog(curMenu);
					menuDialog.show();
					break;
				}
			}
		}
	}

	@ScriptCallable
	public synchronized static void showScreenAsContextMenu(String screenId) {
		showScreenAsContextMenu(screenId, RenderState.NEW, true);
	}

	public synchronized static void showScreenAsContextMenu(final String screenId, final RenderState renderState,
			final boolean addToHistory) {
		// The flag is set on the calling thread before posting, so getRenderingScreenAsContextMenu
		// reports true at once; only setRenderingScreenAsContextMenu clears it.
		renderingScreenAsContextMenu = true;
		ThreadDispatcher.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				destroyDialogs();
				if (AppContext.getLayout() != null) {
					AppContext.getLayout().changeScreenAsContext(screenId, renderState, addToHistory);
				}
			}
		});
	}

	private static boolean renderingScreenAsContextMenu = false;
	@ScriptCallable
	public synchronized static boolean getRenderingScreenAsContextMenu() {
		return renderingScreenAsContextMenu;
	}

	public synchronized static void setRenderingScreenAsContextMenu(
			boolean renderingScreenAsContextMenu) {
		Display.renderingScreenAsContextMenu = renderingScreenAsContextMenu;
	}

	/**
	 * Show a URL in the internal web browser
	 * 
	 * @param url - a URL to display
	 */
	@Deprecated
	@ScriptCallable
	public static void showUrl(String url) {
		// A null URL is ignored; otherwise the URL opens in the internal browser with controls
		// enabled.
		if (url != null) {
			showUrl(url, true);
		}
	}

	@ScriptCallable
	public static void showUrl(String url, boolean controlsEnabled) {
		ExternalActivitiesFactory.getExternalActivities().openUrlInInternalBrowser(url, controlsEnabled);
	}

	@ScriptCallable
	public static void showForm(String formIn, String formOut, Object formCallback) {
		// Defaults to fullscreen; the form input, output and callback are passed unchanged to the
		// external-activities provider.
		showForm(formIn, formOut, formCallback, true);
	}

	@ScriptCallable
	public static void showForm(String formIn, String formOut, Object formCallback, boolean fullscreen) {
		ExternalActivitiesFactory.getExternalActivities().openFormIO(formIn, formOut, formCallback, fullscreen);
	}

	@ScriptCallable
	public static void showExternalUrl(String url) {
		ExternalActivitiesFactory.getExternalActivities().openUrlInExternalBrowser(url);
	}

	@ScriptCallable
	public static void showLocalUrl(String localUrl) {
		// Prefixes the Android asset location, so a path such as help/index.html names a file
		// bundled with the app; the page opens with browser controls disabled.
		localUrl = "file:///android_asset/" + localUrl;
		showUrl(localUrl, false);
	}

	@ScriptCallable
	public static void openPDF(String attachment) {
		ExternalActivitiesFactory.getExternalActivities().openPdfFile(attachment);
	}

	@ScriptCallable
	public synchronized static void dismissScreen(String screenId) {
		// The script form asks for history removal, which the three-argument version drops
		// whenever a dialog handles the screen.
		dismissScreen(screenId, true);
	}

	public synchronized static void dismissScreen(final String screenId,
			final boolean _removeHistory) {
		dismissScreen(screenId, _removeHistory, false);
	}

	public synchronized static void dismissScreen(final String screenId, final boolean _removeHistory, 
			final boolean backbutton) {
		GeoPackageFeatureHighlightStyles.removeAllHighlighting();
		ThreadDispatcher.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Copied into a local because the parameter is final and may be overridden below.
				boolean removeHistory = _removeHistory;
				// Back-button dismissals skip the dialog checks and remove history only when asked
				// to.
				if (!backbutton){
					// Only the dialog currently showing this screen id is touched. If its
					// dismissScreen returns false, the whole dialog is dismissed and its field
					// nulled, so the next popup creates a new one; either way, history removal is
					// turned off for this path.
					if (popupDialog != null && popupDialog.isShowing()
						&& popupDialog.getCurrentScreenId().equals(screenId)) {
						boolean hasExited = popupDialog.dismissScreen(screenId);
					if (!hasExited) {
						if (popupDialog != null) {
							popupDialog.dismiss();
							popupDialog = null;
						}
					}
					removeHistory = false;
					} else if (modalDialog != null && modalDialog.isShowing()
							&& modalDialog.getCurrentScreenId().equals(screenId)) {
						// The same handling applies to the modal dialog when the popup does not
						// match.
						boolean hasExited = modalDialog.dismissScreen(screenId);
						if (!hasExited) {
							if (modalDialog != null) {
								modalDialog.dismiss();
								modalDialog = null;
							}
						}
						removeHistory = false;
					}
					
				}
				// Removes history entries with this id through NavigationHandler only when no
				// dialog handled the screen above.
				if (removeHistory) {
					NavigationHandler.getInstance().removeHistoryWithId(screenId);
				}
			}
		});
	}

	@ScriptCallable
	public static void showCustomAlert(String title, String message, String buttonText) {
		// Built and shown on the calling thread, whereas the other alerts post to the UI thread;
		// the field keeps it for dismissAlert.
		alertDialog = DialogFactory.createCustomAlert(title, message, buttonText);
		alertDialog.show();
	}

	@ScriptCallable
	public static void showAlert(final String alertId) {
		ThreadDispatcher.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				alertDialog = DialogFactory.createAlertDialog(alertId);
				alertDialog.show();
			}
		});
	}

	@ScriptCallable
	public static void showCallbackYesNoPrompt(String title, String message,
			String positiveText, String negativeText, final AlertDialogCallback callback) {
		ThreadDispatcher.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				alertDialog = DialogFactory.createYesNoPrompt(title, message,
						positiveText, negativeText, false, callback);
				alertDialog.show();
			}
		});
	}

	@ScriptCallable
	public static boolean showSynchronousYesNoPrompt(final String title, final String message,
			final String positiveText, final String negativeText) {
		// The single permit is taken at once, so the second acquire below waits until some holder
		// of the semaphore releases it; the prompt is the only other code given the semaphore.
		final Semaphore mutex = new Semaphore(1);
		try {
			mutex.acquire();
			ThreadDispatcher.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					alertDialog = DialogFactory.createSynchronousYesNoPrompt(title, message,
							positiveText, negativeText, false, mutex);
					alertDialog.show();
				}
			});
			mutex.acquire();
			// The answer is read from the shared alertDialog field, so it reflects whichever alert
			// was stored there last.
			return alertDialog.getPrompt();
		} catch (InterruptedException e) {
			// An interrupt while waiting is logged and answered as false.
			LOG.error(Display.class, "A thread was interrupted while waiting for synchronous prompt " + title);
			return false;
		}		
	}
	
	@ScriptCallable
	public static void showInputDialog(String title, String message,
			String positiveText, String negativeText, final String callbackFunction) {
		ThreadDispatcher.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The negative and positive texts are passed in the opposite order to this
				// method's parameters. Submitted text goes to the named script function through
				// Functions.callFunction, and cancelling does nothing.
				alertDialog = DialogFactory.createInputAlert(title, message, negativeText, positiveText,
						new InputHandler() {
							@Override
							public void handleText(String text) {
								Functions.callFunction(callbackFunction, text);
							}
						}, new CancelHandler() {
							@Override
							public void cancelled() {
							}
						});
				alertDialog.show();
			}
		});
	}
	
	@ScriptCallable
	public static void dismissAlert() {
		// Dismisses only the latest alert kept in the field; the field keeps its reference after
		// dismissal.
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
	}

	/**
	 * Keyed by component id: putComponent replaces an earlier component with the same id, and
	 * getComponent returns null for unknown ids. No entries are removed in this class.
	 */
	private static HashMap<String, Component> componentCache = new HashMap<String, Component>();

	public static void putComponent(Component comp) {
		componentCache.put(comp.getId(), comp);
	}

	@ScriptCallable
	public static Component getComponent(String componentId) {
		return componentCache.get(componentId);
	}

	@ScriptCallable
	public static void reloadAllComponents() {
		for (Component component : componentCache.values()) {

			// Only screens, labels and buttons that currently have a view are reloaded; map panels
			// have their selections reset whether or not they have a view.
			if ((component instanceof Screen && ((Screen) component).getView() != null)
					|| (component instanceof Label && ((Label) component).getView() != null)
					|| (component instanceof Button && ((Button) component).getView() != null)) {
				component.reload();
			}
			if (component instanceof MapPanel) {
				((MapPanel) component).resetSelections();
			}
		}
	}

	@ScriptCallable
	/**
	 * Returns the device ID.
	 * @return
	 */
	public static String getDeviceID() {
		return EnvironmentFactory.getDeviceInfo().getDeviceID();
	}

	@ScriptCallable
	public static void clearNavigationStackAndShowScreen(final String screenId) {
		ThreadDispatcher.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// History is cleared before dialogs are torn down, so _destroyDialogs has no
				// history to unwind; the new screen is then shown without being added to history.
				NavigationHandler.getInstance().clearHistory();
				destroyDialogs();
				showScreen(screenId, RenderState.NEW, false);
			}
		});
	}

	@ScriptCallable
	public static void clearNavigationStackAndPopupScreen(final String screenId) {
		ThreadDispatcher.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Here dialogs are torn down before history is cleared, so _destroyDialogs can
				// still unwind popup entries before the new popup opens.
				destroyDialogs();
				NavigationHandler.getInstance().clearHistory();
				popupScreen(screenId, RenderState.NEW, false);
			}
		});
	}

	@ScriptCallable
	public static Boolean isOrientationLandscape() {
		return EnvironmentFactory.isOrientationLandscape();
	}
	
	@ScriptCallable
	public static Boolean isOrientationPortrait() {
		return EnvironmentFactory.isOrientationPortrait();
	}

	public static CCPSDialog getPopupDialog() {
		return popupDialog;
	}

	public static CCPSDialog getModalDialog() {
		return modalDialog;
	}
	
	@ScriptCallable
	public static void popupContextMenu(String componentContextName) {
		// Looks the component up in the cache. A missing or non-menu component is logged as an
		// error, and a menu with no items is skipped silently.
		Component c = getComponent(componentContextName);
		if (c == null || !(c instanceof HasMenuItems)) {
			LOG.error(Display.class, "Component '" + componentContextName + "' is not a menu");
			return;
		}
		List<? extends MenuItem> menuItems = ((HasMenuItems) c).getMenuItems();
		if (menuItems == null || menuItems.isEmpty()) {
			return;
		}
		DialogFactory.popupContextMenu(menuItems);
	}
	
	public static boolean isShowingContext() {
		return showingContext;
	}
	
	@ScriptCallable
	public static void setShowingContext(boolean showingContext) {
		// Stores the flag only; nothing else in this class acts on it.
		Display.showingContext = showingContext;
	}
	
	@ScriptCallable
	public static void popHistory() {
		// Pops one entry from NavigationHandler's history directly; no screen or dialog call is
		// made here.
		NavigationHandler.getInstance().popHistory();
	}

}
