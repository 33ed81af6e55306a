/*
 * A fixed-capacity first-in-first-out queue over a circular array. enqueue writes at tail and
 * dequeue reads at head, both wrapping with modulo, while count tracks how many slots are in use.
 * Enqueueing when full and dequeueing when empty both throw RuntimeException.
 */
package unnamed;

public final class RingBuffer {
    Object[] items;
    int head;
    private int tail;
    int lastIndex;
    int count;

    public RingBuffer(int capacity) {
        if (capacity < 1) throw new RuntimeException();
        items = new Object[capacity];
    }

    /**
     * The given array becomes the storage without a copy and counts as full, with head and tail at
     * 0. Items come out in array order, and nothing can be enqueued until one is dequeued.
     */
    public RingBuffer(Object[] initialItems) {
        if (initialItems == null) throw new RuntimeException();

        items = initialItems;
        count = initialItems.length;
    }

    public final void enqueue(Object item) {
        int nextTail = (tail + 1) % items.length;
        if (count < items.length) {
            items[tail] = item;
            tail = nextTail;
            count++;
        } else {
            throw new RuntimeException();
        }
    }

    public final Object dequeue() {
        int nextHead = (head + 1) % items.length;
        if (count > 0) {
            Object item = items[head];
            // Clearing the slot drops the buffer's reference to the item.
            items[head] = null;
            head = nextHead;
            count--;
            return item;
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * The index counts from the oldest item and wraps: with capacity 3 and head 2, index 1 reads
     * slot 0.
     */
    public final Object peekAt(int index) {
        return items[(index + head) % items.length];
    }

    public final void clear() {
        while (count > 0) {
            dequeue();
        }
        count = 0;
        lastIndex = 0;
        tail = 0;
        head = 0;
    }
}
