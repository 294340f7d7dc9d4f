/*
 * Passes each write, flush and close to two writers, always the first before the second.
 */
package util;

import java.io.IOException;
import java.io.Writer;

/** Writes, flushes and closes two writers at once. */
public class DupWriter extends Writer {

	private final Writer first, second;

	public DupWriter(Writer first, Writer second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		first.write(cbuf, off, len);
		second.write(cbuf, off, len);
	}

	@Override
	public void flush() throws IOException {
		first.flush();
		second.flush();
	}

	@Override
	public void close() throws IOException {
		// If closing the first writer throws, the second one stays open.
		first.close();
		second.close();
	}
}
