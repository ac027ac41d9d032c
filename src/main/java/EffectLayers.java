/*
 * Holds fixed-capacity layers of Mover effects, advancing them by elapsed wall-clock time and
 * drawing them in layer order. allocateSlots must create a layer before addEffect can place
 * anything in it. tick measures the milliseconds since its previous call and forwards that delta
 * to SpawnTimer. It then advances each live Mover, clears the ones that report done and, for
 * layers flagged at allocation, hands them to GameBoard.releaseTile. render walks the same arrays,
 * so lower layer indexes draw first.
 */
import javax.microedition.lcdui.Graphics;

public class EffectLayers {
	private Mover[][] slots;
	private int[] slotCounts;
	private boolean[] autoRemove;
	/**
	 * -1 means no previous tick, so the first tick after construction or resetClock advances
	 * everything by zero.
	 */
	private long lastTickTime = -1;

	public EffectLayers(int maxSlots) {
		slots = new Mover[maxSlots][];
		slotCounts = new int[maxSlots];
		autoRemove = new boolean[maxSlots];
	}

	/**
	 * Replaces any existing layer at slotIndex with an empty array of the given capacity; an index
	 * at or beyond maxSlots is silently ignored.
	 */
	public void allocateSlots(int slotIndex, int capacity, boolean autoRemove) {
		if (slotIndex < slots.length) {
			slots[slotIndex] = new Mover[capacity];
			slotCounts[slotIndex] = 0;
			this.autoRemove[slotIndex] = autoRemove;
		}
	}

	protected void tick() {
		long now = System.currentTimeMillis();
		long delta = 0;
		long prev = lastTickTime;
		lastTickTime = now;

		if (prev >= 0)
			delta = lastTickTime - prev;

		SpawnTimer.tick(delta);

		int slotCount = slots.length;
		for (int i = 0; i < slotCount; i++) {
			Mover[] slot = slots[i];
			if (slot == null)
				continue;
			boolean remove = autoRemove[i];
			int len = slot.length;
			for (int j = 0; j < len; j++) {
				Mover anim = slot[j];
				if (anim != null) {
					anim.advance(delta);
					if (anim.getDone()) {
						// Clearing the entry frees it for addEffect and keeps slotCounts equal to
						// the number of non-null entries.
						slot[j] = null;
						slotCounts[i]--;
						if (remove)
							GameBoard.releaseTile(anim);
					}
				}
			}
		}
	}

	public void onFrame() {
	}

	/**
	 * Fills the first empty entry; when the layer is out of range, unallocated or full, the effect
	 * is dropped without notice.
	 */
	protected void addEffect(int slotIndex, Mover anim) {
		if (slotIndex < slots.length && slots[slotIndex] != null) {
			if (slotCounts[slotIndex] < slots[slotIndex].length) {
				Mover[] slot = slots[slotIndex];
				int len = slot.length;
				for (int j = 0; j < len; j++) {
					if (slot[j] == null) {
						slot[j] = anim;
						slotCounts[slotIndex]++;
						break;
					}
				}
			}
		}
	}

	public void render(Graphics g) {
		int slotCount = slots.length;
		for (int i = 0; i < slotCount; i++) {
			Mover[] slot = slots[i];
			if (slot == null)
				continue;
			for (int j = 0, len = slot.length; j < len; j++) {
				Mover anim = slot[j];
				if (anim != null)
					anim.render(g);
			}
		}
	}

	/**
	 * After this every method except resetClock dereferences the nulled arrays, so it must be the
	 * last call on the object.
	 */
	protected void release() {
		slots = null;
		slotCounts = null;
		autoRemove = null;
		System.gc();
	}

	public void resetClock() {
		lastTickTime = -1;
	}
}
