/*
 * Shows the simulated machine's state in an AWT window between instructions and, in step mode,
 * holds the simulation until a button is pressed. Disp reads the debug option from mem.DBGinf and
 * fills the register panel through dmpREG and the memory panel through dmpMEM. It then picks the
 * step or trace layout and writes the possibly changed option back to mem.DBGinf. The two button
 * listeners run on the AWT event thread and share state with Disp through Exloop, Exstop and
 * Doption. Disp adds labels to the panels, so EndDisp should clear them before the next Disp, and
 * EndDcosmos disposes the frame at the end.
 */
import java.awt.Button;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class Dcosmos
{

    public int Exstop; // Program exit stop flag 0:default 1:Break

    int Doption; // Debug option
    /**
     * Cleared at the start of each Disp; a button handler sets it to 1 to end the step-mode wait
     * loop.
     */
    int Exloop;

    Frame f;
    Panel Reg;
    Panel Mem;
    Panel TBtn;
    Panel SBtn;
    String reg1;
    String reg2;
    /**
     * Lines of the memory and stack dumps built by dmpMEM; MstrPtr is the index of the last filled
     * line, -1 when none, and the capacity is the msize given to the constructor.
     */
    String[] Mstring;
    Label[] MLabel;
    int MaxMstr;
    int MstrPtr;
    int Dstkstart;
    int Dstkend;
    /**
     * Which button panel is in the frame: 0 for SBtn (step), 1 for TBtn (trace); EndDisp uses it
     * to remove the right one.
     */
    int Btnsw = 0;
    Label title;
    Font font;

    /**
     * Builds the frame, the panels and both button sets once; nothing is shown until Disp runs.
     */
    public Dcosmos(int msize)
    {

        Exstop = 0;
        // GUI
        f = new Frame("C O M E T 2");
        Reg = new Panel();
        Mem = new Panel();
        // 動作制御ボタン
        SBtn = new Panel();
        Button nextbtn = new Button("NextInstruction");
        SBtn.add(nextbtn);
        Button tracebtn = new Button("TraceMode");
        SBtn.add(tracebtn);
        Button endbtn = new Button("Break");
        SBtn.add(endbtn);
        // Each listener instance serves all buttons of its panel and tells them apart by action
        // command, which is the button label.
        SActionAdapter SBadp = new SActionAdapter();
        nextbtn.addActionListener(SBadp);
        tracebtn.addActionListener(SBadp);
        endbtn.addActionListener(SBadp);

        TBtn = new Panel();
        Button endbtn2 = new Button("Break");
        TBtn.add(endbtn2);
        Button stepbtn = new Button("StepMode");
        TBtn.add(stepbtn);
        TActionAdapter TBadp = new TActionAdapter();
        endbtn2.addActionListener(TBadp);
        stepbtn.addActionListener(TBadp);

        Mstring = new String[msize];
        MLabel = new Label[msize];
        MaxMstr = msize;

        // outer frame settings
        title = new Label("C O M E T 2  ( V 2 . 0 )", Label.CENTER);
        font = new Font("TimesRoman", Font.BOLD, 16);

    }

    public int Disp(Register reg, Memory mem, OpTbl opt)
    {
        int Dsw;

        // display information
        Doption = mem.DBGinf; // get debug information

        // Maps the debug option to display bits: 0x01 is the register panel and 0x02 the memory
        // dump. Options 0 and 1 give 0x01, 2 to 5 give 0x05, and 6, 7 or any other value give
        // 0x07, so only those last options dump program memory; bit 0x04 of Dsw is not tested
        // here.
        switch (Doption)
        {
            case 0:
                Dsw = 0x01;
                break;
            case 1:
                Dsw = 0x01;
                break;
            case 2:
                Dsw = 0x05;
                break;
            case 3:
                Dsw = 0x05;
                break;
            case 4:
                Dsw = 0x05;
                break;
            case 5:
                Dsw = 0x05;
                break;
            case 6:
                Dsw = 0x07;
                break;
            case 7:
                Dsw = 0x07;
                break;
            default:
                Dsw = 0x07;
                break;
        }

        MstrPtr = -1; // Memory string pointer init.

        // reset break stop flag
        if (Exstop == 1)
        {
            // A break reported by the previous call is cleared here, so the caller must read
            // Exstop after Disp returns and before calling it again.
            Exstop = 0;
        }

        Exloop = 0;

        // register window display information

        if ((Dsw & 0x01) != 0)
        {
            Reg.setLayout(new GridLayout(3, 1));
            Reg.add(title);
            dmpREG(reg, mem, opt);
            Label lb = new Label(reg1, Label.LEFT);
            Reg.add(lb);
            lb = new Label(reg2, Label.LEFT);
            Reg.add(lb);
        }

        // memory window display information

        if (((Dsw & 0x02) != 0) || (((Dsw & 0x01) != 0) && (reg.rdSP() != mem.msize)))
        {
            // The memory panel appears for a full dump, or when registers are shown and the stack
            // is not empty; SP equal to mem.msize means nothing is pushed.
            Mem.setLayout(new GridLayout(MstrPtr, 1));

            if ((Dsw & 0x02) != 0)
            {
                dmpMEM(mem, "Memory", 0, mem.endadr);
            }

            // dump stack area
            if (reg.rdSP() != mem.msize)
            {
                Dstkstart = reg.rdSP();
                Dstkend = mem.msize - 1;

                // The stack dump runs from SP to the top of memory but covers at most 32 words;
                // e.g. with SP = msize - 40 the span is 39, so the end becomes SP + 31.
                if ((Dstkend - Dstkstart) > 31)
                {
                    Dstkend = Dstkstart + 31; // 32 words
                }

                dmpMEM(mem, "Stack", Dstkstart, Dstkend);
            }

            // Each collected line becomes one label, the program dump first and then the stack.
            for (int i = 0; i <= MstrPtr; i++)
            {
                MLabel[i] = new Label(Mstring[i], Label.LEFT);
                Mem.add(MLabel[i]);
            }
        }

        f.setFont(font);

        // display mode 
        if ((Doption & 0x04) != 0)
        { // step mode

            // Step mode (bit 0x04) wins over trace mode when both bits are set, e.g. option 6.
            f.setTitle("C O M E T 2 ( S t e p  m o d e )");
            f.add("North", Reg);
            f.add("Center", Mem);
            f.add("South", SBtn);
            Btnsw = 0;

            f.pack();
            f.show(); // Show Frame

            // Polls until a handler sets Exloop: NextInstruction, Break and TraceMode end the
            // wait. Each pass sleeps mem.Waittm in two halves and ignores any interruption.
            while (Exloop == 0)
            {
                try
                {
                    Thread.sleep(mem.Waittm / 2);
                    Thread.sleep(mem.Waittm / 2);
                }
                catch (Exception e)
                {
                }
            }

            // Writes the option back so that a switch to trace mode made during the wait reaches
            // the next Disp, which reloads Doption from mem.DBGinf.
            mem.DBGinf = Doption;

        }
        else
        {

            // Trace mode shows the state and pauses for mem.Waittm milliseconds without waiting
            // for input; with neither bit set this call shows no frame.
            if ((Doption & 0x02) != 0)
            { // trace mode 

                f.setTitle("C O M E T 2 ( T r a c e  m o d e )");
                f.add("North", Reg);
                f.add("Center", Mem);
                f.add("South", TBtn);
                Btnsw = 1;

                f.pack();
                f.show(); // Show Frame

                try
                {
                    Thread.sleep(mem.Waittm / 2);
                    Thread.sleep(mem.Waittm / 2);
                }
                catch (Exception e)
                {
                }

                // A StepMode press during the pause has changed Doption, so the next call starts
                // in step mode.
                mem.DBGinf = Doption;

            }

        }

        return 0;
    }

    /**
     * Break sets both Exstop and Exloop, so Disp stops waiting and the caller sees the stop
     * request; NextInstruction only releases the wait.
     */
    class SActionAdapter implements ActionListener
    {

        public void actionPerformed(ActionEvent e)
        {
            if (e.getActionCommand().equals("Break"))
            {
                Exstop = 1;
                Exloop = 1;

            }
            else
            {
                if (e.getActionCommand().equals("NextInstruction"))
                {
                    Exloop = 1;

                }
                else
                {
                    if (e.getActionCommand().equals("TraceMode"))
                    {
                        // Keeps bit 0x01, clears the step bit and sets the trace bit; e.g. option
                        // 5 becomes 1 | 2 = 3. The frame is rebuilt with the trace buttons, and
                        // Exloop ends the current wait.
                        Doption = (Doption & 0x01) | 0x02;
                        f.hide();
                        f.remove(Reg);
                        f.remove(Mem);
                        f.remove(SBtn);
                        f.setTitle("C O M E T 2 ( T r a c e  m o d e )");
                        f.add("North", Reg);
                        f.add("Center", Mem);
                        f.add("South", TBtn);
                        Btnsw = 1;
                        f.pack();
                        f.show(); // Show Frame
                        Exloop = 1;
                    }
                }
            }
        }

    }

    /**
     * Handles the trace-mode buttons; Break behaves as in the step-mode listener.
     */
    class TActionAdapter implements ActionListener
    {

        public void actionPerformed(ActionEvent e)
        {
            if (e.getActionCommand().equals("Break"))
            {
                Exstop = 1;
                Exloop = 1;

            }
            else
            {
                if (e.getActionCommand().equals("StepMode"))
                {
                    // Keeps bit 0x01 and sets the step bit; e.g. option 3 becomes 1 | 4 = 5, then
                    // the frame is rebuilt with the step buttons.
                    Doption = (Doption & 0x01) | 0x04;
                    f.hide();
                    f.remove(Reg);
                    f.remove(Mem);
                    f.remove(TBtn);
                    f.setTitle("C O M E T 2 ( S t e p  m o d e )");
                    f.add("North", Reg);
                    f.add("Center", Mem);
                    f.add("South", SBtn);
                    Btnsw = 0;
                    f.pack();
                    f.show(); // Show Frame
                    Exloop = 0;
                }
            }
        }

    }

    //Dcosmos終了処理(画面クリア、非表示)
    public int EndDisp(int Sw)
    {
        // Empties both panels so the next Disp can add fresh labels, and removes whichever button
        // panel Btnsw records. A nonzero Sw also hides the window. Always returns 0.
        Reg.removeAll();
        Mem.removeAll();

        if (Btnsw == 0)
        {
            f.remove(SBtn);
        }
        else
        {
            f.remove(TBtn);
        }

        if (Sw != 0)
        {
            f.hide();
        }

        return 0;
    }

    //Dcosmos終了処理(フレーム破棄)
    public int EndDcosmos()
    {
        // Releases the frame's window resources at the end of a run.
        f.dispose();
        return 0;
    }

    // レジスタ内容編集
    public int dmpREG(Register reg, Memory mem, OpTbl opt)
    {
        String PRstr; // PRのHEX表示
        String FRstr; // FRのHEX表示
        String Spstr; // SPのHEX表示
        String FLstr; // フラグ表示

        // Each register is formatted as four uppercase hex digits by toHexData.
        PRstr = toHexData(reg.rdPR());
        FRstr = toHexData(reg.rdFR());
        Spstr = toHexData(reg.rdSP());

        // FR bit 0x0004 is shown as OF, 0x0002 as SF and 0x0001 as ZF; e.g. FR = 5 gives "(OF:1
        // SF:0 ZF:1)".
        if ((reg.rdFR() & 0x0004) != 0)
        {
            FLstr = "(OF:" + "1";
        }
        else
        {
            FLstr = "(OF:" + "0";
        }

        if ((reg.rdFR() & 0x0002) != 0)
        {
            FLstr = FLstr + " SF:" + "1";
        }
        else
        {
            FLstr = FLstr + " SF:" + "0";
        }

        if ((reg.rdFR() & 0x0001) != 0)
        {
            FLstr = FLstr + " ZF:" + "1)";
        }
        else
        {
            FLstr = FLstr + " ZF:" + "0)";
        }

        String RDstr;
        // The instruction at PR is rendered by opt.rinst from its first and second words; an empty
        // result is shown as ???.
        RDstr = opt.rinst(reg, mem, mem.MEM[reg.rdPR()], mem.MEM[reg.rdPR() + 1]);

        if (RDstr.equals(""))
        {
            RDstr = "???";
        }

        // 表示文字列生成
        PRstr = PRstr + " [ " + RDstr + " ]";
        // Only the last hex digit of FR is printed, since that digit holds all three flag bits.
        reg1 = "* Register *    PR:" + PRstr + "  FR:" + FRstr.substring(3, 4) + FLstr + " SP:" + Spstr;
        reg2 = "";

        // reg2 lists GR0 to GR7 in hex, separated by spaces.
        for (int L = 0; L < 8; L++)
        {
            String st = toHexData(reg.rdGR(L));
            reg2 = reg2 + "GR" + L + ":" + st + " ";
        }
        return 0;
    }

    // メインメモリ内容編集
    public int dmpMEM(Memory mem, String title, int st, int ed)
    {
        String startstr; // start addr
        String endstr; // end addr
        String Memdata; // 操作対象番地の内容
        int stadr; // 先頭行アドレス8番地アライン
        int edadr; // 最終行アドレス8番地アライン
        int i, j;
        String st2 = "";

        // 16進文字列に変換

        startstr = toHexData(st);
        endstr = toHexData(ed);

        // ヘッダ文字列生成

        MstrPtr++;
        Mstring[MstrPtr] = "* " + title + " *    Start:" + startstr + " End:" + endstr;

        // 8語単位に8の倍数のアドレスでアラインメント

        stadr = st & 0xfff8;
        // Rounds the start down and the end up to whole rows of 8 words; e.g. st = 0x0013 and ed =
        // 0x0025 give stadr = 0x0010 and edadr = 0x0028 - 1 = 0x0027, so rows 0x0010, 0x0018 and
        // 0x0020 are built. The 0xfff8 mask keeps 16-bit addresses.
        edadr = ((ed + 8) & 0xfff8) - 1;

        // 8語毎に16進数8語分を表示

        for (i = stadr; i <= edadr; i = i + 8)
        {

            // Rows starting at or past mem.msize are skipped, and so are words past it within a
            // row.
            if (i < mem.msize)
            {

                // アドレス表示
                Memdata = toHexData(i);
                MstrPtr++;
                Mstring[MstrPtr] = "  " + Memdata + ": ";

                st2 = ""; //文字表示
                for (j = 0; j < 8; j++)
                {
                    if ((i + j) < mem.msize)
                    {

                        // Words in an aligned row but outside st..ed print as ---- and leave a
                        // blank in the character column.
                        Memdata = "----";
                        if (((i + j) >= st) && ((i + j) <= ed))
                        {
                            Memdata = toHexData(mem.MEM[i + j]);
                        }
                        Mstring[MstrPtr] = Mstring[MstrPtr] + Memdata + " ";

                        if (((i + j) >= st) && ((i + j) <= ed))
                        {
                            // Printable ASCII 0x20 to 0x7E shows as its character; any other value
                            // shows as a dot.
                            if ((mem.MEM[i + j] >= 0x20) && (mem.MEM[i + j] < 0x7f))
                            {
                                st2 = st2 + (char) mem.MEM[i + j];
                            }
                            else
                            {
                                st2 = st2 + '.';
                            }
                        }
                        else
                        {
                            st2 = st2 + ' ';
                        }
                    }
                }

                Mstring[MstrPtr] = Mstring[MstrPtr] + " " + st2;

            }
        }

        return 0;

    }

    /**
     * Zero-pads to four uppercase hex digits; e.g. 42 gives "2a", padded to "002A". A value
     * needing more than four digits, which includes every negative int, makes the substring end
     * negative and throws StringIndexOutOfBoundsException.
     */
    String toHexData(int secdata)
    {
        String HexSt0 = "0000";
        int HexLen;

        String HexSt = Integer.toHexString(secdata);
        HexLen = HexSt.length();
        HexSt = (HexSt0.substring(0, 4 - HexLen) + HexSt).toUpperCase();
        return HexSt;
    }

}
