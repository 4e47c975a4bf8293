/*
 * Queues items so that groups take turns. Each item's priority is its position within its group,
 * and the PriorityQueue hands out the lowest positions first. For example, offering A, A, B gives
 * priorities 1, 2, 1, so both first items come out before the second A.
 */
package net.dorroria.map3d.util;

import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;

public class InterleavedQueue<E> {

	private Map<String, Counter> countMap = new HashMap<String, Counter>();
	private Queue<PriorityItem> queue = new PriorityQueue<PriorityItem>();

	public InterleavedQueue() {
	}

	@SuppressWarnings("unchecked")
	public boolean offer(E e) {
		return offer(e, e.getClass().getName());
	}

	public boolean offer(E e, String group) {
		return queue.offer(new PriorityItem(e, group));
	}

	public E poll() {
		PriorityItem item = queue.poll();
		// The group's counter always exists here because the item's constructor created it.
		// Decrementing it lets a later offer to this group rank earlier.
		if (item != null) countMap.get(item.group).decrementAndGet();
		return item != null ? (E)item.e : null;
	}

	public boolean isEmpty() {
		return queue.isEmpty();
	}

	private class PriorityItem implements Comparable<PriorityItem> {
		private E e;
		private String group;
		private int priority;

		private PriorityItem(E e, String group) {
			this.e = e;
			// A null group falls back to the element's class name.
			if (group == null) group = e.getClass().getName();
			this.group = group;
			Counter counter = countMap.get(group);
			if (counter == null) {
				counter = new Counter();
				countMap.put(group, counter);
			}
			priority = counter.incrementAndGet();
		}

		@Override
		public int compareTo(PriorityItem p) {
			return priority < p.priority ? -1 : priority == p.priority ? 0 : 1;
		}
	}

	private class Counter {
		private int count;

		private int incrementAndGet() {
			return ++count;
		}

		private int decrementAndGet() {
			return --count;
		}
	}
}
