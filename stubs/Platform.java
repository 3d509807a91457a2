// Stand-in for the drawing and pause calls of the other-games menu (an ad service), which is
// not rebuilt: the icon is drawn as given, and there is nothing to pause.

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Platform {

	public static boolean drawIcon(Graphics g, Image icon, int x, int y, int anchor) {
		g.drawImage(icon, x, y, anchor);
		return true;
	}

	public static void setPaused(boolean paused) {
	}
}
