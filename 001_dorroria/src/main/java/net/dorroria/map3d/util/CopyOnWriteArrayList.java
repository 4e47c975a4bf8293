/*
 * Wraps an ArrayList that is replaced, never edited in place: add and remove copy the current
 * list, change the copy, then swap it in.
 */
package net.dorroria.map3d.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class CopyOnWriteArrayList<T> implements Iterable<T> {

	private ArrayList<T> innerList;

	public CopyOnWriteArrayList() {
		innerList = new ArrayList<T>();
	}

	public CopyOnWriteArrayList(Collection<T> collection) {
		innerList = new ArrayList<T>(collection);
	}

	public T get(int index) {
		return innerList.get(index);
	}

	public int size() {
		return innerList.size();
	}

	public Iterator<T> iterator() {
		// The iterator walks whichever list is current now; later add, remove or clear calls swap
		// in a new list and leave this one untouched.
		return innerList.iterator();
	}

	public void add(T item) {
		ArrayList<T> newList = new ArrayList<T>(innerList);
		newList.add(item);
		innerList = newList;
	}

	public void remove(T item) {
		ArrayList<T> newList = new ArrayList<T>(innerList);
		newList.remove(item);
		innerList = newList;
	}

	public void clear() {
		innerList = new ArrayList<T>();
	}

}
