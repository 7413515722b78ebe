/*
 * A board piece: types 0-6 are red kinds and 7-13 the black kind of the same index minus 7,
 * sharing the rank table and drawn from per-type body resources plus a common overlay. setState
 * picks the body or overlay animation for a numbered state, tick moves from state 1 to 2 and from
 * 5 to 6 once the playing animation ends, and paint draws body, overlay or both by state. Because
 * Sprite.paint sets frameEnded, tick sees the result of the latest paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Piece extends Sprite
        implements ResourceConfig {

    /**
     * Indexed by kind; entry 0 keeps its default 0, so the rank of each kind equals the kind
     * itself.
     */
    public static final int[] rankOrder;
    public static final char[] pieceNames;
    public static final int[][] bodyResources;
    public static final int[] overlayResources;
    public int pieceState = 0;
    public int type;
    public Sprite overlay;
    public Vector threats;

    public Vector captureTargets;

    static {
        int[] order = new int[7];
        order[1] = 1;
        order[2] = 2;
        order[3] = 3;
        order[4] = 4;
        order[5] = 5;
        order[6] = 6;
        rankOrder = order;
        pieceNames = new char[]{
                '兵', '炮', '马', '车', '相', '士', '帅',
                '卒', '炮', '马', '车', '象', '仕', '将'};
        // One resource pair per type, passed to Sprite.load, which reads the last id of the pair
        // as the frame data.
        bodyResources = new int[][]{{37, 38}, {35, 36}, {33, 34}, {31, 32}, {29, 30}, {27, 28}, {25, 26}, {45, 38}, {44, 36},
            {43, 34}, {42, 32}, {41, 30}, {40, 28}, {39, 26}};
        overlayResources = new int[]{46, 47};
    }

    public Piece(int type) {
        load(bodyResources[type]);
        this.type = type;
        overlay = new Sprite(overlayResources);
        overlay.selectAction(0);
    }

    public final int getKind() {

        if (type > 6) {

            return type - 7;

        }

        return type;

    }

    /**
     * The rank of the piece's kind, soldier 0 up to general 6, as BattleBoard's capture rules read
     * it.
     */
    public final int getRank() {

        return rankOrder[getKind()];

    }

    public final boolean isRed() {

        if (type <= 6) {
            return true;

        }

        return false;

    }

    public final boolean isBlack() {

        if (type > 6) {

            return true;

        }

        return false;

    }

    public final boolean isOpponent(Piece piece) {

        // Pieces of the same colour are never opponents; e.g. types 2 and 9 are, since 2 <= 6 and
        // 9 > 6.
        if (isRed() && piece.isRed() || isBlack() && piece.isBlack()) {

            return false;

        }

        return true;

    }

    public final boolean isActive() {

        if (pieceState != 0) {

            return true;

        }

        return false;

    }

    public final char getLabel() {

        return pieceNames[type];

    }

    public final void setState(int state) {

        pieceState = state;
        switch (pieceState) {

            default:
                break;
            case 0:
                break;
            case 1:

                overlay.hidden = false;
                overlay.selectAction(1);

                break;

            case 2:

                selectAction(0);
                overlay.hidden = true;

                break;
            case 3:

                selectAction(1);

                break;

            // Flags values 1, 2, 4 and 8 map to actions 3, 2, 5 and 4; any other value keeps the
            // current action.
            case 4:
                if (flags == 1) {
                    selectAction(3);
                } else if (flags == 2) {
                    selectAction(2);

                } else if (flags == 4) {

                    selectAction(5);

                } else if (flags == 8) {

                    selectAction(4);

                }
                break;

            case 5:
                selectAction(6);
                break;

        }
    }

    public final void tick() {

        switch (pieceState) {
            default:
                break;

            case 0:
                return;

            case 1:

                // While the overlay is still playing, control falls through to case 2 and returns.
                if (overlay.frameEnded) {

                    setState(2);
                    return;

                }

            case 2:
                return;

            case 3:
                return;

            case 4:
                return;

            // State 6 has no case, so once reached it stays there with the overlay on action 2.
            case 5:

                if (frameEnded) {

                    overlay.hidden = false;
                    overlay.selectAction(2);
                    pieceState = 6;

                }
        }
    }

    public final void paint(Graphics graphics, int offsetX, int offsetY, boolean hide) {

        // The overlay follows the body's position, and hide overrides any hidden flag set by
        // setState.
        overlay.x = x;
        overlay.posY = posY;
        overlay.hidden = hide;
        hidden = hide;
        // States 0, 1 and 6 draw only the overlay, 5 draws body then overlay, and the others draw
        // only the body; passing false lets each drawn sprite advance its animation.
        if (pieceState != 0 && pieceState != 6 && pieceState != 1) {

            if (pieceState == 5) {

                super.paint(graphics, offsetX, offsetY, false);
                overlay.paint(graphics, offsetX, offsetY, false);
            } else {
                super.paint(graphics, offsetX, offsetY, false);
            }

        } else {
            overlay.paint(graphics, offsetX, offsetY, false);
        }
    }
}
