package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the drawImage the
 * game calls. A manipulation is a flip flag (8192 horizontal, 16384 vertical) plus a
 * counter-clockwise rotation (90, 180, 270); it is drawn as the matching MIDP Sprite transform of
 * the whole image through Graphics.drawRegion.
 */
public class DirectGraphics {

  private final Graphics graphics;

  DirectGraphics(Graphics graphics) {
    this.graphics = graphics;
  }

  public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
    graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform(manipulation), x, y,
        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
  }

  private static int transform(int manipulation) {
    switch (manipulation) {
      case 8192:
        return Sprite.TRANS_MIRROR;
      case 16384:
        return Sprite.TRANS_MIRROR_ROT180;
      case 90:
        return Sprite.TRANS_ROT270;
      case 180:
        return Sprite.TRANS_ROT180;
      case 270:
        return Sprite.TRANS_ROT90;
      case 8192 + 270:
        return Sprite.TRANS_MIRROR_ROT270;
      case 8192 + 90:
        return Sprite.TRANS_MIRROR_ROT90;
      default:
        return Sprite.TRANS_NONE;
    }
  }
}
