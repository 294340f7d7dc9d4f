/*
 * Exercises JavaContext end to end against a temporary client folder. setUp writes two sources, a
 * hidden text file and a jar holding the compiled DupWriter class, then points the settings map at
 * them. Each test configures the context, which fetches and compiles the files into the work
 * folder, then checks the files on disk and the messages gathered by text. messages keeps growing
 * across calls because take empties the buffer each time.
 */
package samples.java;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaContextTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File client, work;
	private HashMap<String, String> map = new HashMap<String, String>();
	private JavaContext ctx = new JavaContext();
	private List<String[]> messages = new ArrayList<String[]>();

	@Before
	public void setUp() throws IOException {
		client = tmp.newFolder("client");
		work = new File(tmp.getRoot(), "work");
		// Hello prints its first argument in angle brackets, its second as is, and one line to
		// stderr, so the tests can see escaping and the split between streams.
		write("Hello.java", "public class Hello { public static void main(String[] a) {"
				+ " System.out.println(\"<\" + a[0] + \">\"); System.out.println(a[1]); System.err.println(\"oops\"); } }");
		write("lib/Dup.java", "package lib; public class Dup { util.DupWriter w; }");
		write("data.txt", "hidden");
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(client, "util.jar")))) {
			jar.putNextEntry(new ZipEntry("util/DupWriter.class"));
			// Reads the class from the build output folder, so the main classes must be built
			// first; lib/Dup.java compiles only against this jar.
			jar.write(Files.readAllBytes(Paths.get("target/classes/util/DupWriter.class")));
		}
		map.put("baseURL", client.toURI().toString());
		map.put("baseDir", work.getPath());
		map.put("sources", "Hello.java,lib/Dup.java");
		map.put("hiddens", "data.txt");
		map.put("jars", "util.jar");
	}

	private void write(String path, String text) throws IOException {
		File f = new File(client, path);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}

	/** The texts of the given type that the buffer held so far, joined. */
	private String text(String type) {
		messages.addAll(ctx.buf.take());
		StringBuilder sb = new StringBuilder();
		for (String[] m : messages) if (m[0].equals(type)) sb.append(m[1]);
		return sb.toString();
	}

	@Test
	public void configureFetchesAndCompiles() throws IOException {
		ctx.configure(map);
		assertEquals("hidden", Files.readString(new File(work, "data.txt").toPath()));
		assertTrue(new File(work, "util.jar").isFile());
		assertTrue(new File(work, "Hello.class").isFile());
		assertTrue(new File(work, "lib/Dup.class").isFile());
		assertTrue(text("STDOUT").contains("Compilation succeeded."));
		assertEquals("", text("ERROR"));
	}

	private void runHello() throws Exception {
		ctx.configure(map);
		ctx.run(new String[] { "Hello", "Ann", "Bob" });
		// Polls up to 500 times at 20 ms, about ten seconds, before the assertion fails.
		for (int i = 0; ctx.isRunning() && i < 500; i++) Thread.sleep(20);
		assertFalse(ctx.isRunning());
	}

	@Test
	public void pathsOutsideBaseDirAreRefused() throws IOException {
		map.put("sources", "../x.java");
		// A source path climbing out of the work folder must fail during configure, while an
		// output path doing so must fail only during run.
		assertThrows(IOException.class, () -> ctx.configure(map));
		map.put("sources", "Hello.java");
		map.put("output", "../out.txt");
		ctx.configure(map);
		assertThrows(IOException.class, () -> ctx.run(new String[] { "Hello", "Ann", "Bob" }));
	}

	@Test
	public void runReportsEchoAndStreams() throws Exception {
		runHello();
		assertTrue(text("ECHO").contains(" Hello Ann Bob "));
		// The escaping writer turns < and > into entities in the buffer.
		assertTrue(text("STDOUT").contains("&lt;Ann&gt;\nBob\n"));
		assertEquals("oops\n", text("ERROR"));
	}

	@Test
	public void runWritesOutputFile() throws Exception {
		map.put("output", "out.txt");
		runHello();
		// The file gets the raw bytes, not the escaped text.
		assertEquals("<Ann>\nBob\n", Files.readString(new File(work, "out.txt").toPath()));
		assertEquals("out.txt", text("UPDATED"));
	}

	@Test
	public void execStartsTheProgram() throws Exception {
		ctx.configure(map);
		Process p = ctx.exec(new String[] { "Hello", "Ann", "Bob" });
		assertEquals("<Ann>\nBob\n", new String(p.getInputStream().readAllBytes()));
	}

	@Test
	public void saveCompilesJavaFilesOnly() throws IOException {
		ctx.configure(map);
		// A clean compile returns null; a failing one returns text naming the file.
		assertNull(ctx.save("A.java", "class A {}"));
		assertTrue(new File(work, "A.class").isFile());
		assertTrue(ctx.save("B.java", "class B {").contains("B.java"));
		assertTrue(text("STDOUT").contains("Compilation failed."));
		// Clearing drops the earlier messages, so the next check sees only those from saving the
		// text file.
		messages.clear();
		assertNull(ctx.save("notes.txt", "x < y"));
		assertEquals("x < y", Files.readString(new File(work, "notes.txt").toPath()));
		assertEquals("", text("STDOUT"));
	}

	@Test
	public void mainPrintsJavaHome() {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes));
		JavaContext.main(null);
		System.setOut(old);
		assertEquals(System.getProperty("java.home") + System.lineSeparator(), bytes.toString());
	}
}
