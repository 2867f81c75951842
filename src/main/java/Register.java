//
//   レジスタ処理部の定義
//
public class Register
{
    final int Error     =  1;
    final int Normal    =  0;  // Return値
    /**
     * Sets the size of GR and the bound of the zeroing and dump loops, so it has to match the
     * eight names in Rsymbol.
     */
    final int NofREG    =  8;  // レジスタの数(8)
    final String[] Rsymbol =
        { "GR0","GR1","GR2","GR3","GR4","GR5","GR6","GR7" };  // レジスタ表示用文字列

    public  int    PR;         // プログラムレジスタ
    public  int    SP;         // スタックポインタ
    public  int    FR;         // フラッグレジスタ
    public  int[]  GR;         // レジスタ

    Memory          MM;
    OpTbl           OPT;
    int             msize;
    String          name;
    int  MaxSrcTptr = 0;

//
//   レジスタの初期化
//
    public Register( Memory MEM, int size, OpTbl otb ) {
        int   a;
        GR = new int[NofREG];
        PR = 0;
        FR = 0;
        SP = 0;
        for ( a=0; a<NofREG; a=a+1 ) {
            GR[a] = 0;
        }
        MM   = MEM;
        msize = size;
        OPT  = otb;
    }

//
//  GR[n]に値を書き込む
//
    public int wrtGR( int n, int v ) {
        // Keeps only the low 16 bits, so writing -1 stores 0xFFFF and rdGR returns values from 0
        // to 65535; an n outside 0 to 7 throws.
        GR[n] = v & 0xffff;
        return(0);
    }

//
//  GR[n]の値を読み出す
//
    public int rdGR( int n ) {
        return( GR[n] );
    }

//
//  SPに値を書き込む
//
    public int wrtSP( int v ) {
        // Masks to 16 bits like wrtGR, whereas wrtFR and wrtPR store the value unchanged.
        SP = v & 0xffff;
        return(0);
    }

//
//  SPの値を読み出す
//
    public int rdSP() {
        return(SP);
    }

//
//  フラグレジスタに値を書き込む
//
    public int wrtFR( int v ) {
        FR = v;
        return(0);
    }

//
//  フラグレジスタの値を読み出す
//
    public int rdFR() {
        return(FR);
    }

//
//  プログラムレジスタに値を書き込む
//
    public int wrtPR( int v ) {
        PR = v;
        return(0);
    }

//
//  プログラムレジスタの値を読み出す
//
    public int rdPR() {
        return(PR);
    }

//
//  レジスタ名を返す
//
    public String getRsymbol( int n ) {
            return( Rsymbol[n] );
    }


/**************************************/
/* -- レジスタダンプ(16進表示版)  --- */
/**************************************/
    public int dmpREG( Register r, String msg ) {
        String   s;
        String   inst;
        int a;
        int pw;
        // PR:現在の命令語(16進法,4桁)
        s = toHexData( PR );
        // 命令の表示(空なら"???")
        inst = OPT.rinst( r, MM, MM.MEM[PR], MM.MEM[PR+1] );
        // The disassembly reads words PR and PR+1, so PR must be below the last memory address.
        if( inst.equals("") ) inst = "???";
        s = s + " [ " + inst + " ]";
        String re1 = s;
        // FR: フラグレジスタ(16進法,1桁+オーバーフロー,負,ゼロの表示)
        s = toHexData( FR );
        // Keeps only the last hex digit, so FR 6 gives "0006" and then "6".
        re1 = re1 + "  FR:" + s.substring(3,4);
        // Bit 4 is shown as OF, bit 2 as SF and bit 1 as ZF, so FR 6 prints "(OF:1 SF:1 ZF:0)".
        if(( FR & 4)!=0 ) s = "(OF:1"; else s = "(OF:0";
        s = s + " SF:";
        if(( FR & 2)!=0 ) s = s + "1"; else s = s + "0";
        s = s + " ZF:";
        if(( FR & 1)!=0 ) s = s + "1)"; else s = s + "0)";
        re1 = re1 + s;
        // SP: スタックポインタ(16進法,4桁)
        s = toHexData( SP );
        re1 = re1 + " SP:" + s;
        // 表示
        System.out.println("* " + msg + " *    PR:"+re1);
        for( a=0; a<NofREG; a=a+1 ) {
            s = toHexData(GR[a]);
            System.out.print( "GR" + a + ":" + s +" " );
        }
        System.out.println("");
        // SP equal to msize means an empty stack, so nothing is dumped. Otherwise the dump ends at
        // msize-1 but covers at most 64 words: msize 65536 and SP 0xFF00 give an end of 0xFF3F.
        if( SP != (msize) ) {
            pw=msize-1; if( (pw-SP)>63 ) pw=SP+63;
            MM.dmpMEM( "StackAreaDump", SP, pw );
        } 

        return(0);
    }

//
//  16進法四桁の表示形式に変換する
//
    String toHexData( int i ) { 
        final String pad = "0000";
        String r = Integer.toHexString(i);
        // Prepends 4 minus length zeros, so "a" becomes "000a" and then "000A". A value needing
        // more than four digits makes the substring bounds invalid and throws.
        r = pad.substring( 1, 5-r.length()) + r;
        return( r.toUpperCase() );
    }

}
