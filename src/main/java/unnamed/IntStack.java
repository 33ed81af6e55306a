package unnamed;

/**
 * holds integer stack.
 */
public final class IntStack {

	/**
	 * Fixed capacity; push past it, or pop/peek when empty, throws RuntimeException.
	 */
	private int[] stack;

	int top;

	/**
	 * constructor.
	 *
	 * @param size the capacity.
	 */
	public IntStack(int size) {
		if (size < 1) {
			throw new RuntimeException();
		} else {
			stack = new int[size];
		}
	}

	/**
	 * push a value.
	 *
	 * @param value the value to push.
	 */
	public final void push(int value) {
		if (top < stack.length) {
			stack[top++] = value;
		} else {
			throw new RuntimeException();
		}
	}

	/**
	 * pop a value.
	 *
	 * @return the value.
	 */
	public final int pop() {
		if (top > 0) {
			return stack[--top];
		} else {
			throw new RuntimeException();
		}
	}

	/**
	 * get the top.
	 *
	 * @return the top value.
	 */
	public final int peek() {
		if (top > 0) {
			return stack[top - 1];
		} else {
			throw new RuntimeException();
		}
	}

	/**
	 * get a value.
	 *
	 * @param index the index of value to get.
	 * @return the value.
	 */
	public final int get(int index) {
		// Bounded by capacity, not by top, so slots above top may hold values that were already
		// popped.
		if (index >= 0 && index < stack.length) {
			return stack[index];
		} else {
			throw new RuntimeException();
		}
	}
}
