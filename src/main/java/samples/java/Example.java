package samples.java;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Does what the host does: hands the context a client's files, runs a class and prints the
 * messages. Arguments: client folder, work folder, sources, then the class and its arguments.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		HashMap<String, String> map = new HashMap<String, String>();
		// The context expects baseURL as a URL, so the client folder is turned into a file: URI.
		map.put("baseURL", new File(args[0]).toURI().toString());
		map.put("baseDir", args[1]);
		map.put("sources", args[2]);
		JavaContext context = new JavaContext();
		context.configure(map);
		// The arguments after the first three are the class name and its own arguments.
		context.run(Arrays.copyOfRange(args, 3, args.length));
		while (context.isRunning()) {
			print(context);
			Thread.sleep(100);
		}
		// Messages added after the last take in the loop but before the running flag dropped are
		// printed here.
		print(context);
	}

	private static void print(JavaContext context) {
		for (String[] m : context.buf.take()) System.out.println((m[0] + ": " + m[1]).stripTrailing());
	}
}
