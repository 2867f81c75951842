/**
 * Keeps labels with their definition and every place they are referenced, then prints a
 * cross-reference list. Four parallel arrays hold one slot per symbol. LblRefElm stores each
 * symbol's references as a singly linked list of [location, next] pairs in which index 0 ends a
 * chain. Def and Ref both find the symbol through srhsymbol and create a slot on first sight, so a
 * label may be referenced before it is defined. LblList sorts the slots by name and prints them,
 * and a table overflow prints a message and exits with status 1.
 */
public class LblTbl
{

    final int Error = -1;
    final int Normal = 0;
    final int Found = 1;
    final int NotFound = 0;
    final int DoubleDef = 1;

    String[] LblSymbol;
    /**
     * LblDef holds the defel given to Def; 0 marks a symbol that is only referenced, which LblList
     * reports as external.
     */
    int[] LblDef;
    int[] LblDefLoc;
    /**
     * Head index of the symbol's reference chain in LblRefElm, 0 when it has none.
     */
    int[] LblRef;
    int[] LblRefElm;
    int ErrCount;
    int LblTptr; // Symbol table pointer
    int LblRefElmptr = 1; // LblRefElm pointer(0 means null)
    int MaxLblTptr = 0; // max of LblTptr
    int Tblsize; // symbol table size
    int Tblsizer; // reference table size

    public LblTbl(int tblsize, int refsize)
    {
        Tblsize = tblsize;
        Tblsizer = refsize;
        LblTptr = -1;
        LblSymbol = new String[tblsize];
        LblDef = new int[tblsize];
        LblDefLoc = new int[tblsize];
        LblRef = new int[tblsize];
        LblRefElm = new int[refsize];
    }

    /**
     * Returns the symbol's slot, or Error (-1) if it already has a nonzero definition. A symbol
     * first seen through Ref gets its definition here and keeps its chain; a defel of 0 leaves it
     * counted as undefined.
     */
    public int Def(String actsymbol, int defel, int defloc)
    {
        int s1;
        int ret = Error;

        // srhsymbol returns slot + 1, so s1 - 1 below is the slot.
        s1 = srhsymbol(actsymbol);
        if (s1 == NotFound)
        {
            // シンボルテーブルに既に登録されていないなら新規登録
            LblTptr++;
            if (LblTptr >= Tblsize)
            {
                System.out.println("LabelTable overflow.(" + LblTptr + ")");
                System.exit(1);
            }
            ret = LblTptr;
            LblSymbol[LblTptr] = actsymbol;
            LblDef[LblTptr] = defel;
            LblDefLoc[LblTptr] = defloc;
            LblRef[LblTptr] = 0;
        }
        else
        {
            // シンボルテーブルに登録済みなら既に定義済みか判定
            if (LblDef[s1 - 1] != 0)
            {
                ret = Error;
            }
            else
            {
                LblDef[s1 - 1] = defel;
                LblDefLoc[s1 - 1] = defloc;
                ret = s1 - 1;
            }
        }
        return ret;
    }

    /**
     * Appends loc to the symbol's chain and returns its slot. Each call takes the free pair at
     * LblRefElmptr and advances it by 2; e.g. from 1, Ref("A", 10) stores 10 at [1] with next 0,
     * and a second Ref("A", 20) links [2] to 3 and stores 20 at [3].
     */
    public int Ref(String actsymbol, int loc)
    {
        int s1;
        int t1;
        int ret;

        // シンボルが未定義>>>>>ラベルテーブルには未登録
        s1 = srhsymbol(actsymbol);
        if (s1 == NotFound)
        {
            // シンボルテーブルに既に登録されていないなら新規登録
            LblTptr++;
            if (LblTptr >= Tblsize)
            {
                System.out.println("LabelTable overflow.(" + LblTptr + ")");
                System.exit(1);
            }
            ret = LblTptr;
            LblSymbol[ret] = actsymbol;
            LblDef[ret] = 0;
            LblDefLoc[ret] = 0;
            LblRef[ret] = LblRefElmptr;
            if (LblRefElmptr > Tblsizer)
            {
                System.out.println("LabelReferenceTable overflow.(" + LblRefElmptr + ")");
                System.exit(1);
            }
            LblRefElm[LblRefElmptr] = loc;
            LblRefElm[LblRefElmptr + 1] = 0;
            LblRefElmptr += 2;
        }
        else
        {
            // シンボルテーブルに登録済み
            ret = s1 - 1;
            // A symbol created by Def has no chain yet, so the new pair becomes its head.
            if (LblRef[s1 - 1] == 0)
            {
                // 参照チェインが空の場合に次の空参照テーブル番地を仮登録
                LblRef[s1 - 1] = LblRefElmptr;
                if (LblRefElmptr > Tblsizer)
                {
                    System.out.println("LabelReferenceTable overflow.(" + LblRefElmptr + ")");
                    System.exit(1);
                }
            }
            else
            {
                // 空きエントリを見つけ現参照登録
                t1 = LblRef[s1 - 1];
                // Walks to the pair whose next field is 0 and links the new pair after it; the
                // walk grows with the number of earlier references.
                while (LblRefElm[t1 + 1] != 0)
                {
                    t1 = LblRefElm[t1 + 1];
                }
                LblRefElm[t1 + 1] = LblRefElmptr;
                if (LblRefElmptr > Tblsizer)
                {
                    System.out.println("LabelReferenceTable overflow.(" + LblRefElmptr + ")");
                    System.exit(1);
                }
            }
            LblRefElm[LblRefElmptr] = loc;
            LblRefElm[LblRefElmptr + 1] = 0;
            LblRefElmptr += 2;
        }
        return ret;
    }

    /**
     * Undefined symbols always print as external; defined ones print only when ListOption is 1,
     * with LblDef in decimal and LblDefLoc as four hex digits. Always returns Normal.
     */
    public int LblList(int ListOption)
    {
        int i, t1;
        String st1, st2, st3, st4, st5, st6;
        int ExDef = 0; // 外部ラベル定義有無

        // ラベルテーブルソート
        sorttbl();

        // リスト
        st3 = "0000";
        st2 = "        ";
        System.out.println("");
        for (i = 0; i <= LblTptr; i++)
        {
            // 参照位置リスト
            st1 = "";
            t1 = LblRef[i];
            while (t1 != 0)
            {
                st4 = Integer.toString(LblRefElm[t1]);
                // Each location is right-aligned in four columns and joined with commas in chain
                // order.
                st4 = st2.substring(0, 4 - st4.length()) + st4;
                t1 = LblRefElm[t1 + 1];
                st1 = st1 + st4;
                if (t1 != 0)
                {
                    st1 = st1 + ",";
                }
            }

            // Names of up to 8 characters are padded to 8 so columns line up; longer names get
            // their own line, with the details on the next.
            if (LblSymbol[i].length() < 9)
            {
                st5 = LblSymbol[i] + st2.substring(0, 8 - LblSymbol[i].length());
            }
            else
            {
                st5 = LblSymbol[i];
            }

            if (LblDef[i] == 0)
            {
                // シンボルは外部定義
                ExDef++;
                if (LblSymbol[i].length() < 9)
                {
                    System.out.println("  Label:" + st5 + " Def:external.       Ref:" + st1);
                }
                else
                {
                    System.out.println("  Label:" + st5);
                    System.out.println("                 Def:external.       Ref:" + st1);
                }
            }
            else
            {
                // シンボルは通常定義(リスト有効時のみ)
                if (ListOption == 1)
                {
                    st4 = Integer.toHexString(LblDefLoc[i]);
                    st4 = st3.substring(0, 4 - st4.length()) + st4.toUpperCase();

                    st6 = Integer.toString(LblDef[i]);
                    st6 = st2.substring(0, 4 - st6.length()) + st6;

                    if (LblSymbol[i].length() < 9)
                    {
                        System.out.println("  Label:" + st5 + " Def(Loc):" + st6 + "(" + st4 + ") Ref:" + st1);
                    }
                    else
                    {
                        System.out.println("  Label:" + st5);
                        System.out.println("                 Def(Loc):" + st6 + "(" + st4 + ") Ref:" + st1);
                    }
                }
            }
        }
        // A closing blank line is printed only when an external symbol was listed.
        if (ExDef != 0)
        {
            System.out.println("");
        }
        return Normal;
    }

    /**
     * Linear search returning slot + 1 of the first match, or NotFound (0), so that slot 0 stays
     * distinguishable.
     */
    public int srhsymbol(String symbol)
    {
        int ret = NotFound; // Default = NothingHit
        int i;

        for (i = 0; i <= LblTptr; i++)
        {
            if (LblSymbol[i].equals(symbol) == true)
            {
                ret = i + 1;
                break;
            }
        }
        return ret;
    }

    /**
     * Bubble sort by String.compareTo that repeats passes until one makes no swap, moving all four
     * per-symbol arrays together; LblRefElm is untouched because chains are reached through
     * LblRef. Slots returned earlier by Def or Ref no longer match after sorting.
     */
    void sorttbl()
    {
        int sw = 1;
        int i;
        String Sl;
        int Df, Dl, Rf;

        while (sw != 0)
        {
            sw = 0;

            for (i = 0; i <= LblTptr - 1; i++)
            {
                if (LblSymbol[i].compareTo(LblSymbol[i + 1]) > 0)
                {
                    Sl = LblSymbol[i];
                    Df = LblDef[i];
                    Dl = LblDefLoc[i];
                    Rf = LblRef[i];
                    LblSymbol[i] = LblSymbol[i + 1];
                    LblDef[i] = LblDef[i + 1];
                    LblDefLoc[i] = LblDefLoc[i + 1];
                    LblRef[i] = LblRef[i + 1];
                    LblSymbol[i + 1] = Sl;
                    LblDef[i + 1] = Df;
                    LblDefLoc[i + 1] = Dl;
                    LblRef[i + 1] = Rf;
                    sw = 1;
                }
            }
        }

    }
}
