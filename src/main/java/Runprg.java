/*
 * Runs a loaded program one instruction at a time over word-addressed memory, holding the program
 * counter in the cpc field and looping in exec until the stop field becomes nonzero. Each pass
 * bounds-checks the counter, may hand control to chkDebug for a display or an interactive break
 * prompt, then decodes the word at cpc and dispatches on the kind that OpT.Opkind reports.
 * Instructions update general registers, the flag register FR and a stack that grows downward in
 * memory from Reg.msize toward the program's end address. The helper methods set flag bits,
 * sign-extend 16-bit values, push and pop stack words, and stop the whole process on an
 * out-of-range address. A stack error makes exec return 0, while the debugger's E command and an
 * illegal address end the process through System.exit.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/** Runprg Class (plt)
 *  実行のメイン・モジュール
 *  COMET Dump/Debuggerを含む
 */
public class Runprg {
   
   /** Current Program Counter (cpc)
    */
   int cpc;
	
   /** Instance内Flag現在の状態 (stop)
    */
   int stop = 0; 
   
   /**
    * Neither argument is kept; exec receives memory, registers and tables on every call.
    */
   public Runprg(Memory Mem,Register Reg) {
   }    
   
   /** exec():Emulator main動作
    *  Mem:Memory
    *  Reg:Register
    *  OpT:OpTbl
    *  startadr:Start address
    */
   public int exec(Memory Mem,Register Reg,OpTbl OpT,int startadr,Dcosmos dcosmos) {
      
      // Execution starts at the start address held in Memory, and exec returns 0 on every path
      // that returns.
      cpc = Mem.startadr;
      // A single reader over standard input serves every IN instruction in the run, so buffered
      // input is not lost between reads.
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      
      // The loop ends when stop is set by RETURN or RET on an empty stack, or by an illegal
      // instruction; stack errors leave through return 0 instead.
      while (stop == 0) {
			
         // The counter itself is range-checked before its word is fetched; if it is past
         // Mem.endadr the process ends.
         chkillegal(Mem,Reg,OpT,cpc);
         // PR is set before any debugging or checking so that chkillegal and the debugger report
         // the instruction about to run.
         Reg.PR = cpc;
			
         // Check Debug info
         if ((Mem.DBGinf & 0x0007) != 0) {
            // If only bit 0 of the low three DBGinf bits is set, the debugger runs only at the
            // breakpoint; any other nonzero mix runs it before every instruction. Example:
            // DBGinf=1, BRKadr=0x0010 enters only when cpc is 0x0010.
            if (((Mem.DBGinf & 0x0007) != 0x0001) || (cpc == Mem.BRKadr)) {
               // chkDebug returns a resume address from the G command, -1 to continue at cpc, or
               // -2 after the E command.
               int ncpc = chkDebug(Mem,Reg,OpT,dcosmos);
               if (ncpc >= 0) {
                  cpc = ncpc;
                  // The address typed by the user is range-checked like any other counter value
                  // before it is fetched.
                  chkillegal(Mem,Reg,OpT,cpc);
               } else {
                  if (ncpc == -2) {
                     System.out.println("END COMETⅡ Emulator.");
                     System.exit(0);
                  }
               }
            }
         }
			
         // The instruction word is split into the opcode byte and two register nibbles. Example:
         // 0x1012 gives code 0x10, r1=1, r2=2.
         int kind = OpT.Opkind(Mem.MEM[cpc]);
	 int code = (Mem.MEM[cpc] & 0xff00) >> 8;
	 int r1   = (Mem.MEM[cpc] & 0x00f0) >> 4;
	 int r2   =  Mem.MEM[cpc] & 0x000F;
			
			
         // Scratch values are reset for each instruction; each case reuses them for its own
         // operands.
         int iwork = 0;
         int intv1 = 0;
         int intv2 = 0;
         int intv3 = 0;
         String strwork = "";
         char[] caywork = null;
         switch (kind) {
            // IN takes two operand words: the address of the receive area and the address of the
            // word that receives the length.
            case OpTbl.asmIN: /* IN : READ DEVICE */
               try {
                  String wrk;
                  System.out.print("IN ? ");
                  // At end of input readLine returns null, and the length call below then throws
                  // NullPointerException, which is caught to store the EOF marker.
                  wrk = in.readLine();
                  intv1 = Mem.MEM[cpc+1];  /* AREA  Top address */
                  intv2 = Mem.MEM[cpc+2];  /* LENGTH  address */
                  intv3 = wrk.length();
                  // At most 256 characters are stored; longer lines are cut.
                  if (intv3 > 256) {
                     intv3 = 256;
                  }
                  /* set length */
                  Mem.MEM[intv2] = intv3;
                  /* set data */
                  for (iwork=0; iwork<intv3; iwork++) {
                     // Each character takes one full memory word.
                     Mem.MEM[intv1] = wrk.charAt(iwork);
                     intv1++;
                  }
               } catch (IOException e) {
                  System.out.println("System input error.");
               } catch (NullPointerException e) {
                  /* set EOF data */
                  Mem.MEM[Mem.MEM[cpc+2]] = 0xFFFF;
               }
               // IN always occupies three words, so the counter moves past both operands even
               // after an input error.
               cpc += 3;
               break;
            // OUT reads the same two operands as IN: area address and length-word address.
            case OpTbl.asmOUT: /* OUT : WRITE DEVICE */
               intv1 = Mem.MEM[cpc+1];  /* AREA  Top address */
               intv2 = Mem.MEM[cpc+2];  /* LENGTH  address */
               intv3 = Mem.MEM[intv2];
               // A length of 0 prints an empty line and 0xFFFF (the EOF marker IN stores) prints a
               // message; any other length prints that many words as characters.
               if (intv3 == 0) {
                  System.out.println("");
               } else {
                  if (intv3 == 0xFFFF) {
                     System.out.println("Read EOF data.");
                  } else {
                     caywork = new char[intv3];
                     iwork = 0;
                     while (intv3 != 0) {
                        // Only the low 8 bits of each word become a character.
                        caywork[iwork] = (char)(Mem.MEM[intv1++] & 0x00ff);
                        intv3--;
                        iwork++;
                     }
                     strwork = new String(caywork);
                     System.out.println(strwork);
                  }
               }
               cpc += 3;
               break;
            case OpTbl.asmDREG: /* Register dump */
               // The operand is the address of an 8-word label; each word becomes one character of
               // the dump heading.
               intv1 = Mem.MEM[cpc+1];  /* /Message  address */
               caywork = new char[8];
               for (int i=0; i<8; i++) {
                  caywork[i] = ' ';
               }
               for (int i=0; i<8; i++) {
                  caywork[i] = (char)Mem.MEM[intv1++];
               }
               Reg.dmpREG(Reg,new String(caywork));
               // The register dump is two words long.
               cpc += 2;
               break;
            case OpTbl.asmDMEM: /* Memory dump */
               // The memory dump is four words: opcode, label address, then the first and last
               // addresses passed to dmpMEM.
               intv1 = Mem.MEM[cpc+1];  /* /Message  address */
               caywork = new char[8];
               for (int i=0; i<8; i++) {
                  caywork[i] = ' ';
               }
               for (int i=0; i<8; i++) {
                  caywork[i] = (char)Mem.MEM[intv1++];
               }
               Mem.dmpMEM(new String(caywork),Mem.MEM[cpc+2],Mem.MEM[cpc+3]);
               cpc += 4;
               break;
            case OpTbl.asmSAVE:
               // SAVE's operand is a mask where bit 0x8000>>i selects GR i. The chosen registers
               // are pushed in ascending order and the mask last, so RETURN finds it on top.
               // Example: mask 0xA000 pushes GR0, GR2, then 0xA000.
               iwork = Mem.MEM[cpc+1];
               for (int i=0; i<8; i++) {
                  if ((iwork & (0x8000 >> i)) != 0) {
                     if (pushdata(Mem,Reg,Reg.rdGR(i)) < 0) {
                        // On stack overflow exec returns at once; words already pushed stay on the
                        // stack.
                        return 0;
                     }
                  }
               }
               if (pushdata(Mem,Reg,iwork) < 0) {
                  return 0;
               }
               cpc += 2;
               break;
            case OpTbl.asmRETURN:
               // RETURN pops the mask that SAVE pushed last; popdata returns only 0..0xFFFF, so a
               // negative value can only mean an empty stack.
               if ((iwork = popdata(Mem,Reg)) < 0) {
                  return 0;
               }
               // Registers are restored from GR7 down to GR0, the reverse of SAVE's push order, so
               // each value returns to the register it came from.
               for (int i=7; i>=0; i--) {
                  if ((iwork & (0x8000 >> i)) != 0) {
                     if ((intv1 = popdata(Mem,Reg)) < 0) {
                        return 0;
                     }
                     Reg.wrtGR(i,intv1);
                  }
               }
               // With the stack empty there is no return address and the program stops; otherwise
               // the top word is popped into the counter.
               if (Reg.msize <= Reg.rdSP()) {
                  stop = 1;
               } else {
                  cpc = Mem.MEM[Reg.rdSP()];
                  Reg.wrtSP(Reg.rdSP()+1);
               }
               break;
            case OpTbl.asmRPUSH:
               // RPUSH's operand holds a start register in bits 15-12 and an end register in bits
               // 11-8; a start of 0xF means push GR1 to GR7.
               iwork = Mem.MEM[cpc+1];
               intv1 = (iwork & 0x0f00) >> 8;
               intv2 = (iwork & 0xf000) >> 12;
               /* Check All Register PUSH */
               if (intv2 != 0x000f) {
                  if (intv1 > intv2) {
                     // The count spans end down to start, wrapping past GR0 when end is not above
                     // start. Examples: start 2, end 5 gives 4; start 6, end 1 gives 8-6+2 = 4.
                     intv3 = intv1 - intv2 + 1;
                  } else {
                     intv3 = 8 - intv2 + (intv1+1);
                  }
                  // intv2 becomes the number of words actually pushed, since GR0 is passed over
                  // without a push and lowers it by one.
                  intv2 = intv3;
                  while (intv3 != 0) {
                     if (intv1 != 0) {
                        if (pushdata(Mem,Reg,Reg.rdGR(intv1)) < 0) {
                           return 0;
                        }
                     } else {
                        intv2--;
                     }
                     // Registers are pushed from the end register downward, wrapping from GR0 to
                     // GR7. Example start 6, end 1: GR1 pushed, GR0 skipped, GR7, GR6 pushed, so 3
                     // is pushed as the count.
                     intv1--;
                     if (intv1 < 0) {
                        intv1 = 7;
                     }
                     intv3--;
                  }
                  // The count goes on top, where RPOP reads it first.
                  if (pushdata(Mem,Reg,intv2) < 0) {
                     return 0;
                  }
               } else {
                  /* ALL REGISTER PUSH */
					for (int i=1; i<=7; i++) {
                        // The all-register form pushes GR1 to GR7 with no count word; RPOP's
                        // all-register form pops them in reverse.
                        if (pushdata(Mem,Reg,Reg.rdGR(i)) < 0) {
                           return 0;
                        }
                     }
                }
                cpc += 2;
                break;
            case OpTbl.asmRPOP:
               iwork = Mem.MEM[cpc+1];
               // Only the start register (bits 15-12) is read, and 0xF selects the all-register
               // form.
               intv1 = (iwork & 0xf000) >> 12;
               /* Check All Register POP */
               if (intv1 != 0x000f) {
                  // The first pop is the count pushed by RPUSH; a count of 0 restores nothing.
                  if ((intv2 = popdata(Mem,Reg)) < 0) {
                     return 0;
                  }
                  intv3 = intv2;
                  while (intv3 != 0) {
                     // Registers fill upward from the start register, wrapping after GR7; GR0 is
                     // passed over without using up the count. Continuing the RPUSH example: count
                     // 3, then GR6, GR7, GR1.
                     if (intv1 != 0) {
                        if ((intv2 = popdata(Mem,Reg)) < 0) {
                           return 0;
                        }
                        Reg.wrtGR(intv1,intv2);
                        intv3--;
                     }
                     intv1++;
                     if (intv1 > 7) {
                        intv1 = 0;
                     }
                  }
               } else {
                  /* ALL REGISTER POP */
                  for (int i=7; i!=0; i--) {
                     if ((intv2 = popdata(Mem,Reg)) < 0) {
                        return 0;
                     }
                     Reg.wrtGR(i,intv2);
                  }
               }
               cpc += 2;
               break;
            case OpTbl.asm0012:
               // These kinds are one word long and change nothing but the counter.
               cpc += 1;
               break;
            case OpTbl.asm0013:
               cpc += 1;
               break;
            case OpTbl.asm0014:
               cpc += 1;
               break;
            case OpTbl.mINST11: /* POP */
               // POP moves the top stack word into GR r1; an empty stack ends exec.
               if ((intv1 = popdata(Mem,Reg)) < 0) {
                  return 0;
               }
               Reg.wrtGR(r1,intv1);
               cpc += 1;
               break;
            case OpTbl.mINST12: /* LABEL RET */
               // A nonzero opcode byte is RET, which pops the return address stored by CALL; with
               // the stack empty the program stops. An opcode byte of 0 is a one-word entry that
               // is stepped over.
               if (code != 0x00) {    /* RET          */
                  if (Reg.msize <= Reg.rdSP()) {
                     stop = 1;
                  } else {
                     cpc = Mem.MEM[Reg.rdSP()];
                     Reg.wrtSP(Reg.rdSP()+1);
                  }
               } else {
                  cpc += 1;
               }
               break;
            case OpTbl.mINST21: /* pseudo op 2word */
               // The effective address is the second word plus GR r2 when r2 is nonzero, wrapped
               // to 16 bits, so GR0 cannot act as an index. Example: 0xFFFF plus GR2=2 gives
               // 0x0001.
               intv1 = Mem.MEM[cpc+1];      /* nadr */
               if (r2 != 0) {
                  intv1 += Reg.rdGR(r2);
                  intv1 &= 0xFFFF;
               }
               switch (code) {
                  case 0x11: /* ST */
                     // Only the store target is range-checked; LAD and the shifts use the address
                     // as a value.
                     chkillegal(Mem,Reg,OpT,intv1);
                     Mem.MEM[intv1] = Reg.rdGR(r1);
                     break;
                  case 0x12: /* LAD */
                     // LAD loads the effective address itself, not the word stored there.
                     Reg.wrtGR(r1,intv1);
                     break;
                  case 0x50: /* SLA */
                     iwork = Reg.rdGR(r1);
                     intv2 = 0;
                     // The effective address is the shift count. Before each step bit 14, the next
                     // bit to leave the 15 value bits, is moved to 0x0004 (0x4000>>12), so the
                     // last bit shifted out becomes the overflow flag. A count of 0 leaves it 0.
                     for (int i=0; i<intv1; i++) {
                        intv2 = (iwork & 0x4000) >> 12;
                        iwork = (iwork << 1);
                     }
                     // The original sign bit is put back, so only bits 14-0 shift. Example: 0x4001
                     // shifted by 1 gives 0x0002 with overflow 0x0004.
                     if ((Reg.rdGR(r1) & 0x8000) != 0) {
                        iwork |= 0x8000;
                     } else {
                        iwork &= 0x7FFF;
                     }
                     Reg.wrtGR(r1,iwork);
                     chkRegValue(Reg,iwork);
                     // chkRegValue replaces FR with the sign and zero flags, so the shifted-out
                     // bit is ORed in afterwards.
                     Reg.wrtFR(Reg.rdFR()|intv2);
                     break;
                  case 0x51: /* SRA */
                     iwork = Reg.rdGR(r1);
                     intv2 = 0;
                     for (int i=0; i<intv1; i++) {
                        // Bit 0 leaves to the overflow position, and the original sign bit is
                        // copied back in at every step. Example: 0x8003 shifted by 1 gives 0xC001
                        // with 0x0004 set.
                        intv2 = (iwork & 0x0001) << 2;
                        iwork = (iwork >> 1);
                        if ((Reg.rdGR(r1) & 0x8000) != 0) {
                           iwork |= 0x8000;
                        }
                     }
                     Reg.wrtGR(r1,iwork);
                     chkRegValue(Reg,iwork);
                     Reg.wrtFR(Reg.rdFR()|intv2);
                     break;
                  case 0x52: /* SLL */
                     iwork = Reg.rdGR(r1);
                     intv2 = 0;
                     for (int i=0; i<intv1; i++) {
                        // Bit 15 leaves to the overflow position (0x8000>>13 = 4). Example: 0x8000
                        // shifted by 1 sets the zero flag from the low 16 bits and then 0x0004,
                        // giving FR 5.
                        intv2 = (iwork & 0x8000) >> 13;
                        iwork = (iwork << 1);
                     }
                     Reg.wrtGR(r1,iwork);
                     chkRegValue(Reg,iwork);
                     Reg.wrtFR(Reg.rdFR()|intv2);
                     break;
                  case 0x53: /* SRL */
                     iwork = Reg.rdGR(r1);
                     intv2 = 0;
                     for (int i=0; i<intv1; i++) {
                        // A zero fills from the top and bit 0 leaves to the overflow position.
                        intv2 = (iwork & 0x0001) << 2;
                        iwork = (iwork >> 1);
                     }
                     Reg.wrtGR(r1,iwork);
                     chkRegValue(Reg,iwork);
                     Reg.wrtFR(Reg.rdFR()|intv2);
                     break;
               }
               // Every instruction of this kind is two words.
               cpc += 2;
               break;
            case OpTbl.mINST22: /* pseudo op 2word j-op */
               intv1 = Mem.MEM[cpc+1];      /* nadr */
               if (r2 != 0) {
                  intv1 += Reg.rdGR(r2);
                  intv1 &= 0xFFFF;
               }
               switch (code) {
                  case 0x61: /* JMI */
                     // FR bits are 0x01 zero, 0x02 sign and 0x04 overflow; JMI jumps when the sign
                     // bit is set.
                     if ((Reg.rdFR() & 0x0002) != 0) {
                        cpc = intv1;
                     } else {
                        cpc += 2;
                     }
                     break;
                  case 0x62: /* JNZ */
                     // JNZ jumps when the zero bit is clear and JZE when it is set.
                     if ((Reg.rdFR() & 0x0001) == 0) {
                        cpc = intv1;
                     } else {
                        cpc += 2;
                     }
                     break;
                  case 0x63: /* JZE */
                     if ((Reg.rdFR() & 0x0001) == 1) {
                        cpc = intv1;
                     } else {
                        cpc += 2;
                     }
                     break;
                  case 0x64: /* JUMP */
                     cpc = intv1;
                     break;
                  case 0x65: /* JPL */
                     // JPL jumps only when neither sign nor zero is set, that is, when the last
                     // result was above zero.
                     if ((Reg.rdFR() & 0x0003) == 0) {
                        cpc = intv1;
                     } else {
                        cpc += 2;
                     }
                     break;
                  case 0x66: /* JOV */
                     if ((Reg.rdFR() & 0x0004) != 0) {
                        cpc = intv1;
                     } else {
                        cpc += 2;
                     }
                     break;
                  case 0x70: /* PUSH */
                     // PUSH stores the effective address as a value, not the memory word at that
                     // address.
                     if (pushdata(Mem,Reg,intv1) < 0) {
                        return 0;
                     }
                     cpc += 2;
                     break;
                  case 0x80: /* CALL */
                     // CALL stores the address of the following instruction on the stack for RET
                     // or RETURN to pop, then jumps.
                     Reg.wrtSP(Reg.rdSP()-1);
                     Mem.MEM[Reg.rdSP()] = cpc+2;
                     cpc = intv1;
                     break;
                  case 0xF0: /* SVC */
                     /* Dump Register */
                     Reg.dmpREG(Reg,"SVC");
                     cpc += 2;
                     break;
               }
               break;
            case OpTbl.mINST23: /* pseudo op 2word op */
               intv1 = Mem.MEM[cpc+1];      /* nadr */
               if (r2 != 0) {
                  intv1 += Reg.rdGR(r2);
                  intv1 &= 0xFFFF;
               }
               switch (code) {
                  case 0x10: /* LD    */
                     chkillegal(Mem,Reg,OpT,intv1);
                     Reg.wrtGR(r1,Mem.MEM[intv1]);
                     chkRegValue(Reg,Reg.rdGR(r1));
                     break;
                  case 0x14: /* LD    r1,r2 */
                     Reg.wrtGR(r1,Reg.rdGR(r2));
                     chkRegValue(Reg,Reg.rdGR(r1));
                     break;
                  case 0x20: /* ADDA  */
                     chkillegal(Mem,Reg,OpT,intv1);
                     // ADDA adds sign-extended values. Example: 0x7FFF + 1 = 32768 sets the sign
                     // bit from the low 16 bits and then overflow, giving FR 0x06.
                     intv2 = cnvArith(Reg.rdGR(r1))+cnvArith(Mem.MEM[intv1]);
                     Reg.wrtGR(r1,intv2);
                     chkRegValue(Reg,intv2);
                     // chkRegValue must run first because it replaces FR, whereas chkOverflow only
                     // ORs its bit in.
                     chkOverflow(Reg,intv2,1);
                     break;
                  case 0x21: /* SUBA  */
                     chkillegal(Mem,Reg,OpT,intv1);
                     intv2 = cnvArith(Reg.rdGR(r1))-cnvArith(Mem.MEM[intv1]);
                     Reg.wrtGR(r1,intv2);
                     chkRegValue(Reg,intv2);
                     chkOverflow(Reg,intv2,1);
                     break;
                  case 0x22: /* ADDL  */
                     chkillegal(Mem,Reg,OpT,intv1);
                     // The logical forms add raw values, and overflow means a carry or borrow
                     // above 16 bits. Examples: 0xFFFF + 1 = 0x10000 gives FR 5; 0 - 1 is negative
                     // and also sets overflow.
                     intv2 = Reg.rdGR(r1)+Mem.MEM[intv1];
                     Reg.wrtGR(r1,intv2);
                     chkRegValue(Reg,intv2);
                     chkOverflow(Reg,intv2,0);
                     break;
                  case 0x23: /* SUBL  */
                     chkillegal(Mem,Reg,OpT,intv1);
                     intv2 = Reg.rdGR(r1)-Mem.MEM[intv1];
                     Reg.wrtGR(r1,intv2);
                     chkRegValue(Reg,intv2);
                     chkOverflow(Reg,intv2,0);
                     break;
                  case 0x24: /* ADDA  */
                     intv2 = cnvArith(Reg.rdGR(r1))+cnvArith(Reg.rdGR(r2));
                     Reg.wrtGR(r1,intv2);
                     chkRegValue(Reg,intv2);
                     chkOverflow(Reg,intv2,1);
                     break;
                  case 0x25: /* SUBA  */
                     intv2 = cnvArith(Reg.rdGR(r1))-cnvArith(Reg.rdGR(r2));
                     Reg.wrtGR(r1,intv2);
                     chkRegValue(Reg,intv2);
                     chkOverflow(Reg,intv2,1);
                     break;
                  case 0x26: /* ADDL  */
                     intv2 = Reg.rdGR(r1)+Reg.rdGR(r2);
                     Reg.wrtGR(r1,intv2);
                     chkRegValue(Reg,intv2);
                     chkOverflow(Reg,intv2,0);
                     break;
                  case 0x27: /* SUBL  */
                     intv2 = Reg.rdGR(r1)-Reg.rdGR(r2);
                     Reg.wrtGR(r1,intv2);
                     chkRegValue(Reg,intv2);
                     chkOverflow(Reg,intv2,0);
                     break;
                  case 0x30: /* AND   */
                     chkillegal(Mem,Reg,OpT,intv1);
                     // The bitwise forms set only sign and zero; the write in chkRegValue clears
                     // any earlier overflow bit.
                     intv2 = Reg.rdGR(r1)&Mem.MEM[intv1];
                     Reg.wrtGR(r1,intv2);
                     chkRegValue(Reg,intv2);
                     break;
                  case 0x31: /* OR    */
                     chkillegal(Mem,Reg,OpT,intv1);
                     intv2 = Reg.rdGR(r1)|Mem.MEM[intv1];
                     Reg.wrtGR(r1,intv2);
                     chkRegValue(Reg,intv2);
                     break;
                  case 0x32: /* XOR   */
                     chkillegal(Mem,Reg,OpT,intv1);
                     intv2 = Reg.rdGR(r1)^Mem.MEM[intv1];
                     Reg.wrtGR(r1,intv2);
                     chkRegValue(Reg,intv2);
                     break;
                  case 0x34: /* AND   */
                     intv2 = Reg.rdGR(r1)&Reg.rdGR(r2);
                     Reg.wrtGR(r1,intv2);
                     chkRegValue(Reg,intv2);
                     break;
                  case 0x35: /* OR    */
                     intv2 = Reg.rdGR(r1)|Reg.rdGR(r2);
                     Reg.wrtGR(r1,intv2);
                     chkRegValue(Reg,intv2);
                     break;
                  case 0x36: /* XOR   */
                     intv2 = Reg.rdGR(r1)^Reg.rdGR(r2);
                     Reg.wrtGR(r1,intv2);
                     chkRegValue(Reg,intv2);
                     break;
                  case 0x40: /* CPA   */
                     chkillegal(Mem,Reg,OpT,intv1);
                     // CPA compares signed values and CPL raw values. Example: 0xFFFF against
                     // 0x0001 gives less (FR 2) for CPA but greater (FR 0) for CPL.
                     cmpRegValue(Reg,cnvArith(Reg.rdGR(r1)),cnvArith(Mem.MEM[intv1]));
                     break;
                  case 0x41: /* CPL   */
                     chkillegal(Mem,Reg,OpT,intv1);
                     cmpRegValue(Reg,Reg.rdGR(r1),Mem.MEM[intv1]);
                     break;
                  case 0x44: /* CPA   */
                     cmpRegValue(Reg,cnvArith(Reg.rdGR(r1)),cnvArith(Reg.rdGR(r2)));
                     break;
                  case 0x45: /* CPL   */
                     cmpRegValue(Reg,Reg.rdGR(r1),Reg.rdGR(r2));
                     break;
               }
               // Codes with bit 0x4 set (0x14, 0x24-0x27, 0x34-0x36, 0x44, 0x45) are one-word
               // register forms; the others take an address word too. Example: 0x26 is one word,
               // 0x22 two.
               cpc += 1;
               if ((code & 0x4) == 0) {
                  cpc += 1;
               }
               break;
            case -1: /* ILLEGAL   */
               // The instruction word is printed as a decimal number and the loop ends.
               System.out.println("Illegal Instruction:"+Mem.MEM[cpc]);
               stop = 1;
               break;
            default:
               break;
         }
      }
      return 0;
   }
	
	
   /** chkillegal():アドレス範囲外なら異常終了
    */
   int chkillegal(Memory Mem,Register Reg,OpTbl OpT,int adr) {
      // Only the low 16 bits of the address are compared with Mem.endadr; anything higher ends the
      // process with status 1. The message disassembles the two words at PR, which is the running
      // instruction and not the address that failed. When the check passes it returns 0.
      if ((adr & 0x0000FFFF) > Mem.endadr) {
         String inst = OpT.rinst(Reg,Mem,Mem.MEM[Reg.rdPR()],Mem.MEM[Reg.rdPR()+1]);
         // An empty disassembly is shown as ??? so the message always has text in the brackets.
         if (inst.equals("")) {
            inst = "???";
         }
         inst = "("+inst+")";
         System.out.println("Illegal Address PR:"+Mem.toHexData(Reg.rdPR())+
            inst+" Adr:"+Mem.toHexData(adr));
         System.out.println("END COMETⅡ Emulator.");
         System.exit(1);
      }
      return 0;
   }
   
   /** cnvArith():16bit値を符号付きintへ変換
    */
   int cnvArith(int IN) {
      // Sign-extends a 16-bit word to int for signed arithmetic and compares. Example: 0xFFFE
      // becomes -2, while 0x7FFF stays 32767.
      int Rtn = IN;
      if ((IN & 0x8000) != 0) {   /* minus value */
         Rtn = (IN | 0xFFFF0000);
      }
      return Rtn;
   }
   
   /** chkRegValue():結果値からFRを設定
    */
   int chkRegValue(Register Reg,int IN) {
      // Only the low 16 bits decide the flags; a value with bit 15 set gives 0x02 alone. The whole
      // FR is replaced, which clears any earlier overflow bit.
      IN &= 0x0000FFFF;
      if ((IN & 0x8000) != 0) {
         Reg.wrtFR(0x02);
      } else {
         chkRegZvalue(Reg,IN);
      }
      return 0;
   }
   
   /** chkRegZvalue():ゼロ判定でFRを設定
    */
   int chkRegZvalue(Register Reg,int IN) {
      if (IN == 0) {
         // FR becomes 0x01 for zero and 0x00 for any other nonnegative value.
         Reg.wrtFR(0x01);
      } else {
         Reg.wrtFR(0x00);
      }
      return 0;
   }
   
   /** cmpRegValue():比較結果をFRへ設定
    */
   int cmpRegValue(Register Reg,int IN1,int IN2) {
      // Greater gives 0x00, equal 0x01 and less 0x02, the same bits as a result's zero and sign,
      // so the conditional jumps work after a compare.
      if (IN1 > IN2) {  /* IN1 > IN2 */
         Reg.wrtFR(0x00);
      } else {
         if (IN1 == IN2) {  /* IN1 == IN2 */
            Reg.wrtFR(0x01);
         } else {  /* IN1 < IN2 */
            Reg.wrtFR(0x02);
         }
      }
      return 0;
   }
   
   /** chkOverflow():Overflow判定 (Arith=1:算術, 他:論理)
    */
   int chkOverflow(Register Reg,int IN,int Arith) {
      // Arithmetic results outside -32768..32767 overflow; logical results overflow when any bit
      // above 16 is set. The bit is ORed into FR and never cleared here.
      int Rtn = 0;
      if (Arith == 1) {
         /* Arith Value check */
         if ((IN < -32768) || (IN > 32767)) {
            Rtn = 0x04;
         }
      } else {
         /* Logical Value check */
         if ((IN & 0xFFFF0000) != 0) {
            Rtn = 0x04;
         }
      }
      /* Set Overflow */
      Reg.wrtFR(Reg.rdFR()|Rtn);
      return 0;
   }
   
   /** pushdata():Stackへ積む (-1:Stack overflow)
    */
   int pushdata(Memory Mem,Register Reg,int IN) {
      // The stack grows downward and may not go below the word after the program's end. Example:
      // with endadr 0x0100, SP 0x0102 stores at 0x0101, but SP 0x0101 is refused.
      if ((Mem.endadr+1) >= Reg.rdSP()) {
        System.out.println("Stack overflow.");
        return -1;
      }
      Reg.wrtSP(Reg.rdSP()-1);
      Mem.MEM[Reg.rdSP()] = IN;
      return 0;
   }

   /** popdata():Stackから取り出す (-1:Stack is empty)
    */
   int popdata(Memory Mem,Register Reg) {
      // The stack is empty once SP reaches msize, its starting point.
      if (Reg.msize <= Reg.rdSP()) {
        System.out.println("Stack is empty.");
        return -1;
      }
      int intv1 = Mem.MEM[Reg.rdSP()];
      Reg.wrtSP(Reg.rdSP()+1);
      // The result is masked to 16 bits, so a valid pop is never negative and -1 marks only an
      // empty stack.
      return intv1 & 0x0000ffff;
   }
   
   /** chkDebug():Debug表示/Break時のコマンド入力
    *  戻り値:再開アドレス (-1:変更なし, -2:終了)
    */
   int chkDebug(Memory Mem,Register Reg,OpTbl OpT,Dcosmos dcosmos) {
      // Without an Exstop request, this only displays state when DBGinf bits 1-2 are set, or when
      // the counter is not at the breakpoint. Otherwise it prompts for commands until G, which
      // clears Exstop so the outer loop ends. Rtn stays -1 unless G gives an address.
      int Rtn = -1;
      String strH = "";
      String strC = "";
      String strC1 = "";
      String strC2 = "";
      String ZERO = "0000";
		
      int Debugging = 0;
      while (Debugging == 0) {
			
         int r1,r2,r3;
			
         if ((dcosmos.Exstop != 1) && (((Mem.DBGinf & 0x0006) != 0) || (cpc != Mem.BRKadr))) {
				
            if ((Mem.DBGinf & 0x0006) != 0) {
               dcosmos.Disp(Reg,Mem,OpT);
            }
				
         } else {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String wrk = "";
            boolean finish = false;
            while (!finish) {
               try {
                  strC = Reg.toHexData(cpc);
                  System.out.print("Break at "+
                     strC+"(R,Mx[,y],Sx[=y],G[x],Bx,E) ? ");

                  // Each command is one line: the first character chooses the command and the rest
                  // is its argument.
                  wrk = in.readLine();
					
					
                  strC = " ";
                  wrk = wrk.toUpperCase();
                  if (wrk.length() != 0) { strC = wrk.substring(0,1); }
                  // E returns -2 at once, and exec then ends the process.
                  if (strC.equals("E")) {
						   // 終了の処理が行われる. 
						   return -2;
                  }
                  strC1 = "";
                  strC2 = "";
                  // DEBUG INPUT
                  if (wrk.length() > 1) {
					   wrk = wrk.substring(1,wrk.length());
                  } else {
                     wrk = "";
                  }
                  // r3 ends as the position of the first ',' or '='; 0 means none, so a separator
                  // in the first position counts as none.
                  r3 = 0;
                  for (int i=0; i<wrk.length(); i++) {
                     strH = wrk.substring(i,i+1);
                     if (strH.equals(",") || strH.equals("=")) {
                        r3 = i;
                        i = wrk.length();
                     }
                  }
						
                  // Each argument is cut to 4 characters and left-padded with zeros to 4. Example:
                  // M1A,2F gives 001A and 002F.
                  if (r3 != 0) {
                     strC1 = wrk.substring(0,r3);
                     strC2 = wrk.substring(r3+1,wrk.length());
                     if (strC1.length() > 4) {
                        strC1 = strC1.substring(0,4);
                     }
							  
                     if ((strC1.length() != 0) && (strC1.length() < 4)) {
                        strC1 = ZERO.substring(0,4-strC1.length())+strC1;
                     }
                     if (strC2.length() > 4) {
                        strC2 = strC2.substring(0,4);
                     }
							  
                     if ((strC2.length() != 0) && (strC2.length() < 4)) {
							  strC2 = ZERO.substring(0,4-strC2.length())+strC2;
                     }
                  } else {
                     strC1 = wrk;
                     if (strC1.length() > 4) {
                        strC1 = strC1.substring(0,4);
                     }
						  
                     if ((strC1.length() != 0) && (strC1.length() < 4)) {
                        strC1 = ZERO.substring(0,4-strC1.length())+strC1;
                     }
                  }
						
                  if (strC.equals("R")) {
						  /* REGISTER DISPLAY */
                     Reg.dmpREG(Reg,"Debug");
                  } else {
                     if (strC.equals("M")) {
							  /* MEMORY DISPLAY */
                        r1 = 0;
                        r2 = 0;
                        if (!strC1.equals("")) {
							   r1 = Mem.intvalue(strC1);
                        }
                        if (!strC2.equals("")) {
                           r2 = Mem.intvalue(strC2);
                        } else {
                           r2 = Mem.endadr;
                        }
                        Mem.dmpMEM("Debug",r1,r2);
                     } else {
                        if (strC.equals("S")) {
							     /* MEMORY UPDATE */
							  //               ###0:AAAA(E で終了) ? AAAA
                           r1 = 0;
                           // S x=y stores y at x directly; S x alone enters a loop that edits
                           // words one by one from x.
                           r2 = 0;
                           if (!strC1.equals("")) {
                              r1 = Mem.intvalue(strC1);
                           }
                           if (!strC2.equals("")) {
                              r2 = Mem.intvalue(strC2);
                              Mem.MEM[r1] = r2;
                           } else {
                              r3 = 0;
                              while (r3 == 0) {
                                 strC = Reg.toHexData(r1);
                                 strH = Reg.toHexData(Mem.MEM[r1]);
                                 System.out.print("  "+strC+":"+strH+"(E で終了) ? ");
                                 wrk = "";
                                 try {
                                    wrk = in.readLine();
                                 } catch (IOException e) {
                                    System.out.println("System input error.");
                                 }

                                 // An empty line moves to the next word without changing it, and E
                                 // leaves the loop.
                                 if (wrk.length() == 0) {
                                    r1++;
                                 } else {
                                    strC = wrk.toUpperCase();
                                    if (strC.equals("E")) {
                                       r3 = 1;
                                    } else {
                                       // Input is zero-padded to 4 characters and only the first 4
                                       // are validated and stored; a bad digit keeps the same
                                       // address.
                                       if (strC.length() < 4) {
                                          strC = ZERO.substring(0,4-strC.length())+strC;
                                       }
                                       r2 = chkHvalue(strC.substring(0,4));
                                       if (r2 == 0) {
										  Mem.MEM[r1] = Mem.intvalue(strC.substring(0,4));
                                          r1++;
                                       } else {
                                          System.out.println("             Data error.");
                                       }
                                    }
                                 }
                              }
                           }
                        } else {
                           if (strC.equals("B")) {
							     /* Set Breakpoint Address */
                              if (!strC1.equals("")) {
                                 // B sets the address that later triggers the prompt; it is
                                 // ignored without an argument.
                                 Mem.BRKadr = Mem.intvalue(strC1);
                              }
                           } else {
                              if (strC.equals("G")) {
							     /* GO PROGRAM */
								 finish = true;
                                 // G ends the prompt loop and clears Exstop; an address, if given,
                                 // is returned for exec to resume from.
                                 dcosmos.Exstop = 0;
                                 if (!strC1.equals("")) {
                                    Rtn = Mem.intvalue(strC1);
                                 }
                              }
                           }
                        }
                     }
                  }
               } catch (IOException e) {
                         System.out.println("System input error.");
               }
            }
					
         }
         if (dcosmos.Exstop != 1) {
            Debugging = 1;
         }
      }
		
      if (Mem.MEM[Reg.rdPR()] == OpT.OpCode[4]) {
         dcosmos.EndDisp(1);
      } else {
         dcosmos.EndDisp(1);
      }
      return Rtn;
   }
   /** chkHvalue():4桁16進文字列チェック (0:正常, -1:異常)
    */
   int chkHvalue(String Kstr) {
      // Returns 0 only when each of the first four characters is 0-9 or A-F; lowercase letters
      // fail, so callers upper-case first. The string must have at least four characters, which
      // the caller's padding ensures.
      char[] hex = {'0','1','2','3','4','5','6','7',
         '8','9','A','B','C','D','E','F'};
      int Rtn = 0;
      for (int i=0; i<4; i++) {
         char ch = Kstr.charAt(i);
         int flg = -1;
         // Setting j to 16 stops the search after the first match.
         for (int j=0; j<16; j++) {
            if (ch == hex[j]) {
               flg = 0;
               j = 16;
            }
         }
         if (flg != 0) {
            Rtn = -1;
         }
      }
      return Rtn;
   }
}
