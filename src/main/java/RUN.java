/*
 * Program entry point: prints a banner with today's date and builds a 61440-word Memory, a
 * 44-entry OpTbl, Register, Runprg and Dcosmos. It then reads the object file name and options
 * from the command line and loads the file at origin 0. If loading returns 0, it runs the program
 * from the loaded start address before ending the process.
 */
import java.util.Calendar;
import java.util.GregorianCalendar;


public class RUN {
  public static void main(String arg[]){
  	String FNAME="";
  	
  	GregorianCalendar calendar=new GregorianCalendar();
  	System.out.print("COMET\u2161 Emulator -V2.00(2005/05/27)-");
  	System.out.println(" ( Date : "+calendar.get(Calendar.YEAR)+"/"+
  	                               (calendar.get(Calendar.MONTH)+1)+"/"+
  	                               calendar.get(Calendar.DAY_OF_MONTH)+" )");
    Memory    M=new Memory(61440,30);
    OpTbl    OP=new OpTbl(44);
    Register    R=new Register(M,61440,OP);
    Runprg    RP=new Runprg(M,R);
    Dcosmos dcosmos=new Dcosmos(100);

    int MODD=0;
    int MEMD=0;
    int DEBUGSW=0;
    
    int wtsw=1024;
    String s="0000";
    // Without arguments it prints a message and exits with status 0.
    if(arg.length!=0){FNAME=arg[0];
    }else{
            System.out.println("");
            System.out.println("引数の指定がありません。");
            System.out.println("END CASL\u2161 Assembler.");
            System.exit(0);        
    }

    // Options are matched on their first two characters, uppercased: -L memory dump, -M module
    // table dump, -B<hex> breakpoint (DEBUGSW bit 1), -T[hex] wait value (bit 2, default 1024) and
    // -S (bit 4). For example, -B1A pads to "001A" and sets BRKadr to 26.
    for(int i=1;i<arg.length;i++){
        String FF="-*";
        if(arg[i].length()>1) FF=arg[i].substring(0,2).toUpperCase();
        if(FF.equals("-L")){
            MEMD=1;
        }else if(FF.equals("-M")){
            MODD=1;
        }else if(FF.equals("-B")){
            DEBUGSW=DEBUGSW | 1;
            String BW=arg[i].substring(2,arg[i].length());
            M.BRKadr=M.intvalue((s.substring(0,4-BW.length())+BW).toUpperCase());
        }else if(FF.equals("-T")){
            DEBUGSW=DEBUGSW | 2;
            if(arg[i].length()>2){
                String TW=arg[i].substring(2,arg[i].length());
                // This value is not uppercased, so lowercase digits are skipped by intvalue.
                wtsw=M.intvalue(s.substring(0,4-TW.length())+TW);
            }            
        }else if(FF.equals("-S")){
            DEBUGSW=DEBUGSW | 4;
        } 
    }         
    // A name without a dot gets ".obj" appended.
    if(FNAME.indexOf('.')<0) FNAME=FNAME+".obj";

    if(M.load(FNAME,0,MODD,MEMD)==0){

        // 0xF000 equals the 61440-word memory size.
        R.wrtSP(0xf000);

        M.DBGinf=DEBUGSW;

		M.Waittm=wtsw;
		
		RP.exec(M,R,OP,M.startadr,dcosmos);
	}else{
		System.out.println(FNAME+" ファイルに形式，未定義等の誤りがある。");
	}
    dcosmos.EndDcosmos();
	System.out.println("END COMET\u2161 Emulator.");
	System.exit(0);
  }    
}
