/*
 * Keeps an ordered list of Sprite actors. addActor maps a numeric label to a pair of frame ids,
 * loads the sprite and appends it. The other methods read the list by position or by name, and the
 * shared Vector is the only state.
 */
import java.util.Vector;

public final class ActorList
        implements ResourceConfig {

    public Vector actors = new Vector();

    public final void addActor(int label, String name) {
        Sprite a = new Sprite();
        // each pair holds the white and the black variant
        switch (label) {
            case 0:
                a.frameData = new int[]{12, 13};
                break;
            case 1:
                a.frameData = new int[]{14, 15};
                break;
            case 2:
                a.frameData = new int[]{20, 21};
                break;

            case 3:
                a.frameData = new int[]{73, 74};
                break;
            case 4:
                a.frameData = new int[]{75, 76};
                break;
            case 5:
                a.frameData = new int[]{77, 78};
                break;
            case 6:
                a.frameData = new int[]{79, 80};
                break;

            case 10:
                a.frameData = new int[]{57, 58};
                break;
            case 11:
                a.frameData = new int[]{59, 60};
                break;
            case 12:
                a.frameData = new int[]{61, 62};
                break;
            case 13:
                a.frameData = new int[]{63, 64};
                break;
            case 14:
                a.frameData = new int[]{65, 66};
                break;
            case 15:
                a.frameData = new int[]{67, 68};
                break;
            case 16:
                a.frameData = new int[]{69, 70};
                break;

            case 100:
                a.frameData = new int[]{23, 24};
                break;
            case 101:
                a.frameData = new int[]{71, 72};
                break;
        }
        // A label with no case leaves frameData as the new Sprite had it, and load still runs with
        // that value.
        a.name = name;
        a.load(a.frameData);
        System.out.println(new StringBuffer("add actor ").append(label).toString());
        // Appending at the end is what lets getLastActor return the actor just added.
        this.actors.addElement(a);
    }

    public final Sprite getActor(int index) {
        return (Sprite) this.actors.elementAt(index);
    }

    public final Sprite getLastActor() {
        // On an empty list this asks for index -1, and Vector.elementAt throws
        // ArrayIndexOutOfBoundsException.
        return (Sprite) this.actors.elementAt(this.getActorCount() - 1);
    }

    /**
     * Returns the index of the first actor with exactly this name, or -1 if none has it.
     */
    public final int indexOfActor(String name) {
        for (int i = 0; i < this.getActorCount(); i++) {
            // compareTo is case-sensitive, and a null name on either side throws
            // NullPointerException.
            if (this.getActor(i).name.compareTo(name) == 0) {
                return i;
            }
        }
        return -1;
    }

    public final void clearActors() {
        this.actors.removeAllElements();
    }

    public final int getActorCount() {
        return this.actors.size();
    }

    /**
     * The canvas argument is not kept, and the list starts empty.
     */
    public ActorList(ChessCanvas c) {
    }
}
