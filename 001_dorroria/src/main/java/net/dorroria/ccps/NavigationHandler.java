/*
 * Keeps one shared stack of HistoryItem entries for back navigation, plus the id of the screen
 * currently shown. Index 0 is the oldest entry and the last index the newest. The FrontOfStack
 * methods work at the oldest end, while push, pop and peek work at the newest. The stack methods
 * are synchronized on the instance, and isNavigationBackNeeded combines the newest entries with
 * the displayed screen id.
 */
package net.dorroria.ccps;

import java.util.Stack;

public class NavigationHandler {
    private Stack<HistoryItem> historyStack = new Stack<HistoryItem>();
    private boolean ignoreNextClear = false;
    private String displayedScreenId;
    private static NavigationHandler instance;

    public static NavigationHandler getInstance() {
        if (instance == null) {
            instance = new NavigationHandler();
        }

        return instance;
    }

    private NavigationHandler() {

    }

    //================================================================================
    // Save/restore history
    //================================================================================

    /**
     * This method returns a copy of the historyItems. This method should be used
     * in conjunction with restoreHistoryItems()
     */
    public synchronized HistoryItem[] savetHistoryItems() {
        // Popping fills the array from its end, so index 0 ends up as the oldest entry. A stack
        // A,B,C with C on top yields [A,B,C], and pushing that array in order, here or in
        // restoreHistoryItems, rebuilds the same stack.
        HistoryItem[] historyItems = new HistoryItem[historyStack.size()];

        // we need to pop the items from the stack to reverse their order
        for (int i = historyItems.length - 1; i >= 0; i--) {
            historyItems[i] = historyStack.pop();
        }

        // Now put the items back on the stack
        for (HistoryItem historyItem : historyItems) {
            historyStack.push(historyItem);
        }

        return historyItems;
    }

    /**
     * This method is used to reset the history items to the contents of the
     * parameter passed in.
     */
    public synchronized void restoreHistoryItems(HistoryItem[] historyItems) {
        // A null array leaves the history empty.
        historyStack.clear();

        if (historyItems != null) {
            for (HistoryItem historyItem : historyItems) {
                historyStack.push(historyItem);
            }
        }
    }

    //================================================================================
    // Manipulate the stack
    //================================================================================
    public synchronized int getHistorySize() {
        return historyStack.size();
    }

    /**
     * Index 0 is the oldest entry; an index outside the stack throws
     * ArrayIndexOutOfBoundsException.
     */
    public synchronized HistoryItem peekAt(int index) {
        return historyStack.elementAt(index);
    }

    public synchronized boolean hasHistory() {
        return historyStack.size() > 0;
    }

    /**
     * Throws EmptyStackException on an empty history, so check hasHistory first.
     */
    public synchronized HistoryItem popHistory() {
        return historyStack.pop();
    }

    public synchronized HistoryItem peekHistory() {
        return historyStack.peek();
    }

    public synchronized HistoryItem popHistoryFrontOfStack() {
        if (historyStack.size() > 0) {
            return historyStack.remove(0);
        }

        return null;
    }

    public synchronized void pushHistoryFrontOfStack(HistoryItem historyItem) {
        historyStack.add(0, historyItem);
    }

    public synchronized void pushHistory(HistoryItem historyItem) {
        historyStack.push(historyItem);
    }

    /**
     * Clearing is skipped for as long as the flag is set, and clearing does not reset the flag;
     * only ignoreNextClear(false) does.
     */
    public synchronized void clearHistory() {
        if (!ignoreNextClear) {
            historyStack.clear();
        }
    }

    /**
     * screenId must be non-null because equals is called on it; entries with a null id simply
     * don't count.
     */
    public synchronized int getHistoryScreenCount(String screenId) {
        int count = 0;

        for (HistoryItem item : historyStack) {
            if (screenId.equals(item.getScreenId())) {
                count++;
            }
        }

        return count;
    }

    public synchronized void ignoreNextClear(boolean ignoreNextClear) {
        this.ignoreNextClear = ignoreNextClear;
    }

    /**
     * Removes only the newest matching entry, because later matches overwrite foundIndex. An entry
     * with a null screen id throws NullPointerException.
     */
    public synchronized void removeHistoryWithId(String screenId) {
        int i = 0;
        int foundIndex = -1;
        for (HistoryItem historyItem : historyStack) {
            if (historyItem.getScreenId().equals(screenId)) {
                foundIndex = i;
            }

            i++;
        }

        if (foundIndex >= 0) {
            historyStack.remove(foundIndex);
        }
    }

    public void setDisplayedScreenId(String displayedScreenId) {
        this.displayedScreenId = displayedScreenId;
    }

    public String getDisplayedScreenId() {
        return displayedScreenId;
    }

    /**
     * When false, isNavigationBackNeeded always returns false.
     */
    public static boolean isUglyBackButtonEnabled = true;

    /**
     * Returns true when the newest entry is in the main location and screenId is the displayed
     * screen. It also returns true when the newest entry is for screenId and either is in main or
     * shares its location with the entry below it. With a single entry, only the first test can
     * succeed.
     */
    public boolean isNavigationBackNeeded(String screenId) {
        if (isUglyBackButtonEnabled && screenId != null && hasHistory()) {
            try {
                int itemLocation = getHistorySize() - 1;
                HistoryItem item = peekAt(itemLocation);

                if (item.getHistoryLocation() == HistoryItem.HistoryLocation.main && screenId.equals(displayedScreenId)) {
                    return true;
                }

                if (screenId.equals(item.getScreenId())) {
                    HistoryItem item2 = peekAt(itemLocation - 1);
                    return (item.getHistoryLocation() == item2.getHistoryLocation() || item.getHistoryLocation() == HistoryItem.HistoryLocation.main);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                // only one history item, so there is no previous one to compare with
            }
        }

        return false;
    }
}
