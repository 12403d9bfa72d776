// Stand-in for the outside game client's main class, which no registry here serves. A release must
// hold it; BarragePayloadLauncher starts it. It prints one line and returns.
package net.runelite.client;

public final class RuneLite {
	public static void main(String[] args) {
		System.out.println("Client stand-in started; barrage.home=" + System.getProperty("barrage.home"));
	}
}
