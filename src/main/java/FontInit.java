import javax.microedition.lcdui.Font;

/** Font lookup and initial clip setup. */
final class FontInit implements Camera {
  static void initFont() {
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    // The clip covers 320 by 240 from the top-left corner.
    GameCanvas.setClip(0, 0, 320, 240);
  }
}
