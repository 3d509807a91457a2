// Stand-in for the Nokia UI API's DirectUtils (no registry serves that API).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength,
					int x, int y, int width, int height, int manipulation, int format) {
				// Ignores manipulation and format, unlike Nokia's DirectGraphics.
				g.drawRGB(pixels, offset, scanlength, x, y, width, height, transparency);
			}

			public void getPixels(int[] pixels, int offset, int scanlength,
					int x, int y, int width, int height, int format) {
				// A MIDP Graphics cannot be read back: the area reads as black.
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						pixels[offset + row * scanlength + col] = 0;
					}
				}
			}
		};
	}
}
