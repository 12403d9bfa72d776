/*
 * Selects, verifies and starts a client jar kept in a per-user home directory, and refreshes it
 * from an HTTPS feed when it can. main reads a fallback manifest and a bundled jar from its own
 * jar, then holds an exclusive lock file in the home directory. It uses the release named in
 * installed.properties if that jar passes valid, and otherwise installs the bundled jar. It then
 * tries to fetch the remote manifest and jar; any failure there is logged to update.log and the
 * locally selected release stays in use. Jars are stored as <sha256>.jar and the state file is
 * replaced atomically, and finally the chosen jar runs in a child JVM.
 */
package com.ixvetor.launcher;

import java.awt.GraphicsEnvironment;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarFile;

import javax.swing.JOptionPane;

public final class BarrageLauncher {
	/**
	 * Can be overridden with -Dbarrage.feed. Relative client paths in the manifest resolve against
	 * this URI, and downloads must match its host and port.
	 */
	private static final URI FEED = URI.create(System.getProperty("barrage.feed",
			"https://api.launcher-updates.example/client-updates/manifest.properties"));
	/**
	 * 700 MiB, or 734,003,200 bytes, is the cap for the client download; the manifest fetch uses a
	 * 64 KiB cap instead.
	 */
	private static final long MAX_PAYLOAD = 700L * 1024 * 1024;

	public static void main(String[] args) {
		try {
			// main opens this location as a JarFile, so running from a plain classes directory
			// fails and ends in the error handler.
			Path source = Paths.get(BarrageLauncher.class.getProtectionDomain().getCodeSource()
					.getLocation().toURI());
			Path home = Paths.get(System.getProperty("barrage.home",
					Paths.get(System.getProperty("user.home"), ".barrage", "desktop").toString()))
					.toAbsolutePath();
			// Only --check, --update-only and --prepare-only are looked at; other arguments are
			// ignored and duplicates collapse.
			Set<String> flags = new HashSet<>(Arrays.asList(args));
			try (JarFile self = new JarFile(source.toFile())) {
				Properties fallback =
						read(self.getInputStream(self.getJarEntry("barrage/bootstrap.properties")));
				// --check compares the bundled jar's digest with the bundled manifest and returns;
				// it creates no directories and takes no lock.
				if (flags.contains("--check")) {
					try (InputStream in = self.getInputStream(self.getJarEntry("barrage/payload.jar"))) {
						if (!digest(in).equals(fallback.getProperty("sha256"))) {
							throw new IOException("Bundled client checksum failed");
						}
					}
					System.out.println("PASS: updater and bundled release checksum verified.");
					return;
				}
				Files.createDirectories(home);
				Path releases = home.resolve("releases");
				Files.createDirectories(releases);
				try (FileChannel channel = FileChannel.open(home.resolve(".launcher.lock"),
						StandardOpenOption.CREATE, StandardOpenOption.WRITE);
						FileLock lock = channel.tryLock()) {
					if (lock == null) {
						throw new IOException("Barrage is already running. Close it before updating.");
					}
					Path installedState = home.resolve("installed.properties");
					// null when the state file is absent, unreadable or malformed, or names a jar
					// that fails valid; in each case the bundled release is installed and
					// recorded.
					Path selected = verified(installedState, releases);
					if (selected == null) {
						String sha = hash(fallback);
						selected = releases.resolve(sha + ".jar");
						try (InputStream in = self.getInputStream(self.getJarEntry("barrage/payload.jar"))) {
							install(in, selected, sha);
						}
						promote(installedState, fallback);
					}
					// Any update failure lands in the catch below, leaving selected as the
					// verified local release.
					try {
						Properties manifest;
						try (InputStream in = remote(FEED, 64 * 1024L)) {
							manifest = read(in);
						}
						String sha = hash(manifest);
						URI client = FEED.resolve(manifest.getProperty("client", ""));
						// Downloads must come over HTTPS from the feed's own host and port.
						if (!"https".equals(client.getScheme()) || !FEED.getHost().equalsIgnoreCase(client.getHost())
								|| client.getPort() != FEED.getPort() || client.getUserInfo() != null) {
							throw new IOException("Invalid release download address");
						}
						// Content-addressed name: if a jar with this digest already passes valid,
						// the download is skipped.
						Path candidate = releases.resolve(sha + ".jar");
						if (!valid(candidate, sha)) {
							try (InputStream in = remote(client, MAX_PAYLOAD)) {
								install(in, candidate, sha);
							}
						}
						// Checked again so that both the skipped and the downloaded path reach
						// promote only with a jar that passes valid.
						if (!valid(candidate, sha)) {
							throw new IOException("Release validation failed");
						}
						// State is written only after the jar is in place, so installed.properties
						// names a release that was verified at that moment.
						promote(installedState, manifest);
						selected = candidate;
					} catch (Exception offline) {
						// Appends one line per failed update; a null exception message is printed
						// as "null".
						Files.writeString(home.resolve("update.log"),
								"Update unavailable; using verified installed release: "
										+ offline.getMessage() + "\n", StandardOpenOption.CREATE,
								StandardOpenOption.APPEND);
					}
					if (flags.contains("--update-only")) {
						System.out.println("PASS: selected verified release " + selected.getFileName());
						return;
					}
					// javaw.exe runs without a console window on Windows; the child uses the same
					// Java installation as this launcher.
					Path java = Paths.get(System.getProperty("java.home"), "bin",
							System.getProperty("os.name").startsWith("Windows") ? "javaw.exe" : "java");
					List<String> command = new ArrayList<>(Arrays.asList(java.toString(), "-Xmx1g",
							"-Dbarrage.home=" + home, "-jar", selected.toString()));
					if (flags.contains("--prepare-only")) {
						command.add("--prepare-only");
					}
					// Client stdout and stderr are merged and appended to launcher.log. waitFor
					// blocks until the client exits, and the lock stays held meanwhile.
					Process process = new ProcessBuilder(command).directory(home.toFile())
							.redirectErrorStream(true)
							.redirectOutput(ProcessBuilder.Redirect.appendTo(home.resolve("launcher.log").toFile()))
							.start();
					if (process.waitFor() != 0) {
						throw new IOException("Client could not start. See launcher.log.");
					}
				}
			}
		} catch (Exception ex) {
			// Every failure in main ends here: the message goes to stderr, a dialog is shown
			// unless the JVM is headless, and the process exits with status 1.
			System.err.println("Barrage: " + ex.getMessage());
			if (!GraphicsEnvironment.isHeadless()) {
				JOptionPane.showMessageDialog(null, ex.getMessage(), "Barrage", JOptionPane.ERROR_MESSAGE);
			}
			System.exit(1);
		}
	}

	/**
	 * Closes the given stream after loading, so callers can pass a freshly opened stream inline.
	 */
	static Properties read(InputStream input) throws IOException {
		try (InputStream stream = input) {
			Properties properties = new Properties();
			properties.load(stream);
			return properties;
		}
	}

	/**
	 * Accepts only a sha256 of exactly 64 lowercase hex digits and a version of 1 to 80 letters,
	 * digits, dots, underscores or hyphens. Lowercase matches the output of digest.
	 */
	static String hash(Properties manifest) throws IOException {
		String sha = manifest.getProperty("sha256", "");
		if (!sha.matches("[a-f0-9]{64}")
				|| !manifest.getProperty("version", "").matches("[A-Za-z0-9._-]{1,80}")) {
			throw new IOException("Invalid release manifest");
		}
		return sha;
	}

	static InputStream remote(URI uri, long maximum) throws IOException {
		if (!"https".equals(uri.getScheme())) {
			throw new IOException("HTTPS required");
		}
		HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
		// Redirects are not followed, so any 3xx reply counts as a non-200 response and fails.
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(10_000);
		connection.setReadTimeout(30_000);
		connection.setRequestProperty("User-Agent", "Barrage-Updater/1");
		if (connection.getResponseCode() != 200) {
			connection.disconnect();
			throw new IOException("Update HTTP response unavailable");
		}
		// getContentLengthLong is -1 when no length is sent, so that case passes here and only the
		// counting wrapper enforces the limit.
		if (connection.getContentLengthLong() > maximum) {
			connection.disconnect();
			throw new IOException("Update exceeds size limit");
		}
		// Counts bytes as they are read and throws once the total passes maximum; with a 64 KiB
		// maximum, reading byte 65,537 throws.
		return new FilterInputStream(connection.getInputStream()) {
			long count;

			@Override
			public int read(byte[] buffer, int offset, int length) throws IOException {
				int read = super.read(buffer, offset, length);
				if (read > 0 && (count += read) > maximum) {
					throw new IOException("Update exceeds size limit");
				}
				return read;
			}

			@Override
			public int read() throws IOException {
				int value = super.read();
				if (value >= 0 && ++count > maximum) {
					throw new IOException("Update exceeds size limit");
				}
				return value;
			}

			@Override
			public void close() throws IOException {
				// The connection is disconnected even when closing the stream throws.
				try {
					super.close();
				} finally {
					connection.disconnect();
				}
			}
		};
	}

	static void install(InputStream input, Path destination, String sha) throws Exception {
		// The temporary file sits beside destination so the atomic move stays within one file
		// system. After a successful move, deleteIfExists finds nothing to remove.
		Path temporary = Files.createTempFile(destination.getParent(), "download-", ".tmp");
		try {
			Files.copy(input, temporary, StandardCopyOption.REPLACE_EXISTING);
			if (!valid(temporary, sha)) {
				throw new IOException("Downloaded client checksum or structure failed");
			}
			Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
		} finally {
			Files.deleteIfExists(temporary);
		}
	}

	/**
	 * True only for a regular file whose SHA-256 hex equals sha and which contains both named
	 * class entries; any exception yields false.
	 */
	static boolean valid(Path candidate, String sha) {
		try {
			if (!Files.isRegularFile(candidate)) {
				return false;
			}
			try (InputStream in = Files.newInputStream(candidate)) {
				if (!digest(in).equals(sha)) {
					return false;
				}
			}
			try (JarFile jar = new JarFile(candidate.toFile())) {
				return jar.getJarEntry("net/runelite/client/RuneLite.class") != null
						&& jar.getJarEntry("com/ixvetor/launcher/BarragePayloadLauncher.class") != null;
			}
		} catch (Exception ignored) {
			return false;
		}
	}

	static Path verified(Path state, Path releases) {
		try {
			String sha = hash(read(Files.newInputStream(state)));
			Path release = releases.resolve(sha + ".jar");
			return valid(release, sha) ? release : null;
		} catch (Exception ignored) {
			return null;
		}
	}

	static void promote(Path state, Properties manifest) throws Exception {
		// Called first so that an invalid manifest throws before any file is written.
		hash(manifest);
		Path temporary = Files.createTempFile(state.getParent(), "state-", ".tmp");
		try {
			try (OutputStream out = Files.newOutputStream(temporary)) {
				manifest.store(out, "Barrage verified release");
			}
			// The state being replaced is kept as previous.properties beside it.
			if (Files.exists(state)) {
				Files.copy(state, state.resolveSibling("previous.properties"),
						StandardCopyOption.REPLACE_EXISTING);
			}
			Files.move(temporary, state, StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
		} finally {
			Files.deleteIfExists(temporary);
		}
	}

	/**
	 * Reads to end of stream without closing it; each caller closes its own stream.
	 */
	static String digest(InputStream input) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		byte[] buffer = new byte[65_536];
		int read;
		while ((read = input.read(buffer)) != -1) {
			digest.update(buffer, 0, read);
		}
		return HexFormat.of().formatHex(digest.digest());
	}
}
