/*
 * Interprets compiled scripts loaded from a resource holding an optional variable table, a list of
 * scripts and a string table. Each instruction is an int array whose slot 0 is the opcode and
 * whose other slots carry an operand type in the upper half and a 16-bit value below. update
 * drives execution: processPending runs instructions while state is 2, and script calls push
 * return frames on callStack. Sleeps and waits drop state to 1 until resumeFromWait restores it,
 * and unhandled opcodes, screen changes and engine-side values go to ChessCanvas.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;

public final class ScriptPlayer {

    private static byte FALSE = 0;
    private static byte TRUE = 1;

    private ChessCanvas engine;

    /**
     * 0 before any script runs, 1 while waiting and 2 while instructions may execute.
     */
    public int state = 0;
    /**
     * Counts enterWait calls not yet matched by resumeFromWait; execution resumes only when it
     * drops to 0.
     */
    private int waitDepth = 0;
    private int sleepTicks;

    public boolean running;

    private Stack callStack;

    public short currentOp = -1;

    private String[] strings;
    public int pc;
    public short[] variables;

    private int scriptIndex;
    /**
     * The script at scriptIndex; opcode -9 sets it to null, which stops all execution until the
     * next load.
     */
    private int[][] code;
    private int[][][] scripts;


    private void clearData() {
        this.code = null;
        this.scripts = null;
        this.strings = null;
        System.gc();
    }

    public final void loadScript(String path, boolean readVars) {
        DataInputStream in;
        try {
            this.running = true;
            System.out.println(new StringBuffer("scriptFile ").append(path).toString());
            in = new DataInputStream(path.getClass().getResourceAsStream(path));
            // The variable table is only read when readVars is true; otherwise the stream must
            // start at the script table, and the previous variables stay in use.
            if (readVars) {
                this.variables = readShorts(in, 0);
            }
            this.clearData();
            this.scripts = readCode(in, 0);
            this.strings = readStrings(in, 0);
            in.close();
            this.sleepTicks = 0;
            this.currentOp = -1;
            this.callStack = new Stack();
            // Starts at script 0, instruction 0, with state 2 and an empty call stack.
            this.jumpTo(0, 0, false);
            this.update();
            this.running = false;
        } catch (IOException ioe) {
            ChessCanvas.logError(ioe, new StringBuffer("no ").append(path).toString());
            ioe.printStackTrace();
        }
    }

    private static short[] readShorts(DataInputStream dis, int skip) throws IOException {
        if (skip > 0) {
            dis.skip(skip);
        }

        int n = dis.readUnsignedShort();
        short[] vals = new short[n];
        for (int x = 0; x < n; x++) {
            vals[x] = dis.readShort();
        }
        return vals;
    }

    private static int[][][] readCode(DataInputStream dis, int skip) throws IOException {
        if (skip > 0) {
            dis.skip(skip);
        }
        // Layout: an unsigned short script count; per script, an unsigned short instruction count;
        // per instruction, an unsigned byte operand count followed by three bytes for each
        // operand.
        int n = dis.readUnsignedShort();
        int[][][] scripts = new int[n][][];
        for (int s = 0; s < n; s++) {
            int b = dis.readUnsignedShort();
            scripts[s] = new int[b][];
            for (int x = 0; x < b; x++) {
                int c = dis.readUnsignedByte();
                scripts[s][x] = new int[c];
                for (int y = 0; y < c; y++) {
                    // operand type in the high byte, 16-bit value in the low half
                    int r = (dis.readByte() << 16) | (dis.readShort() & 0xffff);
                    scripts[s][x][y] = r;
                }
            }
        }
        return scripts;
    }

    private static String[] readStrings(DataInputStream dis, int pos) throws IOException {
        if (pos > 0) {
            dis.skip(pos);
        }
        int n = dis.readUnsignedShort();
        String[] res = new String[n];
        for (int x = 0; x < n; x++) {
            // Each string is a signed short length followed by that many two-byte chars; a
            // negative length gives an empty string.
            short len = dis.readShort();
            StringBuffer sbuf = new StringBuffer();
            for (int y = 0; y < len; y++) {
                sbuf.append(dis.readChar());
            }
            res[x] = sbuf.toString();
        }
        return res;
    }

    /**
     * Runs the current script until it ends or leaves state 2. Once it has ended, the newest saved
     * caller frame resumes.
     */
    private void processPending() {
        if (this.code == null) {
            return;
        }

        // pc++ runs after every instruction, including a taken jump-if, so a jump target of 5
        // continues at instruction 6; an instruction that enters a wait still advances pc, so the
        // script resumes after it.
        while (this.code != null && pc < this.code.length && this.state == 2) {
            executeCommand(code, pc);
            pc++;
        }
        // A dropped script leaves nothing to return to or go on with.
        if (this.code == null) {
            return;
        }

        // The saved position is one past the call instruction. A callee that waits keeps its frame
        // and goes on from its own pc once running again.
        if (this.state == 2 && !this.callStack.isEmpty()) {
            int[] prev = (int[]) this.callStack.pop();
            jumpTo(prev[0], prev[1], false);
            processPending();
            return;
        }

        // With no caller left, the finished script hands over to script 1 from its start; it runs
        // on the next update, and when script 1 ends with no caller it lands here again and
        // repeats.
        if (this.state == 2) {
            pc = 0;
            jumpTo(1, 0, false);
        }
    }

    public final void update() {
        // While loadScript is filling the tables, nothing runs.
        if (running) {
            return;
        }
        this.processPending();
        // The countdown runs once per update, after pending instructions: a sleep of 3 executed in
        // one update reaches 0 two updates later and resumes, and the next instruction runs on the
        // third update after the sleep.
        if (this.sleepTicks > 0) {
            this.sleepTicks--;
            if (this.sleepTicks <= 0) {
                this.resumeFromWait();
                this.sleepTicks = 0;
            }
        }
    }

    private void executeCommand(int[][] instructions, int pos) {
        // The accessors getValueAt, isTrue, getString and commandLength read this.pc, which equals
        // pos while processPending loops, so engine code called from here sees the current
        // instruction.
        currentOp = (short) instructions[pos][0];
        switch (currentOp) {
            case -11: //sleep
                // A sleep of 0 or less never counts down in update, so the script stays waiting
                // until something else calls resumeFromWait.
                this.sleepTicks = readCodeShort(pos, 1);
                this.enterWait();
                System.out.println(new StringBuffer("setSleep ").append(this.sleepTicks).toString());
                break;
            case -10:
                break;
            case -9: // nuke script
                this.clearData();
                break;
            case -8:
                System.out.println("load");
                // Operand 1 is a resolved value, operands 2 and 4 are raw flags tested against 1,
                // and operand 3 is a string-table operand.
                engine.changeScreen(getValueAt(1), this.isTrue(2), this.getString(3), this.isTrue(4));
                break;
            case -7: // set var
                short value;
                // The long form computes operand 2, the op at slot 4, then operand 3; for example,
                // values 10 and 3 with op -19 store 7.
                if (commandLength() > 3) {
                    value = applyArithmetic(readValue(pos, 2), (byte) readValue(pos, 4), readValue(pos, 3));
                } else {
                    value = (short) readValue(pos, 2);
                }
                // A variable-typed target writes the script's variables; any other target type
                // sends the index to the engine's state.
                if (isVariableRef(pos, 1)) {
                    setVariable(this.readCodeShort(pos, 1), value);
                } else {
                    engine.setState(readCodeShort(pos, 1), value);
                }
                break;
            case -6: //callScript
                // jumpTo saves scriptIndex and pos + 1 and sets pc to 0; the decrement cancels the
                // loop's pc++, so the callee starts at its instruction 0.
                jumpTo(readCodeShort(pos, 1), pos, true);
                pc--;
                break;
            case -5:
                break;
            case -4:
                break;
            case -3:
                break;

            case -2:
                break;

            case -1: //jump if
                // The last operand holds the target, and the conditions sit in groups of four
                // before it; the jump happens when the condition is FALSE, while TRUE falls
                // through to the next instruction.
                int location = readValue(pos, commandLength() - 1);
                if (evaluateCondition(pos) == FALSE) {
                    this.pc = location;
                    return;
                }
                break;

            default:
                // Every opcode not matched above, including positive ones, goes to the engine.
                engine.executeCommand(currentOp);
        }
    }

    private void jumpTo(int index, int returnPos, boolean save) {
        if (save) {
            this.callStack.push(new int[]{this.scriptIndex, this.pc + 1});
            this.pc = 0;
        } else {
            this.pc = returnPos;
        }
        this.scriptIndex = index;
        this.code = this.scripts[index];
        this.state = 2;
    }

    private static short applyArithmetic(int a, byte op, int b) {
        // Results wrap to 16 bits, so 300 * 300 gives 24464, and a zero b with -21 or -22 throws
        // ArithmeticException; an unknown op returns a unchanged.
        switch (op) {
            case -22: //mod
                return (short) (a % b);
            case -20: //mul
                return (short) (a * b);
            case -19: //sub
                return (short) (a - b);
            case -18: //add
                return (short) (a + b);
            case -21: //div
                return (short) (a / b);
        }
        return (short) a; //unknown operand
    }

    private byte evaluateCondition(int pos) {
        // Each condition takes four slots (a, b, comparison, logic op) after the opcode, and the
        // shift drops the trailing target slot: 6 slots give one condition and 10 give two.
        int n = this.commandLength() >> 2;
        byte res = 1;
        byte[][] states = new byte[n][2]; //result, logiccond
        byte[] logic = new byte[n - 1];

        short a;
        short b;
        byte cond;
        byte op;

        for (int x = 0; x < n; x++) {
            a = (short) readValue(pos, 1 + (x << 2));
            b = (short) readValue(pos, 2 + (x << 2));
            cond = (byte) readValue(pos, 3 + (x << 2));
            op = (byte) readValue(pos, 4 + (x << 2));
            res = compareValues(a, cond, b);
            states[x][0] = res;
            states[x][1] = op;
            if (x > 0) {
                // The previous condition's operator joins it to this one; for 1 > 0 OR 2 == 3 the
                // pair gives TRUE and evaluation stops, while an AND pair that fails clears res.
                logic[x >> 1] = applyLogic(states[x - 1][0], states[x - 1][1], res);
                // Evaluation ends with TRUE when the previous operator is -17 and the pair holds.
                if (states[x - 1][1] == -17 && logic[x >> 1] == TRUE) {
                    return TRUE;
                } else {
                    res = (byte) (res & logic[x >> 1]);
                }
            }
        }
        return res;
    }

    private static byte applyLogic(int a, byte logop, int b) {

        switch (logop) {
            case -16:    // AND
                if (a == TRUE && b == TRUE) {
                    return TRUE;
                } else {
                    return FALSE;
                }
            case -17:    // OR
                if (a == TRUE || b == TRUE) {
                    return TRUE;
                } else {
                    return FALSE;
                }
        }
        return FALSE;
    }

    private static byte compareValues(short a, byte condition, short b) {
        switch (condition) {//0==false
            case -10:    // greater
                if (a > b) {
                    return TRUE;
                } else {
                    return FALSE;
                }
            case -11:    // less
                if (a < b) {
                    return TRUE;
                } else {
                    return FALSE;
                }
            case -12:    // equal
                if (a == b) {
                    return TRUE;
                } else {
                    return FALSE;
                }
            case -13:    // less or equal
                if (a <= b) {
                    return TRUE;
                } else {
                    return FALSE;
                }
            case -14:    // greater or equal
                if (a >= b) {
                    return TRUE;
                } else {
                    return FALSE;
                }
            case -15:   // not equal
                if (a != b) {
                    return TRUE;
                } else {
                    return FALSE;
                }
        }
        return FALSE;
    }

    public final boolean isTrue(int index) {
        // Tests the raw 16-bit value, so a variable-typed operand compares its index, not the
        // variable's value, against 1.
        if (getOperand(index) == TRUE) {
            return true;
        }
        return false;
    }

    private String readString(int pos, int x) {
        int a = readValue(pos, x);
        // Only an operand whose type readValue does not recognize resolves to the 0x7F7F7F7F
        // marker, and only then does its value index the string table; any other operand reads as
        // an empty string.
        if (a == 0x7F7F7F7F) {
            return this.strings[readCodeShort(pos, x)];
        }
        return "";
    }

    public final String getString(int index) {
        return readString(this.pc, index);
    }

    /**
     * Type -11 reads variables, -13 asks the engine's state, -14, -16 and -17 give the raw value,
     * and any other type returns the marker that readString checks.
     */
    private int readValue(int pos, int x) {
        if (isVariableRef(pos, x)) {
            return this.variables[this.readCodeShort(pos, x)];
        }
        if (isStateRef(pos, x)) {
            return this.engine.getState(this.readCodeShort(pos, x));
        }
        if (isConstRef(pos, x) || isAndOp(pos, x) || isOrOp(pos, x)) {
            return this.readCodeShort(pos, x);
        }
        return 0x7f7f7f7f; //INVALID VALUE
    }

    public final void setVariable(int index, short val) {
        this.variables[index] = val;
    }

    public final int getValueAt(int index) {
        return this.readValue(this.pc, index);
    }

    public final int getOperand(int index) {
        return this.readCodeShort(this.pc, index);
    }

    public final int commandLength() {
        return this.code[this.pc].length;
    }

    private short readCodeShort(int pos, int x) {
        return (short) (this.code[pos][x]);
    }

    /**
     * The type byte was sign-extended when read, so for type -11 and value 3 the int is
     * 0xFFF50003; shifting by 16 and casting gives -11, and readCodeShort's cast gives 3.
     */
    private byte getOpType(int pos, int x) {
        return (byte) (this.code[pos][x] >> 16);
    }

    private boolean isVariableRef(int pos, int x) {
        return getOpType(pos, x) == -11;
    }

    private boolean isConstRef(int pos, int x) {
        return getOpType(pos, x) == -14;
    }

    private boolean isAndOp(int pos, int x) {
        return getOpType(pos, x) == -16;
    }

    private boolean isOrOp(int pos, int x) {
        return getOpType(pos, x) == -17;
    }

    private boolean isStateRef(int pos, int x) {
        return getOpType(pos, x) == -13;
    }

    public final void resumeFromWait() {
        // The count is clamped at zero, and state returns to 2 only once every enterWait has been
        // matched: two waits need two resumes.
        this.waitDepth--;
        if (this.waitDepth <= 0) {
            this.waitDepth = 0;
            this.state = 2;
        }
    }

    public final void enterWait() {
        this.waitDepth++;
        this.state = 1;
    }

    public ScriptPlayer(ChessCanvas c) {
        engine = c;
    }
}
