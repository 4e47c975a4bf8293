/*
 * Collection helpers for scripts: creating lists, sets and stacks, reading the first or last item,
 * copying map keys and values, paging, sorting and reversing. Most helpers treat a null collection
 * as empty or return null instead of throwing. subList, breakArrayIntoPages and the sort methods
 * use their argument directly.
 */
package net.dorroria.ccps.script;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class ArrayUtils implements CCPSLoadable {

    @ScriptCallable
    public static int size(List<Object> objects) {
        if (objects != null) {
            return objects.size();
        }
        else {
            return 0;
        }
    }

    @ScriptCallable
    public static void add(List<Object> objects, Object object) {
        if (objects != null) {
            objects.add(object);
        }
    }

    @ScriptCallable
    public static List<Object> subList(List<Object> objects, int fromIndex, int toIndex) {
        // Returns a view backed by the given list, so a change through either one shows in the
        // other; the bounds follow List.subList.
        return objects.subList(fromIndex, toIndex);
    }


    @ScriptCallable
    public static List<List<Object>> breakArrayIntoPages(List<Object> objects, int pageSize) {
        List<List<Object>> pages = new ArrayList<List<Object>>();
        List<Object> curPage = null;
        int curSize = 0;

        // Example: five items with pageSize 2 give the pages [a,b], [c,d] and [e]. When pageSize
        // is zero or negative, curSize never equals it, so all items land in one final page.
        for (Object object : objects) {
            if (curPage == null) {
                curPage = new ArrayList<Object>();
            }

            curPage.add(object);
            curSize++;

            if (curSize == pageSize) {
                pages.add(curPage);
                curSize = 0;
                curPage = null;
            }
        }

        // Adds the last, partly filled page; curPage is non-null here only when items remain after
        // the last full page.
        if (curPage != null && curPage.size() > 0) {
            pages.add(curPage);
        }

        return pages;
    }

    @ScriptCallable
    public static List<Object> createNewList() {
        return new ArrayList<Object>();
    }

    @ScriptCallable
    public static Set<Object> createNewSet() {
        // LinkedHashSet keeps insertion order, so getFirst on this set returns the earliest added
        // element.
        return new LinkedHashSet<Object>();
    }

    @ScriptCallable
    public static List<Map<Object, Object>> createNewListOfMaps() {
        return new ArrayList<Map<Object, Object>>();
    }

    @ScriptCallable
    public static Object getLast(List<Object> list) {
        return list != null && !list.isEmpty() ? list.get(list.size() - 1) : null;
    }

    @ScriptCallable
    public static Object getFirst(Collection<Object> list) {
        // Uses the iterator, so it works on sets as well as on lists.
        return list != null && !list.isEmpty() ? list.iterator().next() : null;
    }


    @ScriptCallable
    public static List<Object> getMapValues(Map<Object, Object> map) {
        if (map != null) {
            // Copies the values into a new list, so changing the result does not touch the map; a
            // null map gives an empty list.
            return new ArrayList<Object>(map.values());
        } else {
            return createNewList();
        }
    }

    @ScriptCallable
    public static List<Object> getMapKeys(Map<Object, Object> map) {
        if (map != null) {
            return new ArrayList<Object>(map.keySet());
        } else {
            return createNewList();
        }
    }

    @ScriptCallable
    public static List<Object> createNewListFromList(List<Object> oldList) {

        ArrayList<Object> newList = null;

        // Unlike getMapValues, a null input yields null rather than an empty list.
        if (oldList != null) {
            newList = new ArrayList<Object>(oldList);
        }

        return newList;
    }

    @ScriptCallable
    public static Stack<Object> createNewStack() {
        return new Stack<Object>();
    }

    @ScriptCallable
    public static Boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    @SuppressWarnings("unchecked")
    @ScriptCallable
    public static <T extends Comparable<? super T>> List<T> sort(List<T> list) {
        // Sorts in place and returns the same list object, not a copy.
        Collections.sort(list);

        return list;
    }

    @ScriptCallable
    public static <T> List<Object> sort(List<T> list, Comparator<? super T> comparator) {

        Collections.sort(list, comparator);

        return (List<Object>) list;
    }


    @SuppressWarnings("unchecked")
    @ScriptCallable
    public static void sortList(List<Object> collection, final String func) {
        // The sort is stable and in place. The script function must return an Integer that is
        // negative, zero or positive as lhs orders before, equal to or after rhs.
        Collections.sort(collection, new Comparator<Object>() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return (Integer) Functions.callFunction(func, lhs, rhs);
            }
        });
    }


    @ScriptCallable
    public static boolean isArray(Object object) {
        // Only ArrayList instances count, so a LinkedList, a Stack or a subList view returns
        // false.
        return object != null && object instanceof ArrayList;
    }

    /**
     * Returns a new copy of the list that is reversed
     *
     * @param list
     * @return the reversed list
     */
    @ScriptCallable
    public static <T> List<T> reversedCopy(final List<T> list) {

        if (list == null) {
            return list;
        }

        List<T> reversed = new ArrayList<T>(list.size());

        // Starts the iterator past the last element and walks backwards, so [a, b, c] becomes [c,
        // b, a] while the input list is left unchanged.
        ListIterator<T> it = list.listIterator(list.size());
        while (it.hasPrevious()) {
            reversed.add(it.previous());
        }

        return reversed;

    }

}
