/*
 * Loads hexadecimal object files into a word-addressed memory image and links them. load reads the
 * main module, then loads each module that was referenced but not yet defined, placing it right
 * after the previous table entry, and finally patches every external-reference word with the
 * referenced module's origin. lmodule parses one file and calls Defmod for the module itself and
 * Refmod for each external reference, so the module table and the reference table fill up in load
 * order. dmpMOD and dmpMEM print that state, and toHexData and intvalue convert between ints and
 * four-digit uppercase hex.
 */
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class Memory {
 
    /**
     * Status codes returned by load and lmodule.
     */
    final int Error=1;
    final int Normal=0;

    /**
     * Memory words, all zero after construction, indexed 0..msize-1.
     */
    public int[] MEM;
    /**
     * Set to 1 once the first module's start address has been taken, so later modules do not
     * overwrite startadr.
     */
    public int startsw;
    public int startadr;
    /**
     * Last address of the most recently loaded module, origin+size-1.
     */
    public int endadr;
    public int msize;

    /**
     * Module table kept as parallel arrays indexed 0..ModTptr; Moddefine is 1 once a module file
     * has been loaded and 0 while the module is only referenced.
     */
    String[] Modname;
    int[] Modsize;
    int[] Modorigin;
    int[] Moddefine;
    int ModTsize;
    /**
     * Index of the last used module entry, -1 when the table is empty.
     */
    int ModTptr;
    
    /**
     * Reference table: ModRptr holds the 0-based module index and MMadr the memory word to patch
     * with that module's origin.
     */
    int[] ModRptr;
    int[] MMadr;
    int ModRTsize;
    int ModRTptr;

    public int DBGinf;
    public int BRKadr;
    public int Waittm;
    String name;
    int MaxSrcTptr=0;
    
    public Memory(int ms,int mt) {
        startsw=0;
        MEM=new int[ms];
        int p=0;
        while(p<ms) MEM[p++]=0x0000;
        msize=ms;
        
        ModTsize=mt;
        ModTptr=-1;
        Modname=new String[mt];
        Modsize=new int[mt];
        Modorigin=new  int[mt];
        Moddefine=new int[mt];

        // The reference table gets four slots per module slot, e.g. 30 modules give 120
        // references.
        ModRTsize=mt*4;
        ModRTptr=-1;
        ModRptr=new int[ModRTsize];
        MMadr=new int[ModRTsize];
    }
    
    public int load(String Fname,int origin,int MODD,int MEMD) {
        int err=0;

        // The extension is everything after the first dot, so "prog.obj" passes but "a.b.obj"
        // yields "b.obj" and is rejected.
        String Ext=Fname.substring(Fname.indexOf('.')+1,Fname.length());  
        if(!Ext.equals("obj")) return Error;

        if(lmodule(Fname,origin)!=Normal) return Error;
    
        // ModTptr is re-read on each pass, so modules first referenced by a module loaded here are
        // loaded too. Each one goes right after entry m-1: origin 0x0000 with size 0x0020 puts the
        // next at 0x0020. An error is recorded and loading continues.
        for(int m=1;m<=ModTptr;m++) {
            if(Moddefine[m]==0){
                if(lmodule(Modname[m]+".obj",Modorigin[m-1]+Modsize[m-1])==Error)
                    err=Error;
            }
        }

        // Patching waits until every module is loaded, because an origin is known only after
        // Defmod has run for that module.
        for(int r=0;r<=ModRTptr;r++)
          MEM[MMadr[r]]=Modorigin[ModRptr[r]];

        if(MODD!=0) dmpMOD();
        if(MEMD!=0) {
            String stradr=toHexData(startadr);
            System.out.println("Load PROGRAM NAME:"+Modname[0]+" StartAdr:"+stradr);
            dmpMEM("ProgramAreaDump",origin,endadr);
        }
        return err;  
    }
    public int lmodule(String Fname,int origin) {
        String A,B,C,D;
        int adr,err=Normal;
        try{
            BufferedReader file=
             new BufferedReader(new FileReader(Fname));
            // Header: a line starting "NAME:" followed by the module name, then a line whose four
            // hex digits from column 9 give the start offset, then a line whose four hex digits
            // from column 5 give the size.
            A=file.readLine();
            if(!A.substring(0,5).equals("NAME:")) return(Error);
            name=A.substring(5,A.length());

            B=file.readLine();
            if(startsw==0){
                // The start offset is relative, so origin is added: offset 0x0010 at origin 0x0020
                // gives 0x0030.
                startadr=intvalue(B.substring(9,B.length()-1))+origin;
                startsw=1;
            }

            D=file.readLine();
            int size=intvalue(D.substring(5,D.length()));
            endadr=origin+size-1;
            Defmod(name,size,origin);
            // A record is four hex address digits and a space, then either four hex digits with an
            // optional R meaning add origin, or X followed by a module name. A second word may
            // follow at column 10 in the same format and goes to adr+1. For example, "0004 0012R"
            // at origin 0x0100 stores 0x0112 at 0x0104.
            while((C=file.readLine())!=null){
                if(C.equals("END")) continue;
                adr=intvalue(C.substring(0,4));
                int val;
                if(!C.substring(5,6).equals("X")){
                    val=intvalue(C.substring(5,9));
                    if(C.length()==10){
                        if(C.substring(9,10).equals("R")) val+=origin;
                    }
                }else{
                    // Refmod is 1-based, hence the -1; the absolute address is kept for patching,
                    // and 65535 is a placeholder that load overwrites.
                    ModRTptr++;
                    ModRptr[ModRTptr]=Refmod(C.substring(6,C.length()))-1;
                    MMadr[ModRTptr]=adr+origin;
                    val=65535;
                }
                MEM[adr+origin]=val;
                if(C.length()>10){
                    if(!C.substring(10,11).equals("X")){
                        val=intvalue(C.substring(10,14));
                        if(C.length()==15){
                          if(C.substring(14,15).equals("R")) val+=origin;
                        }
                        adr++;
                        MEM[adr+origin]=val;
                    }else{
                        adr++;
                        ModRTptr++;
                        ModRptr[ModRTptr]=Refmod(C.substring(11,C.length()))-1;
                        MMadr[ModRTptr]=adr+origin;
                        MEM[adr+origin]=65535;
                    }
                }
            }
            file.close();
        }catch(FileNotFoundException e){
            err=Error;
        }catch(IOException e){
            err=Error;
        } 
        return err;        
    }    
    /**
     * If Refmod already entered the name, that entry is completed in place so existing reference
     * indexes stay valid; otherwise a new defined entry is appended. A full table ends the process
     * with status 1.
     */
    public int Defmod(String name, int size, int origin) {
        int ptr=srhmod(name);
        if(ptr==0){
            ModTptr++;
            if(ModTptr>=ModTsize){
                System.out.println("ModuleTable overflow."+"("+ModTptr+")");
                System.exit(1);    
            }
            Modname[ModTptr]=name;
            Modsize[ModTptr]=size;
            Modorigin[ModTptr]=origin;
            Moddefine[ModTptr]=1;
        }else{
            Modsize[ptr-1]=size;
            Moddefine[ptr-1]=1;
            Modorigin[ptr-1]=origin;
        }
        return 0;
    }
    /**
     * Returns the 1-based index of the name, appending an undefined entry with size and origin 0
     * when it is absent.
     */
    public int Refmod(String name) {
        int ptr=srhmod(name);
        if(ptr==0){
            ModTptr++;
            if(ModTptr>=ModTsize){
                System.out.println("ModuleTable overflow."+"("+ModTptr+")");
                System.exit(1);    
            }
            Modname[ModTptr]=name;
            Modsize[ModTptr]=0;
            Modorigin[ModTptr]=0;
            Moddefine[ModTptr]=0;
            ptr=ModTptr+1;
        }
        return ptr;
    }
    /**
     * Linear search by name; returns index+1 so that 0 can mean not found.
     */
    int srhmod(String name) {
    		for(int m=0;m<=ModTptr;m++) {
    		    if(Modname[m].equals(name)) return(m+1);
    		}
        return(0);
    }
    /**
     * Names are padded to nine columns from an eight-space string; returns the number of undefined
     * modules.
     */
    public int dmpMOD() {
        String s="        ";
        String SA,OA;
        int undefine=0;
        System.out.println("<< ModuleTable >>");
        for(int m=0;m<=ModTptr;m++){
            SA=toHexData(Modsize[m]);
            OA=toHexData(Modorigin[m]);
            System.out.print("  ModuleName:"+Modname[m]+s.substring(0,9-Modname[m].length()));
            if(Moddefine[m]==1){
                System.out.print("Defined.  ");
            }else{
                System.out.print("Undefined.");
                undefine++;
            }
            System.out.print("  ModuleSize:"+SA);
            System.out.println("  ModuleOrigin:"+OA);
        }
        System.out.println("<< ReferenceModule & Address >>");
        for(int r=0;r<=ModRTptr;r++) {
            String RA=toHexData(MMadr[r]);
            System.out.print("  ModuleName:"+Modname[ModRptr[r]]+
                              s.substring(0,9-Modname[ModRptr[r]].length()));
            System.out.println("Reference Address:"+RA);
        }
        return(undefine);
    }
    /**
     * Rows hold eight words and start at multiples of 8, so start 0x0013 prints from row 0x0010
     * with "----" for the words before start. The right column shows ASCII 32..126, with '.' for
     * other values, and addresses at or beyond msize are skipped.
     */
    public int dmpMEM(String Title,int start,int end) {
        String sadr=toHexData(start); 
        String eadr=toHexData(end);
        System.out.println("* "+Title+" *"+"    Start:"+sadr+" End:"+eadr);
        int eadr1=end&0xfff8; 
        String memws="";
        boolean cmp=false;
        for(int adr=start&0xfff8;adr<=eadr1;adr=adr+8){
            if(adr>=msize) continue;
            String ADR=toHexData(adr)+": ";
            String memw="";
            String memd="";
            for(int p=0;p<8;p++){
                if(adr+p >= msize) continue;
                String word="----";
                if(adr+p>=start && adr+p<=end)  word=toHexData(MEM[adr+p]);
                memw+=word+" ";
                if(adr+p>=start && adr+p<=end){
                    if(MEM[adr+p]>=32 && MEM[adr+p]<127) memd+=(char)MEM[adr+p];
                    else memd+='.';
                }else memd+=' ';
            }
            // Lines equal to the previous one are skipped; the next printed line is marked with '*'
            if(!memws.equals(memw)){
                if(cmp==false) System.out.println(" "+ADR+memw+" "+memd);
                else{
                    System.out.println("*"+ADR+memw+" "+memd);
                    cmp=false;
                }
            }else cmp=true;
            memws=memw;
        }
        return(0);
    }
    /**
     * Pads to four uppercase digits, e.g. 26 gives "001A". The value must be within 0..0xFFFF,
     * since a longer hex string makes the pad index negative.
     */
    String toHexData(int i) {
      String pad="0000";
      String r=Integer.toHexString(i);
      return ( (pad.substring(0,4-r.length())+r).toUpperCase());
    }
    /**
     * Reads exactly the first four characters as uppercase hex, e.g. "00FF" gives 255. A character
     * outside 0-9 and A-F is skipped without shifting, and a string shorter than four characters
     * throws.
     */
    public int intvalue(String s) {
        char[] hex={'0','1','2','3','4','5','6','7',
                    '8','9','A','B','C','D','E','F'};
        int r=0;
        for(int p=0;p<4;p++){
            char ch=s.charAt(p);
            for(int q=0;q<16;q++){
                if(ch==hex[q]){
                    r=r*16+q;
                    // Setting q to 16 ends the inner search after a match.
                    q=16;
                }
            }
        }
        return r;
    }
}
