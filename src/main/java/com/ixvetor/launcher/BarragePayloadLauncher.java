package com.ixvetor.launcher;

import java.util.Arrays;

/**
 * Main-Class of a client release, started by BarrageLauncher in its own JVM with barrage.home set.
 */
public final class BarragePayloadLauncher {
	public static void main(String[] args) throws Exception {
		// Loaded by name, since the client class comes with the release and not with the launcher.
		Class<?> client = Class.forName("net.runelite.client.RuneLite");
		if (Arrays.asList(args).contains("--prepare-only")) {
			System.out.println("Client prepared, not started; barrage.home=" + System.getProperty("barrage.home"));
			return;
		}
		client.getMethod("main", String[].class).invoke(null, (Object) args);
	}
}
