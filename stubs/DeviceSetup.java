// Stand-in for the set-up call of the other-games menu (an ad service), which is not rebuilt:
// there is no service to set up.

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public class DeviceSetup {

	public static void init(MIDlet midlet, Canvas canvas, int width, int height) {
	}
}
