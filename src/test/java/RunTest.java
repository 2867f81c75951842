/*
 * Starts RUN as a separate JVM in a chosen working directory, feeds it standard input and checks
 * the combined console output and the exit code. run builds and supervises the child process, and
 * runObj first writes a small object file so a test can run hand-made words. The tests cover the
 * bundled example program, the module and program-area listings, the console debugger at a
 * breakpoint, the trace option, and the messages for illegal instructions, bad addresses, stack
 * errors and missing arguments or files.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** RUN started as a child process, as a user starts it. */
class RunTest {

    /**
     * Absolute, because each child process runs in its own working directory.
     */
    static final Path EXAMPLES = Path.of("examples").toAbsolutePath();
    /**
     * Closing line the tests expect right after the last message of a run.
     */
    static final String END = "END COMET\u2161 Emulator.";

    record Ran(String out, int code) {}

    /**
     * Uses the java binary of the running JVM and the compiled classes in target/classes, so that
     * directory must hold a current build.
     */
    static Ran run(Path dir, String input, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", Path.of("target/classes").toAbsolutePath().toString(), "RUN"));
        cmd.addAll(List.of(args));
        // Output goes to a temp file rather than a pipe, so the child cannot block on a full pipe
        // buffer while the test waits.
        Path log = Files.createTempFile("run", ".out");
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile())
            .redirectErrorStream(true).redirectOutput(log.toFile());
        // Fixes the child's locale so its Japanese messages and the Roman numeral in END come out
        // as UTF-8, which Files.readString decodes.
        pb.environment().put("LC_ALL", "C.UTF-8");
        Process p = pb.start();
        // Closing stdin after writing gives the child end of file once the input is used up, which
        // breakpointOpensTheConsoleDebugger relies on.
        try (OutputStream in = p.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        // A program stuck in a loop or waiting for input is killed after 30 s; the output is read
        // before the assert so the failure message shows it.
        boolean ended = p.waitFor(30, TimeUnit.SECONDS);
        if (!ended) {
            p.destroyForcibly().waitFor();
        }
        String out = Files.readString(log);
        Files.delete(log);
        assertTrue(ended, "still running: " + out);
        return new Ran(out, p.exitValue());
    }

    /**
     * Writes name.obj with NAME, a relocatable start of 0000R, the given lines and END, then runs
     * it with that name as the only argument and no input.
     */
    static Ran runObj(Path dir, String name, String... lines) throws Exception {
        Files.writeString(dir.resolve(name + ".obj"),
            "NAME:" + name + "\nStartAdr:0000R\n" + String.join("\n", lines) + "\nEND\n");
        return run(dir, "", name);
    }

    @Test
    void runsTheExample() throws Exception {
        Ran r = run(EXAMPLES, "hello\n", "main");
        assertTrue(r.out().contains("IN ? hello\n"), r.out());
        assertTrue(r.out().contains("* MAIN REG *    PR:000E [ DREG ]"), r.out());
        assertTrue(r.out().contains("GR1:000C GR2:0070 "), r.out());
        // 0068 0065 006C 006C 006F are the ASCII codes of hello, one character per word from 0020.
        assertTrue(r.out().contains(" 0020: 0068 0065 006C 006C 006F 0000 0000 0000  hello..."), r.out());
        // 0033 holds 000C, the sum of 0007 at 0031 and 0005 at 0032.
        assertTrue(r.out().contains(" 0030: 0005 0007 0005 000C ---- ---- ---- ----"), r.out());
        assertTrue(r.out().endsWith(END + "\n"), r.out());
        assertEquals(0, r.code());
    }

    @Test
    void listsModulesAndProgramArea(@TempDir Path dir) throws Exception {
        String out = run(EXAMPLES, "\n", "main", "-L", "-M").out();
        // SUB is placed right after MAIN: origin 0000 plus size 0044 gives 0044, and the program
        // area ends at 0044 + 0005 - 1 = 0048.
        assertTrue(out.contains("  ModuleName:MAIN     Defined.    ModuleSize:0044  ModuleOrigin:0000"), out);
        assertTrue(out.contains("  ModuleName:SUB      Defined.    ModuleSize:0005  ModuleOrigin:0044"), out);
        // 000D is the address word of the CALL 8000 at 000C, which the dump below shows patched to
        // 0044, SUB's origin.
        assertTrue(out.contains("  ModuleName:SUB      Reference Address:000D"), out);
        assertTrue(out.contains("Load PROGRAM NAME:MAIN StartAdr:0000"), out);
        assertTrue(out.contains("* ProgramAreaDump *    Start:0000 End:0048"), out);
        assertTrue(out.contains(" 0008: 2010 0032 1110 0033 8000 0044 FF03 0034"), out);
        assertTrue(out.contains(" 0040: 0020 004D 0045 004D 1421 2020 0048 8100"), out);

        // more external references than modules in the table
        Files.copy(EXAMPLES.resolve("SUB.obj"), dir.resolve("SUB.obj"));
        StringBuilder calls = new StringBuilder("NAME:MANY\nStartAdr:0000R\nSIZE:0040\n");
        // a runs 0000, 0002 up to 003C, giving 31 two-word CALLs; the last one's address word is
        // at 003D, and RET fills 003E.
        for (int a = 0; a < 0x3E; a += 2) {
            calls.append(String.format("%04X 8000 XSUB\n", a));
        }
        Files.writeString(dir.resolve("MANY.obj"), calls + "003E 8100\nEND\n");
        out = run(dir, "", "MANY", "-M").out();
        // The listing must reach that last reference and be followed directly by END.
        assertTrue(out.contains("  ModuleName:SUB      Reference Address:003D\n" + END), out);
    }

    @Test
    void breakpointOpensTheConsoleDebugger() throws Exception {
        // the debugger reads all piped input, so IN then meets its end
        String out = run(EXAMPLES, "R\nM31,33\nS31=100\nG\n", "main", "-B0").out();
        assertTrue(out.contains("Break at 0000(R,Mx[,y],Sx[=y],G[x],Bx,E) ? "), out);
        assertTrue(out.contains("* Debug *    PR:0000 [ IN ]"), out);
        assertTrue(out.contains(" 0030: ---- 0007 0005 0000 ----"), out);
        // IN finds no input left after the debugger's reads and reports end of file.
        assertTrue(out.contains("Read EOF data."), out);
        assertTrue(out.contains("GR1:0105 GR2:0169 "), out);
        // 0031 keeps the 0100 stored by S, so 0033 and GR1 hold 0105 = 0100 + 0005.
        assertTrue(out.contains("0030: FFFF 0100 0005 0105 ----"), out);
        assertTrue(out.endsWith(END + "\n"), out);
    }

    @Test
    void traceWindowRunsToTheEnd() throws Exception {
        // With the -T10 trace window the run must still reach the same registers as runsTheExample
        // and end normally.
        String out = run(EXAMPLES, "hi\n", "main", "-T10").out();
        assertTrue(out.contains("IN ? hi\n"), out);
        assertTrue(out.contains("GR1:000C GR2:0070 "), out);
        assertTrue(out.endsWith(END + "\n"), out);
    }

    @Test
    void illegalInstructionStops(@TempDir Path dir) throws Exception {
        // Word 0500 at 0000 is no instruction; the message prints it in decimal, 0x0500 = 1280.
        String out = runObj(dir, "ILL", "SIZE:0002", "0000 0500", "0001 8100").out();
        assertTrue(out.contains("Illegal Instruction:1280\n" + END), out);
    }

    @Test
    void errorPaths(@TempDir Path dir) throws Exception {
        // With no arguments RUN prints the message that none were given.
        assertTrue(run(dir, "").out().contains("引数の指定がありません。"));

        // A missing nosuch.obj is reported with the same message as a malformed file.
        Ran r = run(dir, "", "nosuch");
        assertTrue(r.out().contains("nosuch.obj ファイルに形式，未定義等の誤りがある。\n" + END), r.out());

        // LD GR1,#0100 in a two-word program addresses 0100, beyond the program, and ends the run
        // with exit code 1.
        r = runObj(dir, "ADR", "SIZE:0002", "0000 1010 0100");
        assertTrue(r.out().contains("Illegal Address PR:0000(LD GR1,#0100) Adr:0100\n" + END), r.out());
        assertEquals(1, r.code());

        // PUSH 0 at 0000 followed by JUMP 0000R loops, pushing until the stack overflows.
        r = runObj(dir, "OVF", "SIZE:0004", "0000 7000 0000", "0002 6400 0000R");
        assertTrue(r.out().contains("Stack overflow.\n" + END), r.out());

        // POP GR1 as the first instruction finds the stack empty.
        r = runObj(dir, "EMPTY", "SIZE:0001", "0000 7110");
        assertTrue(r.out().contains("Stack is empty.\n" + END), r.out());
    }
}
