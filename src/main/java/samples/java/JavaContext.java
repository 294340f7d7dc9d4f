/*
 * Prepares a working directory for a Java session and runs programs in it. Configuration downloads
 * the listed source, hidden and jar files from a base URL into the base directory, adds each jar
 * to the classpath, and then compiles every file with a Java suffix using the Eclipse batch
 * compiler. A run starts a java process with that classpath, pipes its streams into named message
 * channels, and a watcher thread resets the running state and prints the prompt when the process
 * ends. Saving a .java file compiles it again.
 */
package samples.java;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.jdt.internal.compiler.batch.Main;

import util.ContextBuffer;
import util.DupWriter;
import util.EscapeWriter;
import util.TrivialContext;

public class JavaContext extends TrivialContext {

	private static final String PROMPT = "<span style='color:orange;'>WappenJava&gt; </span>";

	public void configure(HashMap<String, String> map) throws IOException {
		initialize(map);
		// An existing buffer is kept; a new one is created only when none is set yet.
		if (buf == null) buf = new ContextBuffer();

		// The classpath starts with the base directory so compiled classes there are found; each
		// entry, jars included, ends with a path separator.
		classpath = baseDir.getCanonicalPath();
		classpath += File.pathSeparator;
		loadContents();
	}

	/**
	 * Both paths are canonicalized before comparing, so ".." and symbolic links are resolved. The
	 * trailing separator in the prefix keeps a base of /w from accepting /w2/x, while /w/a/B.java
	 * passes.
	 */
	private File resolveInBaseDir(String path) throws IOException {
		File f = new File(baseDir, path);
		String base = baseDir.getCanonicalPath();
		String target = f.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.equals(base) && !target.startsWith(prefix)) {
			throw new IOException("Path is outside the base directory: " + path);
		}
		return f;
	}

	/**
	 * Compares the text after the last dot without regard to case, so "A.JAV" matches, while
	 * "Makefile" and "a.java.txt" do not.
	 */
	private boolean isJavaFile(String name) {
		int idx = name.lastIndexOf('.');
		if (idx < 0) return false;
		String suffix = name.substring(idx);
		if (!suffix.equalsIgnoreCase(".java") && !suffix.equalsIgnoreCase(".jav")) return false;
		return true;
	}

	protected void loadContents() throws IOException {
		URL base = new URL(null, baseURL);

		ArrayList<File> javafiles = new ArrayList<File>(); // .java/.jav files
		for (String path : sources) {
			URL url = new URL(base, path);
			File f = resolveInBaseDir(path);
			// The parent always exists because the path resolves inside the base directory.
			f.getParentFile().mkdirs();
			if (isJavaFile(path)) javafiles.add(f);
			downloadTextFile(url, f);
		}
		for (String path : hiddens) {
			URL url = new URL(base, path);
			File f = resolveInBaseDir(path);
			f.getParentFile().mkdirs();
			// Hidden files are fetched as binary but are still compiled when their names end in a
			// Java suffix.
			if (isJavaFile(path)) javafiles.add(f);
			downloadBinaryFile(url, f);
		}
		for (String path : jars) {
			URL url = new URL(base, path);
			File f = resolveInBaseDir(path);
			f.getParentFile().mkdirs();
			classpath += f.getCanonicalPath();
			classpath += File.pathSeparator;
			downloadBinaryFile(url, f);
		}
		// Compilation waits until every jar is downloaded and on the classpath.
		for (File f : javafiles) compileJavaFile(f);
	}


	public Process exec(String[] command) throws IOException {
		String args[] = prepareArgs(command);
		// An empty array gives the child process no environment variables.
		String envp[] = new String[0];
		return Runtime.getRuntime().exec(args, envp, baseDir);
	}

	public int run(String[] command) throws IOException {
		final String args[] = prepareArgs(command);
		String envp[] = new String[0];

		StringBuilder sb = new StringBuilder();
		sb.append("java").append(" ");
		// Starts at index 1 so the echo shows "java" in place of the full executable path.
		for (int i = 1; i < args.length; ++i) {
			sb.append(args[i]);
			sb.append(' ');
		}
		addMessage("ECHO", "<span style='color:green;'>" + sb.toString() + "</span>\n");

		// The output file is opened before the process starts, so a bad path starts nothing.
		FileOutputStream fileOut = (output == null) ? null : new FileOutputStream(resolveInBaseDir(output));
		process = Runtime.getRuntime().exec(args, envp, baseDir);
		setRunning(true);

		final Thread t1, t2;
		t1 = connectStream("STDOUT", process.getInputStream(), fileOut);
		t2 = connectStream("ERROR",  process.getErrorStream());
		out = process.getOutputStream();

		(new Thread() {
			@Override
			public void run() {
				// Retries after an interrupt, and joins both stream threads so all output is
				// delivered before files are reported and the prompt appears.
				while (true) {
					try {
						process.waitFor();
						t1.join();
						t2.join();
						break;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (output != null) {
					notifyUpdatedFiles();
				}
				process = null;
				setRunning(false);
				addMessage("STDOUT", PROMPT);
			}
		}).start();

		// Returns at once; the process exit status is never reported.
		return 0;
	}

	private String[] prepareArgs(String[] command) {
		// Three leading slots hold the executable, "-classpath" and the unquoted classpath, followed
		// by the command words unchanged.
		final String args[] = new String[command.length + 3];
		int i = 0;
		args[i++] = findJavaExecutable();
		args[i++] = "-classpath";
		args[i++] = classpath;

		for (String arg : command) args[i++] = arg;
		return args;
	}

	private String compileJavaProgram(String path, PrintWriter out, PrintWriter err) {
		String encOpt = (encoding != null) ? String.format("-encoding %s", encoding) : "";
		// Builds one command string for Java 1.5 compliance with serial warnings off; paths are
		// quoted so spaces survive parsing.
		String commandLine = String.format("%s -1.5 -warn:-serial -classpath \"%s\" \"%s\"", encOpt, classpath, path);
		System.err.println(commandLine);
		StringWriter sw = new StringWriter();
		// Error text goes to the red error channel and is also copied into sw, which is returned
		// on failure; success returns null.
		boolean succeeded = Main.compile(commandLine, new EscapeWriter(out), new PrintWriter(new DupWriter(sw, new EscapeWriter(err, "color:red;"))));
		if (succeeded) out.printf("\t<span style='color:blue;'>Compilation succeeded.</span>\n");
		else      out.printf("\t<span style='color:red;'>Compilation failed.</span>\n");
		if (succeeded) return null;
		return sw.toString();
	}

	private String compileJavaFile(File f) throws IOException {
		// Removes the base directory and its separator to show a relative name.
		addMessage("STDOUT", String.format("Compiling %s\n", f.getCanonicalPath().substring(baseDir.getCanonicalPath().length()+1)));
		PrintWriter out = getWriter("STDOUT");
		PrintWriter err = getWriter("ERROR");

		String ret = compileJavaProgram(f.getCanonicalPath(), out, err);

		addMessage("STDOUT", PROMPT);
		return ret;
	}

	public String save(String path, String contents) throws IOException {
		File f = saveContents(path, contents);

		// on save, compile .java file
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		// Only ".java" triggers compilation here, not ".jav"; other files return null.
		if (dot < 0 || !name.substring(dot).equalsIgnoreCase(".java")) return null;
		return compileJavaFile(f);
	}

	public static void main(String[] args) {
		System.out.println(System.getProperty("java.home"));
	}
}
