/*
 * Reads a binary level resource into parallel arrays. A header of counts and field widths comes
 * first, then UTF labels, fixed five-value entries, per-frame offset sets with four-value figure
 * records, and per-node link lists with optional four-value flag groups. loadData walks the stream
 * strictly in that order, so each width code read in the header decides how many bytes later
 * fields take. readNumber turns a width code into a byte, short or int read.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class LevelData {

    public String[] labels;
    public short[] entries;
    /**
     * frames, offsetsA and offsetsB share the frame index, while links, counts and flags share the
     * node index, with four flag slots per node.
     */
    public short[][] frames;
    public short[][] offsetsA;
    public short[][] offsetsB;
    public short[][] links;
    public byte[] counts;
    public byte[] flags;

    public static LevelData loadData(String target) {

        System.out.println(new StringBuffer("read ").append(target).toString());

        DataInputStream is;
        LevelData r = null;
        int numLabels;
        int entriesType;
        int numEntries;
        int coordsType;
        int numFrames;
        int framesType;
        int linksType;
        int numNodes;
        int flagsType;
        try {
            r = new LevelData();
            is = new DataInputStream(target.getClass().getResourceAsStream(target));
            // The header holds label count, entry width, entry count, offset width, frame count,
            // figure width, link width, node count and flag width; only the entry, frame and node
            // counts are unsigned shorts, and the rest are unsigned bytes.
            numLabels = readNumber(is, 0, true);
            entriesType = readNumber(is, 0, true);
            numEntries = readNumber(is, 1, true);
            coordsType = readNumber(is, 0, true);
            numFrames = readNumber(is, 1, true);
            framesType = readNumber(is, 0, true);
            linksType = readNumber(is, 0, true);
            numNodes = readNumber(is, 1, true);
            flagsType = readNumber(is, 0, true);

            r.labels = new String[numLabels];
            for (int i = 0; i < numLabels; i++) {
                r.labels[i] = is.readUTF();
            }
            // Five values per entry, each as wide as entriesType.
            r.entries = new short[numEntries * 5];
            for (int i = 0; i < numEntries * 5; i++) {
                r.entries[i] = (short) readNumber(is, entriesType, true);
            }
            r.frames = new short[numFrames][];

            r.offsetsA = new short[numFrames][];
            r.offsetsB = new short[numFrames][];
            for (int i = 0; i < numFrames; i++) {
                int offsetFlags = readNumber(is, 0, false);

                r.offsetsA[i] = new short[4];
                r.offsetsB[i] = new short[4];

                // Bits 4 to 11 of offsetFlags flag the first offset set and the low four bits flag
                // the second. For example 0x21 reads both and 0x20 reads only offsetsA. Absent sets
                // stay zero.
                if ((offsetFlags >> 4 & 0xff) > 0) {
                    for (int y = 0; y < 4; y++) {
                        r.offsetsA[i][y] = (short) readNumber(is, coordsType, false);
                    }
                }
                if ((offsetFlags & 0xf) > 0) {
                    for (int y = 0; y < 4; y++) {
                        r.offsetsB[i][y] = (short) readNumber(is, coordsType, false);
                    }
                }
                // The figure count is an unsigned short, so a frame holds up to 65535 figures,
                // each taking four slots of frames[i].
                int figures = readNumber(is, 1, true);

                r.frames[i] = new short[figures * 4];
                // data
                for (int j = 0; j < figures * 4; j++) {
                    if (j % 4 == 0) {
                        r.frames[i][j] = (short) readNumber(is, 0, true);
                    } else {
                        r.frames[i][j] = (short) readNumber(is, framesType, false);//signed read, not unsigned byte, because (-96) != 160
                    }
                }

            }

            r.links = new short[numNodes][];
            r.counts = new byte[numNodes];
            r.flags = new byte[numNodes * 4];

            for (int i = 0; i < numNodes; i++) {

                // The link count is a signed short.
                int numToNodes = readNumber(is, 1, false);

                r.counts[i] = (byte) numToNodes;

                // links[i] interleaves target and signed byte, so its length is twice the link
                // count.
                r.links[i] = new short[numToNodes * 2];

                for (int y = 0; y < numToNodes; y++) {
                    // Each link is a target of linksType width followed by a signed byte.
                    r.links[i][y * 2] = (short) readNumber(is, linksType, false);
                    r.links[i][y * 2 + 1] = (short) readNumber(is, 0, false);
                }

                // One marker byte per node: nonzero reads four flagsType values into flags[i*4] to
                // flags[i*4+3], and zero leaves those four slots at 0.
                if (readNumber(is, 0, false) != 0) {
                    for (int x = 0; x < 4; x++) {
                        r.flags[i * 4 + x] = (byte) readNumber(is, flagsType, false);
                    }
                }
            }
            is.close();
            System.gc();
        } catch (Exception e) {
            // Any exception stops reading and is only logged, so the caller still gets r, with
            // every array assigned before the failure and null fields after it.
            System.out.println(new StringBuffer("IOException ").append(target).toString());
        }

        return r;
    }

    /**
     * For example byte 0xA0 gives 160 unsigned and -96 signed.
     */
    private static int readNumber(DataInputStream dis, int width, boolean unsigned) throws IOException {
        // Width 0 reads one byte, 1 reads two, and any other code reads a four-byte int, for which
        // unsigned is ignored.
        if (width == 0) {
            if (unsigned) {
                return dis.readUnsignedByte();
            }
            return dis.readByte();
        } else if (width == 1) {
            if (unsigned) {
                return dis.readUnsignedShort();
            }
            return dis.readShort();
        }
        return dis.readInt();
    }
}
