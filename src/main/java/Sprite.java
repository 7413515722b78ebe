/*
 * Frame animation and drawing from a LevelData table: state holds the current frame index, action,
 * step within the action and ticks spent on that step. setAction resets these, each unfrozen paint
 * advances them and sets frameEnded true only on the advance where the action wraps, and drawFrame
 * renders a frame as a list of image-region parts with per-part mirroring and rotation.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite implements ResourceConfig {

  public LevelData frames;
  public int[] frameData;
  public String name = "";
  public int x;
  public int posY;
  public int gravity;
  public int speedX;
  public int velocityY;
  public int accelY;
  private int forcedFrame = -1;
  private int[] state = new int[4];
  /**
   * Starts at 0 from state[0] until setAction replaces it; -1 means wrap back to step 0.
   */
  private int loopStart = state[0];
  public boolean frameEnded;
  public int flags = 0;
  public boolean paused;
  public boolean hidden;

  public Sprite() {
  }

  public Sprite(int[] resourceIds) {
    load(resourceIds);
  }

  public final void load(int[] resourceIds) {
    frameData = resourceIds;
    ChessCanvas.loadResources(resourceIds);
    frames = (LevelData) ChessCanvas.loadResource(resourceIds[(resourceIds.length - 1)]);
  }

  public final void setAction(int action, int loopFrame, boolean force) {
    // Without force, requesting the running action again leaves it playing instead of restarting
    // it.
    if (force || action != state[1]) {
      state[1] = action;
      this.state[2] = this.state[3] = 0;
      state[0] = frameIndexAt(state[1], state[2]);
      frameEnded = false;
      forcedFrame = -1;
      loopStart = loopFrame;
    }
  }

  public final void selectAction(int action) {
    setAction(action, -1, true);
  }

  private boolean advanceFrame() {
    boolean looped = false;
    state[3] += 1;
    // links[action] holds a pair per step, a frame index then how many advances it lasts, and
    // counts[action] is the step count; with 3 steps, true is returned on the advance that moves
    // past step 2.
    if (state[3] < frames.links[state[1]][((state[2] << 1) + 1)]) {
      return false;
    }
    state[2] += 1;
    if (state[2] > frames.counts[state[1]] - 1) {
      state[2] = ((loopStart != -1) ? loopStart : 0);
      looped = true;
    }
    state[0] = frameIndexAt(state[1], state[2]);
    state[3] = 0;
    return looped;
  }

  private int frameIndexAt(int action, int step) {
    return frames.links[action][(step << 1)] & 0xFF;
  }

  /**
   * posY moves by velocityY plus gravity, and velocityY grows by accelY on each call.
   */
  public final void update() {
    velocityY += accelY;
    x += speedX;
    posY += velocityY + gravity;
  }

  public void paint(Graphics graphics, int offsetX, int offsetY, boolean frozen) {
    if (!hidden) {
      drawFrame(
        graphics,
        frameData,
        this.x - offsetX,
        this.posY - offsetY,
        (forcedFrame == -1) ? state[0] : forcedFrame,
        false,
        false);
    }
    if (!frozen) {
      if (forcedFrame == -1 && !paused) {
        frameEnded = advanceFrame();
      }
    }
  }

  public static void drawFrame(Graphics graphics, int[] resourceIds, int originX, int originY, int frameIndex, boolean flipX, boolean flipY) {
    LevelData levelData = (LevelData) ChessCanvas.loadResource(resourceIds[(resourceIds.length - 1)]);
    short[] parts = levelData.frames[frameIndex];
    int partFlags = 0;
    int imageSlot = 0;
    int entry = 0;
    // Each part is four shorts: flags, entry index, x offset and y offset; the entry index times 5
    // addresses image slot, source x, source y, width and height in entries.
    for (int part = 0; part < parts.length; part += 4) {
      entry = parts[(part + 1)] * 5;
      partFlags = parts[part] & 0xFF;
      imageSlot = levelData.entries[(entry++)];
      int srcX = levelData.entries[(entry++)];
      int srcY = levelData.entries[(entry++)];
      int width = levelData.entries[(entry++)];
      int height = levelData.entries[(entry++)];
      boolean mirrorX = (flipX ^ (partFlags & 0x1) != 0);
      boolean mirrorY = (flipY ^ (partFlags & 0x2) != 0);
      boolean rotated = (partFlags & 0x4) != 0;
      int partX = (originX + (!flipX ? parts[(part + 2)] : -parts[(part + 2)]));
      // Mirroring or rotating makes the part's box end at partX instead of starting there; rotated
      // parts span height horizontally, so an unmirrored rotated part gets drawX = partX - height.
      int drawX = partX - ((mirrorX ^ rotated) ? (rotated ? height : width) : 0);
      int partY = (originY + (!flipY ? parts[(part + 3)] : -parts[(part + 3)]));
      int drawY = partY - ((mirrorY) ? (rotated ? width : height) : 0);
      int anchor = 0;
      int transform = 0;
      // rotated parts use the 90-degree transform set
      if (rotated) {
        // Unrotated parts get 0 to 3 and rotated ones 4 to 7; e.g. a rotated part mirrored only in
        // Y gets 0 + 2 + 4 = 6.
        transform = ((mirrorX) ? 0 : 1) + ((mirrorY) ? 2 : 0);
        transform += 4;
      } else {
        transform = (mirrorX) ? 2 : 0;
        transform += ((mirrorY) ? 1 : 0);
      }
      ChessCanvas.drawResourceRegion(
        graphics,
        resourceIds[imageSlot],
        srcX,
        srcY,
        width,
        height,
        transform,
        drawX,
        drawY,
        anchor);
    }
  }
}
