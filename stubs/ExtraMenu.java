// Stand-in for the in-game menu of other games (an ad service), which is not rebuilt:
// it shows the title it is opened with and closes on select or back. No network.

import javax.microedition.lcdui.Graphics;

public class ExtraMenu {

	private static String title = "";
	// False until a frame without a key, so the key that opened the menu does not close it.
	private static boolean ready;

	// 0 shows the main-menu item with its first label.
	public static int getState() {
		return 0;
	}

	public static boolean isAvailable() {
		return true;
	}

	public static void open(String text, int page) {
		title = text;
		ready = false;
	}

	public static void paint(Graphics g) {
		int x = g.getClipX();
		int y = g.getClipY();
		int w = g.getClipWidth();
		g.setColor(0);
		g.fillRect(x, y, w, g.getClipHeight());
		g.setColor(0xffffff);
		g.drawString(title, x + w / 2, y + 20, Graphics.TOP | Graphics.HCENTER);
	}

	// 25 is select (fire or the left soft key) and 26 is back (the right soft key).
	public static boolean handleKey(int key) {
		if (key == 0) ready = true;
		return ready && (key == 25 || key == 26);
	}

	// Nothing runs in the background to stop or start.
	public static void setActive(boolean active) {
	}
}
