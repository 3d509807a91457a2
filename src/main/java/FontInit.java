import javax.microedition.lcdui.Font;

/** Font lookup and initial clip setup. */
final class FontInit implements Camera {
  static void initFont() {
    Font.getFont(0, 1, 8);
    // The clip covers 320 by 240 from the top-left corner.
    GameCanvas.setClip(0, 0, 320, 240);
  }
}
