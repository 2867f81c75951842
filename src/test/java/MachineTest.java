/*
 * Builds the emulator's Memory, OpTbl, Register and Runprg objects directly and checks them
 * without starting RUN. Most tests load words, run them to RET through exec and read back the
 * general registers and the flag register. The step-window test runs the program on its own thread
 * and drives the Dcosmos window by firing its button listeners. The last two tests check one text
 * line of the memory window and the label listing printed to standard output.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** The emulator's parts joined in-process as RUN joins them. */
class MachineTest {

    /** Runs the words from address 0 with no debug option; the program ends with RET. */
    static Register exec(int... words) {
        // Each call builds fresh objects, so no test sees another's memory or registers; the sizes
        // match those in stepWindowFollowsItsButtons.
        Memory m = new Memory(61440, 30);
        OpTbl op = new OpTbl(44);
        Register r = new Register(m, 61440, op);
        System.arraycopy(words, 0, m.MEM, 0, words.length);
        // endadr is the index of the last loaded word, e.g. 5 for a six-word program.
        m.endadr = words.length - 1;
        r.wrtSP(0xf000);
        // With a null window there is no step display, so the call returns only after the
        // program's RET or an error.
        new Runprg(m, r).exec(m, r, op, m.startadr, null);
        return r;
    }

    @Test
    void flagAndJumpRules() {
        // ADDA GR1,GR2: 7FFF+1 gives a negative word and overflow
        assertEquals(6, exec(0x1210, 0x7FFF, 0x1220, 1, 0x2412, 0x8100).rdFR());
        // SUBL GR1,GR2: 1-2 borrows
        Register r = exec(0x1210, 1, 0x1220, 2, 0x2712, 0x8100);
        // 0001 minus 0002 wraps to FFFF; FR 6 joins 4, which the SLL case shows is OF, and 2, the
        // sign CPA reports for -1 < 1.
        assertEquals(0xFFFF, r.rdGR(1));
        assertEquals(6, r.rdFR());
        // FFFF against 1: CPA takes it as -1, CPL as 65535
        assertEquals(2, exec(0x1210, 0xFFFF, 0x1220, 1, 0x4412, 0x8100).rdFR());
        // CPL compares unsigned, 65535 > 1, so no flag is set.
        assertEquals(0, exec(0x1210, 0xFFFF, 0x1220, 1, 0x4512, 0x8100).rdFR());
        // SLL GR1,2 of 4001: the last bit shifted out goes to OF
        r = exec(0x1210, 0x4001, 0x5210, 2, 0x8100);
        // Shifting 4001 left by 2 drops bit 15 (0) and then bit 14 (1), and moves bit 0 to bit 2,
        // giving 0004.
        assertEquals(0x0004, r.rdGR(1));
        // FR 4 is OF alone, since 0004 is neither zero nor negative.
        assertEquals(4, r.rdFR());
        // LD GR1,GR1 sets the flags from the value; the jump skips LAD GR2,1 when taken
        int[][] cases = { {5, 0x6500, 1}, {0xFFFF, 0x6500, 0}, {0, 0x6500, 0},
                          {0xFFFF, 0x6100, 1}, {5, 0x6100, 0}, {0, 0x6300, 1}, {5, 0x6300, 0} };
        // Each row is a value for GR1, the jump's opcode word and 1 if the jump must be taken:
        // 6500 jumps for 5 but not for FFFF or 0, 6100 for FFFF but not 5, 6300 for 0 but not 5.
        for (int[] c : cases) {
            // Words land at 0-7: LAD at 0, LD at 2, the jump at 3 with target 0007, LAD GR2,1 at 5
            // and RET at 7, so a taken jump leaves GR2 at 0.
            r = exec(0x1210, c[0], 0x1411, c[1], 0x0007, 0x1220, 1, 0x8100);
            assertEquals(c[2] == 1 ? 0 : 1, r.rdGR(2), Integer.toHexString(c[1]) + " on " + c[0]);
        }
    }

    /**
     * Polls every 10 ms for up to 500 rounds, about five seconds, because the program thread shows
     * the window and moves PR by itself; the asserts then fail with the last state seen.
     */
    static void waitShown(Dcosmos d, Register r, int pr) throws InterruptedException {
        for (int i = 0; i < 500 && !(d.f.isVisible() && r.rdPR() == pr); i++) {
            Thread.sleep(10);
        }
        assertEquals(pr, r.rdPR());
        assertTrue(d.f.isVisible());
    }

    /**
     * Calls each listener of the labelled button on the test thread instead of through the AWT
     * event queue; every component of the panel must be a Button or the cast throws.
     */
    static void press(Panel buttons, String label) {
        for (Component c : buttons.getComponents()) {
            Button b = (Button) c;
            if (b.getLabel().equals(label)) {
                for (ActionListener l : b.getActionListeners()) {
                    l.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label));
                }
            }
        }
    }

    @Test
    void stepWindowFollowsItsButtons() throws Exception {
        Memory M = new Memory(61440, 30);
        OpTbl OP = new OpTbl(44);
        Register R = new Register(M, 61440, OP);
        Runprg RP = new Runprg(M, R);
        Dcosmos dcosmos = new Dcosmos(100);
        assertEquals(0, M.load("examples/SUB.obj", 0, 0, 0));
        R.wrtSP(0xf000);
        M.DBGinf = 4;
        M.Waittm = 16;
        // exec blocks while the step window waits for a button, so it runs on its own thread and
        // the test presses buttons from here.
        Thread run = new Thread(() -> RP.exec(M, R, OP, M.startadr, dcosmos));
        run.start();
        waitShown(dcosmos, R, 0);
        // The window first shows PR 0 before anything runs; one NextInstruction executes one
        // instruction and leaves PR at 1.
        press(dcosmos.SBtn, "NextInstruction");
        waitShown(dcosmos, R, 1);
        // After TraceMode the run must finish with no further presses within the 10 s join,
        // leaving 0064 in GR2.
        press(dcosmos.SBtn, "TraceMode");
        run.join(10000);
        assertFalse(run.isAlive());
        assertEquals(0x0064, R.rdGR(2));
        dcosmos.EndDcosmos();
    }

    @Test
    void memoryWindowShowsTheLastLine() {
        Memory m = new Memory(61440, 30);
        m.MEM[8] = 0x0064;
        Dcosmos d = new Dcosmos(100);
        // Dumping at 8 writes the line for 0008; its text column shows 0064 as the character d,
        // and the test reads the line at MstrPtr.
        d.dmpMEM(m, "Memory", 0, 8);
        assertEquals("  0008: 0064 ---- ---- ---- ---- ---- ---- ----  d       ", d.Mstring[d.MstrPtr]);
        d.EndDcosmos();
    }

    @Test
    void labelTableListsDefinitionsAndReferences() {
        LblTbl t = new LblTbl(10, 40);
        t.Ref("SUB", 9);
        t.Ref("LOOP", 2);
        assertEquals(1, t.Def("LOOP", 3, 0x0002));
        t.Ref("LOOP", 7);
        assertEquals(-1, t.Def("LOOP", 5, 0x0010));
        PrintStream out = System.out;
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        // LblList prints to System.out, so output is captured in a buffer and the real stream is
        // restored in finally even if the listing throws.
        System.setOut(new PrintStream(list, true));
        try {
            t.LblList(1);
        } finally {
            System.setOut(out);
        }
        // SUB was only referenced, so it is listed as external; LOOP's references 2 and 7 appear
        // in the order they were made.
        assertEquals("\n  Label:LOOP     Def(Loc):   3(0002) Ref:   2,   7\n"
            + "  Label:SUB      Def:external.       Ref:   9\n\n", list.toString());
    }
}
