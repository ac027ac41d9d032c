/**
 * Fixed-capacity circular deque of object references: head indexes the oldest element, tail the
 * next free slot and count the number stored. Adds beyond capacity are ignored, and reads past
 * count or from an empty buffer return null. remove deletes every reference identical to its
 * argument and shifts the later elements toward head.
 */
public class RingBuffer {
	Object[]	items;
	int			head;
	int			tail;
	int			count;

	public RingBuffer(int max) {
		items = new Object[max];
		head = 0;
		tail = 0;
		count = 0;
	}

	public void addLast(Object o) {
		if (count < items.length) {
			items[tail] = o;
			tail++;
			tail %= items.length;
			count++;
		}
	}

	public void addFirst(Object o) {
		if (count < items.length) {
			int h = head - 1;
			if (h < 0)
				h = items.length - 1;
			items[h] = o;
			head = h;
			count++;
		}
	}

	public Object removeFirst() {
		Object o = null;
		if (count > 0) {
			o = items[head];
			items[head] = null;
			// E.g. with capacity 4, head 3 wraps to 0.
			head = ++head % items.length;
			count--;
		}
		return o;
	}

	public boolean isEmpty() {
		return count == 0;
	}

	public int size() {
		return count;
	}

	public Object get(int idx) {
		Object o = null;
		if (idx < count) {
			int i = (head + idx) % items.length;
			o = items[i];
		}
		return o;
	}

	public void remove(Object o) {
		int removed = 0;
		for (int i = 0; i < count; i++) {
			int idx = (head + i) % items.length;
			if (o == items[idx]) {
				items[idx] = null;
				removed++;
			} else if (removed > 0) {
				// Each kept element moves back by the number removed so far, wrapping below zero,
				// e.g. idx 1 with 2 removed in a capacity-5 buffer goes to 4.
				int prevIdx = idx - removed;
				if (prevIdx < 0)
					prevIdx = items.length + prevIdx;
				items[prevIdx] = items[idx];
				items[idx] = null;
			}
		}
		count -= removed;
		tail -= removed;
		if (tail < 0)
			tail = items.length + tail;
	}
}
