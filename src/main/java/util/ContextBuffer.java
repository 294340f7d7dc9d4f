package util;

import java.util.ArrayList;
import java.util.List;

/** The messages of a context, as {type, text} pairs, kept until the host takes them. */
public class ContextBuffer {

	private List<String[]> messages = new ArrayList<String[]>();

	public synchronized void add(String type, String text) {
		messages.add(new String[] { type, text });
	}

	/** Returns the messages added since the last take, in order. */
	public synchronized List<String[]> take() {
		// Swapping in a new list under the lock gives the caller a list that later adds never
		// touch.
		List<String[]> ret = messages;
		messages = new ArrayList<String[]>();
		return ret;
	}
}
