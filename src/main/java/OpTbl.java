/**
 * Fixed table of assembler symbols, 16-bit opcodes and kind codes, held in three parallel arrays
 * filled by the constructor. Code looks up by symbol and leaves the kind in InstKind for the
 * caller to read next; Symbol and Opkind look up by opcode; rinst turns an instruction word and
 * its address word into assembly text using Register symbols and Memory hex formatting. Entries
 * below OpTfptr match on the whole code. Entries from OpTfptr up to OpTptr match on the high byte,
 * and mINST23 entries also match with 0x0400 set, which is their register-to-register form.
 */
public class OpTbl {

    final int Found=1;
    final int NotFound=0;
    /**
     * Returned by Code when the symbol is absent; it lies above any 16-bit opcode.
     */
    final int NotFoundPattern=0xff_ffff;

    String[] OpSymbol;
    int[] OpCode;
    int InstKind;
    /**
     * Last searched index; entry 43, with the empty symbol, is outside every search.
     */
    int OpTptr=42;
    /**
     * First index of machine instructions, which are matched by high byte rather than exactly.
     */
    int OpTfptr=15;

    public static final int asmSTART=0;
    public static final int asmEND=1;
    public static final int asmDC=2;
    public static final int asmDS=3;
    public static final int asmIN=4;
    public static final int asmOUT=5;
    public static final int asmDREG=6;
    public static final int asmDMEM=7;
    public static final int asmSAVE=8;
    public static final int asmRETURN=9;
    public static final int asmRPUSH=10;
    public static final int asmRPOP=11;
    public static final int asm0012=12;
    public static final int asm0013=13;
    public static final int asm0014=14;
    public static final int mINST11=15;
    public static final int mINST12=16;
    public static final int mINST13=17;
    public static final int mINST21=18;
    public static final int mINST22=19;
    public static final int mINST23=20;
    int[] OpKind;
    /**
     * Index 43 is written, so size must be at least 44. START, END, DC and DS carry code -1, so
     * only an exact -1 finds them by code.
     */
    public OpTbl(int size) {        
        OpSymbol=new String[size];
        OpCode=new int[size];
        OpKind=new int[size];
        OpSymbol[0]="START";
        OpCode[0]=-1;
        OpKind[0]=asmSTART;
        OpSymbol[1]="END";
        OpCode[1]=-1;
        OpKind[1]=asmEND;
        OpSymbol[2]="DC";
        OpCode[2]=-1;
        OpKind[2]=asmDC;
        OpSymbol[3]="DS";
        OpCode[3]=-1;
        OpKind[3]=asmDS;
        OpSymbol[4]="IN";
        OpCode[4]=0xff01;
        OpKind[4]=asmIN;
        OpSymbol[5]="OUT";
        OpCode[5]=0xff02;
        OpKind[5]=asmOUT;
        OpSymbol[6]="DREG";
        OpCode[6]=0xff03;
        OpKind[6]=asmDREG;
        OpSymbol[7]="DMEM";
        OpCode[7]=0xff04;
        OpKind[7]=asmDMEM;
        OpSymbol[8]="SAVE";
        OpCode[8]=0xff05;
        OpKind[8]=asmSAVE;
        OpSymbol[9]="RETURN";
        OpCode[9]=0xff06;
        OpKind[9]=asmRETURN;
        OpSymbol[10]="RPUSH";
        OpCode[10]=0xff07;
        OpKind[10]=asmRPUSH;
        OpSymbol[11]="RPOP";
        OpCode[11]=0xff08;
        OpKind[11]=asmRPOP;
        OpSymbol[12]="????12";
        OpCode[12]=0xff09;
        OpKind[12]=asm0012;
        OpSymbol[13]="????13";
        OpCode[13]=0xff0a;
        OpKind[13]=asm0013;
        OpSymbol[14]="????14";
        OpCode[14]=0xff0b;
        OpKind[14]=asm0014;
        OpSymbol[15]="LD";
        OpCode[15]=0x1000;
        OpKind[15]=mINST23;
        OpSymbol[16]="ST";
        OpCode[16]=0x1100;
        OpKind[16]=mINST21;
        OpSymbol[17]="LAD";
        OpCode[17]=0x1200;
        OpKind[17]=mINST21;
        OpSymbol[18]="ADDA";
        OpCode[18]=0x2000;
        OpKind[18]=mINST23;
        OpSymbol[19]="SUBA";
        OpCode[19]=0x2100;
        OpKind[19]=mINST23;
        OpSymbol[20]="ADDL";
        OpCode[20]=0x2200;
        OpKind[20]=mINST23;
        OpSymbol[21]="SUBL";
        OpCode[21]=0x2300;
        OpKind[21]=mINST23;
        OpSymbol[22]="AND";
        OpCode[22]=0x3000;
        OpKind[22]=mINST23;
        OpSymbol[23]="OR";
        OpCode[23]=0x3100;
        OpKind[23]=mINST23;
        OpSymbol[24]="XOR";
        OpCode[24]=0x3200;
        OpKind[24]=mINST23;
        OpSymbol[25]="CPA";
        OpCode[25]=0x4000;
        OpKind[25]=mINST23;
        OpSymbol[26]="CPL";
        OpCode[26]=0x4100;
        OpKind[26]=mINST23;
        OpSymbol[27]="SLA";
        OpCode[27]=0x5000;
        OpKind[27]=mINST21;
        OpSymbol[28]="SRA";
        OpCode[28]=0x5100;
        OpKind[28]=mINST21;
        OpSymbol[29]="SLL";
        OpCode[29]=0x5200;
        OpKind[29]=mINST21;
        OpSymbol[30]="SRL";
        OpCode[30]=0x5300;
        OpKind[30]=mINST21;
        OpSymbol[31]="JMI";
        OpCode[31]=0x6100;
        OpKind[31]=mINST22;
        OpSymbol[32]="JNZ";
        OpCode[32]=0x6200;
        OpKind[32]=mINST22;
        OpSymbol[33]="JZE";
        OpCode[33]=0x6300;
        OpKind[33]=mINST22;
        OpSymbol[34]="JUMP";
        OpCode[34]=0x6400;
        OpKind[34]=mINST22;
        OpSymbol[35]="JPL";
        OpCode[35]=0x6500;
        OpKind[35]=mINST22;
        OpSymbol[36]="JOV";
        OpCode[36]=0x6600;
        OpKind[36]=mINST22;
        OpSymbol[37]="PUSH";
        OpCode[37]=0x7000;
        OpKind[37]=mINST22;
        OpSymbol[38]="POP";
        OpCode[38]=0x7100;
        OpKind[38]=mINST11;
        OpSymbol[39]="CALL";
        OpCode[39]=0x8000;
        OpKind[39]=mINST22;
        OpSymbol[40]="RET";
        OpCode[40]=0x8100;
        OpKind[40]=mINST12;
        OpSymbol[41]="SVC";
        OpCode[41]=0xf000;
        OpKind[41]=mINST22;
        OpSymbol[42]="NOP";
        OpCode[42]=0x0000;
        OpKind[42]=mINST12;
        OpSymbol[43]="";
        OpCode[43]=0x0000;
        OpKind[43]=asmSTART;
    }
    /**
     * Returns the opcode and sets InstKind as a side effect, e.g. "LD" gives 0x1000 with InstKind
     * mINST23; on a miss InstKind keeps its previous value.
     */
    public int Code(String symbol) {
        int p=srhsymbol(symbol);
        if(p==NotFound) return NotFoundPattern;
        InstKind=OpKind[p-1];
        return OpCode[p-1];
    }
    public String Symbol(int code) {
        int p=srhcode(code);
        if(p==NotFound)  return("");
        else             return OpSymbol[p-1];
    }
    public int Opkind(int code) {
        int p=srhcode(code);
        if(p==NotFound)  return(-1);
        else             return OpKind[p-1];
    }
    /**
     * Returns index+1, or NotFound (0) on a miss.
     */
    int srhsymbol(String symbol) {
            for(int p=0;p<=OpTptr;p++){
                if(OpSymbol[p].equals(symbol)) return(p+1);
            }
        return(NotFound);
    }
    /**
     * For 0x1412 there is no exact match below index 15, then op 0x1400 equals LD's 0x1000|0x400,
     * so LD is found; 0xFF01 matches IN only by the exact comparison.
     */
    int srhcode(int code) {
            int op=code&0xff00;
            for(int p=0;p<=OpTptr;p++){
                if(p<OpTfptr){
                    if(OpCode[p]==code) return(p+1);
                }else{
                	if(OpCode[p]==op) return(p+1);
                	if(OpKind[p]==mINST23){
                    	if((OpCode[p] | 0x400)==op) return(p+1);
                    }	
                }
            }
        return(NotFound);
    }

    /**
     * X1 is bits 4-7 and X2 bits 0-3 of rd, and a zero X2 shows no index register. For example, rd
     * 0x1012 with adr 0x0020 gives "LD", the symbol for register 1, "#0020" and the symbol for
     * register 2. mINST12 entries such as RET and NOP print only the mnemonic.
     */
    public String rinst(Register r,Memory M,int rd,int adr) {
        String RS="";
        int op=rd&0xff00;
        for(int p=0;p<=OpTptr;p++){
            // Entries below OpTfptr need the whole word to match and get no operand text.
            if(p<OpTfptr){
                if(OpCode[p]==rd){
                    RS=OpSymbol[p];
                    return(RS);
                }
                continue;
            }else{
                if(OpCode[p]==op){
                    RS=OpSymbol[p];
                    int X1=(rd&0xf0)>>4;
                    int X2=rd&0xf;
                    switch(OpKind[p]){
                        case mINST21  :
                        case mINST23  :
                            RS+=" "+r.getRsymbol(X1);
                            RS+=","+"#"+M.toHexData(adr);
                            if(X2!=0) RS+=","+r.getRsymbol(X2);  
                            break;
                        case mINST11  :RS+=" "+r.getRsymbol(X1);break;
                        case mINST22  :{
                                          RS+=" "+"#"+M.toHexData(adr);
                                          if(X2!=0) RS+=","+r.getRsymbol(X2);  
                                       }
                                       break;
                        case mINST13  :{
                                          RS+=" "+"#"+M.toHexData(adr);
                                          if(X1!=0) RS+=","+r.getRsymbol(X1);
                                       }      
                    }
                    return(RS);
                }
                // Register-to-register form of an mINST23 instruction
                if(OpKind[p]==mINST23 && (OpCode[p] | 0x400)==op){
                    // For rd 0x2412, ADDA is printed with the symbols for registers 1 and 2; adr
                    // is not used.
                    int X1=(rd&0xf0)>>4;
                    int X2=rd&0xf;
                    RS=OpSymbol[p];
                    RS+=" "+r.getRsymbol(X1);
                    RS+=","+r.getRsymbol(X2);
                    return(RS);
                }
            }
        }
        // "???" means no entry matched.
        if(RS.equals("")) RS="???";
        return(RS);
    }
}
