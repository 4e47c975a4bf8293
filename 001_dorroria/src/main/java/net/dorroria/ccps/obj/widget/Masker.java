/*
 * Tracks overlapping screen-mask requests by id and drives an abstract platform mask through the
 * underscore methods. All bookkeeping lives in static collections shared by every Masker instance,
 * and each public call posts its work to the UI thread through ThreadDispatcher. The id-to-text
 * map acts as an ordered stack: the latest request decides the shown text and cancel callback, the
 * first request locks screen orientation and shows the mask, and removing the last id hides it and
 * unlocks orientation. Overloads without an id use one general id.
 */
package net.dorroria.ccps.obj.widget;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.util.EnvironmentFactory;

public abstract class Masker {
    private static final String ID = "GENERAL_MASKER";
    //Each masker id appears only once in the map
    //the reason for being a linked hash map is so that the insertion order is preserved
    private static final LinkedHashMap<String, String> ID_TEXT_MAP = new LinkedHashMap<String, String>();
    /**
     * Ids whose latest mask request was cancelable; setCancelCallback stores a callback only for
     * ids in this set.
     */
    private static final HashSet<String> ID_CANCELABLE_SET = new HashSet<>();
    /**
     * Cancel callback per cancelable id, kept so unmaskScreen can restore the callback of
     * whichever entry becomes the latest.
     */
    private static final HashMap<String, Display.Callback> ID_CANCELABLE_CALLBACKS = new HashMap<>();

    public void maskScreen(String text) {
        maskScreen(ID, text, false);
    }
    
    public void maskScreen(String text, boolean cancelable) {
        maskScreen(ID, text, cancelable);
    }

    public void maskScreen(final String id, final String text) {
        maskScreen(id, text, false);
    }

    public void maskScreen(final String id, final String text, final boolean cancelable) {
        ThreadDispatcher.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (ID_TEXT_MAP) {
                    // Checked before the id is removed, so re-masking an id that is the only entry
                    // counts as a text update, not a first show.
                    boolean firstShow = ID_TEXT_MAP.size() == 0;
                    // move or insert most recent entry to the end of ordered map
                    ID_TEXT_MAP.remove(id);
                    // A repeat request that stays cancelable keeps its stored callback; switching
                    // the id to non-cancelable drops it.
                    if (ID_CANCELABLE_SET.remove(id)) {
                        // remove cancel callback so old callback isn't executed
                        if (!cancelable) {
                            ID_CANCELABLE_CALLBACKS.remove(id);
                            _removeCancelCallback();
                        }
                    }
                    ID_TEXT_MAP.put(id, text);
                    if (cancelable) {
                        ID_CANCELABLE_SET.add(id);
                    }
                    if (firstShow) {
                        //lock screen orientation and mask the screen if this is the first mask request
                        EnvironmentFactory.lockScreenOrientation();
                        _maskScreen(text);
                    } else {
                        _updateMaskText(text);
                    }
                }
            }
        });
    }

    public void unmaskScreen() {
        unmaskScreen(ID);
    }
    
    public void unmaskScreen(final String id) {
        ThreadDispatcher.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized(ID_TEXT_MAP) {
                    // remove current progress ID and then if there are entries left,
                    // set text and cancel callback to the latest remaining entry in the ID text map
                    ID_TEXT_MAP.remove(id);
                    ID_CANCELABLE_SET.remove(id);
                    ID_CANCELABLE_CALLBACKS.remove(id);
                    // The platform callback is cleared on every unmask, even when the id was not
                    // the latest; the branch below then sets the latest cancelable entry's
                    // callback back.
                    _removeCancelCallback();
                    if (ID_TEXT_MAP.size() > 0) {
                        // The last array element is the most recently inserted entry. Example:
                        // mask A then B gives [A, B]; unmasking B shows A's text and reinstates
                        // A's callback if A was cancelable.
                        Map.Entry<String, String> entry = (Map.Entry<String, String>) ID_TEXT_MAP.entrySet().toArray()[ID_TEXT_MAP.size() - 1];
                        _updateMaskText(entry.getValue());
                        if (ID_CANCELABLE_SET.contains(entry.getKey())) {
                            _setCancelCallback(ID_CANCELABLE_CALLBACKS.get(entry.getKey()));
                        }
                    } else {
                        _unmaskScreen();
                        //unlock screen orientation if there are no more currently applied maskers
                        EnvironmentFactory.unlockScreenOrientation();
                    }
                }
            }
        });
    }

    public void updateProgressText(final String estimatedTimeRemaining) {
        updateProgressText(estimatedTimeRemaining, ID);
    }

    public void updateProgressText(final String estimatedTimeRemaining, final String id) {
        ThreadDispatcher.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _updateProgressText(estimatedTimeRemaining);
            }
        });
    }

    public void setCancelCallback(Display.Callback c) {
        setCancelCallback(c, ID);
    }
    
    public void setCancelCallback(final Display.Callback c, final String id) {
        ThreadDispatcher.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Ignored unless the id is currently masked as cancelable; both calls run on the
                // UI thread in posting order, so call maskScreen with cancelable true before this.
                if (ID_CANCELABLE_SET.contains(id)) {
                    ID_CANCELABLE_CALLBACKS.put(id, c);
                    _setCancelCallback(c);
                }
            }
        });
    }
    
    public void removeCancelCallback() {
        removeCancelCallback(ID);
    }
    
    public void removeCancelCallback(final String id) {
        ThreadDispatcher.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the stored callback goes; the id stays in the cancelable set, so a later
                // setCancelCallback for it still takes effect.
                ID_CANCELABLE_CALLBACKS.remove(id);
                _removeCancelCallback();
            }
        });
    }
    
    protected abstract void _maskScreen(String text);

    protected abstract void _updateMaskText(String text);

    protected abstract void _updateProgressText(String text);

    protected abstract void _unmaskScreen();
    
    protected abstract void _setCancelCallback(Display.Callback c);
    
    protected abstract void _removeCancelCallback();

    public abstract boolean isMasking();

}
