/*
 * Holds the settings a context reads from a string map, and helpers that fetch client files into
 * the work folder, save contents there and turn output into {type, text} messages in the shared
 * buffer. initialize must run before the file helpers, since they rely on baseDir and encoding.
 * buf is never assigned here, so it must be set before any message is added. running is volatile,
 * so a host polling isRunning from another thread sees it change.
 */
package util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;

/** The base of a context: its settings, its files and the message buffer that the host reads. */
public class TrivialContext {

	protected File baseDir;
	protected String baseURL, output, encoding, classpath;
	// Paths relative to baseURL.
	protected String[] sources, hiddens, jars;
	protected Process process;
	protected OutputStream out;
	public ContextBuffer buf;
	private volatile boolean running;

	protected void initialize(HashMap<String, String> map) {
		baseDir = new File(map.get("baseDir"));
		baseDir.mkdirs();
		baseURL = map.get("baseURL");
		sources = list(map.get("sources"));
		hiddens = list(map.get("hiddens"));
		jars = list(map.get("jars"));
		output = map.get("output");
		encoding = map.get("encoding");
	}

	private static String[] list(String s) {
		// A null or empty setting gives no paths, and "a,b" splits into two.
		return (s == null || s.isEmpty()) ? new String[0] : s.split(",");
	}

	private Charset charset() {
		return (encoding == null) ? Charset.defaultCharset() : Charset.forName(encoding);
	}

	protected void downloadTextFile(URL url, File f) throws IOException {
		try (InputStream in = url.openStream()) {
			// Decodes the download as UTF-8 and re-encodes it in the context's charset, so saved
			// text follows the configured encoding.
			Files.write(f.toPath(), new String(in.readAllBytes(), StandardCharsets.UTF_8).getBytes(charset()));
		}
	}

	protected void downloadBinaryFile(URL url, File f) throws IOException {
		try (InputStream in = url.openStream()) {
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	protected File saveContents(String path, String contents) throws IOException {
		File f = new File(baseDir, path);
		// Creates any missing folders for nested paths such as lib/Dup.java.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), contents.getBytes(charset()));
		return f;
	}

	protected void addMessage(String type, String text) {
		buf.add(type, text);
	}

	/** Each piece written becomes a message of the given type. */
	protected PrintWriter getWriter(final String type) {
		return new PrintWriter(new Writer() {
			@Override
			public void write(char[] cbuf, int off, int len) {
				// Each write that reaches this writer becomes its own message, so one println can
				// yield the text and the line separator as two messages.
				addMessage(type, new String(cbuf, off, len));
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		}, true);
	}

	protected Thread connectStream(String type, InputStream in) {
		return connectStream(type, in, null);
	}

	/** Copies the stream, escaped, into the buffer and, unchanged, into file when one is given. */
	protected Thread connectStream(final String type, final InputStream in, final OutputStream file) {
		Thread t = new Thread() {
			@Override
			public void run() {
				PrintWriter w = new EscapeWriter(getWriter(type));
				byte[] b = new byte[4096];
				try {
					// Reads until end of stream; each chunk goes to the file raw and to the buffer
					// escaped, decoded with the default charset.
					for (int n; (n = in.read(b)) > 0;) {
						if (file != null) file.write(b, 0, n);
						w.write(new String(b, 0, n));
					}
					if (file != null) file.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
		return t;
	}

	/** Tells the host that the output file changed. */
	protected void notifyUpdatedFiles() {
		addMessage("UPDATED", output);
	}

	protected String findJavaExecutable() {
		return new File(System.getProperty("java.home"), "bin/java").getPath();
	}

	protected void setRunning(boolean running) {
		this.running = running;
	}

	public boolean isRunning() {
		return running;
	}
}
