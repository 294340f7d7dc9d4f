package util;

import java.io.PrintWriter;
import java.io.Writer;

/** Escapes &, < and > for HTML and, given a style, wraps each written piece in a styled span. */
public class EscapeWriter extends PrintWriter {

	private final String style;

	public EscapeWriter(Writer out) {
		this(out, null);
	}

	public EscapeWriter(Writer out, String style) {
		super(out);
		this.style = style;
	}

	/**
	 * Every write path ends in write(String, int, int), so each piece is escaped exactly once.
	 */
	@Override
	public void write(int c) {
		write(String.valueOf((char) c));
	}

	@Override
	public void write(char[] cbuf, int off, int len) {
		write(new String(cbuf, off, len));
	}

	@Override
	public void write(String s, int off, int len) {
		// "&" has to be replaced first; otherwise the "&lt;" and "&gt;" made here would become
		// "&amp;lt;" and "&amp;gt;".
		String text = s.substring(off, off + len).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		// The span wraps each write call, so one line may end up split across several spans.
		if (style != null) text = "<span style='" + style + "'>" + text + "</span>";
		super.write(text, 0, text.length());
	}
}
