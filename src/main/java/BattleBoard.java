/*
 * Runs one board of a two-colour piece game on a scrolling tile map. loadLevel reads the map, cell
 * flags and piece types from a level stream, then deals a shuffled row of piece types onto every
 * flagged cell. Turns alternate through passTurn, which flips npcCtrl: onKey feeds the player's
 * cursor and fire keys into the setPhase state machine, while aiTurn plans the computer's move,
 * completes opening and capture animations, ticks every piece and moves the camera. All of these
 * share pieces, the cursor cell curPoiRow/curPoiCol and the selection selectedRow/selectedCol.
 * paint draws the header, then a wrap-around back buffer that paintBlock fills tile by tile, then
 * the pieces and the hint and menu overlays. loadLevel must run before paint, onKey or aiTurn.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Board cells are addressed as [row][column] in mapIds, pieceFlags and pieces alike. A cell's map
 * pixel position is column × tileW by row × tileH, and cameraX/cameraY is subtracted from it to
 * reach the screen.
 */
public final class BattleBoard implements ResourceConfig
{
    /**
     * -1 until the first piece is opened; setPhase then stores 1 if that piece is black and 0
     * otherwise. isComputerPiece treats red as the computer's colour only when this is 1, so while
     * it is -1 black counts as the computer's.
     */
    private int playerColor = -1;
    private static final int[] CURSOR_FRAMES = {48, 49};
    public Sprite cursor;
    /**
     * Cursor cell; in phases 1 and 3 it is also the target cell. currentPiece reads pieces at it,
     * so it must stay inside the map.
     */
    private int curPoiRow;
    private int curPoiCol;
    /**
     * Cell the hover label was last shown for, or the cell the cursor last left; -1 marks none, so
     * any cursor cell then counts as different.
     */
    private int lastRow;
    private int lastCol;
    /**
     * -1 means no piece is selected. selectedPiece tests only selectedRow, so every assignment in
     * this class sets or clears both together.
     */
    private int selectedCol = -1;
    private int selectedRow = -1;
    /**
     * 0 while playing, 1 after checkWinLoss decides a player win, 2 after a loss; isLost checks
     * for 2.
     */
    public int gameState;
    /**
     * Counts up while the cursor rests away from the last labelled cell, then down while the label
     * shows; see updateHoverLabel.
     */
    private int hoverTicks;
    private boolean showLabel = false;
    /**
     * -1 when no side is announced. setPhase sets 1 or 2 when the player's colour is decided and
     * sometimes 3 or 4 on a capture; resetOnFireKey puts it back to -1.
     */
    public int turnSide;
    public String topText = null;
    public String bottomText = null;
    /**
     * True while the computer has the move. onKey ignores board keys and aiTurn plans only while
     * it is set; apart from the resets in loadLevel and restartLevel, only passTurn changes it.
     */
    private boolean npcCtrl;
    private ChessCanvas canvas;
    private String leftName;
    private String rightName;
    private Image background;
    private Sprite leftAvatar;
    private Sprite rightAvatar;
    private Sprite btnActOrMenu;
    /**
     * 0 the cursor roams, 1 a piece is picked up and the cursor chooses its target, 2 a closed
     * piece is opening, 3 a move or capture is resolving. Only setPhase and the two level setups
     * change it.
     */
    private int phase;
    private int scrollDamp;
    public boolean lineCtrl;
    /**
     * Top-left of the visible map area in map pixels. scroll and updateScroll move it, and paint
     * derives the visible tile range and the buffer offsets from it.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Inclusive tile range already drawn into the back buffer; paint compares it with the current
     * visible range and draws only the difference.
     */
    private int paintedColMin;
    private int paintedColMax;
    private int paintedRowMin;
    private int paintedRowMax;
    /**
     * Tiles per row in the tile sheet, used to turn a tile index into a source x and y.
     */
    private int tileColNum;
    private Image tileImage;
    private Image backImage;
    private Graphics backGraphics;
    /**
     * Visible map area in pixels: a whole number of tiles that covers the screen below offY with
     * one tile to spare.
     */
    private int innerScrW;
    private int innerScrH;
    /**
     * Back buffer size in tiles and pixels, one tile more than the inner screen in each direction,
     * so a tile that scrolls in can take the slot of one that scrolled out.
     */
    private int bufColNum;
    private int bufRowNum;
    public int bufPixelW;
    public int bufPixelH;
    /**
     * Map cells. paintBlock reads the low byte as the tile index and bits 12 and up as the
     * transform, and draws -1 as a black cell; isWalkableTile accepts only the values 0, 1 and 2.
     */
    private short[][] mapIds;
    /**
     * Map size in cells. pieces has the same size, and the bound checks rowOver and colOver
     * compare against these counts.
     */
    private int scrColNum;
    private int scrRowNum;
    private int tileW = 25;
    private int tileH = 25;
    public int flagColNum;
    public int flagRowNum;
    public int playerPoiCol;
    public int playerPoiRow;
    /**
     * Piece on each cell, or null. Steps and captures move the reference to the target cell and
     * set the origin to null.
     */
    private Piece[][] pieces;
    /**
     * -1 marks a cell that gets no piece when pieces are dealt.
     */
    public byte[][] pieceFlags;
    /**
     * Only row 0 is used here: it holds the piece types dealt to flagged cells and is reshuffled
     * on every restart.
     */
    public byte[][] pieceSets;
    /**
     * Map-pixel point the camera should centre on; updateScroll refreshes it from centTarget on
     * each call.
     */
    private int scrollTargetX;
    private int scrollTargetY;
    private int scrollSpeedX;
    private int scrollSpeedY;
    /**
     * Distance from the camera's top-left to the screen point that should sit over the target; see
     * computeViewport.
     */
    private int centerOffX;
    private int centerOffY;
    private Sprite centTarget;
    /**
     * Extra scroll speed that grows by 2 per update while the camera is more than 20 pixels from
     * its stopping point, and drops to 0 when it arrives.
     */
    private int curSpeedX;
    private int curSpeedY;
    /**
     * Scroll limits in map pixels set by setScrollBounds; updateScroll keeps cameraX between
     * boundLeft and boundRight − viewW, and cameraY likewise between the vertical limits.
     */
    private int boundLeft;
    private int boundRight;
    private int boundTop;
    private int boundBottom;
    private boolean scrollNotify;
    /**
     * Screen position of the map area's top-left; offY starts at 56, below the header that paint
     * draws.
     */
    public int offX;
    public int offY = 56;
    /**
     * Visible size used for the scroll limits: the full width, and the screen height below offY.
     */
    private int viewW;
    private int viewH;
    public boolean menuOpen;
    public int menuLine;
    /**
     * 0 lets aiTurn plan a move; -1 blocks planning until passTurn gives the computer the turn
     * again and the caller resets it to 0.
     */
    private int npcState;
    /**
     * Calls to checkWinLoss while the computer holds the turn with no hint or menu showing;
     * passTurn resets it.
     */
    private int idleTicks;

    static
    {
        int[] iArr = new int[8];
        iArr[1] = 1;
        iArr[2] = 3;
        iArr[3] = 2;
        iArr[4] = 7;
        iArr[5] = 5;
        iArr[6] = 6;
        iArr[7] = 4;
    }

    /**
     * Only tile values 0, 1 and 2 can be stepped on; isJumpPath also uses this test to count other
     * tiles as screens.
     */
    private static boolean isWalkableTile(int i)
    {
        if (i != 0 && i != 1 && i != 2)
        {
            return false;
        }
        return true;
    }

    /**
     * Pauses the script until resetOnFireKey resumes it. While topText is set, onKey ignores
     * all other input and the computer does not plan.
     */
    public final void setLabels(String s, String s1)
    {
        this.canvas.script.enterWait();
        this.bottomText = s;
        this.topText = s1;
        return;
    }

    /**
     * The hint band is centred on y 160, drawn 4 pixels above the text line and fontHeight + 8
     * tall. The bitmap caption sits just above it.
     */
    private void drawHint(Graphics ctx)
    {
        if (this.topText != null)
        {
            Image img = ChessCanvas.getImage(22);
            String charset = this.canvas.texts[27];
            // Example: with fontHeight 16, y is 152, so the band covers y 148 to 171, centred on
            // 160.
            int y = 160 - (ChessCanvas.fontHeight >> 1);
            ChessCanvas.drawPanel(ctx, 0, y - 4, 240, ChessCanvas.fontHeight + 8, null, ResourceConfig.colorsMain, true, -1, -1, 0);
            ChessCanvas.drawBitmapText(ctx, img, this.bottomText, charset, 4, y - img.getHeight() - 4, 0);
            ctx.setColor(0);
            ctx.drawString(this.topText, 4, y, 0);
        }
    }

    /**
     * Fire (bit 16) dismisses the hint. It resumes the script paused in setLabels and clears
     * turnSide along with both texts.
     */
    private void resetOnFireKey(int keys)
    {
        if ((keys & 16) != 0)
        {
            this.canvas.script.resumeFromWait();
            this.topText = null;
            this.bottomText = null;
            this.turnSide = -1;
        }
    }

    /**
     * Example: the cursor reaches a new cell, the counter runs from 0 to 16, and the label appears
     * on the 17th call, when lastRow/lastCol take the cursor cell and the counter is set to 15. It
     * then counts down, and the label hides on the 16th call after that. Since lastRow/lastCol now
     * match the cursor, the label does not return until the cursor moves or resetHoverLabel runs.
     */
    private void updateHoverLabel()
    {
        if (!this.showLabel)
        {
            if (this.lastRow != this.curPoiRow || this.lastCol != this.curPoiCol)
            {
                if (this.hoverTicks++ > 15)
                {
                    this.showLabel = true;
                    this.lastRow = this.curPoiRow;
                    this.lastCol = this.curPoiCol;
                    this.hoverTicks = 15;
                }
            }
        }
        else if (this.hoverTicks-- <= 0)
        {
            this.hoverTicks = 0;
            this.showLabel = false;
        }
    }

    /**
     * Any key at all, even one that does not move the cursor, restarts the hover delay.
     */
    private void resetIfKey(int keys)
    {
        if (keys != 0)
        {
            this.resetHoverLabel();
        }
    }

    /**
     * Setting lastRow/lastCol to -1 makes the current cell count as new, so the label can return
     * after the full delay.
     */
    private void resetHoverLabel()
    {
        this.showLabel = false;
        this.hoverTicks = 0;
        this.lastCol = -1;
        this.lastRow = -1;
        return;
    }

    /**
     * Completed steps, captures and openings all end here; the caller sets npcState to 0 when the
     * computer gets the turn, so aiTurn plans again.
     */
    private void passTurn()
    {
        this.npcCtrl = !this.npcCtrl;
        this.idleTicks = 0;
        return;
    }

    /**
     * Only the cursor sprite exists after construction; loadLevel creates everything else.
     */
    public BattleBoard(ChessCanvas canvas)
    {
        this.canvas = canvas;
        this.cursor = new Sprite();
        this.cursor.load(CURSOR_FRAMES);
    }

    /**
     * Reads the level stream in this order: one skipped byte; row and column counts (unsigned
     * 16-bit); tile width and height (unsigned 8-bit); rows×columns signed 16-bit map entries;
     * object and position counts; player column and row; flagRowNum×flagColNum flag bytes; the two
     * dimensions of pieceSets; two skipped bytes; then the pieceSets bytes.
     */
    public final void loadLevel(String tileFile, String mapFile, String backgroundFile, int leftActor, int rightActor, String leftName, String rightName)
    {
        try
        {
            DataInputStream in = ChessCanvas.openStream(mapFile);
            in.readUnsignedByte();
            this.scrRowNum = in.readUnsignedShort();
            this.scrColNum = in.readUnsignedShort();
            this.tileW = in.readUnsignedByte();
            this.tileH = in.readUnsignedByte();
            this.mapIds = new short[this.scrRowNum][this.scrColNum];
            int num;
            int i;
            int i0 = 0;
            while (i0 < this.scrRowNum)
            {
                num = 0;
                while (num < this.scrColNum)
                {
                    // readShort is signed, so an entry of -1 reaches paintBlock as the black-cell
                    // marker.
                    this.mapIds[i0][num] = in.readShort();
                    num++;
                }
                i0++;
            }
            // pieceFlags is later indexed by map row and column, so flagRowNum and flagColNum must
            // be at least the row and column counts.
            this.flagRowNum = in.readUnsignedShort();
            this.flagColNum = in.readUnsignedShort();
            this.playerPoiCol = in.readUnsignedByte();
            this.playerPoiRow = in.readUnsignedByte();
            this.pieceFlags = new byte[this.flagRowNum][this.flagColNum];
            num = 0;
            while (num < this.flagRowNum)
            {
                i = 0;
                while (i < this.flagColNum)
                {
                    this.pieceFlags[num][i] = in.readByte();
                    i++;
                }
                num++;
            }
            int stage = in.readUnsignedShort();
            int stageId = in.readUnsignedShort();
            in.readUnsignedByte();
            in.readUnsignedByte();
            this.pieceSets = new byte[stage][stageId];
            i = 0;
            while (i < this.pieceSets.length)
            {
                num = 0;
                while (num < this.pieceSets[i].length)
                {
                    this.pieceSets[i][num] = in.readByte();
                    num++;
                }
                i++;
            }
            ChessCanvas.closeStream(in);
            // Every cell whose flag is not -1 takes the next byte of pieceSets[0], so that row needs
            // at least as many entries as there are flagged cells.
            shuffle(this.pieceSets[0]);
            this.pieces = new Piece[this.scrRowNum][this.scrColNum];
            // each flagged cell takes the next piece of the shuffled set
            int next = 0;
            i = 0;
            while (i < this.scrRowNum)
            {
                num = 0;
                while (num < this.scrColNum)
                {
                    if (this.pieceFlags[i][num] != -1)
                    {
                        this.pieces[i][num] = new Piece(this.pieceSets[0][next]);
                        next++;
                    }
                    num++;
                }
                i++;
            }
        }
        catch (IOException ex)
        {
            // A read failure is only logged with this tag; the rest of the setup below still runs.
            ChessCanvas.logError(ex, "l M");
        }
        // The background is looked up as an already loaded resource, and paint draws it at 0, 0.
        this.background = (Image) ChessCanvas.findResource(backgroundFile);
        // 81 is the same id that paint passes to getImage for the colour markers beside the
        // avatars.
        ChessCanvas.loadResource(81);
        // Three sprites are created through ActorList: the two avatars in the top corners, and the
        // button at x 120 on the map's top edge; paint draws all three every frame.
        ActorList active = new ActorList(this.canvas);
        active.addActor(leftActor, "0");
        this.leftAvatar = active.getLastActor();
        this.leftAvatar.x = 4;
        this.leftAvatar.posY = 4;
        active.addActor(rightActor, "1");
        this.rightAvatar = active.getLastActor();
        this.rightAvatar.x = 208;
        this.rightAvatar.posY = 4;
        active.addActor(101, "2");
        this.btnActOrMenu = active.getLastActor();
        this.btnActOrMenu.x = 120;
        this.btnActOrMenu.posY = this.offY;
        // Must run before the buffer sizes below, which derive from innerScrW and innerScrH.
        this.computeViewport();
        // Example with 25-pixel tiles, offX 0 and offY 56: innerScrW 250 and innerScrH 275 give an
        // 11 × 12 tile buffer of 275 × 300 pixels.
        this.bufColNum = this.innerScrW / this.tileW + 1;
        this.bufRowNum = this.innerScrH / this.tileH + 1;
        this.bufPixelW = this.bufColNum * this.tileW;
        this.bufPixelH = this.bufRowNum * this.tileH;
        this.tileImage = ChessCanvas.loadImage(tileFile);
        // The back buffer is one tile larger than the inner screen in each direction, which equals
        // bufPixelW by bufPixelH. paint relies on that equality when it wraps.
        this.backImage = Image.createImage(this.innerScrW + this.tileW, this.innerScrH + this.tileH);
        this.backGraphics = this.backImage.getGraphics();
        // Example: a 100-pixel-wide sheet of 25-pixel tiles holds 4 tiles per row.
        this.tileColNum = this.tileImage.getWidth() / this.tileW;
        // Limits scrolling to the whole map: columns 0 to scrColNum and rows 0 to scrRowNum.
        this.setScrollBounds(0, this.scrColNum, 0, this.scrRowNum);
        // Jumps the camera to the cursor and paints the first visible block into the back buffer,
        // so the buffer and mapIds must already exist here.
        this.focusOn(this.cursor, true);
        // The remaining fields start a fresh game: nothing selected, the player to move, no colour
        // chosen and no overlay showing.
        this.phase = 0;
        this.curPoiCol = 0;
        this.curPoiRow = 0;
        this.selectedCol = -1;
        this.selectedRow = -1;
        this.npcCtrl = false;
        this.playerColor = -1;
        this.lastCol = -1;
        this.lastRow = -1;
        this.gameState = 0;
        this.hoverTicks = 0;
        this.showLabel = false;
        this.leftName = leftName;
        this.rightName = rightName;
        this.turnSide = -1;
        this.topText = null;
        this.bottomText = null;
        this.menuOpen = false;
        this.menuLine = 0;
        return;
    }

    /**
     * Example with 25-pixel tiles and offY 56: 240 / 25 = 9 tiles plus one gives a width of 250,
     * and 264 / 25 = 10 tiles plus one gives a height of 275. Both are whole multiples of the tile
     * size, so the modulo adds 0. centerOffX is then 125 and centerOffY is 137 + 56 = 193.
     */
    private void computeViewport()
    {
        int width = (240 - this.offX) / this.tileW * this.tileW + this.tileW;
        this.innerScrW = width + width % this.tileW;
        int height = (320 - this.offY) / this.tileH * this.tileH + this.tileH;
        this.innerScrH = height + height % this.tileH;
        this.centerOffX = (this.innerScrW >> 1) + this.offX;
        this.centerOffY = (this.innerScrH >> 1) + this.offY;
        this.viewW = 240;
        this.viewH = 320 - this.offY;
        return;
    }

    /**
     * Deals the shuffled piece types onto the same flagged cells without rereading the level, then
     * resets the camera, cursor and game state as loadLevel does. It needs mapIds, pieceFlags and
     * the sprites from a completed loadLevel.
     */
    public final void restartLevel()
    {
        shuffle(this.pieceSets[0]);
        this.pieces = new Piece[this.scrRowNum][this.scrColNum];
        int next = 0;
        int num = 0;
        int i = 0;
        while (i < this.scrRowNum)
        {
            num = 0;
            while (num < this.scrColNum)
            {
                if (this.pieceFlags[i][num] != -1)
                {
                    this.pieces[i][num] = new Piece(this.pieceSets[0][next]);
                    next++;
                }
                num++;
            }
            i++;
        }
        this.computeViewport();
        this.bufColNum = this.innerScrW / this.tileW + 1;
        this.bufRowNum = this.innerScrH / this.tileH + 1;
        this.bufPixelW = this.bufColNum * this.tileW;
        this.bufPixelH = this.bufRowNum * this.tileH;
        // The cursor sprite returns to the map origin, so the immediate focus below lands on cell
        // 0, 0.
        this.cursor.posY = 0;
        this.cursor.x = 0;
        this.setScrollBounds(0, this.scrColNum, 0, this.scrRowNum);
        this.focusOn(this.cursor, true);
        this.phase = 0;
        this.curPoiCol = 0;
        this.curPoiRow = 0;
        this.selectedCol = -1;
        this.selectedRow = -1;
        this.npcCtrl = false;
        this.playerColor = -1;
        this.lastCol = -1;
        this.lastRow = -1;
        this.gameState = 0;
        this.hoverTicks = 0;
        this.showLabel = false;
        this.turnSide = -1;
        this.topText = null;
        this.bottomText = null;
        this.menuOpen = false;
        this.menuLine = 0;
        return;
    }

    /**
     * Drops the map, the buffers, the images and the sprites, then asks for garbage collection.
     * paint, restartLevel and focusOn read fields it clears, so it is called only on the way out
     * of the screen.
     */
    private void release()
    {
        this.mapIds = null;
        this.backImage = null;
        this.tileImage = null;
        this.cursor = null;
        this.background = null;
        this.leftAvatar = null;
        this.rightAvatar = null;
        this.btnActOrMenu = null;
        System.gc();
        return;
    }

    /**
     * The arguments are the first and last column, then the first and last row, in cells; -1
     * selects the map edge. Example: 20 columns of 25 pixels give boundRight 500, so updateScroll
     * stops the camera at 500 − 240 = 260.
     */
    private void setScrollBounds(int r, int r2, int c, int c2)
    {
        System.out.println("c " + r + " c2 " + r2 + " r " + c + " r2 " + c2);
        this.boundLeft = (r == -1 ? 0 : r * this.tileW);
        this.boundRight = (r2 == -1 ? this.scrColNum * this.tileW : r2 * this.tileW);
        this.boundTop = (c == -1 ? 0 : c * this.tileH);
        this.boundBottom = (c2 == -1 ? this.scrRowNum * this.tileH : c2 * this.tileH);
        return;
    }

    /**
     * With immediate true the camera jumps and the buffer is repainted; with false only a scroll target
     * is stored. Either way centTarget stays set, so updateScroll follows the sprite every tick.
     */
    private void focusOn(Sprite sp, boolean immediate)
    {
        this.centTarget = sp;
        this.scroll(this.centTarget.x, this.centTarget.posY, this.centTarget.speedX, this.centTarget.gravity, immediate);
        this.centTarget = sp;
        return;
    }

    /**
     * In immediate mode the camera is placed so that (x, y) lands on the centre point, clamped at
     * 0 only, and the whole visible tile range is repainted into the back buffer. Example: cursor
     * x 0 and centerOffX 125 give cameraX −125, clamped to 0, and columns 0 to 250 / 25 = 10.
     * Otherwise only a target and speed are stored for updateScroll.
     */
    private void scroll(int x, int y, int dx, int dy, boolean immediate)
    {
        if (immediate)
        {
            this.cameraX = x - this.centerOffX;
            this.cameraY = y - this.centerOffY;
            if (this.cameraX < 0)
            {
                this.cameraX = 0;
            }
            if (this.cameraY < 0)
            {
                this.cameraY = 0;
            }
            this.paintedColMin = this.cameraX / this.tileW;
            this.paintedColMax = (this.cameraX + this.innerScrW) / this.tileW;
            this.paintedRowMin = this.cameraY / this.tileH;
            this.paintedRowMax = (this.cameraY + this.innerScrH) / this.tileH;
            // The map check lets this run before mapIds exists, or after release has cleared it.
            if (this.mapIds != null)
            {
                this.paintBlock(this.paintedColMin, this.paintedRowMin, this.paintedColMax, this.paintedRowMax);
            }
        }
        else
        {
            this.scrollTargetX = x;
            this.scrollTargetY = y;
            this.scrollSpeedX = dx;
            this.scrollSpeedY = dy;
        }
        return;
    }

    /**
     * On each call the camera steps toward the target minus the centre offset by the sprite's
     * speed plus curSpeedX, snaps exactly onto it once within one step, and is then clamped to the
     * scroll bounds. Example: target x 300, centerOffX 125, speed 1 and no extra speed give a goal
     * of 175 and a threshold of 174, so a camera at 174 snaps to 175.
     */
    private void updateScroll()
    {
        if (this.centTarget != null)
        {
            this.scrollTargetX = this.centTarget.x;
            this.scrollTargetY = this.centTarget.posY;
            this.scrollSpeedX = Math.abs(this.centTarget.speedX);
            this.scrollSpeedY = Math.abs(this.centTarget.velocityY);
            // With zero sprite speed and a target away from the camera, the step below would add
            // nothing, so the speed is raised to 1.
            if (this.cameraX != this.scrollTargetX && this.scrollSpeedX == 0)
            {
                this.scrollSpeedX = 1;
            }
            if (this.cameraY != this.scrollTargetY && this.scrollSpeedY == 0)
            {
                this.scrollSpeedY = 1;
            }
        }
        if (!this.lineCtrl)
        {
            this.scrollDamp -= 10;
        }
        boolean flag = false;
        boolean flag0 = false;
        int xTarget = this.scrollTargetX - this.centerOffX;
        int xTminSpeed = xTarget - this.scrollSpeedX - this.curSpeedX;
        if (this.cameraX < xTminSpeed)
        {
            this.cameraX += this.scrollSpeedX + this.curSpeedX;
            // curSpeedX only grows here and is reset only in the snap branch, so a far target is
            // reached faster and faster.
            if (distance(this.cameraX, xTminSpeed) > 20)
            {
                this.curSpeedX += 2;
            }
        }
        else
        {
            if (this.cameraX > xTarget)
            {
                this.cameraX -= this.scrollSpeedX + this.curSpeedX;
                if (distance(this.cameraX, xTminSpeed) > 20)
                {
                    this.curSpeedX += 2;
                }
            }
            else
            {
                this.curSpeedX = 0;
                this.scrollSpeedX = 0;
                this.cameraX = this.scrollTargetX - this.centerOffX;
                flag0 = true;
            }
        }
        int yTarget = this.scrollTargetY - this.centerOffY;
        int prev = yTarget - this.scrollSpeedY - this.curSpeedY;
        if (this.cameraY < prev)
        {
            this.cameraY += this.scrollSpeedY + this.curSpeedY;
            if (distance(this.cameraY, prev) > 20)
            {
                this.curSpeedY += 2;
            }
        }
        else
        {
            if (this.cameraY > this.scrollTargetY - this.centerOffY)
            {
                this.cameraY -= this.scrollSpeedY + this.curSpeedY;
                if (distance(this.cameraY, prev) > 20)
                {
                    this.curSpeedY += 2;
                }
            }
            else
            {
                this.curSpeedY = 0;
                this.scrollSpeedY = 0;
                this.cameraY = this.scrollTargetY - this.centerOffY;
                flag0 = true;
            }
        }
        // The bounds win over the target, so near the map edges the followed sprite is shown off
        // centre.
        if (this.cameraX <= this.boundLeft)
        {
            this.cameraX = this.boundLeft;
            flag = true;
        }
        else
        {
            if (this.cameraX >= this.boundRight - this.viewW)
            {
                this.cameraX = this.boundRight - this.viewW;
                flag = true;
            }
        }
        if (this.cameraY <= this.boundTop)
        {
            this.cameraY = this.boundTop;
            flag0 = true;
        }
        else
        {
            if (this.cameraY >= this.boundBottom - this.viewH)
            {
                this.cameraY = this.boundBottom - this.viewH;
                flag0 = true;
            }
        }
        // The script is resumed once: both flags must be set and scrollNotify must be on,
        // after which scrollNotify is cleared.
        if (flag && flag0 && this.scrollNotify)
        {
            this.canvas.script.resumeFromWait();
            this.scrollNotify = !this.scrollNotify;
        }
        return;
    }

    private static int distance(int y0, int y1)
    {
        return Math.abs(y0 - y1);
    }

    /**
     * A win, gameState 1, also returns false.
     */
    public final boolean isLost()
    {
        if (this.gameState == 2)
        {
            return true;
        }
        return false;
    }

    /**
     * The menu sheet stacks six frames: the five entries and, as frame 5, the switched-off sound
     * entry. Example: a 120-pixel-tall sheet gives 20-pixel frames and a 26-pixel step, and a
     * panel 150 high and the sheet width plus 20 wide.
     */
    private void drawMenu(Graphics ctx)
    {
        if (this.menuOpen)
        {
            Image menu = ChessCanvas.getImage(82);
            int singleH = menu.getHeight() / 6;
            int stepDistance = singleH + 6;
            int panW = menu.getWidth() + singleH;
            int panH = stepDistance * 5 + singleH;
            // anchorOffset returns an x offset in the high 16 bits and a y offset in the low 16.
            // Each is read back as a signed short and used to centre the panel on (120, 160).
            int panXY = ChessCanvas.anchorOffset(3, panW, panH);
            int panX = 120 - (short) (panXY >> 16);
            int panY = 160 - (short) (panXY & 0xffff);
            ChessCanvas.drawPanel(ctx, panX, panY, panW, panH, null, ResourceConfig.colorsAlt, true, 0, 0, 0);
            int itemXY = ChessCanvas.anchorOffset(3, menu.getWidth(), panH - singleH);
            panX = 120 - (short) (itemXY >> 16);
            panY = 160 - (short) (itemXY & 0xffff);
            for (int i = 0; i < 5; i++)
            {
                int frame = i;
                // frame 5 shows the sound entry switched off
                if (!ChessCanvas.soundOn && i == 2)
                {
                    frame = 5;
                }
                ChessCanvas.drawFrame(ctx, frame, menu, panX, panY + i * stepDistance, 0, 0, menu.getWidth(), singleH);
                // A second panel, drawn 4 pixels outside the entry at menuLine, marks the current
                // choice.
                if (i == this.menuLine)
                {
                    ChessCanvas.drawPanel(ctx, panX - 4, panY + i * stepDistance - 4, panW - 4, singleH + 8, null, ResourceConfig.colorsAlt, false, 0, 0, 0);
                }
            }
            ChessCanvas.drawSoftKeys(ctx, 9, ChessCanvas.getImage(1), 240, 320);
        }
        // While ChessCanvas.quitConfirm is set, the quit confirmation covers the whole screen.
        // Subtraction binds tighter than >>, so the prompt's x is (240 − width) / 2. Anchors 36
        // and 40 are bottom-left and bottom-right, which puts the two soft-key labels in the lower
        // corners.
        if (ChessCanvas.quitConfirm)
        {
            ctx.setColor(0);
            ctx.fillRect(0, 0, 240, 320);
            ctx.setColor(16777215);
            ctx.drawString("返回主菜单?", 240 - ChessCanvas.font.stringWidth("返回主菜单?") >> 1, 160, 36);
            ctx.drawString("确认", 0, 320, 36);
            ctx.drawString("返回", 240, 320, 40);
        }
        return;
    }

    /**
     * Up (4) and down (8) move menuLine within 0 to 4 and are ignored while the quit prompt shows.
     * Fire (16) or the menu key (32) runs the chosen entry or confirms quitting; key 64 cancels
     * the prompt or closes the menu.
     */
    private void handleMenuKey(int keys)
    {
        if ((keys & 4) != 0 && !ChessCanvas.quitConfirm)
        {
            if (this.menuLine > 0)
            {
                --this.menuLine;
            }
        }
        else
        {
            if ((keys & 8) != 0 && !ChessCanvas.quitConfirm)
            {
                if (this.menuLine < 4)
                {
                    ++this.menuLine;
                }
            }
            else if ((keys & 32) != 0 || (keys & 16) != 0)
            {
                if (ChessCanvas.quitConfirm)
                {
                    // release and releaseAllResources run before setScreen, and the confirmation
                    // flag is cleared only after it.
                    this.release();
                    ChessCanvas.releaseAllResources();
                    this.canvas.setScreen(4, false);
                    ChessCanvas.quitConfirm = false;
                }
                else
                {
                    switch (this.menuLine)
                    {
                        case 0:
                            // restartLevel also closes the menu and resets menuLine.
                            this.restartLevel();
                            break;
                        case 1:
                            // menuOpen is true here, so this closes the menu.
                            this.menuOpen = !this.menuOpen;
                            this.canvas.resumeMusic();
                            break;
                        case 2:
                            ChessCanvas.soundOn = !ChessCanvas.soundOn;
                            this.canvas.applySoundSetting();
                            break;
                        case 3:
                            // The help screen is given screen 3 to return to when it is left.
                            ChessCanvas.helpReturnScreen = 3;
                            this.canvas.setScreen(7, true);
                            break;
                        case 4:
                            // Only the prompt flag is set; drawMenu then covers the screen with
                            // the prompt, and the next fire or menu key confirms.
                            ChessCanvas.quitConfirm = true;
                            break;
                    }
                }
            }
            else if ((keys & 64) != 0)
            {
                if (ChessCanvas.quitConfirm)
                {
                    ChessCanvas.quitConfirm = false;
                }
                else
                {
                    this.menuOpen = !this.menuOpen;
                }
            }
        }
        return;
    }

    /**
     * Draws in this order: background, avatars with their frames, the button and its caption
     * image, the names, the colour markers, the visible map from the back buffer, the cursor, the
     * pieces, the hover label, and finally the hint and menu overlays on top.
     */
    public final void paint(Graphics g)
    {
        ChessCanvas.drawImage(g, this.background, 0, 0, 0, 0);
        this.leftAvatar.paint(g, 0, 0, false);
        ChessCanvas.drawPanel(g, this.leftAvatar.x - 4, this.leftAvatar.posY - 4, 36, 38, null, ResourceConfig.colorsMain, false, -1, -1, 0);
        this.rightAvatar.paint(g, 0, 0, false);
        ChessCanvas.drawPanel(g, this.rightAvatar.x - 4, this.rightAvatar.posY - 4, 36, 38, null, ResourceConfig.colorsMain, false, -1, -1, 0);
        this.btnActOrMenu.paint(g, 0, 0, false);
        // Image 54 is centred on the button's x, with its bottom edge 15 pixels above the button.
        ChessCanvas.drawImage(g, ChessCanvas.getImage(54), this.btnActOrMenu.x - (ChessCanvas.getImage(54).getWidth() / 2), this.btnActOrMenu.posY - ChessCanvas.getImage(54).getHeight() - 15, 0, 0);
        Image fontImage = ChessCanvas.getImage(22);
        String charset = this.canvas.texts[27];
        ChessCanvas.drawBitmapText(g, fontImage, this.leftName, charset, 0, this.leftAvatar.posY + 30 + 5, 0);
        ChessCanvas.drawBitmapText(g, fontImage, this.rightName, charset, 240, this.rightAvatar.posY + 30 + 5, 24);
        // The markers appear only once the player's colour is known; the two cases swap which
        // frame of image 81 goes beside which avatar.
        if (this.playerColor == 0)
        {
            Image img = ChessCanvas.getImage(81);
            ChessCanvas.drawFrame(g, 1, img, this.leftAvatar.x + 28 + 8 + 4, this.leftAvatar.posY, 0, 0, img.getWidth() >> 1, img.getHeight());
            ChessCanvas.drawFrame(g, 0, img, this.rightAvatar.x - 28 - 4, this.rightAvatar.posY, 2, 0, img.getWidth() >> 1, img.getHeight());
        }
        else if (this.playerColor == 1)
        {
            Image img = ChessCanvas.getImage(81);
            ChessCanvas.drawFrame(g, 0, img, this.leftAvatar.x + 28 + 8, this.leftAvatar.posY, 0, 0, img.getWidth() >> 1, img.getHeight());
            ChessCanvas.drawFrame(g, 1, img, this.rightAvatar.x - 28 - 4, this.rightAvatar.posY, 2, 0, img.getWidth() >> 1, img.getHeight());
        }
        // Visible tile range for the current camera, inclusive at both ends.
        int scrCol0 = this.cameraX / this.tileW;
        int scrRow0 = this.cameraY / this.tileH;
        int scrCol1 = (this.cameraX + this.innerScrW) / this.tileW;
        int scrRow1 = (this.cameraY + this.innerScrH) / this.tileH;
        // Only newly exposed tiles are painted. Example with an 11-column buffer: the camera moves
        // from 0 to 30, so columns 1 to 11 are visible, and column 11 is painted into slot 11 % 11
        // = 0, replacing column 0, which has just scrolled out.
        if (scrCol0 != this.paintedColMin || scrCol1 != this.paintedColMax)
        {
            if (scrCol1 > this.paintedColMax)
            {
                this.paintBlock(this.paintedColMax + 1, scrRow0, scrCol1, scrRow1);
            }
            else
            {
                if (scrCol0 < this.paintedColMin)
                {
                    this.paintBlock(scrCol0, scrRow0, this.paintedColMin - 1, scrRow1);
                }
            }
            this.paintedColMin = scrCol0;
            this.paintedColMax = scrCol1;
        }
        // Rows are handled the same way, over the new column range.
        if (scrRow0 != this.paintedRowMin || scrRow1 != this.paintedRowMax)
        {
            if (scrRow1 > this.paintedRowMax)
            {
                this.paintBlock(scrCol0, this.paintedRowMax + 1, scrCol1, scrRow1);
            }
            else
            {
                if (scrRow0 < this.paintedRowMin)
                {
                    this.paintBlock(scrCol0, scrRow0, scrCol1, this.paintedRowMin - 1);
                }
            }
            this.paintedRowMin = scrRow0;
            this.paintedRowMax = scrRow1;
        }
        // the back buffer wraps around, so the visible area may come in up to four pieces
        int clipX0 = this.cameraX % this.bufPixelW;
        int clipY0 = this.cameraY % this.bufPixelH;
        int clipX1 = (this.cameraX + this.innerScrW) % this.bufPixelW;
        int clipY1 = (this.cameraY + this.innerScrH) % this.bufPixelH;
        // Example with a 275-pixel buffer and a 250-pixel inner width: cameraX 100 gives clipX0
        // 100 and clipX1 75. The strip is then drawn as 175 pixels taken from x 100, followed by
        // 75 pixels taken from x 0 and placed at screen x 175.
        boolean drawRight = clipX0 < clipX1;
        // Each flag is true when its span does not wrap past the buffer edge; the branches below
        // draw one, two or four pieces to match.
        boolean drawBottom = clipY0 < clipY1;
        if (drawRight && drawBottom)
        {
            this.drawBuffer(g, clipX0, clipY0, this.innerScrW, this.innerScrH, 0, 0);
        }
        else if (drawBottom)
        {
            // The horizontal span wraps: the part from clipX0 to the buffer's right edge goes
            // first, and the part from x 0 follows it on screen.
            int leftClipWidth = this.bufPixelW - clipX0;
            this.drawBuffer(g, clipX0, clipY0, leftClipWidth, this.innerScrH, 0, 0);
            this.drawBuffer(g, 0, clipY0, clipX1, this.innerScrH, leftClipWidth, 0);
        }
        else if (drawRight)
        {
            // The same split, done vertically: the part from clipY0 to the buffer's bottom goes on
            // top, and the part from y 0 goes below it.
            int topClipHeight = this.bufPixelH - clipY0;
            this.drawBuffer(g, clipX0, clipY0, this.innerScrW, topClipHeight, 0, 0);
            this.drawBuffer(g, clipX0, 0, this.innerScrW, clipY1, 0, topClipHeight);
        }
        else
        {
            // Both spans wrap, so the buffer's four corners are placed on screen in swapped order.
            int leftClipWidth = this.bufPixelW - clipX0;
            int topClipHeight = this.bufPixelH - clipY0;
            this.drawBuffer(g, clipX0, clipY0, leftClipWidth, topClipHeight, 0, 0);
            this.drawBuffer(g, 0, clipY0, clipX1, topClipHeight, leftClipWidth, 0);
            this.drawBuffer(g, clipX0, 0, leftClipWidth, clipY1, 0, topClipHeight);
            this.drawBuffer(g, 0, 0, clipX1, clipY1, leftClipWidth, topClipHeight);
        }
        // drawBuffer leaves the clip set to its last piece, so the clip is widened before the
        // cursor, the pieces and the text are drawn.
        g.setClip(0, 0, 240, 340);
        // The cursor's pixel position is recomputed from its cell every frame, so moveCursor only
        // needs to change the cell.
        this.cursor.x = this.curPoiCol * this.tileW;
        this.cursor.posY = this.curPoiRow * this.tileH + this.offY;
        this.cursor.paint(g, this.cameraX, this.cameraY, false);
        for (int row = 0; row < this.pieces.length; row++)
        {
            for (int col = 0; col < this.pieces[row].length; col++)
            {
                if (this.pieces[row][col] != null)
                {
                    // Piece positions are likewise set from their cell every frame. Example with
                    // 25-pixel tiles and offY 56: row 1, column 2 gives x 63 and posY 103.
                    this.pieces[row][col].x = col * this.tileW + 13;
                    this.pieces[row][col].posY = row * this.tileH + 22 + this.offY;
                    // The piece's 20 × 30 box is tested against the visible area, widened by 20
                    // pixels on the right and shifted down by offY plus 50 at the top and by offY
                    // plus 20 at the bottom. Pieces inside get a grey shadow and are painted with
                    // false; the rest are painted with true and no shadow.
                    if (overlaps(
                                this.pieces[row][col].x,
                                this.pieces[row][col].posY,
                                this.pieces[row][col].x + 20,
                                this.pieces[row][col].posY + 30,
                                this.cameraX,
                                this.cameraY + 50 + this.offY,
                                this.cameraX + this.innerScrW + 20,
                                this.cameraY + 20 + this.offY + this.innerScrH))
                    {
                        g.setColor(150, 150, 150);
                        g.fillRoundRect(this.pieces[row][col].x - 10 - this.cameraX, this.pieces[row][col].posY - 6 - this.cameraY, 20, 6, 5, 5);
                        this.pieces[row][col].paint(g, this.cameraX, this.cameraY, false);
                    }
                    else
                    {
                        this.pieces[row][col].paint(g, this.cameraX, this.cameraY, true);
                    }
                }
            }
        }
        // The label is the piece's character, drawn 15 pixels above it in 0xFFF000 for red pieces
        // and 0x00FFFF for the others; pieces that are not active get no label.
        if (this.showLabel && this.currentPiece() != null && this.currentPiece().isActive())
        {
            if (this.currentPiece().isRed())
            {
                g.setColor(16773120);
            }
            else
            {
                g.setColor(65535);
            }
            g.drawChar(this.currentPiece().getLabel(), this.currentPiece().x - this.cameraX, this.currentPiece().posY - 15 - this.cameraY, 0);
        }
        // The overlays come last so that they cover the board.
        this.drawHint(g);
        this.drawMenu(g);
        return;
    }

    /**
     * Corners a/b and c/d are the top-left and bottom-right corners of two rectangles. The
     * rectangles overlap only when they share at least two pixels on each axis, so touching edges
     * do not count. Example: a running from x 0 to 20 against c starting at 19 fails the first
     * test, since 20 > 19.
     */
    private static boolean overlaps(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy)
    {
        if (cx + 1 > bx - 1)
        {
            return false;
        }
        if (ax + 1 > dx - 1)
        {
            return false;
        }
        if (cy + 1 > by - 1)
        {
            return false;
        }
        if (ay + 1 > dy - 1)
        {
            return false;
        }
        // A rectangle whose two corners coincide has no area and never overlaps.
        if (ax == bx && ay == by)
        {
            return false;
        }
        if (cx == dx && cy == dy)
        {
            return false;
        }
        return true;
    }

    /**
     * Each map cell goes to buffer slot (column mod bufColNum, row mod bufRowNum), so the buffer
     * acts as a ring. Example: with 11 buffer columns and 25-pixel tiles, column 13 lands at x 50,
     * and tile index 5 in a sheet of 4 tiles per row is read from x 25, y 25.
     */
    private void paintBlock(int fromCol, int fromRow, int toCol, int toRow)
    {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(this.backGraphics);
        this.backGraphics.setColor(0);
        int row1 = fromRow;
        // Ranges past the map's last row or column are cut short, so callers can pass the raw
        // visible range.
        while (row1 <= toRow && row1 < this.mapIds.length)
        {
            int col1 = fromCol;
            while (col1 <= toCol && col1 < this.mapIds[0].length)
            {
                short mapId = this.mapIds[row1][col1];
                int col0 = col1 % this.bufColNum * this.tileW;
                int row0 = row1 % this.bufRowNum * this.tileH;
                // low byte is the tile index, bits from 12 up the transform
                int tileIndex = mapId & 255;
                int transform = mapId >> 12 & 255;
                int srcX = tileIndex % this.tileColNum * this.tileW;
                int srcY = tileIndex / this.tileColNum * this.tileH;
                // The fill colour was set to 0 before the loop, so -1 cells come out black.
                if (mapId == -1)
                {
                    this.backGraphics.fillRect(col0, row0, this.tileW, this.tileH);
                }
                else
                {
                    ChessCanvas.drawRegionDirect(directGraphics, this.backGraphics, this.tileImage, srcX, srcY, this.tileW, this.tileH, transform, col0, row0, 0);
                }
                col1++;
            }
            ++row1;
        }
        return;
    }

    /**
     * Places buffer point (clipX, clipY) at screen point (screenX + offX, screenY + offY) by
     * drawing the whole back image offset by that amount and clipping it to clipW × clipH.
     */
    private void drawBuffer(Graphics ctx, int clipX, int clipY, int clipW, int clipH, int screenX, int screenY)
    {
        if (ctx != null)
        {
            int x = screenX + this.offX;
            int y = screenY + this.offY;
            ctx.setColor(0);
            ctx.setClip(x, y, clipW, clipH);
            ctx.drawImage(this.backImage, x - clipX, y - clipY, 0);
        }
        return;
    }

    /**
     * Called from aiTurn on every tick. The first test gives the player a win on the 82nd counted
     * call, when the computer has held the turn that long without moving.
     */
    private boolean checkWinLoss()
    {
        if (this.npcCtrl && this.topText == null && !this.menuOpen && this.idleTicks++ > 80)
        {
            System.out.println("player win a");
            this.gameState = 1;
            return true;
        }
        int closedNum = 0;
        int computerNum = 0;
        int playerNum = 0;
        int emptyNum = 0;
        int row = 0;
        while (row < this.pieces.length)
        {
            int col = 0;
            while (col < this.pieces[row].length)
            {
                Piece pc = this.pieces[row][col];

                if (pc != null)
                {
                    // Closed pieces are counted apart from both sides, since their colour is not
                    // yet in play.
                    if (pc.pieceState == 0)
                    {
                        closedNum++;
                    }
                    else if (this.isComputerPiece(pc))
                    {
                        computerNum++;
                    }
                    else
                    {
                        playerNum++;
                    }
                }
                else
                {
                    // Any null cell counts as empty, including cells that never held a piece.
                    emptyNum++;
                }

                ++col;
            }

            ++row;
        }
        // Decided only when no piece is closed and at least one cell is empty. None of the
        // computer's colour left is a win. Otherwise, no open piece of the player's
        // colour left is a loss.
        if (emptyNum != 0 && closedNum == 0)
        {
            if (computerNum == 0)
            {
                System.out.println("player win");
                this.gameState = 1;
                return true;
            }
            if (playerNum == 0)
            {
                this.gameState = 2;
                System.out.println("player lost");
                return true;
            }
        }
        return false;
    }

    /**
     * Runs one tick: the hover label, the win/loss check, the computer's planning when it holds
     * the move, the completion of opening and capture animations, every piece's tick, and then the
     * camera. Planning tries, in order: a capture by the highest-ranked piece that has one, an
     * escape for a threatened piece, opening a random closed piece, a safe step, and finally the
     * unchecked move in aiFallbackMove.
     */
    public final void aiTurn()
    {
        this.updateHoverLabel();
        this.checkWinLoss();

        // Planning runs only while npcState is 0. Capture and open plans set it to -1 so the turn
        // is not planned twice while animations play. It returns to 0 when a later passTurn
        // gives the turn back to the computer. If no plan is found, npcState stays 0 and planning
        // repeats next tick, while the idle counter in checkWinLoss keeps running.
        if (this.npcCtrl && this.topText == null && !this.menuOpen)
        {
            System.out.println("npc" + this.npcState);

            if (this.npcState == 0)
            {
                System.out.println("ini");
                // The lists are rebuilt from the current board on every planning tick.
                Vector closedPieces = new Vector();
                Vector computerPieces = new Vector();
                new Vector();
                new Vector();
                Vector playerPieces = new Vector();

                // Every piece goes into one of three lists: closed pieces (state 0), open pieces
                // of the computer's colour, and the remaining open pieces. For each computer
                // piece, captureTargets gets what it could capture now and threats gets the
                // adjacent pieces that threaten it where it stands.
                for (int i2 = 0; i2 < this.pieces.length; i2++)
                {
                    for (int col2 = 0; col2 < this.pieces[i2].length; col2++)
                    {
                        Piece pc = this.pieces[i2][col2];

                        if (pc != null)
                        {
                            if (pc.pieceState == 0)
                            {
                                closedPieces.addElement(pc);
                            }
                            else if (this.isComputerPiece(pc))
                            {
                                computerPieces.addElement(pc);
                                // Targets and threats are stored on the piece, so the later
                                // searches read them without rescanning.
                                pc.captureTargets = this.findEatable(pc.type, i2, col2);
                                pc.threats = this.findDangers(pc.type, i2, col2);
                            }
                            else
                            {
                                playerPieces.addElement(pc);
                            }
                        }
                    }
                }

                int closedCount = closedPieces.size();
                int computerCount = computerPieces.size();
                // order starts as 0 to computerCount − 1 and is sorted along with ranks, so
                // order[k] is the index into computerPieces of the piece with the k-th highest
                // rank. Example: ranks 2, 5, 3 give order 1, 2, 0.
                int[] order = new int[computerCount];
                int[] ranks = new int[computerCount];

                for (int i3 = 0; i3 < order.length; i3++)
                {
                    order[i3] = i3;
                    ranks[i3] = ((Piece) computerPieces.elementAt(i3)).getRank();
                }

                // orders the index list by rank, highest first
                sortWithIndex(ranks, order, true);
                int i4 = 0;

                // i4 walks order looking for a capture. Once it passes the last piece, the other
                // plans run inside the first branch, and the loop ends by break or return.
                while (true)
                {
                    if (i4 >= computerCount)
                    {
                        System.out.println("dange");

                        // Escape search: pieces are tried in rank order, highest first.
                        for (int i0 = 0; i0 < computerCount; i0++)
                        {
                            Piece pc = (Piece) computerPieces.elementAt(order[i0]);
                            int acc = this.findPiecePos(pc);
                            int row0 = (short) (acc >> 16);
                            int col0 = (short) (acc & 65535);
                            int nufE = pc.threats.size();

                            // Only pieces with a non-empty threats list reach this search. Each
                            // pass of the loop tests the same squares, so a threatened piece is
                            // decided on its first pass.
                            for (int i1 = 0; i1 < nufE; i1++)
                            {
                                pc.threats.elementAt(i1);
                                // getMoves returns the free moves as bits: 1 up, 2 down, 4 left, 8
                                // right. A neighbouring cell joins bins only if findDangers finds
                                // no adjacent threat there; each entry is {bit, row, column}.
                                int rc = this.getMoves(row0, col0, 1);
                                int up = row0 - 1;
                                int rh = row0 + 1;
                                int lf = col0 - 1;
                                int rr = col0 + 1;
                                Vector bins = new Vector();

                                if ((rc & 1) != 0)
                                {
                                    System.out.println("can move up   " + rc);
                                    if (!rowUnder(up))
                                    {
                                        Vector danger = this.findDangers(pc.type, up, col0);

                                        if (danger.size() == 0)
                                        {
                                            int[] iim = new int[]{1, up, col0};
                                            bins.addElement(iim);
                                            System.out.println("MOVE_UP next is danger");
                                        }
                                    }
                                }

                                if ((rc & 2) != 0)
                                {
                                    System.out.println("can move down " + rc);
                                    if (!this.rowOver(rh))
                                    {
                                        Vector danger = this.findDangers(pc.type, rh, col0);

                                        if (danger.size() == 0)
                                        {
                                            int[] iim = new int[]{2, rh, col0};
                                            bins.addElement(iim);
                                            System.out.println("MOVE_DOWN next is danger");
                                        }
                                    }
                                }

                                if ((rc & 4) != 0)
                                {
                                    System.out.println("can move left " + rc);
                                    if (!colUnder(lf))
                                    {
                                        Vector danger = this.findDangers(pc.type, row0, lf);

                                        if (danger.size() == 0)
                                        {
                                            int[] iim = new int[]{4, row0, lf};
                                            bins.addElement(iim);
                                            System.out.println("MOVE_LEFT next is danger");
                                        }
                                    }
                                }

                                if ((rc & 8) != 0)
                                {
                                    System.out.println("can move right " + rc);
                                    if (!this.colOver(rr))
                                    {
                                        Vector danger = this.findDangers(pc.type, row0, rr);
                                        this.getNeighborTiles(row0, rr, 1);

                                        if (danger.size() == 0)
                                        {
                                            int[] iim = new int[]{8, row0, rr};
                                            bins.addElement(iim);
                                            System.out.println("MOVE_RIGHT next is danger");
                                        }
                                    }
                                }

                                // An escape picks one safe square at random. setPhase(1) leaves
                                // the preset selection alone, and setPhase(3) then finds an empty
                                // walkable neighbour, moves the piece and calls passTurn, so the
                                // whole move completes within this call and npcState can stay 0.
                                if (bins.size() != 0)
                                {
                                    this.selectedRow = row0;
                                    this.selectedCol = col0;
                                    int[] nn = (int[]) bins.elementAt(ChessCanvas.randomInt(0, bins.size() - 1));
                                    this.curPoiRow = nn[1];
                                    this.curPoiCol = nn[2];
                                    this.setPhase(1);
                                    System.out.println("  curPoiRow " + this.curPoiRow + " curPoiCol " + this.curPoiCol);
                                    this.cursor.selectAction(1);
                                    System.out.println("is nextRCSafeb");
                                    this.setPhase(3);
                                    System.out.println("is nextRCSafec");
                                    return;
                                }
                            }
                        }

                        System.out.println("open closedNum " + closedCount);

                        // Opening is tried only when randomInt(0, 100) returns below 40;
                        // otherwise, or when no closed piece is left, the computer steps.
                        if (closedCount > 0 && ChessCanvas.randomInt(0, 100) < 40)
                        {
                            System.out.println("oepn ");
                            // findPiecePos packs the row into the high 16 bits and the column into
                            // the low 16.
                            int temp = this.findPiecePos((Piece) closedPieces.elementAt(ChessCanvas.randomInt(0, closedCount - 1)));
                            this.curPoiRow = (short) (temp >> 16);
                            this.curPoiCol = (short) (temp & 65535);
                            this.selectedRow = this.curPoiRow;
                            this.selectedCol = this.curPoiCol;
                            // setPhase(2) starts the opening animation; the phase 2 branch below
                            // passes the turn once the piece's frame ends.
                            this.setPhase(2);
                            this.npcState = -1;
                            return;
                        }

                        System.out.println("step");

                        // The same safety test as the escape search, tried for each piece in rank
                        // order; the first piece with a safe square moves, and if the last piece
                        // has none, aiFallbackMove runs. With no open computer piece the loop does
                        // nothing and planning repeats next tick.
                        for (int i0 = 0; i0 < computerCount; i0++)
                        {
                            Piece pc = (Piece) computerPieces.elementAt(order[i0]);
                            int piecePos = this.findPiecePos(pc);
                            int row1 = (short) (piecePos >> 16);
                            int col1 = (short) (piecePos & 65535);
                            int rc = this.getMoves(row1, col1, 1);
                            int up = row1 - 1;
                            int rh = row1 + 1;
                            int lf = col1 - 1;
                            int rr = col1 + 1;
                            Vector bins = new Vector();

                            if ((rc & 1) != 0)
                            {
                                System.out.println("can move up   " + rc);
                                if (!rowUnder(up))
                                {
                                    Vector danger = this.findDangers(pc.type, up, col1);

                                    if (danger.size() == 0)
                                    {
                                        int[] iim = new int[]{1, up, col1};
                                        bins.addElement(iim);
                                        System.out.println("MOVE_UP next is danger");
                                    }
                                }
                            }

                            if ((rc & 2) != 0)
                            {
                                System.out.println("can move down " + rc);
                                if (!this.rowOver(rh))
                                {
                                    Vector danger = this.findDangers(pc.type, rh, col1);

                                    if (danger.size() == 0)
                                    {
                                        int[] iim = new int[]{2, rh, col1};
                                        bins.addElement(iim);
                                        System.out.println("MOVE_DOWN next is danger");
                                    }
                                }
                            }

                            if ((rc & 4) != 0)
                            {
                                System.out.println("can move left " + rc);
                                if (!colUnder(lf))
                                {
                                    Vector danger = this.findDangers(pc.type, row1, lf);

                                    if (danger.size() == 0)
                                    {
                                        int[] iim = new int[]{4, row1, lf};
                                        bins.addElement(iim);
                                        System.out.println("MOVE_LEFT next is danger");
                                    }
                                }
                            }

                            if ((rc & 8) != 0)
                            {
                                System.out.println("can move right " + rc);
                                if (!this.colOver(rr))
                                {
                                    Vector danger = this.findDangers(pc.type, row1, rr);
                                    this.getNeighborTiles(row1, rr, 1);

                                    if (danger.size() == 0)
                                    {
                                        int[] iim = new int[]{8, row1, rr};
                                        bins.addElement(iim);
                                        System.out.println("MOVE_RIGHT next is danger");
                                    }
                                }
                            }

                            if (bins.size() != 0)
                            {
                                this.selectedRow = row1;
                                this.selectedCol = col1;
                                int[] nn = (int[]) bins.elementAt(ChessCanvas.randomInt(0, bins.size() - 1));
                                this.curPoiRow = nn[1];
                                this.curPoiCol = nn[2];
                                this.setPhase(1);
                                System.out.println("  curPoiRow " + this.curPoiRow + " curPoiCol " + this.curPoiCol);
                                this.cursor.selectAction(1);
                                System.out.println("is nextRCSafeb");
                                this.setPhase(3);
                                System.out.println("is nextRCSafec");
                                break;
                            }

                            if (i0 >= computerCount - 1)
                            {
                                this.aiFallbackMove(computerPieces, order);
                                break;
                            }
                        }

                        break;
                    }

                    // The capture plan takes the piece's own cell as the selection and the cell of
                    // its first capture target as the cursor.
                    Piece pc = (Piece) computerPieces.elementAt(order[i4]);
                    int acc = this.findPiecePos(pc);
                    int row2 = (short) (acc >> 16);
                    int col2 = (short) (acc & 65535);

                    // Pieces with no capture target are skipped, and only the first entry of
                    // captureTargets is used.
                    if (0 >= pc.captureTargets.size())
                    {
                        i4++;
                        continue;
                    }

                    Piece target = (Piece) pc.captureTargets.elementAt(0);
                    int bj = this.findPiecePos(target);
                    int row3 = (short) (bj >> 16);
                    int col3 = (short) (bj & 65535);

                    this.selectedRow = row2;
                    this.selectedCol = col2;
                    this.curPoiRow = row3;
                    this.curPoiCol = col3;
                    System.out.println(pc.getLabel() + " eat Row " + row3 + " eatCol " + col3 + " " + target.getLabel());
                    this.cursor.selectAction(1);
                    this.currentPiece().setState(3);
                    // setPhase(3) checks the capture rules and starts the attacker's animation;
                    // npcState -1 stops replanning while phase 3 below waits for the animation to
                    // finish.
                    this.setPhase(3);
                    this.npcState = -1;
                    return;
                }
            }
        }

        // Animations finish here for both sides: phase 2 waits for an opening, and phase 3 waits
        // for a capture started in setPhase.
        switch (this.phase)
        {
            case 2:
                // currentPiece is the piece being opened, since setPhase(2) put the selection and
                // the cursor on the same cell.
                if (this.currentPiece().frameEnded)
                {
                    this.passTurn();
                    if (this.npcCtrl)
                    {
                        System.out.println("o npcCtrl");
                        this.npcState = 0;
                    }
                    else
                    {
                        System.out.println("o playerCtrl");
                    }
                    this.setPhase(0);
                }
                break;
            case 3:
                if (this.selectedPiece() != null)
                {
                    // State 4 is the attacker's animation started by setPhase; when it ends, the
                    // attacker returns to state 2 and the target goes to state 5.
                    if (this.selectedPiece().pieceState == 4)
                    {
                        if (this.selectedPiece().frameEnded)
                        {
                            this.selectedPiece().setState(2);
                            this.currentPiece().setState(5);
                        }
                        break;
                    }
                    // The capture completes once the target reaches state 6 and its overlay
                    // animation has ended; only then does the attacker take the target's cell.
                    if (this.currentPiece() != null && this.currentPiece().pieceState == 6 && this.currentPiece().overlay.frameEnded)
                    {
                        this.pieces[this.curPoiRow][this.curPoiCol] = this.selectedPiece();
                        this.pieces[this.selectedRow][this.selectedCol] = null;

                        System.out.println("EAT OVER");

                        this.passTurn();
                        if (this.npcCtrl)
                        {
                            System.out.println("npcCtrl");
                            this.npcState = 0;
                        }
                        else
                        {
                            System.out.println("playerCtrl");
                        }

                        this.setPhase(0);
                    }
                }
                break;
            default:
                break;
        }

        // Every piece ticks on each call, whoever holds the turn and whatever the phase.
        int row4 = 0;

        while (row4 < this.pieces.length)
        {
            for (int col4 = 0; col4 < this.pieces[row4].length; col4++)
            {
                if (this.pieces[row4][col4] != null)
                {
                    this.pieces[row4][col4].tick();
                }
            }

            ++row4;
        }

        // The camera follows centTarget, which loadLevel and restartLevel set to the cursor.
        this.updateScroll();
    }

    /**
     * Same search as the step loops but without the safety test. Only pieces with at least one
     * entry in threats are tried, because the inner loop runs once per threat. If none
     * qualifies, no move is made and planning repeats next tick.
     */
    private void aiFallbackMove(Vector computerPieces, int[] order)
    {
        int i0 = 0;

        while (i0 < computerPieces.size())
        {
            Piece pc = (Piece) computerPieces.elementAt(order[i0]);
            int no = pc.threats.size();

            for (int i1 = 0; i1 < no; i1++)
            {
                // The piece's cell and its free neighbours are recomputed on each pass, and each
                // pass gets the same result.
                int piecePos = this.findPiecePos(pc);

                int row = (short) (piecePos >> 16);
                int col = (short) (piecePos & 65535);

                int nufE = this.getMoves(row, col, 1);
                int up = row - 1;
                int rh = row + 1;
                int lf = col - 1;
                int rr = col + 1;

                Vector bins = new Vector();

                // Unlike the step search, any free, walkable neighbour inside the map qualifies,
                // threatened or not.
                if ((nufE & 1) != 0)
                {
                    System.out.println("can move up   " + nufE);
                    if (!rowUnder(up))
                    {
                        int[] iim = new int[]{1, up, col};
                        bins.addElement(iim);
                    }
                }

                if ((nufE & 2) != 0)
                {
                    System.out.println("can move down " + nufE);
                    if (!this.rowOver(rh))
                    {
                        int[] iim = new int[]{2, rh, col};
                        bins.addElement(iim);
                    }
                }

                if ((nufE & 4) != 0)
                {
                    System.out.println("can move left " + nufE);
                    if (!colUnder(lf))
                    {
                        int[] iim = new int[]{4, row, lf};
                        bins.addElement(iim);
                    }
                }

                if ((nufE & 8) != 0)
                {
                    System.out.println("can move right " + nufE);
                    if (!this.colOver(rr))
                    {
                        int[] iim = new int[]{8, row, rr};
                        bins.addElement(iim);
                    }
                }

                // An empty list moves on to the next pass, which finds the same empty list, so the
                // piece is given up once its threats run out.
                if (bins.size() == 0)
                {
                    continue;
                }

                // The chosen step completes inside setPhase(3), as it does in aiTurn.
                this.selectedRow = row;
                this.selectedCol = col;

                int[] nn = (int[]) bins.elementAt(ChessCanvas.randomInt(0, bins.size() - 1));

                this.curPoiRow = nn[1];
                this.curPoiCol = nn[2];
                this.setPhase(1);
                System.out.println("  curPoiRow " + this.curPoiRow + " curPoiCol " + this.curPoiCol);
                this.cursor.selectAction(1);
                System.out.println("is nextRCSafeb");
                this.setPhase(3);
                System.out.println("is nextRCSafec");
                return;
            }

            ++i0;
        }
    }

    /**
     * While a hint shows, only fire is handled. Otherwise, on the player's turn with the menu
     * closed, phase 0 moves the cursor and fire picks up or opens a piece, phase 1 moves the
     * target and fire tries the move or capture, and phases 2 and 3 ignore board keys while
     * animations run. The menu and pause keys work on either side's turn.
     */
    public final void onKey(int keys)
    {
        if (this.topText != null)
        {
            this.resetOnFireKey(keys);
        }
        else
        {
            if (!this.npcCtrl && !this.menuOpen)
            {
                switch (this.phase)
                {
                    case 0:
                        moveCursor(keys);
                        if ((keys & 16) != 0)
                        {
                            setPhase(1);
                        }
                        resetIfKey(keys);
                        break;
                    case 1:
                        // Phase 1 does not reset the hover label, so its timer keeps running while
                        // a target is chosen.
                        moveCursor(keys);
                        if ((keys & 16) != 0)
                        {
                            this.setPhase(3);
                        }
                        break;
                    default:
                        break;
                }
            }
            if (!this.menuOpen)
            {
                if ((keys & 32) != 0)
                {
                    this.menuOpen = true;
                    this.menuLine = 0;
                }
                else
                {
                    // Key 64 pauses through the canvas only while the menu is closed; with the
                    // menu open, handleMenuKey uses it to close the menu instead.
                    if ((keys & 64) != 0)
                    {
                        this.canvas.pause();
                    }
                }
            }
            else if (this.menuOpen)
            {
                this.handleMenuKey(keys);
            }
        }
    }

    /**
     * Stores the phase, then runs that phase's entry action. Some cases pass on to another phase
     * by calling setPhase again; for example, phase 1 on a closed piece becomes phase 2.
     */
    private void setPhase(int next)
    {
        this.phase = next;
        switch (next)
        {
            // Returns the selected piece, and any active piece under the cursor, to state 2, then
            // clears the selection.
            case 0:
                if (this.selectedPiece() != null)
                {
                    this.selectedPiece().setState(2);
                }
                if (this.currentPiece() != null && this.currentPiece().isActive())
                {
                    this.currentPiece().setState(2);
                }
                this.selectedCol = -1;
                this.selectedRow = -1;
                this.cursor.selectAction(0);
                clearSelection();
                return;
            case 1:
                // Picking up happens only when nothing is selected; when aiTurn has already preset
                // the selection, this case does nothing but store phase 1.
                if (this.selectedCol == -1)
                {
                    if (this.currentPiece() == null)
                    {
                        this.setPhase(0);
                        return;
                    }
                    // Fire on a closed piece opens it instead of selecting it.
                    if (isClosedPiece(this.currentPiece()))
                    {
                        this.setPhase(2);
                        return;
                    }
                    this.selectedCol = this.curPoiCol;
                    this.selectedRow = this.curPoiRow;
                    // the opponent's pieces cannot be picked up
                    if (this.isComputerPiece(this.selectedPiece()))
                    {
                        this.setPhase(0);
                        return;
                    }
                    // The picked piece goes to state 3 and stays selected while the cursor moves
                    // to its target.
                    this.cursor.selectAction(1);
                    this.currentPiece().setState(3);
                    return;
                }
                break;
            case 2:
                // The cursor cell must hold a piece, since its state is set directly.
                this.selectedCol = this.curPoiCol;
                this.selectedRow = this.curPoiRow;
                this.pieces[this.curPoiRow][this.curPoiCol].setState(1);
                // the first opened piece decides the player's colour
                if (this.playerColor == -1)
                {
                    // Example: a black first piece makes playerColor 1 and turnSide 2, and
                    // isComputerPiece then treats red as the computer's colour.
                    this.playerColor = this.pieces[this.curPoiRow][this.curPoiCol].isBlack() ? 1 : 0;
                    if (this.playerColor == 1)
                    {
                        System.out.println("玩家为蓝方");
                        this.turnSide = 2;
                        return;
                    }
                    this.playerColor = 0;
                    System.out.println("玩家为红方");
                    this.turnSide = 1;
                    return;
                }
                break;
            case 3:
                // Targeting the selected piece itself, or any piece that is not active, cancels
                // back to phase 0.
                if (this.currentPiece() != null && (this.currentPiece() == this.selectedPiece() || !this.currentPiece().isActive()))
                {
                    this.setPhase(0);
                    return;
                }
                // An empty, walkable target is a step. Example: selected (2, 3) and target (2, 4)
                // share a row and are 1 apart, so the piece moves; any other empty target cancels
                // without moving.
                if (this.currentPiece() == null && this.isWalkable(this.curPoiRow, this.curPoiCol))
                {
                    System.out.println("step");
                    boolean sameRow = this.selectedRow == this.curPoiRow;
                    boolean sameCol = this.selectedCol == this.curPoiCol;
                    int distance = Math.abs(sameRow ? this.selectedCol - this.curPoiCol : this.selectedRow - this.curPoiRow);

                    if ((sameRow || sameCol) && distance == 1)
                    {
                        this.pieces[this.curPoiRow][this.curPoiCol] = this.selectedPiece();
                        this.pieces[this.selectedRow][this.selectedCol] = null;
                        this.passTurn();

                        if (this.npcCtrl)
                        {
                            System.out.println("o npcCtrl");
                            this.npcState = 0;
                        }
                        else
                        {
                            System.out.println("o playerCtrl");
                        }
                    }

                    this.setPhase(0);
                    return;
                }
                // An occupied target must belong to the opponent. Whether the capture is legal
                // then depends on the attacker's rank, and every rule needs the target in the same
                // row or column.
                if (this.currentPiece() != null)
                {
                    if (!this.currentPiece().isOpponent(this.selectedPiece()))
                    {
                        this.setPhase(0);
                        return;
                    }
                    int attackerRank = this.selectedPiece().getRank();
                    int targetRank = this.currentPiece().getRank();
                    boolean sameRow = this.selectedRow == this.curPoiRow;
                    boolean sameCol = this.selectedCol == this.curPoiCol;
                    boolean legal = false;
                    int distance = Math.abs(sameRow ? this.selectedCol - this.curPoiCol : this.selectedRow - this.curPoiRow);

                    if (sameRow || sameCol)
                    {
                        // Rank 0 takes only an adjacent rank 6 or rank 0.
                        if (attackerRank == 0)
                        {
                            if (distance == 1 && (targetRank == 6 || targetRank == attackerRank))
                            {
                                legal = true;
                            }
                        }
                        else if (attackerRank == 6)
                        {
                            // Rank 6 takes any adjacent rank up to 6 except rank 0.
                            if (distance == 1 && targetRank <= 6 && targetRank != 0)
                            {
                                legal = true;
                            }
                        }
                        else if (attackerRank == 1)
                        {
                            // rank 1 captures by jumping over exactly one piece
                            if (this.isJumpPath(this.selectedRow, this.selectedCol, this.curPoiRow, this.curPoiCol) && this.pieces[this.curPoiRow][this.curPoiCol].isActive())
                            {
                                legal = true;
                            }
                        }
                        else if (distance == 1 && targetRank <= attackerRank)
                        {
                            // Any other rank takes an adjacent piece of equal or lower rank.
                            legal = true;
                        }
                    }

                    if (legal)
                    {
                        // When randomInt(0, 100) returns below 12, turnSide is set to 4 if the
                        // captured piece is the computer's, and to 3 otherwise.
                        if (ChessCanvas.randomInt(0, 100) < 12)
                        {
                            if (this.isComputerPiece(this.currentPiece()))
                            {
                                this.turnSide = 4;
                            }
                            else
                            {
                                this.turnSide = 3;
                            }
                        }
                        // The attacker gets the direction bit toward its target from
                        // directionBetween, and state 4. phase stays 3, so aiTurn completes the
                        // capture when the animation ends.
                        this.selectedPiece().flags = directionBetween(this.selectedRow, this.selectedCol, this.curPoiRow, this.curPoiCol);
                        this.selectedPiece().setState(4);
                        return;
                    }
                    this.setPhase(0);
                    return;
                }
                // An empty target that is not walkable also cancels.
                if (this.currentPiece() == null)
                {
                    this.setPhase(0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads the cursor cell; null when the cell is empty.
     */
    private Piece currentPiece()
    {
        return this.pieces[this.curPoiRow][this.curPoiCol];
    }

    /**
     * Null when nothing is selected, judged by selectedRow alone.
     */
    private Piece selectedPiece()
    {
        if (this.selectedRow == -1)
        {
            return null;
        }
        return this.pieces[this.selectedRow][this.selectedCol];
    }

    private void clearSelection()
    {
        this.selectedCol = -1;
        this.selectedRow = -1;
    }

    /**
     * The computer holds whichever colour the player does not: red when playerColor is 1, and
     * black otherwise, including before any colour is chosen. The piece must not be null.
     */
    private boolean isComputerPiece(Piece tile)
    {
        if (this.playerColor == 1)
        {
            return tile.isRed();
        }
        return tile.isBlack();
    }

    /**
     * An empty cell counts as not closed.
     */
    private static boolean isClosedPiece(Piece tile)
    {
        if (tile != null && tile.pieceState == 0)
        {
            return true;
        }
        return false;
    }

    /**
     * True for an index below 0; rowOver and colOver test the upper end against the map size.
     */
    private static boolean rowUnder(int pos)
    {
        if (pos < 0)
        {
            return true;
        }
        return false;
    }

    private boolean rowOver(int pos)
    {
        if (pos >= this.scrRowNum)
        {
            return true;
        }
        return false;
    }

    private static boolean colUnder(int pos)
    {
        if (pos < 0)
        {
            return true;
        }
        return false;
    }

    private boolean colOver(int pos)
    {
        if (pos >= this.scrColNum)
        {
            return true;
        }
        return false;
    }

    /**
     * Collects the pieces exactly maxDistance cells up, down, left and right, in that order,
     * skipping cells that are outside the map or empty; with active true, pieces that are not
     * active are left out as well.
     */
    private Vector getNeighbors(int row, int col, int maxDistance, boolean active)
    {
        Vector neighbors = new Vector();
        int rowUp = row - maxDistance;
        int rowHi = row + maxDistance;
        int colSh = col - maxDistance;
        int colCa = col + maxDistance;

        if (!rowUnder(rowUp))
        {
            if (this.pieces[rowUp][col] != null)
            {
                if (!active || this.pieces[rowUp][col].isActive())
                {
                    neighbors.addElement(this.pieces[rowUp][col]);
                }
            }
        }

        if (!this.rowOver(rowHi))
        {
            if (this.pieces[rowHi][col] != null)
            {
                if (!active || this.pieces[rowHi][col].isActive())
                {
                    neighbors.addElement(this.pieces[rowHi][col]);
                }
            }
        }

        if (!colUnder(colSh))
        {
            if (this.pieces[row][colSh] != null)
            {
                if (!active || this.pieces[row][colSh].isActive())
                {
                    neighbors.addElement(this.pieces[row][colSh]);
                }
            }
        }

        if (!this.colOver(colCa))
        {
            if (this.pieces[row][colCa] != null)
            {
                if (!active || this.pieces[row][colCa].isActive())
                {
                    neighbors.addElement(this.pieces[row][colCa]);
                }
            }
        }

        return neighbors;
    }

    /**
     * Returns the opponent pieces that a piece of this type standing at (r0, c0) could capture
     * now. A throwaway Piece supplies the rank and colour, so the result does not depend on the
     * real piece at that cell.
     */
    private Vector findEatable(int type, int r0, int c0)
    {
        Vector canEat = new Vector();
        Piece curr = new Piece(type);

        if (curr.getRank() == 1)
        {
            // Rank 1 scans outward in each of the four directions and keeps the first opponent
            // that isJumpPath accepts. Example: from (4, 2), with pieces at (3, 2) and (2, 2), the
            // path to (2, 2) holds three occupied cells, so an active opponent there is added.
            for (int r1 = r0; r1 >= 0; --r1)
            {
                if (this.pieces[r1][c0] != null && this.isJumpPath(r0, c0, r1, c0) && curr.isOpponent(this.pieces[r1][c0]) && this.pieces[r1][c0].isActive())
                {
                    System.out.println(" pao eat" + this.pieces[r1][c0].getRank() + " on up");
                    canEat.addElement(this.pieces[r1][c0]);
                    break;
                }
            }

            for (int r1 = r0; r1 < this.scrRowNum; ++r1)
            {
                if (!this.rowOver(r0 + 1) && this.pieces[r1][c0] != null && this.isJumpPath(r0, c0, r1, c0) && curr.isOpponent(this.pieces[r1][c0]) && this.pieces[r1][c0].isActive())
                {
                    System.out.println(" pao eat" + this.pieces[r1][c0].getRank() + " on down");
                    canEat.addElement(this.pieces[r1][c0]);
                    break;
                }
            }

            for (int c1 = c0; c1 >= 0; --c1)
            {
                if (this.pieces[r0][c1] != null && this.isJumpPath(r0, c0, r0, c1) && curr.isOpponent(this.pieces[r0][c1]) && this.pieces[r0][c1].isActive())
                {
                    System.out.println(" pao eat" + this.pieces[r0][c1].getRank() + " on left");
                    canEat.addElement(this.pieces[r0][c1]);
                    break;
                }
            }

            for (int c1 = c0; c1 < this.scrColNum; ++c1)
            {
                if (this.pieces[r0][c1] != null && this.isJumpPath(r0, c0, r0, c1) && curr.isOpponent(this.pieces[r0][c1]) && this.pieces[r0][c1].isActive())
                {
                    System.out.println(" pao eat" + this.pieces[r0][c1].getRank() + " on right");
                    canEat.addElement(this.pieces[r0][c1]);
                    return canEat;
                }
            }

            return canEat;
        }

        // Other ranks capture only adjacent active pieces, by the same rank rules as setPhase(3).
        int rank = curr.getRank();
        Vector neighbors = this.getNeighbors(r0, c0, 1, true);

        if (rank == 0)
        {
            for (int i = 0; i < neighbors.size(); ++i)
            {
                Piece neighbor = (Piece) neighbors.elementAt(i);
                int neighborRank = neighbor.getRank();

                if (neighbor != null && (neighborRank == 6 || neighborRank == rank) && curr.isOpponent(neighbor) && neighbor.isActive())
                {
                    System.out.println("bin eat" + neighbor.getRank() + " on " + " on " + i);
                    canEat.addElement(neighbor);
                }
            }
            return canEat;
        }

        if (rank == 6)
        {
            for (int i = 0; i < neighbors.size(); ++i)
            {
                Piece neighbor = (Piece) neighbors.elementAt(i);
                int neighborRank = neighbor.getRank();

                if (neighbor != null && neighborRank <= 6 && neighborRank != 0 && curr.isOpponent(neighbor) && neighbor.isActive())
                {
                    System.out.println("bin eat" + neighbor.getRank() + " on " + i);
                    canEat.addElement(neighbor);
                }
            }
            return canEat;
        }

        for (int i = 0; i < neighbors.size(); ++i)
        {
            Piece neighbor = (Piece) neighbors.elementAt(i);
            int neighborRank = neighbor.getRank();

            if (neighbor != null && neighborRank <= rank && curr.isOpponent(neighbor) && neighbor.isActive())
            {
                System.out.println(curr.getLabel() + " eat" + neighbor.getRank() + " on " + i);
                canEat.addElement(neighbor);
            }
        }

        return canEat;
    }

    /**
     * Lists the adjacent active opponents whose rank is at least the given type's rank, leaving
     * out rank 6 when the piece is rank 0 and leaving out every rank 1 piece. Example: for rank 3,
     * with opponents of rank 5, 2 and 1 around it, only the rank 5 piece is listed.
     */
    private Vector findDangers(int type, int r0, int c0)
    {
        Vector danger = new Vector();
        Piece curr = new Piece(type);
        int chessRank = curr.getRank();
        Vector neighbors = this.getNeighbors(r0, c0, 1, true);

        for (int i = 0; i < neighbors.size(); ++i)
        {
            Piece other = (Piece) neighbors.elementAt(i);
            int otherRank = other.getRank();
            boolean kingVsPawn = otherRank == 6 && chessRank == 0;

            if (otherRank >= chessRank && !kingVsPawn && otherRank != 1 && curr.isOpponent(other))
            {
                System.out.println(curr.getLabel() + " Danger " + other.getRank() + " on " + i);
                danger.addElement(other);
            }
        }

        return danger;
    }

    /**
     * Returns the raw map entries of the four orthogonal neighbours, each wrapped in a one-element
     * int array; cells outside the map are skipped.
     */
    private Vector getNeighborTiles(int r0, int c0, int maxDistance)
    {
        Vector neighbors = new Vector();
        int rowUp = r0 - maxDistance;
        int rowHi = r0 + maxDistance;
        int colSh = c0 - maxDistance;
        int colCa = c0 + maxDistance;

        if (!rowUnder(rowUp))
        {
            neighbors.addElement(new int[]{this.mapIds[rowUp][c0]});
        }

        if (!this.rowOver(rowHi))
        {
            neighbors.addElement(new int[]{this.mapIds[rowHi][c0]});
        }

        if (!colUnder(colSh))
        {
            neighbors.addElement(new int[]{this.mapIds[r0][colSh]});
        }

        if (!this.colOver(colCa))
        {
            neighbors.addElement(new int[]{this.mapIds[r0][colCa]});
        }

        return neighbors;
    }

    /**
     * Cells outside the map count as not walkable, so callers need no separate bounds check.
     */
    private boolean isWalkable(int y, int x)
    {
        if (y >= 0 && y < this.scrRowNum && x >= 0 && x < this.scrColNum)
        {
            return isWalkableTile(this.mapIds[y][x]);
        }
        return false;
    }

    /**
     * Builds a bit mask of free moves: 1 up, 2 down, 4 left, 8 right, each set when the cell
     * maxStep away is inside the map, empty and walkable. Example: at (0, 3), with empty walkable
     * cells below and to the left, the result is 2 | 4 = 6.
     */
    private int getMoves(int r, int c, int maxStep)
    {
        int availableMoves = 0;
        int rowUp = r - maxStep;
        int rowHi = r + maxStep;
        int colSh = c - maxStep;
        int colCa = c + maxStep;

        if (rowUp >= 0 && this.pieces[rowUp][c] == null && this.isWalkable(rowUp, c))
        {
            availableMoves = 1;
        }

        if (rowHi < this.scrRowNum && this.pieces[rowHi][c] == null && this.isWalkable(rowHi, c))
        {
            availableMoves |= 2;
        }

        if (colSh >= 0 && this.pieces[r][colSh] == null && this.isWalkable(r, colSh))
        {
            availableMoves |= 4;
        }

        if (colCa < this.scrColNum && this.pieces[r][colCa] == null && this.isWalkable(r, colCa))
        {
            availableMoves |= 8;
        }

        return availableMoves;
    }

    /**
     * Finds a piece by reference and packs its cell as row << 16 | column, or returns -1 when the
     * piece is absent. Example: row 3, column 5 gives 0x30005; callers read the two halves back as
     * signed shorts.
     */
    private int findPiecePos(Piece piece)
    {
        int row = 0;

        while (row < this.pieces.length)
        {
            for (int col = 0; col < this.pieces[row].length; ++col)
            {
                if (this.pieces[row][col] == piece)
                {
                    return row << 16 | col;
                }
            }

            ++row;
        }

        return -1;
    }

    /**
     * Uses the same bits as getMoves: 1 when the target is above, 2 below, 4 left, 8 right,
     * checking rows first; 0 when both cells are the same.
     */
    private static int directionBetween(int subRow, int subCol, int objRow, int objCol)
    {
        if (subRow > objRow)
        {
            return 1;
        }
        if (subRow < objRow)
        {
            return 2;
        }
        if (subCol > objCol)
        {
            return 4;
        }
        if (subCol < objCol)
        {
            return 8;
        }
        return 0;
    }

    /**
     * Walks the straight line from start to end, both ends included, and counts the cells that
     * hold a piece or a tile that is neither walkable nor 7. A blocking tile in the middle
     * therefore counts as the screen, just as a piece does. Example: start (4, 2), end (2, 2),
     * with pieces on all three cells, gives a count of 3, so the jump is allowed; an empty middle
     * gives 2.
     */
    private boolean isJumpPath(int rowBegin, int colBegin, int rowEnd, int colEnd)
    {
        int step = 1;
        int tile = 0;
        int count = 0;
        boolean can = false;

        if (rowEnd < 0)
        {
            rowEnd = 0;
        }
        else if (rowEnd >= this.scrRowNum)
        {
            rowEnd = this.scrRowNum;
        }

        if (colEnd < 0)
        {
            colEnd = 0;
        }
        else if (colEnd >= this.scrColNum)
        {
            colEnd = this.scrColNum;
        }

        // Counting runs backwards when the end lies above or to the left of the start; on a
        // straight line only one coordinate changes, so one step direction serves both loops.
        if (colBegin > colEnd || rowBegin > rowEnd)
        {
            step = -1;
        }

        for (int j = rowBegin; step == 1 ? j <= rowEnd : j >= rowEnd; j += step)
        {
            for (int k = colBegin; step == 1 ? k <= colEnd : k >= colEnd; k += step)
            {
                tile = this.mapIds[j][k];

                if (!isWalkableTile(tile) && tile != 7 || this.pieces[j][k] != null)
                {
                    ++count;
                }
            }
        }

        // start, the piece jumped over and the target
        if (count == 3)
        {
            can = true;
        }

        return can;
    }

    /**
     * Up (4) takes priority over down (8), and left (1) over right (2), so one call moves the
     * cursor at most one row and one column, never past the map edge. The old cell goes to
     * lastRow/lastCol.
     */
    private void moveCursor(int keys)
    {
        if ((keys & 4) != 0)
        {
            if (this.curPoiRow > 0)
            {
                this.lastRow = this.curPoiRow;
                --this.curPoiRow;
                this.cursor.gravity = -this.tileH;
            }
        }
        else
        {
            if ((keys & 8) != 0 && this.curPoiRow < this.scrRowNum - 1)
            {
                this.lastRow = this.curPoiRow;
                ++this.curPoiRow;
                this.cursor.gravity = this.tileH;
            }
        }

        if ((keys & 1) != 0)
        {
            if (this.curPoiCol > 0)
            {
                this.lastCol = this.curPoiCol;
                --this.curPoiCol;
                this.cursor.speedX = -this.tileW;
            }
        }
        else
        {
            if ((keys & 2) != 0 && this.curPoiCol < this.scrColNum - 1)
            {
                this.lastCol = this.curPoiCol;
                ++this.curPoiCol;
                this.cursor.speedX = this.tileW;
            }
        }

        // The sprite's step speed is one tile for this single update call and is cleared right
        // after it.
        this.cursor.update();
        this.cursor.speedX = 0;
        this.cursor.gravity = 0;
    }

    /**
     * Swaps each position with a random one, using a generator seeded from the current time;
     * arrays of length 0 or 1 come out unchanged.
     */
    private static void shuffle(byte[] arr)
    {
        Random random = new Random(System.currentTimeMillis());

        for (int k = 0; k < arr.length; ++k)
        {
            byte b = arr[k];
            int nextRand = random.nextInt();
            // The remainder can be negative, so its absolute value is taken. Example: length 5 and
            // -7 give -2, so position 2.
            int pos = Math.abs(nextRand % arr.length);

            arr[k] = arr[pos];
            arr[pos] = b;
        }
    }

    /**
     * Exchange sort of score that carries index along with it. With asc true, a pair is swapped
     * when the earlier score is smaller, so larger scores end up first. Both arrays are changed in
     * place; the return value is an unsorted copy of the input when it has two or more entries,
     * and score itself otherwise.
     */
    private static int[] sortWithIndex(int[] score, int[] index, boolean asc)
    {
        int len = score.length;

        if (len > 1)
        {
            int[] temp = new int[len];

            System.arraycopy(score, 0, temp, 0, score.length);

            int temp0 = 0;
            int index0 = 0;

            // If the first two indices sum to 0, index is first filled with 0 to len − 1; index
            // must be at least as long as score.
            if (index[0] + index[1] == 0)
            {
                for (int o = 0; o < len; o++)
                {
                    index[o] = o;
                }
            }

            for (int i = 0; i < len - 1; i++)
            {
                for (int j = i + 1; j < len; j++)
                {
                    boolean cond = asc ? score[i] < score[j] : score[i] > score[j];

                    if (!cond)
                    {
                        continue;
                    }

                    temp0 = score[j];
                    index0 = index[j];
                    score[j] = score[i];
                    index[j] = index[i];
                    score[i] = temp0;
                    index[i] = index0;
                }
            }

            return temp;
        }

        return score;
    }
}
