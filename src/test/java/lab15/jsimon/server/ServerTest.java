/*
 * End-to-end tests that reach the server through two ports. Raw HTTP request lines go to 8181, and
 * control commands go to 9090 through ClientControl, whose printed replies are captured from
 * standard output. Each test gets a fresh web folder of five files with a secret file beside it,
 * and teardown restores System.out and kills the process.
 */
package lab15.jsimon.server;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Year;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lab15.jsimon.client.ClientControl;
import lab15.jsimon.msg.MsgHttp;

// Runs the server, per test, as a child process (quit ends its JVM; ports are fixed) and reads the client's standard output
public class ServerTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Process server;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream stdout = System.out;

	@Before
	public void startServer() throws Exception {
		File web = tmp.newFolder("web");
		Files.writeString(tmp.getRoot().toPath().resolve("secret"), "secret");
		for (int i = 1; i <= 5; i++)
			Files.writeString(web.toPath().resolve("f" + i + ".txt"), "file " + i);
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Server.class.getName(), web.getPath())
				.redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// Polls the control port until the child accepts, making up to 101 attempts 100 ms apart
		// (about ten seconds), then rethrows the last connect failure.
		for (int i = 0; ; i++) {
			try {
				new Socket("localhost", 9090).close();
				break;
			} catch (IOException e) {
				if (i == 100) throw e;
				Thread.sleep(100);
			}
		}
		// Autoflush makes each client println land in the buffer at once.
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void stopServer() throws Exception {
		// Restored before the server is killed so that later output goes to the real console.
		System.setOut(stdout);
		server.destroy();
		server.waitFor();
	}

	private String get(String path) throws IOException {
		return send("GET " + path + " HTTP/1.0");
	}

	private String send(String requestLine) throws IOException {
		try (Socket s = new Socket("localhost", 8181)) {
			// The blank line ends an empty header block, and readAllBytes returns only once the
			// server closes the connection.
			s.getOutputStream().write((requestLine + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
		}
	}

	private String answers() {
		// Trimming drops the final newline, and the reset leaves the next call only fresh output.
		String text = out.toString().trim();
		out.reset();
		return text;
	}

	// One command on a connection of its own
	private String ask(Consumer<ClientControl> command) {
		ClientControl client = new ClientControl("localhost", 9090);
		command.accept(client);
		client.close();
		return answers();
	}

	@Test(timeout = 20000)
	public void httpServesTheWebFolderOnly() throws Exception {
		assertEquals("file 1", get("/f1.txt"));
		assertEquals(MsgHttp.responseStandard(), get("/missing.txt"));
		// The path climbs to the secret file outside the web folder, and the test expects the
		// standard response instead of its content.
		assertEquals(MsgHttp.responseStandard(), get("/../secret"));
		assertEquals("", get("/favicon.ico"));
		assertEquals(MsgHttp.responseStandard(), send(""));
		// A normal fetch after the bad requests shows the server still serves.
		assertEquals("file 2", get("/f2.txt"));
	}

	@Test(timeout = 20000)
	public void lsListsTheFullCacheAndFlushEmptiesIt() throws Exception {
		assertEquals("Cache empty", ask(c -> c.ls()));
		// Each body "file N" is 6 bytes, which matches the size in the listing pattern.
		for (int i = 1; i <= 5; i++)
			get("/f" + i + ".txt");
		ClientControl client = new ClientControl("localhost", 9090);
		client.ls();
		client.flush();
		client.ls();
		client.close();
		String text = answers();
		// The listing ends with a blank line, then flush's ok, then the second ls's empty message.
		assertTrue(text, text.endsWith("\n\nok\nCache empty"));
		for (int i = 1; i <= 5; i++)
			assertTrue(text, text.matches("(?s).*/f" + i + "\\.txt 6 bytes [^\n]* " + Year.now() + "\n.*"));
	}

	@Test(timeout = 20000)
	public void delRemovesACachedResource() throws Exception {
		get("/f1.txt");
		assertEquals("ok", ask(c -> c.del("/f1.txt")));
		// A repeated delete of the same key reports Not found.
		assertEquals("Not found", ask(c -> c.del("/f1.txt")));
		assertEquals("Cache empty", ask(c -> c.ls()));
	}

	@Test(timeout = 20000)
	public void policyChangesOverConnectionsOneAfterAnother() {
		assertEquals("changed from FIFO to LRU", ask(c -> c.policy("LRU")));
		assertEquals("changed from LRU to RND", ask(c -> c.policy("RND")));
		// The unknown name is rejected, and the next change still reports RND as the old policy.
		assertEquals("Cannot did Policy, try later", ask(c -> c.policy("XX")));
		assertEquals("changed from RND to FIFO", ask(c -> c.policy("FIFO")));
	}

	@Test(timeout = 20000)
	public void closingOneControlConnectionLeavesAnotherOpen() throws Exception {
		ClientControl first = new ClientControl("localhost", 9090);
		ClientControl second = new ClientControl("localhost", 9090);
		first.flush();
		first.close();
		// The pause lets the server handle the first close, so the second flush checks that the
		// other connection survived it.
		Thread.sleep(300);
		second.flush();
		second.close();
		assertEquals("ok\nok", answers());
	}

	@Test(timeout = 20000)
	public void quitStopsTheServer() throws Exception {
		// Quit goes through the command-line entry point, and the child must then exit with status
		// 0.
		ClientControl.main(new String[] {"quit"});
		assertEquals("ok", answers());
		assertEquals(0, server.waitFor());
	}
}
