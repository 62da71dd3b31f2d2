/*
 * Runs the built server as a separate Java process in a temporary working directory, the way a
 * user would start it, and checks it over HTTP. Each test writes etc/server.xml and any web files,
 * then calls start, which launches the process and reads its standard output until the url line.
 * The launched process is kept in a field so that the After method can kill it even when a test
 * fails. Tests that wait for an exit call process.waitFor only after start has set that field.
 */
package com.alsara.tomcat;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program as a user does: in a working directory holding etc/server.xml.
 */
public class ServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Process process;

	@After
	public void stop() {
		// The field is still null when a test fails before start is reached.
		if (process != null) {
			process.destroyForcibly();
		}
	}

	@Test(timeout = 120000)
	public void servesPagesAndJspFromTheWebRoot() throws Exception {
		File web = tmp.newFolder("web");
		write(new File(web, "index.html"), "<p>static page</p>");
		write(new File(web, "sum.jsp"), "<%= 6 * 7 %>");
		int port = freePort();
		String printed = start("*", port, "web");
		assertTrue(printed, printed.contains("has been Started!"));
		String base = "http://127.0.0.1:" + port;
		assertEquals("<p>static page</p>", get(base + "/index.html"));
		assertEquals("42", get(base + "/sum.jsp"));
		// get turns any non-200 status into text such as "HTTP 404" instead of throwing, so a
		// missing page can be compared like content.
		assertEquals("HTTP 404", get(base + "/missing.html"));
	}

	@Test(timeout = 120000)
	public void listensOnTheConfiguredIp() throws Exception {
		// With an empty Web-Path, the test expects the working directory itself to be the web
		// root, so the page is placed there.
		write(tmp.newFile("index.html"), "root");
		int port = freePort();
		assertTrue(start("127.0.0.2", port, "").contains("has been Started!"));
		assertEquals("root", get("http://127.0.0.2:" + port + "/index.html"));
		try {
			get("http://127.0.0.1:" + port + "/index.html");
			fail("127.0.0.1 answered");
		} catch (ConnectException expected) {
		}
	}

	@Test(timeout = 120000)
	public void takenPortGivesNoStartedLines() throws Exception {
		int port = freePort();
		// The socket holds the port for the whole try block, so the server cannot bind it.
		try (ServerSocket taken = new ServerSocket(port)) {
			// With no url line printed, start reads until the output ends, so every line the
			// process wrote is checked.
			assertFalse(start("*", port, "").contains("Started"));
			// waitFor with a timeout returns true only if the process exited within 60 seconds.
			assertTrue("the process goes on", process.waitFor(60, TimeUnit.SECONDS));
		}
	}

	@Test(timeout = 120000)
	public void webPathThatIsNoFolderExitsWithOne() throws Exception {
		start("*", freePort(), "no-such-folder");
		assertEquals(1, process.waitFor());
		// The error log's relative path resolves against the temporary folder, because that is the
		// process's working directory.
		String errorLog = new String(Files.readAllBytes(new File(tmp.getRoot(), "logs/error.log").toPath()), UTF_8);
		assertTrue(errorLog, errorLog.contains("Error to load config file"));
	}

	/**
	 * Starts the program with the given etc/server.xml and returns what it printed up to its url
	 * line, or up to its end.
	 */
	private String start(String ip, int port, String webPath) throws IOException {
		File dir = tmp.getRoot();
		new File(dir, "etc").mkdir();
		// The values go into the XML unescaped, so they must not contain quotes or angle brackets.
		write(new File(dir, "etc/server.xml"), "<Config><Connection><Server ip=\"" + ip + "\" port=\"" + port
				+ "\"/></Connection><Web-Path>" + webPath + "</Web-Path></Config>");
		// The same Java binary and class path as the test are used, so the child runs the classes
		// under test.
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Server.class.getName())
				.directory(dir).redirectError(new File(dir, "stderr.txt")).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8));
		StringBuilder printed = new StringBuilder();
		// The loop stops at the first line starting with "You can open", or at end of stream, and
		// that line is not included.
		for (String line = out.readLine(); line != null && !line.startsWith("You can open"); line = out.readLine()) {
			printed.append(line).append('\n');
		}
		return printed.toString();
	}

	private static String get(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Checking the code first avoids getInputStream, which throws on error statuses such as
		// 404.
		if (connection.getResponseCode() != 200) {
			return "HTTP " + connection.getResponseCode();
		}
		try (InputStream in = connection.getInputStream()) {
			// Trimming drops the whitespace a JSP emits around its expression, so "42" compares
			// exactly.
			return new String(in.readAllBytes(), UTF_8).trim();
		}
	}

	private static int freePort() throws IOException {
		// Port 0 asks the system for any free port; the socket is closed before returning so the
		// server can bind that number.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static void write(File file, String content) throws IOException {
		Files.write(file.toPath(), content.getBytes(UTF_8));
	}
}
