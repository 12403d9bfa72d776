/*
 * Integration tests that start the packaged launcher jar in a separate JVM for each case, each
 * with a temporary home folder, and check the exit code, the captured stdout and stderr, and the
 * files written into that home. Before any test, startFeed runs an HTTPS file server from
 * stubs/UpdateFeed.java on a free loopback port, and its keystore is passed to every run as the
 * trust store. Releases are published by copying barrage/payload.jar out of the launcher jar into
 * the served folder and editing it as a zip. Because that folder is shared by the whole class,
 * each test that uses the online address writes its own manifest.properties first.
 */
package com.ixvetor.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.channels.FileChannel;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.ThrowingConsumer;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the packaged launcher as a user does, each run with its own home, against a closed loopback
 * port or the update feed stand-in.
 */
final class LauncherIT {
	/**
	 * Relative to the working directory, so the jar must already be built under target before
	 * these tests run.
	 */
	private static final Path JAR = Paths.get("target", "barrage-launcher.jar").toAbsolutePath();
	private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
	// A closed loopback port, so no run reaches the real feed.
	private static final String OFFLINE = "https://localhost:1/client-updates/manifest.properties";

	/**
	 * Static, so it is created once for the class and holds the keystore, the published releases
	 * and the manifest that the feed serves.
	 */
	@TempDir
	static Path feed;
	@TempDir
	Path temp;
	static Process server;
	static String online;
	/**
	 * SHA-256 of the unchanged payload; offline and refused runs are expected to select this
	 * release.
	 */
	static String bundled;

	record Run(int exit, String out, String err) {
	}

	@BeforeAll
	static void startFeed() throws Throwable {
		int port;
		// Binding port 0 lets the OS pick a free port, and the socket is closed at once so the
		// feed process can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		online = "https://localhost:" + port + "/client-updates/manifest.properties";
		server = new ProcessBuilder(JAVA, "stubs/UpdateFeed.java", "" + port, feed.toString(),
				feed.resolve("feed.p12").toString()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Reading the first line blocks until the feed prints its ready message, which it does
		// after keytool has made the keystore, so later runs find both the trust store and a
		// listening server.
		assertTrue(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().startsWith("Update feed"));
		// An empty change leaves the copy byte-identical to the payload, so bundled is the
		// payload's own checksum.
		bundled = publish("bundled.jar", zip -> {
		});
	}

	@AfterAll
	static void stopFeed() {
		server.destroy();
	}

	/**
	 * Output goes to files rather than pipes, so a child that writes a lot cannot stall on a full
	 * pipe buffer that nothing reads before waitFor returns.
	 */
	Run run(Path jar, Path home, String feedAddress, String... args) throws Exception {
		Path out = Files.createTempFile(temp, "out", ".txt");
		Path err = Files.createTempFile(temp, "err", ".txt");
		// Headless AWT keeps any child from opening a window during the test run.
		List<String> command = new ArrayList<>(List.of(JAVA, "-Dbarrage.home=" + home, "-Dbarrage.feed=" + feedAddress,
				"-Djavax.net.ssl.trustStore=" + feed.resolve("feed.p12"), "-Djavax.net.ssl.trustStorePassword=changeit",
				"-Djava.awt.headless=true", "-jar", jar.toString()));
		command.addAll(List.of(args));
		int exit = new ProcessBuilder(command).redirectOutput(out.toFile()).redirectError(err.toFile()).start().waitFor();
		return new Run(exit, Files.readString(out), Files.readString(err));
	}

	static String sha(Path file) throws Exception {
		// Gives 64 lowercase hex characters, the form that manifests must use; an uppercase copy
		// is refused further down.
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
	}

	/**
	 * Publishes the bundled release, changed as given, in the feed folder and returns its checksum.
	 */
	static String publish(String name, ThrowingConsumer<FileSystem> change) throws Throwable {
		Path release = feed.resolve(name);
		try (FileSystem launcher = FileSystems.newFileSystem(JAR)) {
			Files.copy(launcher.getPath("barrage/payload.jar"), release, StandardCopyOption.REPLACE_EXISTING);
		}
		// Edits made through the zip file system are written back on close, so the checksum is
		// taken only after this block.
		try (FileSystem zip = FileSystems.newFileSystem(release)) {
			change.accept(zip);
		}
		return sha(release);
	}

	/**
	 * Serves the given manifest text from the feed, or none when it is null.
	 */
	static void manifest(String text) throws Exception {
		// Deleting first means that a null text leaves no file, and the feed then answers 404.
		Files.deleteIfExists(feed.resolve("manifest.properties"));
		if (text != null) {
			Files.writeString(feed.resolve("manifest.properties"), text);
		}
	}

	static String newer() throws Throwable {
		// The added release.txt entry changes the bytes, so this checksum always differs from
		// bundled.
		return publish("client-2.jar", zip -> Files.writeString(zip.getPath("release.txt"), "2"));
	}

	@Test
	void checkVerifiesBundledReleaseOnly() throws Exception {
		Path home = temp.resolve("home");
		Run run = run(JAR, home, OFFLINE, "--check");
		assertEquals(0, run.exit());
		assertEquals("PASS: updater and bundled release checksum verified.", run.out().strip());
		// --check only verifies, so it must not create the home folder.
		assertFalse(Files.exists(home));
		Path changed = Files.copy(JAR, temp.resolve("changed.jar"));
		try (FileSystem zip = FileSystems.newFileSystem(changed)) {
			// Overwriting the nested release inside a copy of the jar breaks only the bundled
			// checksum.
			Files.writeString(zip.getPath("barrage/payload.jar"), "changed");
		}
		run = run(changed, home, OFFLINE, "--check");
		assertEquals(1, run.exit());
		assertEquals("Barrage: Bundled client checksum failed", run.err().strip());
	}

	@Test
	void updateOnlyInstallsAndRepairsBundledRelease() throws Throwable {
		Path home = temp.resolve("home");
		Run run = run(JAR, home, OFFLINE, "--update-only");
		assertEquals(0, run.exit());
		assertEquals("PASS: selected verified release " + bundled + ".jar", run.out().strip());
		assertTrue(Files.readString(home.resolve("installed.properties")).contains("sha256=" + bundled));
		assertTrue(Files.readString(home.resolve("update.log")).startsWith("Update unavailable"));
		Path release = home.resolve("releases").resolve(bundled + ".jar");
		// Corrupting the installed release and running again shows that the launcher rewrites it
		// to match the expected checksum.
		Files.writeString(release, "corrupted");
		assertEquals(0, run(JAR, home, OFFLINE, "--update-only").exit());
		assertEquals(bundled, sha(release));
	}

	@Test
	void startRunsClient() throws Exception {
		Path home = temp.resolve("home");
		assertEquals(0, run(JAR, home, OFFLINE).exit());
		// The client's stdout ends up in launcher.log in the home, not in the process output
		// captured by run.
		assertTrue(Files.readString(home.resolve("launcher.log")).contains("Client stand-in started; barrage.home=" + home));
	}

	@Test
	void prepareOnlyLoadsClientWithoutStartingIt() throws Exception {
		Path home = temp.resolve("home");
		assertEquals(0, run(JAR, home, OFFLINE, "--prepare-only").exit());
		String log = Files.readString(home.resolve("launcher.log"));
		assertTrue(log.contains("Client prepared, not started; barrage.home=" + home));
		assertFalse(log.contains("Client stand-in started"));
	}

	@Test
	void clientThatFailsIsReported() throws Throwable {
		// Checksum and structure pass, but java -jar finds no Main-Class.
		String sha = publish("no-main.jar", zip -> Files.delete(zip.getPath("META-INF/MANIFEST.MF")));
		manifest("version=2\nsha256=" + sha + "\nclient=no-main.jar\n");
		Run run = run(JAR, temp.resolve("home"), online);
		assertEquals(1, run.exit());
		assertEquals("Barrage: Client could not start. See launcher.log.", run.err().strip());
	}

	@Test
	void secondLauncherIsRefused() throws Exception {
		Path home = Files.createDirectories(temp.resolve("home"));
		// The file lock is held by the test JVM, which is a separate process, so the launcher's
		// own attempt to lock the same file conflicts with it.
		try (FileChannel channel = FileChannel.open(home.resolve(".launcher.lock"), StandardOpenOption.CREATE,
				StandardOpenOption.WRITE); var lock = channel.lock()) {
			Run run = run(JAR, home, OFFLINE, "--update-only");
			assertEquals(1, run.exit());
			assertEquals("Barrage: Barrage is already running. Close it before updating.", run.err().strip());
		}
	}

	@Test
	void updateOnlyPromotesNewerReleaseFromFeed() throws Throwable {
		String sha = newer();
		manifest("version=2\nsha256=" + sha + "\nclient=client-2.jar\n");
		Path home = temp.resolve("home");
		Run run = run(JAR, home, online, "--update-only");
		assertEquals("PASS: selected verified release " + sha + ".jar", run.out().strip());
		assertEquals(sha, sha(home.resolve("releases").resolve(sha + ".jar")));
		assertTrue(Files.readString(home.resolve("installed.properties")).contains("version=2"));
		assertTrue(Files.readString(home.resolve("previous.properties")).contains("sha256=" + bundled));
	}

	@Test
	void refusedUpdatesKeepInstalledRelease() throws Throwable {
		String sha = newer();
		String broken = publish("broken.jar", zip -> Files.delete(zip.getPath("net/runelite/client/RuneLite.class")));
		String failed = "Downloaded client checksum or structure failed";
		refused("version=2\nsha256=" + "0".repeat(64) + "\nclient=client-2.jar", online, failed);
		// Checksum matches, but the release lacks the client main class, so the structure check
		// refuses it.
		refused("version=2\nsha256=" + broken + "\nclient=broken.jar", online, failed);
		// The client entry points at an absolute address instead of a file name under the feed.
		refused("version=2\nsha256=" + sha + "\nclient=https://localhost:1/client-updates/client-2.jar", online,
				"Invalid release download address");
		refused("version=2\nsha256=" + sha.toUpperCase() + "\nclient=client-2.jar", online, "Invalid release manifest");
		refused("version=2 beta\nsha256=" + sha + "\nclient=client-2.jar", online, "Invalid release manifest");
		// One byte over 64 KiB of comment lines.
		refused("#".repeat(64 * 1024 + 1), online, "Update exceeds size limit");
		// No manifest means the feed answers 404.
		refused(null, online, "Update HTTP response unavailable");
		refused("version=2\nsha256=" + sha + "\nclient=client-2.jar", online.replace("https:", "http:"), "HTTPS required");
	}

	void refused(String text, String feedAddress, String reason) throws Throwable {
		manifest(text);
		// Each case gets a fresh home, so no earlier install can hide a refusal.
		Path home = Files.createTempDirectory(temp, "home");
		Run run = run(JAR, home, feedAddress, "--update-only");
		// The reason doubles as the assertion message, so a failure names which case broke.
		assertEquals("PASS: selected verified release " + bundled + ".jar", run.out().strip(), reason);
		assertTrue(Files.readString(home.resolve("update.log")).contains(reason), reason);
	}
}
