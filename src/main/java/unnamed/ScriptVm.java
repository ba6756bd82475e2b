/*
 * Runs a compiled script program as a stack-based bytecode interpreter. It also offers a large set
 * of built-in calls through which the script draws, reads and writes data, uses collections,
 * forms, packets and network tasks, and changes game state. loadCode parses the program (global
 * and stack sizes, string constants, and a table of functions with their code) and resets the
 * registers and the object table. callFunction then starts an entry function, and execute runs
 * instructions until that function ends or returns to the host. Scripts reach Java objects only
 * through int handles: the low 12 bits pick a slot in objects, the upper bits tag the kind,
 * program strings use bit 31, and elements of object arrays use bit 25. A script pauses itself
 * with requestStop, which makes execute copy the registers and stack into savedFrame. A later
 * callFunction for entry 3, after setResumeValue (called by builtin 8194 or by a form command),
 * restores that frame and continues it.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import pip.WuLin2MIDLet;

/**
 * Every Form that builtin 97 creates registers this VM as its CommandListener. Commands chosen on
 * those forms therefore arrive in commandAction, which can let a paused script resume.
 */
public final class ScriptVm implements CommandListener {
    /**
     * Length in bytes of each instruction, indexed by opcode 0 to 62; the shared tail of execute
     * adds it to pc. Opcode 13, for example, is 6 bytes: the opcode, a 4-byte global index and a
     * signed byte. The switch opcodes 44 and 45 are listed as 0 because their cases add the
     * variable table size to pc themselves. Cases that jump, call or return skip the tail
     * entirely.
     */
    public static final byte[] OPCODE_SIZE = new byte[] {
        0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 5, 6, 6, 0,
        0, 1, 1, 1, 2, 2, 2, 2, 5, 6, 6, 5, 5, 0, 0, 0,
        0, 3, 3, 3, 4, 1, 1, 5, 2, 2, 2, 2, 0, 0, 0, 0,
        0, 1, 1, 5, 3, 2, 1, 1, 2, 1, 3, 1, 1, 5, 5
    };
    /**
     * Net change of stackTop for each instruction, applied in the same tail. Binary operators are
     * -1 because they write the result over the left operand. Pushes are +1 because they store at
     * stackTop + 1 before the delta moves the top there. Opcode 55 is -3 because it consumes the
     * value, the array handle and the index, and the switch opcodes are -1 because they pop their
     * key. The conditional jumps apply their -1 by hand when they branch, since that path bypasses
     * the tail.
     */
    public static final byte[] OPCODE_STACK_DELTA = new byte[] {
        0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 1, 1, 0,
        0, -1, -1, -1, 0, 0, 0, 0, 0, 1, 1, 1, -1, 0, 0, 0,
        0, 0, -1, -1, 0, 0, 0, 0, 0, -2, 0, -2, -1, -1, 0, 0,
        0, 0, -2, 1, 1, 1, -1, -3, 0, -1, 1, -1, -3, 1, -1
    };
    /**
     * Shared by every VM instance and seeded once from the clock when the class initializes, so
     * randomRange gives a different sequence on each start.
     */
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * Program-wide variables, sized by the count in the program header. Opcodes 12, 13, 14, 61 and
     * 62 index them with a 4-byte operand, and getVar/setVar reach them with handles whose bit 31
     * is clear.
     */
    public int[] globals;
    /**
     * Operand stack and call frames share this one array, sized from the program header. A called
     * function's frame holds its arguments, then its zeroed locals, then the caller's frameBase,
     * funcIndex and return pc, and its operands are pushed above those.
     */
    public int[] stack;
    /**
     * Index of the top stack entry, with -1 meaning empty. Pushing instructions write to stackTop
     * + 1 and rely on the tail delta to move the top.
     */
    public int stackTop;
    /**
     * Stack index of the current function's first argument, or of its first local when it takes
     * none. Local-variable operands and getVar handles with bit 31 set are offsets from here.
     * loadCode sets it to -1 and callFunction to 0.
     */
    public int frameBase;
    /**
     * Absolute index into code of the next instruction, not an offset within the function; jump
     * operands are converted to absolute values before they are stored here.
     */
    public int pc;
    /**
     * Index of the running function in funcTable. The return opcodes treat 0 to 5 as host entry
     * points and leave execute instead of popping a frame.
     */
    public int funcIndex;
    /**
     * Slots that handles point to. Slots 0 to 31 form the temporary ring filled by storeObject.
     * Slots from 32 up are handed out by allocSlot and stay occupied until freeSlot returns them.
     */
    public Object[] objects;
    /**
     * Free-list links kept parallel to objects: freeNext[s] is the slot that follows s. The list
     * is circular and passes through the sentinel freeHead.
     */
    public short[] freeNext;
    /**
     * Sentinel of the free list, set to 31 by loadCode and not reassigned elsewhere. The list is
     * empty when freeNext[freeHead] points back to the sentinel itself.
     */
    public int freeHead;
    /**
     * Next temporary slot that storeObject will overwrite, cycling through 0 to 31.
     */
    public int nextObjectSlot;
    /**
     * String constants from the program's string section; a handle with bit 31 set indexes this
     * array with its low 31 bits.
     */
    public String[] strings;
    /**
     * Code of every function laid back to back in file order, as read from the code section.
     */
    public byte[] code;
    /**
     * Three ints per function. The first holds the local count in its low 16 bits and the name
     * length above them, the second the code start, and the third the code end (exclusive), both
     * as absolute indices into code.
     */
    public int[] funcTable;
    /**
     * Raised by builtin 8193. Unless execute runs with noSuspend, it then saves the frame and
     * returns before the next instruction; restoreFrame clears it again.
     */
    public boolean stopRequested;
    /**
     * Snapshot made by saveFrame: frameBase, pc and funcIndex, followed by stack entries 0 through
     * stackTop. restoreFrame sets it back to null when it consumes it.
     */
    public int[] savedFrame;
    /**
     * Cached funcIndex * 3, the offset of the running function's entry in funcTable. Every place
     * that assigns funcIndex recomputes it.
     */
    public int funcBase;
    /**
     * Set by setResumeValue. While it is set, the next callFunction for entry 3 restores the saved
     * frame instead of starting the function from its beginning.
     */
    public boolean suspended;
    /**
     * Stage this VM runs for; built-ins such as 4353 (hide), 4354 (close), 4355 (start animation)
     * and 28704 act on it.
     */
    public Stage owner;
    /**
     * Label of the last form command the user picked, written by commandAction and returned to the
     * script by builtin 103.
     */
    private String lastCommandLabel;

    /**
     * Only stores the owner. The stack, globals and tables are created by loadCode, which must run
     * before any callFunction.
     */
    public ScriptVm(Stage owner) {
        this.owner = owner;
    }

    /**
     * Only raises the flag; the actual pause happens at the top of the next loop iteration in
     * execute. The native call that asked for it therefore finishes and pushes its result first.
     * Runs started with noSuspend ignore the flag.
     */
    public final void requestStop() {
        this.stopRequested = true;
    }

    /**
     * Marks the paused script as ready to continue and writes value into the last element of
     * savedFrame, which holds the saved top of stack. A script that pushed the result of its stop
     * request finds value in that place after resuming. Example: with stackTop 5 the frame has
     * length 9, and index 8 holds the copy of stack[5].
     */
    public final void setResumeValue(int value) {
        this.suspended = true;
        if (this.savedFrame != null) {
            this.savedFrame[this.savedFrame.length - 1] = value;
        }
    }

    /**
     * Copies the registers into a new array of length stackTop + 4. frameBase, pc and funcIndex go
     * to indices 0 to 2, and stack[0..stackTop] follows from index 3. pc already points at the
     * next instruction, so the script resumes exactly there. funcBase and funcEnd are not stored
     * because restoreFrame and execute derive them from funcIndex.
     */
    public final void saveFrame() {
        this.savedFrame = new int[this.stackTop + 4];
        this.savedFrame[0] = this.frameBase;
        this.savedFrame[1] = this.pc;
        this.savedFrame[2] = this.funcIndex;
        if (this.stackTop >= 0) {
            System.arraycopy(this.stack, 0, this.savedFrame, 3, this.stackTop + 1);
        }
    }

    /**
     * Clears the stop flag first, so the resumed code runs until it asks for another stop. It then
     * reloads the registers and stack from savedFrame and continues execute from the saved pc.
     * savedFrame is set to null before the run, so a new stop during that run can save a fresh
     * frame. Exceptions thrown by the script are printed and dropped here.
     */
    public final void restoreFrame() {
        this.stopRequested = false;
        if (this.savedFrame != null) {
            int[] frame = this.savedFrame;
            this.savedFrame = null;
            this.frameBase = frame[0];
            this.pc = frame[1];
            this.funcIndex = frame[2];
            this.funcBase = this.funcIndex * 3;
            // Inverse of the length stackTop + 4 chosen by saveFrame.
            this.stackTop = frame.length - 4;
            if (this.stackTop >= 0) {
                System.arraycopy(frame, 3, this.stack, 0, this.stackTop + 1);
            }
            try {
                this.execute(false);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses the program, then resets the registers for a fresh start: empty stack, no frame, pc 0
     * and function 0. The object table starts with 128 slots and a new free list. Whatever the
     * previous program left in the object table is dropped.
     */
    public final void loadCode(byte[] bytecode) {
        this.parseEtf(bytecode);
        this.stackTop = -1;
        this.frameBase = -1;
        this.pc = 0;
        this.funcIndex = 0;
        this.objects = new Object[128];
        this.freeNext = new short[128];
        // Links 31 → 32 → … → 127 and closes the ring back to 31, so the first allocSlot returns
        // 32. Slots 0 to 30 never join the list and 31 serves only as its head.
        int i = 31;
        while (i < 127) {
            this.freeNext[i] = (short)(i + 1);
            ++i;
        }
        this.freeNext[127] = 31;
        this.freeHead = 31;
    }

    /**
     * Reads the program container in this order: a magic int, 8 ignored bytes, the global and
     * stack sizes, and two strings and an int that are read and dropped. Then comes an optional
     * string section and a required code section, each introduced by a short section id. Each
     * failed check throws an IOException, which the catch passes on unchecked. The fields are
     * assigned only after both sections pass, so a rejected file leaves the tables of the previous
     * program untouched.
     */
    public final void parseEtf(byte[] file) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(file));
            int magic = in.readInt();
            // The first int must equal the fixed magic value; otherwise nothing else is read.
            if (magic != 1162300416) {
                throw new IOException("Invalid ETF file!");
            }
            // Skips 8 header bytes that this reader does not use.
            in.skip(8L);
            short globalCount = in.readShort();
            short stackSize = in.readShort();
            // Two header strings and an int are consumed only to reach the first section id.
            TextUtil.readString(in);
            TextUtil.readString(in);
            in.readInt();
            short sectionId = in.readShort();
            String[] names;
            // With the string-section id, the section gives a string count that must be positive
            // and then its byte size. Without it the program has an empty string table, and the id
            // already read must be the code section.
            if (sectionId == 21332) {
                short nameCount = in.readShort();
                if (nameCount <= 0) {
                    throw new IOException("Invalid ETF file!");
                }
                names = new String[nameCount];
                short remaining = in.readShort();
                short index = 0;
                // remaining counts the declared byte size down, one string at a time. Each string
                // is charged a 1-byte length prefix when it is shorter than 128 characters and 2
                // bytes otherwise, plus two bytes per character. For example, a 3-character string
                // costs 1 + 6 = 7 and a 200-character string 2 + 400 = 402.
                while (remaining > 0) {
                    String s = TextUtil.readString(in);
                    if (s.length() < 128) {
                        remaining -= 1 + 2 * s.length();
                    } else {
                        remaining -= 2 + 2 * s.length();
                    }
                    names[index++] = s;
                }
                // The counter must land exactly on zero and the number of strings read must equal
                // the declared count. Reading more strings than declared fails earlier with an
                // array index error, which is rethrown in the same way.
                if (remaining != 0 || index != names.length) {
                    throw new IOException("Invalid ETF file!");
                }
                // After a string section, the next id must be the code section's id.
                sectionId = in.readShort();
            } else {
                names = new String[0];
            }
            // The code section gives a function count that must be positive, then a 4-byte byte
            // size. That size becomes the length of the code array and also the countdown that
            // must reach exactly zero after the last function.
            if (sectionId == 17236) {
                short funcCount = in.readShort();
                if (funcCount <= 0) {
                    throw new IOException("Invalid ETF file!");
                }
                int[] functions = new int[funcCount * 3];
                int sectionLeft;
                byte[] code = new byte[sectionLeft = in.readInt()];
                int codeCursor = 0;
                int p = 0;
                for (int m = 0; m < funcCount; m++) {
                    // Each function record is a 1-byte name length, the name bytes (skipped), a
                    // 2-byte local count, a 4-byte code length and then the code. sectionLeft
                    // drops by 1 + nameLen + 2 + 4 + codeLen per record. Example: a 20-byte
                    // section with one function, a 3-byte name and 10 code bytes ends at 20 - 1 -
                    // 3 - 2 - 4 - 10 = 0.
                    int nameLen = in.readByte() & 255;
                    sectionLeft--;
                    in.skip(nameLen);
                    int left = sectionLeft - nameLen;
                    int localCount = in.readShort() & 65535;
                    left -= 2;
                    int codeLen = in.readInt();
                    left -= 4;
                    // entry: name length and local count, code start, code end
                    functions[p] = nameLen << 16 | localCount;
                    functions[p + 1] = codeCursor;
                    // Code is appended at codeCursor, so the functions lie contiguously in file
                    // order. Their start and end values are absolute indices that execute uses
                    // directly as pc bounds.
                    in.read(code, codeCursor, codeLen);
                    functions[p + 2] = codeCursor + codeLen;
                    codeCursor += codeLen;
                    sectionLeft = left - codeLen;
                    p += 3;
                }
                // Leftover or missing bytes in the section reject the file.
                if (sectionLeft != 0) {
                    throw new IOException("Invalid ETF file!");
                }
                // The sizes were read as shorts and are masked to 0..65535 here, so a count above
                // 32767 does not turn negative.
                this.globals = new int[globalCount & 65535];
                this.stack = new int[stackSize & 65535];
                this.strings = names;
                this.funcTable = functions;
                this.code = code;
                return;
            }
            throw new IOException("Invalid ETF file!");
        }
        catch (Throwable thrown) {
            // The original exception leaves unchanged, including the checked IOException thrown
            // above, even though the method does not declare it.
            throw rethrow(thrown);
        }
    }

    /**
     * Drops the references to the globals, stack and all object and program tables so they can be
     * collected. loadCode has to run again before the VM executes anything.
     */
    public final void releaseCode() {
        this.globals = null;
        this.stack = null;
        this.objects = null;
        this.freeNext = null;
        this.strings = null;
        this.funcTable = null;
    }

    /**
     * Hands out the first slot after the sentinel. When the list is empty, the tables first grow
     * by half their length. From 128 slots, for example, they grow to 192: the new slots 128 to
     * 191 are chained in order, 191 links back to the sentinel, and the sentinel links to 128, so
     * this call returns 128. Slot indices stay the same when the tables grow, so existing handles
     * keep resolving.
     */
    public final int allocSlot() {
        if (this.freeNext[this.freeHead] == this.freeHead) {
            int growth = this.objects.length / 2;
            Object[] newObjects = new Object[this.objects.length + growth];
            short[] newFreeNext = new short[this.objects.length + growth];
            System.arraycopy(this.objects, 0, newObjects, 0, this.objects.length);
            System.arraycopy(this.freeNext, 0, newFreeNext, 0, this.objects.length);
            int i = this.objects.length;
            while (i < newFreeNext.length) {
                newFreeNext[i] = (short)(i + 1);
                ++i;
            }
            // At this point freeNext[freeHead] is the sentinel itself, so the last new slot closes
            // the ring back to it.
            newFreeNext[newFreeNext.length - 1] = this.freeNext[this.freeHead];
            newFreeNext[this.freeHead] = (short)this.objects.length;
            this.objects = newObjects;
            this.freeNext = newFreeNext;
        }
        // freeNext stores shorts, so the link is masked to an unsigned value before it is used as
        // an index.
        int slot = this.freeNext[this.freeHead] & 65535;
        this.freeNext[this.freeHead] = this.freeNext[slot];
        return slot;
    }

    /**
     * Puts a permanent slot at the front of the free list and drops its object reference, so the
     * next allocSlot reuses it first. Slots below 32 belong to the temporary ring and are left
     * alone; the test looks only at the 12 slot bits.
     */
    public final void freeSlot(int slot) {
        if ((slot & 4095) < 32) {
            return;
        }
        this.objects[slot] = null;
        short savedNext = this.freeNext[this.freeHead];
        this.freeNext[this.freeHead] = (short)slot;
        this.freeNext[slot] = savedNext;
    }

    /**
     * Resolves a variable handle taken from the stack. Bit 31 clear addresses globals, and bit 31
     * set addresses the current frame at frameBase plus the offset. Bits 30 and 31 are masked off,
     * leaving a 30-bit index. Example: 0x80000002 reads stack[frameBase + 2], and 5 reads
     * globals[5].
     */
    public final int getVar(int slot) {
        if ((slot & Integer.MIN_VALUE) == 0) {
            return this.globals[slot & 1073741823];
        }
        return this.stack[this.frameBase + (slot & 1073741823)];
    }

    /**
     * Same addressing as getVar. Opcode 50 uses it with the handle on top of the stack and the
     * value right below it.
     */
    public final void setVar(int slot, int value) {
        if ((slot & Integer.MIN_VALUE) == 0) {
            this.globals[slot & 1073741823] = value;
            return;
        }
        this.stack[this.frameBase + (slot & 1073741823)] = value;
    }

    /**
     * Reads entry index of an array handle. The kind is the handle's tag minus 16, taken from bits
     * 26 to 29: 0 is boolean (returned as 1 or 0), 1 byte, 2 short and 3 int, each sign-extended
     * to int. Example: the byte[] handle 0x44000021 has tag 17, so kind 1 and slot 33.
     */
    public final int readElement(int handle, int index) {
        int kind = handle >> 26 & 15;
        // The element handle is the array's own handle with the index in bits 12 to 24 and bit 25
        // set. For example, index 3 of 0x50000021 gives 0x52003021, and resolveObject later
        // fetches the element from it.
        if (kind > 3) {
            // object arrays yield an element handle instead of a value
            return handle | index << 12 | 33554432;
        }
        Object arr = this.objects[handle & 4095];
        switch (kind) {
            case 0: {
                if (((boolean[])arr)[index]) {
                    return 1;
                }
                return 0;
            }
            case 1: {
                return ((byte[])arr)[index];
            }
            case 2: {
                return ((short[])arr)[index];
            }
            case 3: {
                return ((int[])arr)[index];
            }
        }
        return 0;
    }

    /**
     * Stores into an array handle, with the kind decoded as in readElement.
     */
    public final void writeElement(int handle, int index, int value) {
        int kind = handle >> 26 & 15;
        Object arr = this.objects[handle & 4095];
        // Object arrays take value as a handle and store the object it resolves to, so 0 stores
        // null and a string-constant handle stores the String itself.
        if (kind > 3) {
            ((Object[])arr)[index] = this.resolveObject(value);
            return;
        }
        switch (kind) {
            // Primitive kinds store what fits: boolean keeps any non-zero value as true, and byte
            // and short keep only the low 8 or 16 bits, so 300 stored in a byte array reads back
            // as 44.
            case 0: {
                ((boolean[])arr)[index] = value != 0;
                return;
            }
            case 1: {
                ((byte[])arr)[index] = (byte)value;
                return;
            }
            case 2: {
                ((short[])arr)[index] = (short)value;
                return;
            }
            case 3: {
                ((int[])arr)[index] = value;
            }
        }
    }

    /**
     * Turns a handle back into its object. 0 is null, and bit 31 selects strings[handle &
     * 0x7FFFFFFF]. Tags 4 to 19 in bits 26 to 30 are plain slots. Tag 20 and above is an Object
     * array, whose element is returned instead when bit 25 is set. Tags 0 to 3 resolve to null.
     */
    public final Object resolveObject(int handle) {
        if (handle == 0) {
            return null;
        }
        if ((handle & Integer.MIN_VALUE) != 0) {
            return this.strings[handle & Integer.MAX_VALUE];
        }
        // Example: 0x52003021 has tag 20 and bit 25 set, so it yields ((Object[])objects[33])[3];
        // the index comes from bits 12 to 24.
        int type = handle >> 26 & 31;
        if (type >= 4 && type <= 19) {
            return this.objects[handle & 4095];
        }
        if (type >= 20) {
            Object[] parent = (Object[])this.objects[handle & 4095];
            if ((handle & 33554432) != 0) {
                return parent[handle >> 12 & 8191];
            }
            return parent;
        }
        return null;
    }

    /**
     * Takes a permanent slot and fills it with a new array of the element type. The tag is
     * elemType + 16, so types 0 to 3 give boolean, byte, short and int arrays tagged 16 to 19, and
     * other types give an Object array tagged 20 or more. Example: elemType 3 in slot 40 yields
     * (19 << 26) | 40 = 0x4C000028. The array stays until the script releases the handle.
     */
    public final int newArray(byte elemType, int length) {
        int slot = this.allocSlot();
        switch (elemType) {
            case 0: {
                this.objects[slot] = new boolean[length];
                break;
            }
            case 1: {
                this.objects[slot] = new byte[length];
                break;
            }
            case 2: {
                this.objects[slot] = new short[length];
                break;
            }
            case 3: {
                this.objects[slot] = new int[length];
                break;
            }
            default: {
                this.objects[slot] = new Object[length];
            }
        }
        // The addition binds before the shift, so this is (elemType + 16) << 26 combined with the
        // slot.
        return slot | elemType + 16 << 26;
    }

    /**
     * Frees the slot behind a handle unless bit 31 or bit 25 is set; string constants and element
     * handles own no slot. Temporary slots are then ignored by freeSlot. After a release the
     * handle must not be used again, because allocSlot may hand its slot to a new object.
     */
    public final void releaseHandle(int handle) {
        if ((handle & -2113929216) == 0) {
            this.freeSlot(handle & 4095);
        }
    }

    // Temporary handles rotate through the first 32 object slots.
    public final int storeObject(Object obj) {
        // Tags the handle by runtime type: 16 to 19 for boolean, byte, short and int arrays, 20
        // for any Object array including String[], and 4 for anything else. Null gives 0 and uses
        // no slot. A temporary handle stays valid only until 32 later storeObject calls wrap
        // around to its slot, so results the script keeps must be moved with builtin 16. Example:
        // an int[] stored while the cursor is 7 gives 0x4C000007.
        if (obj == null) {
            return 0;
        }
        this.objects[this.nextObjectSlot] = obj;
        int oldSlot = this.nextObjectSlot;
        this.nextObjectSlot = this.nextObjectSlot + 1 & 31;
        if (obj instanceof boolean[]) {
            return 1073741824 | oldSlot;
        }
        if (obj instanceof byte[]) {
            return 1140850688 | oldSlot;
        }
        if (obj instanceof short[]) {
            return 1207959552 | oldSlot;
        }
        if (obj instanceof int[]) {
            return 1275068416 | oldSlot;
        }
        if (obj instanceof Object[]) {
            return 1342177280 | oldSlot;
        }
        return 268435456 | oldSlot;
    }

    /**
     * Binary search over count fixed-size entries starting at offset. Each entry is a key of
     * keySize bytes (1, 2, or 4 for any other size) followed by a 2-byte target. The keys must be
     * in ascending order under the same int comparison used here. Returns the target stored with
     * the matching key, or -1 when no key matches.
     */
    public final int searchTable(byte[] data, int offset, int count, int keySize, int key) {
        int entryKey;
        int lo = 0;
        int hi = count - 1;
        while (lo <= hi) {
            int mid = lo + hi >> 1;
            // The stride is the key size plus 2; with 1-byte keys, entry 4 begins at offset + 12.
            int entryOff = offset + mid * (keySize + 2);
            if (keySize == 1) {
                entryKey = data[entryOff];
            } else if (keySize == 2) {
                entryKey = TextUtil.readShort(data, entryOff);
            } else {
                entryKey = TextUtil.readInt(data, entryOff);
            }
            if (entryKey == key) {
                return TextUtil.readShort(data, entryOff + keySize);
            }
            if (entryKey < key) {
                lo = mid + 1;
                continue;
            }
            hi = mid - 1;
        }
        return -1;
    }

    /**
     * Runs the current function from pc until pc reaches its code end or a return hands control
     * back to the host. Calls and returns between script functions stay inside this loop; they
     * only switch registers and funcEnd. Cases that set pc themselves use continue, and the rest
     * break into the shared tail at the bottom.
     */
    public final void execute(boolean noSuspend) {
        int funcEnd = this.funcTable[this.funcBase + 2];
        while (this.pc < funcEnd) {
            byte opcode;
            // The stop check comes before the instruction is read, so the saved pc is the next
            // unexecuted instruction and the instruction that requested the stop has fully
            // completed.
            if (!noSuspend && this.stopRequested) {
                this.saveFrame();
                return;
            }
            switch (opcode = this.code[this.pc]) {
                // Binary operators combine the two top entries into stackTop - 1, and the tail
                // then pops one. Division and remainder follow Java int rules. A zero divisor
                // throws ArithmeticException, which callFunction or restoreFrame catches and
                // prints, and that run ends there.
                case 1: {
                    this.stack[this.stackTop - 1] = this.stack[this.stackTop - 1] + this.stack[this.stackTop];
                    break;
                }
                case 2: {
                    this.stack[this.stackTop - 1] = this.stack[this.stackTop - 1] - this.stack[this.stackTop];
                    break;
                }
                case 3: {
                    this.stack[this.stackTop - 1] = this.stack[this.stackTop - 1] * this.stack[this.stackTop];
                    break;
                }
                case 4: {
                    this.stack[this.stackTop - 1] = this.stack[this.stackTop - 1] / this.stack[this.stackTop];
                    break;
                }
                case 5: {
                    this.stack[this.stackTop - 1] = this.stack[this.stackTop - 1] % this.stack[this.stackTop];
                    break;
                }
                // Logical and/or yield 1 or 0 by treating any non-zero value as true. Both
                // operands were already evaluated by the pushes before, so nothing is skipped.
                case 6: {
                    this.stack[this.stackTop - 1] = this.stack[this.stackTop - 1] != 0 && this.stack[this.stackTop] != 0 ? 1 : 0;
                    break;
                }
                case 7: {
                    this.stack[this.stackTop - 1] = this.stack[this.stackTop - 1] != 0 || this.stack[this.stackTop] != 0 ? 1 : 0;
                    break;
                }
                case 8: {
                    this.stack[this.stackTop - 1] = this.stack[this.stackTop - 1] & this.stack[this.stackTop];
                    break;
                }
                case 9: {
                    this.stack[this.stackTop - 1] = this.stack[this.stackTop - 1] | this.stack[this.stackTop];
                    break;
                }
                // Shift counts follow Java rules and use only their low five bits; 11 is an
                // arithmetic right shift that keeps the sign.
                case 10: {
                    this.stack[this.stackTop - 1] = this.stack[this.stackTop - 1] << this.stack[this.stackTop];
                    break;
                }
                case 11: {
                    this.stack[this.stackTop - 1] = this.stack[this.stackTop - 1] >> this.stack[this.stackTop];
                    break;
                }
                // Jump targets are unsigned 16-bit offsets from the start of the current function.
                // Example: a function starting at 1200 with operand 0x0010 continues at pc 1216.
                case 33: {
                    this.pc = this.funcTable[this.funcBase + 1] + (TextUtil.readShort(this.code, this.pc + 1) & 65535);
                    continue;
                }
                // Conditional jumps test the top entry and pop it on both paths. Opcode 34
                // branches on non-zero and 35 on zero. When the branch is taken, the pop is
                // applied here because continue skips the tail. When it is not taken, the tail
                // pops the entry and steps over the 3-byte instruction.
                case 34: {
                    if (this.stack[this.stackTop] != 0) {
                        this.pc = this.funcTable[this.funcBase + 1] + (TextUtil.readShort(this.code, this.pc + 1) & 65535);
                        this.stackTop += ScriptVm.OPCODE_STACK_DELTA[opcode & 255];
                        continue;
                    }
                    break;
                }
                case 35: {
                    if (this.stack[this.stackTop] == 0) {
                        this.pc = this.funcTable[this.funcBase + 1] + (TextUtil.readShort(this.code, this.pc + 1) & 65535);
                        this.stackTop += ScriptVm.OPCODE_STACK_DELTA[opcode & 255];
                        continue;
                    }
                    break;
                }
                // Load or store a global by 4-byte index; the store also pops the value (delta
                // -1).
                case 61: {
                    this.stack[this.stackTop + 1] = this.globals[TextUtil.readInt(this.code, this.pc + 1)];
                    break;
                }
                case 62: {
                    this.globals[TextUtil.readInt(this.code, this.pc + 1)] = this.stack[this.stackTop];
                    break;
                }
                // 12 increments a global in place without touching the stack. 13 and 14 push the
                // global plus or minus a signed byte without changing it. Example: global value 7
                // with operand byte 0xFF pushes 6 for opcode 13.
                case 12: {
                    this.globals[TextUtil.readInt(this.code, this.pc + 1)]++;
                    break;
                }
                case 13: {
                    this.stack[this.stackTop + 1] = this.globals[TextUtil.readInt(this.code, this.pc + 1)] + this.code[this.pc + 5];
                    break;
                }
                case 14: {
                    this.stack[this.stackTop + 1] = this.globals[TextUtil.readInt(this.code, this.pc + 1)] - this.code[this.pc + 5];
                    break;
                }
                // The same four operations for locals at frameBase plus a 4-byte offset. Offsets
                // count the arguments first and then the locals zeroed by the call.
                case 24: {
                    this.stack[this.frameBase + TextUtil.readInt(this.code, this.pc + 1)]++;
                    break;
                }
                case 25: {
                    this.stack[this.stackTop + 1] = this.stack[this.frameBase + TextUtil.readInt(this.code, this.pc + 1)] + this.code[this.pc + 5];
                    break;
                }
                case 26: {
                    this.stack[this.stackTop + 1] = this.stack[this.frameBase + TextUtil.readInt(this.code, this.pc + 1)] - this.code[this.pc + 5];
                    break;
                }
                case 27: {
                    this.stack[this.stackTop + 1] = this.stack[this.frameBase + TextUtil.readInt(this.code, this.pc + 1)];
                    break;
                }
                case 28: {
                    this.stack[this.frameBase + TextUtil.readInt(this.code, this.pc + 1)] = this.stack[this.stackTop];
                    break;
                }
                // Signed comparisons of the two top entries, each leaving 1 or 0 in place of the
                // left operand.
                case 17: {
                    this.stack[this.stackTop - 1] = this.stack[this.stackTop - 1] == this.stack[this.stackTop] ? 1 : 0;
                    break;
                }
                case 18: {
                    this.stack[this.stackTop - 1] = this.stack[this.stackTop - 1] > this.stack[this.stackTop] ? 1 : 0;
                    break;
                }
                case 19: {
                    this.stack[this.stackTop - 1] = this.stack[this.stackTop - 1] < this.stack[this.stackTop] ? 1 : 0;
                    break;
                }
                // Compare the top entry with a signed byte operand (-128 to 127) and replace it
                // with 1 or 0.
                case 20: {
                    this.stack[this.stackTop] = this.stack[this.stackTop] == this.code[this.pc + 1] ? 1 : 0;
                    break;
                }
                case 21: {
                    this.stack[this.stackTop] = this.stack[this.stackTop] > this.code[this.pc + 1] ? 1 : 0;
                    break;
                }
                case 22: {
                    this.stack[this.stackTop] = this.stack[this.stackTop] < this.code[this.pc + 1] ? 1 : 0;
                    break;
                }
                case 23: {
                    this.stack[this.stackTop] = this.stack[this.stackTop] != this.code[this.pc + 1] ? 1 : 0;
                    break;
                }
                // Indirect load: the top entry is a variable handle decoded by getVar, and it is
                // replaced by the variable's value.
                case 49: {
                    this.stack[this.stackTop] = this.getVar(this.stack[this.stackTop]);
                    break;
                }
                // Indirect store: the handle is on top and the value below it; both are popped.
                case 50: {
                    this.setVar(this.stack[this.stackTop], this.stack[this.stackTop - 1]);
                    break;
                }
                // Push a 4-byte, 2-byte or signed 1-byte constant from the code; the instruction
                // sizes are 5, 3 and 2 bytes.
                case 51: {
                    this.stack[this.stackTop + 1] = TextUtil.readInt(this.code, this.pc + 1);
                    break;
                }
                case 52: {
                    this.stack[this.stackTop + 1] = TextUtil.readShort(this.code, this.pc + 1);
                    break;
                }
                case 53: {
                    this.stack[this.stackTop + 1] = this.code[this.pc + 1];
                    break;
                }
                // Element access with the index on top and the array handle below it. 55 also
                // takes the value beneath them and pops all three. For object arrays, 54 pushes an
                // element handle rather than the element.
                case 54: {
                    this.stack[this.stackTop - 1] = this.readElement(this.stack[this.stackTop - 1], this.stack[this.stackTop]);
                    break;
                }
                case 55: {
                    this.writeElement(this.stack[this.stackTop - 1], this.stack[this.stackTop], this.stack[this.stackTop - 2]);
                    break;
                }
                // Calls function target with argCount arguments already pushed. The callee's
                // locals are zeroed above the arguments, the caller's frameBase, funcIndex and
                // return pc (this pc + 4) are pushed, and the first argument becomes the new
                // frameBase. Example: stackTop 9, two arguments and three locals give frameBase 8,
                // zeroed stack[10..12], the saved words at 13..15 and stackTop 15. The returns
                // read those words from the top, so the callee's own operands must be gone when it
                // returns.
                case 36: {
                    int argCount = this.code[this.pc + 1] & 255;
                    int target = TextUtil.readShort(this.code, this.pc + 2) & 65535;
                    int argBase = this.stackTop - argCount + 1;
                    int localCount = this.funcTable[target * 3] & 65535;
                    for (int i = this.stackTop + 1; i <= this.stackTop + localCount; i++) {
                        this.stack[i] = 0;
                    }
                    this.stackTop += localCount;
                    this.stack[this.stackTop + 1] = this.frameBase;
                    this.stack[this.stackTop + 2] = this.funcIndex;
                    this.stack[this.stackTop + 3] = this.pc + 4;
                    this.stackTop += 3;
                    this.frameBase = argBase;
                    this.funcIndex = target;
                    this.funcBase = this.funcIndex * 3;
                    this.pc = this.funcTable[this.funcBase + 1];
                    funcEnd = this.funcTable[this.funcBase + 2];
                    continue;
                }
                // Return without a value. In functions 0 to 5 it leaves execute, even when such a
                // function was reached by a script call. Otherwise it restores the caller from the
                // three saved words on top and sets stackTop just below the callee's frameBase.
                // The arguments and locals are discarded with it; in the call example above,
                // stackTop goes back to 7.
                case 37: {
                    if (this.funcIndex <= 5) {
                        return;
                    }
                    this.pc = this.stack[this.stackTop];
                    this.funcIndex = this.stack[this.stackTop - 1];
                    int oldBase = this.frameBase;
                    this.frameBase = this.stack[this.stackTop - 2];
                    this.stackTop = oldBase - 1;
                    this.funcBase = this.funcIndex * 3;
                    funcEnd = this.funcTable[this.funcBase + 2];
                    continue;
                }
                // Return with the value on top. The saved words sit just below the value, and the
                // value is written at the callee's frameBase, which becomes the new top. In the
                // call example, the value lands in stack[8] and stackTop is 8, so the two
                // arguments are replaced by one result.
                case 38: {
                    if (this.funcIndex <= 5) {
                        return;
                    }
                    int returnValue = this.stack[this.stackTop];
                    this.pc = this.stack[this.stackTop - 1];
                    this.funcIndex = this.stack[this.stackTop - 2];
                    int callBase = this.frameBase;
                    this.frameBase = this.stack[this.stackTop - 3];
                    this.stack[this.stackTop = callBase] = returnValue;
                    this.funcBase = this.funcIndex * 3;
                    funcEnd = this.funcTable[this.funcBase + 2];
                    continue;
                }
                // Calls a built-in. The operands are a 2-byte id, an argument count and a flag
                // byte that must be 1 for the result to be pushed. Arguments are copied out in
                // push order, so args[0] was pushed first, and they are popped before the call.
                // Any throwable from the built-in is printed and the result becomes 0, so a
                // failing built-in does not end the script.
                case 39: {
                    short nativeId = TextUtil.readShort(this.code, this.pc + 1);
                    int argCount = this.code[this.pc + 3] & 255;
                    boolean pushResult = this.code[this.pc + 4] == 1;
                    int[] args = new int[argCount];
                    System.arraycopy(this.stack, this.stackTop - argCount + 1, args, 0, argCount);
                    this.stackTop -= argCount;
                    int result;
                    try {
                        result = this.dispatchBuiltin(nativeId, args);
                    }
                    catch (Throwable throwable) {
                        throwable.printStackTrace();
                        result = 0;
                    }
                    if (!pushResult) break;
                    this.stack[this.stackTop + 1] = result;
                    ++this.stackTop;
                    break;
                }
                // Element access with a signed byte index taken from the instruction. 41 stores
                // the value found below the handle and pops both.
                case 40: {
                    this.stack[this.stackTop] = this.readElement(this.stack[this.stackTop], this.code[this.pc + 1]);
                    break;
                }
                case 41: {
                    this.writeElement(this.stack[this.stackTop], this.code[this.pc + 1], this.stack[this.stackTop - 1]);
                    break;
                }
                // Int-array access with a byte index taken from the instruction. The handle on top
                // must resolve to an int[]; 43 stores the entry below it and pops both.
                case 42: {
                    int[] arr = (int[])this.resolveObject(this.stack[this.stackTop]);
                    this.stack[this.stackTop] = arr[this.code[this.pc + 1]];
                    break;
                }
                case 43: {
                    ((int[])this.resolveObject(this.stack[this.stackTop]))[this.code[this.pc + 1] & 1073741823] = this.stack[this.stackTop - 1];
                    break;
                }
                // Table switch on the popped key. After the opcode come a default offset (2
                // bytes), low and high (4 bytes each), and one 2-byte offset per key from low to
                // high, where 0xFFFF means default. Offsets count from the end of the table,
                // because pc first adds the chosen offset and then the table size. Example: low 1,
                // high 3 and key 2 read the entry at pc + 13; the size is 11 + 6 = 17, so the
                // target is pc + 17 + offset.
                case 44: {
                    int low = TextUtil.readInt(this.code, this.pc + 3);
                    int high = TextUtil.readInt(this.code, this.pc + 7);
                    int key = this.stack[this.stackTop];
                    int tblSize = 11 + 2 * (high - low + 1);
                    if (key >= low && key <= high) {
                        int offset = TextUtil.readShort(this.code, this.pc + 11 + (key - low) * 2) & 65535;
                        if (offset == 65535) {
                            this.pc += TextUtil.readShort(this.code, this.pc + 1) & 65535;
                        } else {
                            this.pc += offset;
                        }
                    } else {
                        this.pc += TextUtil.readShort(this.code, this.pc + 1) & 65535;
                    }
                    this.pc += tblSize;
                    break;
                }
                // Lookup switch. After the opcode come a default offset (2 bytes), an entry count
                // (2 bytes), a key size (1 byte) and then the entries searched by searchTable. As
                // with 44, offsets count from the end of the table. The size here is 6 + count *
                // (keySize + 2); for example, 4 entries with 2-byte keys make 22 bytes.
                case 45: {
                    short cnt = TextUtil.readShort(this.code, this.pc + 3);
                    byte keySz = this.code[this.pc + 5];
                    int key = this.stack[this.stackTop];
                    int tblSize = 6 + cnt * (keySz + 2);
                    int target = this.searchTable(this.code, this.pc + 6, cnt, keySz, key);
                    if (target >= 0) {
                        this.pc += target;
                    } else {
                        this.pc += TextUtil.readShort(this.code, this.pc + 1) & 65535;
                    }
                    this.pc += tblSize;
                    break;
                }
                // 56 turns the length on top into the handle of a new permanent array whose
                // element type is the byte operand. 57 pops a handle and frees its slot.
                case 56: {
                    this.stack[this.stackTop] = this.newArray(this.code[this.pc + 1], this.stack[this.stackTop]);
                    break;
                }
                case 57: {
                    this.releaseHandle(this.stack[this.stackTop]);
                    break;
                }
                // Pushes a temporary handle to a new int array whose length is the 2-byte operand.
                case 58: {
                    this.stack[this.stackTop + 1] = this.storeObject(new int[TextUtil.readShort(this.code, this.pc + 1)]);
                    break;
                }
                // Int-array access with the index on the stack and the handle below it. 60 also
                // takes the value beneath them and pops all three. The index is masked to 30 bits.
                case 59: {
                    int[] arr = (int[])this.resolveObject(this.stack[this.stackTop - 1]);
                    this.stack[this.stackTop - 1] = arr[this.stack[this.stackTop] & 1073741823];
                    break;
                }
                case 60: {
                    ((int[])this.resolveObject(this.stack[this.stackTop - 1]))[this.stack[this.stackTop] & 1073741823] = this.stack[this.stackTop - 2];
                }
            }
            // Shared tail for every case that breaks: it applies the stack delta and steps over
            // the instruction using the two tables.
            this.stackTop += ScriptVm.OPCODE_STACK_DELTA[opcode & 255];
            this.pc += ScriptVm.OPCODE_SIZE[opcode & 255];
        }
    }

    /**
     * Host entry point, synchronized so that one run at a time uses this VM's registers. Entry 3
     * doubles as the resume path, and every other call starts the function from the beginning.
     * Exceptions are printed and dropped.
     */
    public final synchronized void callFunction(int funcIdx) {
        try {
            // A resume value has been given, so the paused script continues where it stopped.
            if (this.suspended && funcIdx == 3) {
                this.suspended = false;
                this.restoreFrame();
            } else if (!this.stopRequested || funcIdx != 3) {
                this.funcIndex = funcIdx;
                this.funcBase = this.funcIndex * 3;
                // A fresh run has no arguments: the function's local count fills stack[0..n-1]
                // with zeros and stackTop becomes n - 1. A local count of 4, for example, leaves
                // stackTop at 3.
                this.stackTop = -1 + (this.funcTable[this.funcBase] & 65535);
                this.frameBase = 0;
                int i = 0;
                while (i < (this.funcTable[this.funcBase] & 65535)) {
                    this.stack[i] = 0;
                    ++i;
                }
                this.pc = this.funcTable[this.funcBase + 1];
                this.execute(this.stopRequested);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Built-ins with ids above 8306, reached from dispatchBuiltin. Each case resolves its handle
     * arguments and returns either a plain int or a temporary handle from storeObject; cases
     * without a result return 0. Ids 24581, and 24580 with an unknown selector, leave the labeled
     * block and finish in the code after it. Unknown ids return 0, and exceptions are rethrown
     * unchecked to the native-call opcode.
     */
    public final int dispatchNative(short builtinId, int[] args) {
        try {
            sharedTail: {
                switch (builtinId) {
                    case 8307: {
                        // Packs the actor's id, position and facing into a temporary int array
                        // that the script reads with the int-array opcodes.
                        Actor actor = (Actor)this.resolveObject(args[0]);
                        return this.storeObject(new int[]{actor.id, actor.x, actor.y, actor.getFacing()});
                    }
                    case 8308:
                        return this.storeObject(((Actor)this.resolveObject(args[0])).name);
                    case 8309: {
                        Actor actor = (Actor)this.resolveObject(args[0]);
                        // screenX and screenY subtract the camera and the sprite height, and the
                        // call adds them back. The marker therefore lands at actor.x, actor.y +
                        // viewTop.
                        int screenX = actor.x - GameWorld.cameraX;
                        int screenY = actor.y + GameWorld.viewTop - GameWorld.cameraY - actor.sprite.getHeight(0);
                        GameScreen.smallFont.stringWidth(actor.name);
                        GameWorld.showMarker(screenX + GameWorld.cameraX, screenY + GameWorld.cameraY + actor.sprite.getHeight(0));
                        return 0;
                    }
                    case 8310:
                        return this.storeObject(GameWorld.contacts);
                    case 8311: {
                        Contact contact = (Contact)this.resolveObject(args[0]);
                        // A String[] is stored as an object array (tag 20), so the script reads
                        // its entries through element handles.
                        return this.storeObject(new String[]{contact.name, contact.title, contact.note});
                    }
                    case 8312:
                        return ((Contact)this.resolveObject(args[0])).level;
                    case 8313: {
                        Contact contact = (Contact)this.resolveObject(args[0]);
                        return this.storeObject(new int[]{contact.score, contact.rank, contact.location});
                    }
                    case 12289:
                        GameWorld.resetView();
                        return 0;
                    case 12291:
                        TextUtil.drawSoftKeys((Graphics)this.resolveObject(args[0]), false, true);
                        return 0;
                    case 12292:
                        TextUtil.drawSoftKeys((Graphics)this.resolveObject(args[0]), true, true);
                        return 0;
                    case 12293: {
                        // The sprite comes from the shared GameWorld.sprites table, so its new
                        // state is seen by everything else that draws from that entry.
                        PipSprite sprite = GameWorld.sprites[args[0]];
                        sprite.setState((byte)args[1]);
                        SpriteSheet sheet = new SpriteSheet();
                        sheet.reader = sprite;
                        return this.storeObject(sheet);
                    }
                    case 12294:
                        GameScreen.drawPageCounter((Graphics)this.resolveObject(args[0]), args[1], args[2], (String)this.resolveObject(args[3]));
                        return 0;
                    case 12295:
                        return this.storeObject(TextUtil.wrapText((String)this.resolveObject(args[0]), args[1], GameScreen.smallFont));
                    case 12296:
                        UiTask.showToast((String)this.resolveObject(args[0]), (byte)0);
                        return 0;
                    case 12298:
                        // Connection state as a number: 0 when not connected, 1 when connected but
                        // not authenticated, 2 when authenticated.
                        if (GameWorld.connected) {
                            if (GameWorld.authenticated) {
                                return 2;
                            }
                            return 1;
                        }
                        return 0;
                    case 12299:
                        return this.storeObject(Item2.fromBytes((byte[])this.resolveObject(args[0])));
                    case 12300:
                        GameWorld.player.profile.applyItemChange((Item2)this.resolveObject(args[0]), args[1], args[2] == 1);
                        return 0;
                    case 12301:
                        // Draws only when the handle resolves to an Item2; the last three
                        // arguments become booleans by comparison with 1.
                        if (this.resolveObject(args[0]) instanceof Item2) {
                            ((Item2)this.resolveObject(args[0])).draw((Graphics)this.resolveObject(args[1]), args[2], args[3], false, args[4] == 1, args[5] == 1);
                        }
                        return 0;
                    case 12302: {
                        // Builds a packet: a count from TextUtil.countOf, then one record per
                        // contact whose status is 1 with id, name, level, kind, rank and a note. A
                        // null note is written as an empty string. finish runs before the packet
                        // handle is returned.
                        Packet packet = new Packet((short)-1);
                        int count = TextUtil.countOf((byte)1);
                        packet.writeInt(count);
                        for (int i = 0; i < GameWorld.contacts.size(); i++) {
                            Contact contact = (Contact)GameWorld.contacts.elementAt(i);
                            if (contact.status == 1) {
                                packet.writeInt(contact.id);
                                packet.writeString(contact.name);
                                packet.writeInt(contact.level);
                                packet.writeByte(contact.kind);
                                packet.writeInt(contact.rank);
                                packet.writeString(contact.note == null ? "" : contact.note);
                            }
                        }
                        packet.finish();
                        return this.storeObject(packet);
                    }
                    case 12306: {
                        byte[] data = (byte[])this.resolveObject(args[0]);
                        return this.storeObject(PlayerCharacter.readItem(new DataInputStream(new ByteArrayInputStream(data)), (byte)args[1]));
                    }
                    case 12307:
                        return this.storeObject(GameWorld.friends);
                    case 12308:
                        return this.storeObject(GameWorld.blacklist);
                    case 12309:
                        return TextUtil.drawWrapped((Graphics)this.resolveObject(args[0]), (String)this.resolveObject(args[1]), args[2], args[3], args[4], args[5] == 1);
                    case 12310:
                        // Added as a long, so a negative argument lowers the money.
                        GameWorld.player.profile.money += (long)args[0];
                        return 0;
                    case 12311: {
                        // Selector 0 to 5 picks one of the profile's item lists. Any other value
                        // stores null, which yields handle 0.
                        Vector vector = null;
                        if (args[0] == 0) {
                            vector = GameWorld.player.profile.items;
                        } else if (args[0] == 1) {
                            vector = GameWorld.player.profile.namedItems;
                        } else if (args[0] == 2) {
                            vector = GameWorld.player.profile.bagEquipment;
                        } else if (args[0] == 3) {
                            vector = GameWorld.player.profile.changedItems;
                        } else if (args[0] == 4) {
                            vector = GameWorld.player.profile.shopItems;
                        } else if (args[0] == 5) {
                            vector = GameWorld.player.profile.pets;
                        }
                        return this.storeObject(vector);
                    }
                    case 12312:
                        return this.storeObject(GameWorld.player.profile.equipment);
                    case 12313:
                        return this.storeObject(((Item2)this.resolveObject(args[0])).description);
                    case 12314: {
                        Item2 item = (Item2)this.resolveObject(args[0]);
                        // Flattens the item into an int array, turning booleans into 1 or 0. The
                        // last three entries are nested temporary handles for name, description
                        // and extra data. Those were stored before the outer array, so the name
                        // handle's slot is reused by the 29th temporary result stored after this
                        // one.
                        return this.storeObject(new int[]{item.type, item.itemId, item.subId, item.grade, item.count, item.bound ? 1 : 0, item.amount, item.level,
                                item.slot, item.durability, item.maxDurability, item.equipped ? 1 : 0, item.reqLevel, item.quality, this.storeObject(item.name),
                                this.storeObject(item.description), this.storeObject(item.extraData)});
                    }
                    case 12315:
                        return this.storeObject(GameWorld.byteData);
                    // The count is truncated to a short.
                    case 12316:
                        ((Item2)this.resolveObject(args[0])).count = (short)args[1];
                        return 0;
                    case 12317:
                        return TextUtil.drawCentered((String)this.resolveObject(args[1]), (Graphics)this.resolveObject(args[0]), args[2], args[3], 20);
                    case 12318:
                        return this.storeObject(GameWorld.shortData);
                    case 12319:
                        GameWorld.reset();
                        return 0;
                    case 12320:
                        GameWorld.player.moveTo((short)args[0], (short)args[1]);
                        return 0;
                    case 16385:
                        GameWorld.showMessage(args[0], (String)this.resolveObject(args[1]));
                        return 0;
                    case 16386: {
                        Form form = (Form)this.resolveObject(args[0]);
                        // args[1] is the item's position in the form, and that item must be a
                        // ChoiceGroup.
                        ChoiceGroup group = (ChoiceGroup)form.get(args[1]);
                        return group.getSelectedIndex();
                    }
                    case 16387:
                        return this.storeObject(GameWorld.dialogData);
                    case 16388: {
                        Form form = (Form)this.resolveObject(args[0]);
                        ChoiceGroup group = (ChoiceGroup)form.get(args[1]);
                        return this.storeObject(group.getString(group.getSelectedIndex()));
                    }
                    case 16389:
                        GameScreen.drawTextStyled((String)this.resolveObject(args[0]), (Graphics)this.resolveObject(args[1]), args[2], args[3], args[4], args[5], args[6]);
                        return 0;
                    case 16390:
                        TextUtil.drawShadow((Graphics)this.resolveObject(args[0]), (String)this.resolveObject(args[1]), args[2], args[3], args[4]);
                        return 0;
                    case 16392:
                        ((DataInputStream)this.resolveObject(args[0])).readFully((byte[])this.resolveObject(args[1]));
                        return 0;
                    case 16395:
                        return this.storeObject(GameWorld.player);
                    case 16396:
                        return ((Vector)this.resolveObject(args[0])).indexOf(this.resolveObject(args[1]), args[2]);
                    case 16397:
                        return GameWorld.getSetting(args[0], args[1]);
                    case 16398:
                        // Returns 1 when the second object is an instance of the first object's
                        // runtime class. A null second object gives 0.
                        if (this.resolveObject(args[0]).getClass().isInstance(this.resolveObject(args[1]))) {
                            return 1;
                        }
                        return 0;
                    case 16400: {
                        ExtendedRecord petData = (ExtendedRecord)this.resolveObject(args[0]);
                        return this.storeObject(new int[]{petData.experience, petData.levelCount, petData.level, petData.flags});
                    }
                    case 16401: {
                        ExtendedRecord petData = (ExtendedRecord)this.resolveObject(args[0]);
                        return this.storeObject(new String[]{petData.name});
                    }
                    case 16402: {
                        ExtendedRecord petData = (ExtendedRecord)this.resolveObject(args[0]);
                        // Packs four stats, the enabled flag and experience values into an int
                        // array, with the equipment and skill-effect arrays as nested temporary
                        // handles.
                        return this.storeObject(new int[]{petData.getStat(23), petData.getStat(13), petData.getStat(24), petData.getStat(14), petData.enabled ? 1 : 0,
                                petData.currentExp, petData.levelUpExp, petData.titleId, this.storeObject(petData.equipment), this.storeObject(petData.skillEffects)});
                    }
                    case 16403: {
                        ExtendedRecord petData = (ExtendedRecord)this.resolveObject(args[0]);
                        PipSprite sprite = GameWorld.findSprite((short)8, (short)petData.spriteId);
                        // While findSprite returns the default sprite for a non-zero avatar, the
                        // sprite is requested and 0 is returned. The script only gets a sheet on a
                        // later call.
                        if (petData.spriteId != 0 && sprite == GameWorld.sprites[8]) {
                            GameWorld.sendRequest((short)11,
                                    new Object[]{GameScreen.getDeviceModel(), new Short((short)-1), new Short((short)16),
                                    new Short((short)petData.spriteId), new Byte((byte)5)}, true,
                                    TaskQueue.packKey((short)11, (short)16, (short)petData.spriteId), false);
                            return 0;
                        }
                        SpriteSheet sheet = new SpriteSheet();
                        sheet.reader = sprite;
                        return this.storeObject(sheet);
                    }
                    case 16404: {
                        // Returns handle 0 when findPet finds no match.
                        ExtendedRecord petData = GameWorld.player.profile.findPet(args[0], args[1]);
                        if (petData == null) {
                            return 0;
                        }
                        return this.storeObject(petData);
                    }
                    case 16405:
                        return ((ExtendedRecord)this.resolveObject(args[0])).getStat(args[1]);
                    case 16406:
                        return this.storeObject(GameWorld.player.profile.findPet(args[0], args[1]).equipment);
                    case 16407:
                        return this.storeObject(TextUtil.summarize(GameWorld.player.profile.findPet(args[0], args[1])));
                    case 16408: {
                        ExtendedRecord petData = GameWorld.player.profile.findPet(args[0], args[1]);
                        // An equipment slot holding an item of type -1 counts as empty and gives
                        // 0; any other item gives 1.
                        if (petData.equipment[args[2]].type == -1) {
                            return 0;
                        }
                        return 1;
                    }
                    case 16409:
                        if (this.resolveObject(args[0]) instanceof Item2) {
                            Item2 item = (Item2)this.resolveObject(args[0]);
                            ExtendedRecord petData = GameWorld.player.profile.findPet(args[1], args[2]);
                            if (TextUtil.canEquipAtLevel(petData.level, item)) {
                                return 1;
                            }
                            return 0;
                        }
                        return 0;
                    case 16416:
                        GameWorld.player.profile.findPet(args[0], args[1]).recalculate(true);
                        return 0;
                    // A non-null item is taken out of the bag-equipment and changed lists and
                    // placed at its own slot index in the pet's equipment. A null item instead
                    // puts a new placeholder from createWithSlot at slot args[3].
                    case 16417: {
                        ExtendedRecord petData = GameWorld.player.profile.findPet(args[0], args[1]);
                        Item2 item = (Item2)this.resolveObject(args[2]);
                        if (item != null) {
                            GameWorld.player.profile.bagEquipment.removeElement(item);
                            GameWorld.player.profile.changedItems.removeElement(item);
                            petData.equipment[item.slot] = item;
                            return 0;
                        }
                        petData.equipment[args[3]] = Item2.createWithSlot((byte)args[3]);
                        return 0;
                    }
                    case 16418: {
                        ExtendedRecord petData = GameWorld.player.profile.findPet(args[3], args[4]);
                        if (this.resolveObject(args[1]) instanceof Item2) {
                            Item2 item = (Item2)this.resolveObject(args[1]);
                            return this.storeObject(TextUtil.buildDetail(petData, (byte[])this.resolveObject(args[0]), item, args[2]));
                        }
                        if (this.resolveObject(args[1]) instanceof String) {
                            return this.storeObject(TextUtil.buildDetail(petData, (byte[])this.resolveObject(args[0]), null, args[2]));
                        }
                        return 0;
                    }
                    case 16419:
                        GameWorld.player.profile.findPet(args[0], args[1]).titleId = (short)args[2];
                        return 0;
                    case 16420:
                        GameWorld.player.profile.findPet(args[2], args[3]).values[args[0]] += args[1];
                        return 0;
                    case 16421: {
                        ExtendedRecord petData = GameWorld.player.profile.findPet(args[0], args[1]);
                        if (petData != null) {
                            // -1 removes the matching pet from the pet list. 0 and 1 set the
                            // state and drop the pet. 2 sets the state and starts a new
                            // pet bound to this pet data.
                            switch (args[2]) {
                                // Compares each pet's experience and levelCount with args[0] and
                                // args[1]; only the first match is removed.
                                case -1: {
                                    int size = GameWorld.player.profile.pets.size();
                                    for (int i = 0; i < size; i++) {
                                        ExtendedRecord other = (ExtendedRecord)GameWorld.player.profile.pets.elementAt(i);
                                        if (other.experience == args[0] && other.levelCount == args[1]) {
                                            GameWorld.player.profile.pets.removeElementAt(i);
                                            return 0;
                                        }
                                    }
                                    return 0;
                                }
                                case 0:
                                case 1:
                                    petData.flags = (byte)args[2];
                                    if (GameWorld.player.pet != null) {
                                        GameWorld.player.pet = null;
                                    }
                                    return 0;
                                case 2: {
                                    petData.flags = (byte)args[2];
                                    if (GameWorld.player.pet != null) {
                                        GameWorld.player.pet = null;
                                    }
                                    // Builds the new pet tag with the profile's owner, copies
                                    // spriteId into spriteIndex and loads the rest from petData.
                                    Tag pet = new Tag(GameWorld.player.profile.owner, (byte)4);
                                    GameWorld.player.pet = pet;
                                    pet.data = petData;
                                    pet.spriteIndex = petData.spriteId;
                                    pet.loadFromData();
                                    return 0;
                                }
                                default:
                                    return 0;
                            }
                        }
                        return 0;
                    }
                    case 16422:
                        GameWorld.player.profile.findPet(args[0], args[1]).read((DataInputStream)this.resolveObject(args[2]));
                        return 0;
                    case 16423:
                        GameWorld.player.profile.findPet(args[0], args[1]).name = (String)this.resolveObject(args[2]);
                        return 0;
                    case 16424:
                        TextUtil.drawSoftKeys((Graphics)this.resolveObject(args[0]), true, false);
                        return 0;
                    // Draws nothing unless args[2] is 1. When it is, one of two fixed labels
                    // chosen by args[1] is drawn, seven wide characters from the right edge at y
                    // 30, with anchor 20 (TOP | LEFT).
                    case 16425: {
                        Graphics graphics = (Graphics)this.resolveObject(args[0]);
                        int autoOn = args[1] == 1 ? 1 : 0;
                        if (args[2] == 1) {
                            graphics.setColor(16711680);
                            if (autoOn != 0) {
                                graphics.drawString("\u63091\u5173\u81ea\u52a8\u6218\u6597", GameWorld.screenWidth - GameScreen.wideCharWidth * 7, 30,
                                        20);
                                return 0;
                            }
                            if (autoOn == 0) {
                                graphics.drawString("\u63091\u5f00\u81ea\u52a8\u6218\u6597", GameWorld.screenWidth - GameScreen.wideCharWidth * 7, 30,
                                        20);
                                return 0;
                            }
                        }
                        return 0;
                    }
                    case 16432: {
                        Graphics graphics = (Graphics)this.resolveObject(args[0]);
                        GameWorld.canvas.drawPanel(graphics, args[1], args[2], args[3], args[4], args[5], args[6], args[7], args[8], args[9]);
                        return 0;
                    }
                    case 16433: {
                        Graphics graphics = (Graphics)this.resolveObject(args[0]);
                        String text = (String)this.resolveObject(args[1]);
                        // An args[7] of 0 selects flat drawing. args[8] and args[9] must resolve
                        // to int arrays or to null.
                        boolean flat = args[7] == 0;
                        TextUtil.drawRichText(graphics, text, args[2], args[3], args[4], args[5], args[6], flat, (int[])this.resolveObject(args[8]),
                                (int[])this.resolveObject(args[9]), args[10], args[11], args[12]);
                        return 0;
                    }
                    case 24577:
                        // args[7] picks the skin: 0 the panel skin, 1 the button skin; other
                        // values draw nothing.
                        switch (args[7]) {
                            case 0:
                                TextUtil.drawSkin((Graphics)this.resolveObject(args[0]), args[1], args[2], args[3], args[4], args[5], args[6], GameWorld.panelSkin);
                                return 0;
                            case 1:
                                TextUtil.drawSkin((Graphics)this.resolveObject(args[0]), args[1], args[2], args[3], args[4], args[5], args[6], GameWorld.buttonSkin);
                                return 0;
                            default:
                                return 0;
                        }
                    case 24578:
                        return this.storeObject(GameWorld.player.profile.getItemList(args[0]));
                    case 24579:
                        return GameWorld.areaId;
                    case 24580:
                        // args[2] 0 returns a frame width and 1 a frame height. Other values
                        // continue after the labeled block, where args[7] chooses the action.
                        switch (args[2]) {
                            case 0:
                                return ((PipSprite)this.resolveObject(args[0])).getWidth(args[1]);
                            case 1:
                                return ((PipSprite)this.resolveObject(args[0])).getHeight(args[1]);
                            default:
                                break sharedTail;
                        }
                    case 24581:
                        // Handled entirely by the code after the labeled block.
                        break sharedTail;
                    case 24582:
                        ((PipSprite)this.resolveObject(args[0])).setState((byte)args[1]);
                        return 0;
                    case 24583:
                        TextUtil.drawIcon((Graphics)this.resolveObject(args[0]), args[1], args[2], args[3]);
                        return 0;
                    case 24584:
                        // Sub-operation args[1]: 0 frame count, 1 width and 2 height of frame
                        // args[2], 3 set state, 4 tint, 5 the frame count of a SpriteSheet's
                        // reader. Operations 3, 4 and unknown values finish by returning the
                        // sprite's frame count.
                        switch (args[1]) {
                            case 0:
                                return ((PipSprite)this.resolveObject(args[0])).getFrameCount();
                            case 1:
                                return ((PipSprite)this.resolveObject(args[0])).getWidth(args[2]);
                            case 2:
                                return ((PipSprite)this.resolveObject(args[0])).getHeight(args[2]);
                            case 3:
                                ((PipSprite)this.resolveObject(args[0])).setState((byte)args[2]);
                                break;
                            case 4:
                                ((PipSprite)this.resolveObject(args[0])).setOrTint(args[2]);
                                break;
                            case 5: {
                                SpriteSheet sheet = (SpriteSheet)this.resolveObject(args[0]);
                                return sheet.reader.getFrameCount();
                            }
                            default:
                                break;
                        }
                        return ((PipSprite)this.resolveObject(args[0])).getFrameCount();
                    case 24585:
                        return TextUtil.locateRect(args[0], args[1], args[2], args[3], args[4], args[5], args[6]);
                    case 24592:
                        LeveledRecord.loadRecords((byte[])this.resolveObject(args[0]), GameWorld.player.profile.skillsById);
                        return 0;
                    case 24593:
                        if (((Vector)this.resolveObject(args[0])).contains((String)this.resolveObject(args[1]))) {
                            return 1;
                        }
                        return 0;
                    case 24594:
                        ((Hashtable)this.resolveObject(args[0])).clear();
                        return 0;
                    case 24595:
                        return this.storeObject(Item2.templates);
                    case 24596:
                        // args[0] chooses which profile list is replaced by reading from the
                        // stream; args[2] == 1 and args[3] are passed to that reader.
                        switch (args[0]) {
                            case 0:
                                GameWorld.player.profile.items = GameWorld.player.profile.readBagItems((DataInputStream)this.resolveObject(args[1]), args[2] == 1, args[3]);
                                return 0;
                            case 1:
                                GameWorld.player.profile.changedItems = GameWorld.player.profile.readPropItems((DataInputStream)this.resolveObject(args[1]), args[2] == 1, args[3]);
                                return 0;
                            case 2:
                                GameWorld.player.profile.namedItems = GameWorld.player.profile.readNamedItems((DataInputStream)this.resolveObject(args[1]), args[2] == 1, args[3]);
                                return 0;
                            case 3:
                                GameWorld.player.profile.bagEquipment = GameWorld.player.profile.readBagEquipment((DataInputStream)this.resolveObject(args[1]), args[2] == 1, args[3]);
                                return 0;
                            default:
                                return 0;
                        }
                    case 24597:
                        GameWorld.showItemInfo((String)this.resolveObject(args[0]), (short)args[1], (String)this.resolveObject(args[2]));
                        return 0;
                    case 24598:
                        GameWorld.showInfo((String)this.resolveObject(args[0]), (String)this.resolveObject(args[1]));
                        return 0;
                    case 24599:
                        // Replaces the shared short or byte data that 12318 and 12315 hand out;
                        // other selectors change nothing.
                        switch (args[0]) {
                            case 0:
                                GameWorld.shortData = (short[])this.resolveObject(args[1]);
                                return 0;
                            case 1:
                                GameWorld.byteData = (byte[])this.resolveObject(args[1]);
                                return 0;
                            default:
                                return 0;
                        }
                    case 24600:
                        return this.storeObject(GameWorld.itemTemplates);
                    case 24601:
                        return this.storeObject(LeveledRecord.getOrRequestText(args[0], args[1]));
                    case 24608:
                        return TextUtil.drawBox((Graphics)this.resolveObject(args[0]), args[1], args[2], (Object[])this.resolveObject(args[3]),
                                (Hashtable)this.resolveObject(args[4]), (PipSprite)this.resolveObject(args[5]), args[6]);
                    case 24609:
                        ((PipSprite)this.resolveObject(args[0])).drawFrameTransformed((Graphics)this.resolveObject(args[1]), args[2], args[3], args[4], args[5], args[6]);
                        return 0;
                    case 24610:
                        GameWorld.setMode(args[0]);
                        return 0;
                    case 24611:
                        GameWorld.pendingDialog = null;
                        return 0;
                    case 24612:
                        return this.storeObject(GameWorld.canvas.getImage(args[0]));
                    case 24613: {
                        ExtendedRecord petData = (ExtendedRecord)this.resolveObject(args[0]);
                        return this.storeObject(new int[]{petData.experience, petData.levelCount, petData.level, petData.flags});
                    }
                    case 24614: {
                        ExtendedRecord petData = (ExtendedRecord)this.resolveObject(args[0]);
                        return this.storeObject(new String[]{petData.name});
                    }
                    case 24615:
                        GameScreen.mergeItems((Object[])this.resolveObject(args[0]));
                        return 0;
                    case 24616:
                        UiTask.showAlert(4000, (short)(GameWorld.areaId << 4 | GameWorld.zoneId & 15), GameWorld.reviveX, GameWorld.reviveY,
                                "\u6b63\u5728\u4f20\u9001\u56de\u590d\u6d3b\u70b9...");
                        return 0;
                    case 24617:
                        return GameWorld.countItems(args[0]);
                    case 24624:
                        return this.storeObject(new Vector(args[0]));
                    case 24625: {
                        // A nonzero args[2] becomes the third lookup flag. A sprite that is not
                        // found gives handle 0 instead of a sheet.
                        PipSprite sprite = GameWorld.findSprite((short)args[0], (short)args[1], args[2] != 0);
                        if (sprite == null) {
                            return 0;
                        }
                        SpriteSheet sheet = new SpriteSheet();
                        sheet.reader = sprite;
                        return this.storeObject(sheet);
                    }
                    case 24626:
                        // Picks a frame table by mode args[0] and axis args[1], indexed by
                        // args[2]. Mode 0 gives walkX/walkY for axis 10/11, mode 4 runX/runY, mode
                        // 5 jumpX/jumpY and mode 6 idleFrames. In modes 0, 4 and 5, any other axis
                        // passes through the later switches to idleFrames, and an unknown mode
                        // returns 0. Example: mode 5 with axis 3 misses the jump, walk and run
                        // switches and returns idleFrames[args[2]].
                        frameLists: {
                            switch (args[0]) {
                                case 0:
                                    break;
                                case 4:
                                    break frameLists;
                                case 5:
                                    switch (args[1]) {
                                        case 10:
                                            return this.storeObject(Mover.jumpX[args[2]]);
                                        case 11:
                                            return this.storeObject(Mover.jumpY[args[2]]);
                                        default:
                                            break;
                                    }
                                    break;
                                case 6:
                                    return this.storeObject(Mover.idleFrames[args[2]]);
                                default:
                                    return 0;
                            }
                            switch (args[1]) {
                                case 10:
                                    return this.storeObject(Mover.walkX[args[2]]);
                                case 11:
                                    return this.storeObject(Mover.walkY[args[2]]);
                                default:
                                    break;
                            }
                        }
                        switch (args[1]) {
                            case 10:
                                return this.storeObject(Mover.runX[args[2]]);
                            case 11:
                                return this.storeObject(Mover.runY[args[2]]);
                            default:
                                break;
                        }
                        return this.storeObject(Mover.idleFrames[args[2]]);
                    case 24627: {
                        UiTask top;
                        // Removes the first queued UiTask only when its type is 12. The assignment
                        // inside the condition runs only for a non-empty queue.
                        if (UiTask.queue.size() > 0 && (top = (UiTask)UiTask.queue.elementAt(0)).type == 12) {
                            UiTask.remove(top);
                        }
                        return 0;
                    }
                    case 24628: {
                        Walker player = GameWorld.player;
                        // The first entry is a plain number. The other six are temporary handles
                        // to the profile's own arrays, so writes through them change the profile
                        // directly.
                        return this.storeObject(new int[]{player.profile.attributePoints, this.storeObject(player.profile.values), this.storeObject(player.profile.flatBonuses),
                                this.storeObject(player.profile.percentBonuses), this.storeObject(player.profile.conditionalFlat),
                                this.storeObject(player.profile.conditionalPercent), this.storeObject(player.profile.overrides)});
                    }
                    case 24629: {
                        // Same layout for the active pet's data, or 0 when no pet is out.
                        if (GameWorld.player.pet == null) {
                            return 0;
                        }
                        Tag layer = GameWorld.player.pet;
                        return this.storeObject(new int[]{layer.data.attributePoints, this.storeObject(layer.data.values), this.storeObject(layer.data.flatBonuses),
                                this.storeObject(layer.data.percentBonuses), this.storeObject(layer.data.conditionalFlat),
                                this.storeObject(layer.data.conditionalPercent), this.storeObject(layer.data.overrides)});
                    }
                    case 24630:
                        return TextUtil.getFlag(args[0]);
                    case 24631:
                        return this.storeObject(Mover.pathFor(args[0]));
                    case 24632:
                        return this.storeObject(GameWorld.lookupName(args[0]));
                    case 24635: {
                        PipSprite sprite = GameWorld.findSprite((short)args[0], (short)args[1]);
                        if (sprite == null) {
                            // Falls back to the shared default sprite at index args[0] when no
                            // specific sprite is found.
                            return this.storeObject(GameWorld.sprites[args[0]]);
                        }
                        return this.storeObject(sprite);
                    }
                    case 24636: {
                        CharacterData data = (CharacterData)this.resolveObject(args[0]);
                        if (data != null) {
                            // Thirteen entries mixing plain numbers with nested temporary handles;
                            // the sprite entry is always GameWorld.sprites[1]. A null data handle
                            // gives 0.
                            return this.storeObject(new int[]{data.experience, data.typeId, this.storeObject(data.name), data.classIndex, data.level,
                                    this.storeObject(data.values), this.storeObject(data.flatBonuses), this.storeObject(data.percentBonuses),
                                    this.storeObject(data.conditionalFlat), this.storeObject(data.conditionalPercent), this.storeObject(data.overrides),
                                    this.storeObject(GameWorld.sprites[1]), data.variant});
                        }
                        return 0;
                    }
                    case 24637:
                        GameWorld.autoMode = args[0] != 0;
                        return 0;
                    case 24638:
                        // Returns sendRequest's own int result, with the key packed from the same
                        // request fields.
                        return GameWorld.sendRequest((short)11,
                                new Object[]{GameScreen.getDeviceModel(), new Short((short)-1), new Short((short)args[0]),
                                new Short((short)args[1]), new Byte((byte)args[2])}, true,
                                TaskQueue.packKey((short)11, (short)args[0], (short)args[1]), false);
                    case 24646:
                        ((ExtendedRecord)this.resolveObject(args[0])).recalculate(true);
                        return 0;
                    case 24647: {
                        ExtendedRecord petData = GameWorld.player.profile.findPet(args[0], args[1]);
                        if (petData == null) {
                            return 0;
                        }
                        return this.storeObject(petData);
                    }
                    case 24649:
                        return GameWorld.queryState(args[0]);
                    case 24656:
                        return TextUtil.testBit(args[0], args[1]);
                    case 24657:
                        // Copies between any two resolved arrays; System.arraycopy checks element
                        // types and bounds and throws on a mismatch.
                        System.arraycopy(this.resolveObject(args[0]), args[1], this.resolveObject(args[2]), args[3], args[4]);
                        return 0;
                    case 24658:
                        return this.storeObject(this.getBytes((String)this.resolveObject(args[0])));
                    case 24659:
                        // Stores the resolved object under a fresh temporary handle. A string
                        // constant thereby gets a tag-4 handle, and an element handle becomes a
                        // handle of the element's own type.
                        return this.storeObject(this.resolveObject(args[0]));
                    case 24660:
                        return GameWorld.pendingCount();
                    case 24661:
                        return this.storeObject(GameWorld.player.profile.getEffectInfo(args[0], args[1], args[2]));
                    case 24662:
                        return this.storeObject(GameWorld.player.profile.skillEffects[args[0]]);
                    case 24663: {
                        LeveledRecord rec = GameWorld.player.profile.findSkill(args[0]);
                        // Builds a 15-entry Vector. It holds record id, name, level count, kind,
                        // cost and cooldown (numbers as strings), then icon, description and
                        // effect. slotData and slotInfo follow, copied entry by entry into plain
                        // Object arrays, and then slotValues, slotAmounts, slotCounts and
                        // valueBytes as they are. A missing record yields handle 0.
                        if (rec != null) {
                            Vector lines = new Vector();
                            lines.addElement(String.valueOf(rec.recordId));
                            lines.addElement(rec.name);
                            lines.addElement(String.valueOf(rec.levelCount));
                            lines.addElement(String.valueOf(rec.kind));
                            lines.addElement(String.valueOf(rec.cost));
                            lines.addElement(String.valueOf(rec.cooldown));
                            lines.addElement(rec.icon);
                            lines.addElement(rec.description);
                            lines.addElement(rec.effect);
                            int slotCount;
                            Object[] slots = new Object[slotCount = rec.slotData.length];
                            for (int i = 0; i < slotCount; i++) {
                                slots[i] = rec.slotData[i];
                            }
                            lines.addElement(slots);
                            int infoCount;
                            Object[] info = new Object[infoCount = rec.slotInfo.length];
                            for (int i = 0; i < infoCount; i++) {
                                info[i] = rec.slotInfo[i];
                            }
                            lines.addElement(info);
                            lines.addElement(rec.slotValues);
                            lines.addElement(rec.slotAmounts);
                            lines.addElement(rec.slotCounts);
                            lines.addElement(rec.valueBytes);
                            return this.storeObject(lines);
                        }
                        return this.storeObject(null);
                    }
                    case 24664: {
                        LeveledRecord rec = null;
                        // Source 0 reads the player's records and 1 the pet's data. Any other
                        // source gives 0.
                        if (args[0] == 0) {
                            rec = GameWorld.player.profile.findSkill(args[1]);
                        } else if (args[0] == 1) {
                            rec = GameWorld.player.pet.data.findSkill(args[1]);
                        }
                        // Returns the level-parameter entry args[2] of the record found; a missing
                        // record, or a source other than 0 or 1, gives 0.
                        if (rec != null) {
                            return this.storeObject(rec.levelParams[args[2]]);
                        }
                        return 0;
                    }
                    case 24665:
                        return TextUtil.applyMask(args[0], args[1]);
                    case 24672:
                        // Bitwise complement, the same as builtin 8221.
                        return ~args[0];
                    case 24673:
                        return this.storeObject(LeveledRecord.getOrRequestText(args[0], args[1]));
                    case 24674:
                        return this.storeObject(LeveledRecord.getTuplesByType(LeveledRecord.getRecord(args[0]), args[1], args[2]));
                    case 24675:
                        return args[0] ^ args[1];
                    case 24676: {
                        ((Vector)this.resolveObject(args[0])).removeElement(this.resolveObject(args[1]));
                        return 0;
                    }
                    case 24677:
                        return GameWorld.player.profile.skillEffects.length;
                    case 24678: {
                        ExtendedRecord petData = GameWorld.player.profile.findPet(args[0], args[1]);
                        if (petData != null) {
                            return petData.skillEffects.length;
                        }
                        return 0;
                    }
                    case 24679:
                        return this.storeObject(GameWorld.player.profile.findPet(args[0], args[1]).skillEffects[args[2]]);
                    case 24680: {
                        ExtendedRecord petData = GameWorld.player.profile.findPet(args[0], args[1]);
                        LeveledRecord rec = petData.findSkill(args[2]);
                        // Same 15-entry layout as 24663, for a skill of the pet chosen by args[0]
                        // and args[1].
                        if (rec != null) {
                            Vector lines = new Vector();
                            lines.addElement(String.valueOf(rec.recordId));
                            lines.addElement(rec.name);
                            lines.addElement(String.valueOf(rec.levelCount));
                            lines.addElement(String.valueOf(rec.kind));
                            lines.addElement(String.valueOf(rec.cost));
                            lines.addElement(String.valueOf(rec.cooldown));
                            lines.addElement(rec.icon);
                            lines.addElement(rec.description);
                            lines.addElement(rec.effect);
                            int slotCount;
                            Object[] slots = new Object[slotCount = rec.slotData.length];
                            for (int i = 0; i < slotCount; i++) {
                                slots[i] = rec.slotData[i];
                            }
                            lines.addElement(slots);
                            int infoCount;
                            Object[] info = new Object[infoCount = rec.slotInfo.length];
                            for (int i = 0; i < infoCount; i++) {
                                info[i] = rec.slotInfo[i];
                            }
                            lines.addElement(info);
                            lines.addElement(rec.slotValues);
                            lines.addElement(rec.slotAmounts);
                            lines.addElement(rec.slotCounts);
                            lines.addElement(rec.valueBytes);
                            return this.storeObject(lines);
                        }
                        return this.storeObject(null);
                    }
                    case 24681:
                        return CharacterStats.dataVersion;
                    case 24682:
                        return CharacterStats.dataVersion;
                    case 24683:
                        return GameWorld.player.pet.data.getStat(args[0]);
                    case 24684:
                        return this.storeObject(GameWorld.player.pet.data.getStringValue(args[0]));
                    case 24685:
                        if (GameWorld.player.pet != null) {
                            return 1;
                        }
                        return 0;
                    case 24686:
                        GameWorld.player.profile.currentIndex = args[0];
                        return 0;
                    case 24688:
                        GameWorld.pendingIds.addElement(new Short((short)args[0]));
                        return 0;
                    case 24689:
                        if (args[0] == 1) {
                            GameWorld.showTips = true;
                            return 0;
                        }
                        GameWorld.showTips = false;
                        return 0;
                    case 24690:
                        if (args[1] == 1) {
                            GameWorld.timers[args[0]].enabled = true;
                            return 0;
                        }
                        GameWorld.timers[args[0]].enabled = false;
                        return 0;
                    case 24691:
                        if (GameWorld.timers[args[0]].expired) {
                            return 1;
                        }
                        return 0;
                    case 24692: {
                        // Stores the timer's seconds as milliseconds under its id; 30 seconds
                        // becomes 30000.
                        GameWorld.timerTable.put(new Integer(GameWorld.timers[args[0]].id), new Integer(GameWorld.timers[args[0]].seconds * 1000));
                        return 0;
                    }
                    case 24693:
                        return this.storeObject(((Item2)GameWorld.player.profile.items.elementAt(args[0])).template.label);
                    case 24694: {
                        Item2 item = (Item2)GameWorld.player.profile.items.elementAt(args[0]);
                        return this.storeObject(new String[]{String.valueOf(item.template.hp), String.valueOf(item.template.mp),
                                String.valueOf(item.type), String.valueOf(item.count), String.valueOf(item.amount)});
                    }
                    case 24695: {
                        Item2 item = (Item2)GameWorld.player.profile.items.elementAt(args[0]);
                        GameWorld.player.profile.getItemList(item.type).removeElement(item);
                        GameWorld.player.profile.changedItems.removeElement(item);
                        return 0;
                    }
                    case 24696: {
                        Object[] pair = new Object[2];
                        pair[0] = GameWorld.player.profile.equippedItem.name;
                        pair[1] = GameWorld.player.profile.equippedItem.extraData;
                        return this.storeObject(pair);
                    }
                    case 24697:
                        return this.storeObject(GameWorld.player.profile.equippedItem.template.label);
                    case 24704: {
                        Item2 item = (Item2)GameWorld.player.profile.items.elementAt(args[0]);
                        GameWorld.useItem(item, (byte)args[1], args[2], args[3]);
                        return 0;
                    }
                    case 24705:
                        ((Item2)GameWorld.player.profile.items.elementAt(args[0])).count = (short)args[1];
                        return 0;
                    case 24706:
                        return this.storeObject(new MenuItem((String)this.resolveObject(args[0]), (Object[])this.resolveObject(args[1]),
                                (int[])this.resolveObject(args[2]), args[3], args[4], args[6], (byte)2, (byte)1, args[5], true, 1, 1));
                    case 24707:
                        ((MenuItem)this.resolveObject(args[1])).paint((Graphics)this.resolveObject(args[0]));
                        return 0;
                    case 24708:
                        ((MenuItem)this.resolveObject(args[0])).update();
                        return 0;
                    case 24709:
                        return ((MenuItem)this.resolveObject(args[0])).selected;
                    case 24710:
                        return this.storeObject(GameWorld.player.pet.data.getEffectInfo(args[0], args[1], args[2]));
                    case 24711:
                        ((SpriteSheet)this.resolveObject(args[0])).reader.setOrTint(args[1]);
                        return 0;
                    case 24712:
                        ((SpriteSheet)this.resolveObject(args[0])).reader.setState((byte)args[1]);
                        return 0;
                    case 24713: {
                        ExtendedRecord petData = GameWorld.player.profile.findPet(args[0], args[1]);
                        return this.storeObject(LeveledRecord.getTuplesByType(petData.findSkill(args[2]), args[3], args[4]));
                    }
                    case 24714:
                        return this.storeObject(new int[args[0]]);
                    case 24715:
                        return this.storeObject(new byte[args[0]]);
                    case 24716:
                        return GameScreen.wideCharWidth;
                    case 24720: {
                        LeveledRecord rec = LeveledRecord.getRecord(args[0]);
                        // Same 15-entry layout as 24663, for a record looked up by id alone.
                        if (rec != null) {
                            Vector lines = new Vector();
                            lines.addElement(String.valueOf(rec.recordId));
                            lines.addElement(rec.name);
                            lines.addElement(String.valueOf(rec.levelCount));
                            lines.addElement(String.valueOf(rec.kind));
                            lines.addElement(String.valueOf(rec.cost));
                            lines.addElement(String.valueOf(rec.cooldown));
                            lines.addElement(rec.icon);
                            lines.addElement(rec.description);
                            lines.addElement(rec.effect);
                            int slotCount;
                            Object[] slots = new Object[slotCount = rec.slotData.length];
                            for (int i = 0; i < slotCount; i++) {
                                slots[i] = rec.slotData[i];
                            }
                            lines.addElement(slots);
                            int infoCount;
                            Object[] info = new Object[infoCount = rec.slotInfo.length];
                            for (int i = 0; i < infoCount; i++) {
                                info[i] = rec.slotInfo[i];
                            }
                            lines.addElement(info);
                            lines.addElement(rec.slotValues);
                            lines.addElement(rec.slotAmounts);
                            lines.addElement(rec.slotCounts);
                            lines.addElement(rec.valueBytes);
                            return this.storeObject(lines);
                        }
                        return this.storeObject(null);
                    }
                    case 24721:
                        return this.storeObject(((Item2)GameWorld.player.profile.items.elementAt(args[0])).getDisplayName(false, -1));
                    case 24722:
                        return GameWorld.timers[args[0]].id;
                    case 24723:
                        return this.storeObject(new Object[args[0]]);
                    case 24724:
                        return this.storeObject(new String[args[0]]);
                    case 24725:
                        return this.storeObject(new short[args[0]]);
                    case 24726:
                        if (((MenuItem)this.resolveObject(args[0])).confirmed) {
                            return 1;
                        }
                        return 0;
                    case 24727:
                        UiTask.showAlert(4000, (short)(GameWorld.areaId << 4 | GameWorld.zoneId & 15), GameWorld.reviveX, GameWorld.reviveY,
                                "\u6b63\u5728\u4f20\u9001\u56de\u590d\u6d3b\u70b9...");
                        return 0;
                    case 24728:
                        TextUtil.markArea(args[0], args[1], args[2], args[3]);
                        return 0;
                    case 24729:
                        return GameWorld.player.counter;
                    case 24730: {
                        Contact contact = (Contact)this.resolveObject(args[0]);
                        return this.storeObject(new int[]{contact.status, contact.id, contact.level, contact.flags});
                    }
                    case 24731: {
                        int messageId = args[0];
                        String sender = (String)this.resolveObject(args[1]);
                        int senderId = args[2];
                        String content = (String)this.resolveObject(args[3]);
                        String target = (String)this.resolveObject(args[4]);
                        ChatMessage message = new ChatMessage(senderId, content);
                        message.setSource(messageId, sender, (byte)args[5]);
                        message.target = target;
                        MessagePanel.parseMessageParts(content);
                        ChatMessage.addMessage(message);
                        // Messages whose category equals the value of ChatMessage.complement(-8)
                        // also add their sender to the recent contacts.
                        if (message.category == ChatMessage.complement(-8)) {
                            GameScreen.addRecentContact(sender, message.serial);
                        }
                        return 0;
                    }
                    case 24732:
                        vibrate(args[0], args[1]);
                        return 0;
                    case 24733:
                        ChatMessage.setUnread(args[0], args[1] != 0);
                        return 0;
                    case 24832:
                        return ChatMessage.getUnread(args[0]);
                    case 24833:
                        TextUtil.drawArrow((Graphics)this.resolveObject(args[0]), args[1], args[2], args[3], args[4] != 0, args[5]);
                        return 0;
                    case 24834: {
                        // Each message becomes a 9-entry row in which numbers are converted to
                        // strings; args[1] == 0 is passed as the channel flag.
                        Vector messages = ChatMessage.getChannel(args[0], args[1] == 0);
                        Vector rows = new Vector();
                        for (int i = 0; i < messages.size(); i++) {
                            ChatMessage message = (ChatMessage)messages.elementAt(i);
                            Object[] row = new Object[9];
                            row[0] = String.valueOf(message.serial);
                            row[1] = String.valueOf(message.channel);
                            row[2] = message.sender;
                            row[3] = message.target;
                            row[4] = String.valueOf(message.category);
                            row[5] = message.text;
                            row[6] = String.valueOf(message.extra);
                            row[7] = String.valueOf(message.sourceType);
                            row[8] = String.valueOf(message.rendered);
                            rows.addElement(row);
                        }
                        return this.storeObject(rows);
                    }
                    case 24835:
                        return this.storeObject(TextUtil.wrapText((String)this.resolveObject(args[0]), args[1], GameScreen.smallFont));
                    case 24836: {
                        int[] state = new int[6];
                        // Six flags as 1 or 0: not a friend, not blacklisted (both 0 for a
                        // negative id), guild rank 2 or more, connected, authenticated, and empty
                        // guild name.
                        if (args[0] < 0) {
                            state[0] = 0;
                            state[1] = 0;
                        } else {
                            state[0] = GameWorld.friends.get(new Integer(args[0])) == null ? 1 : 0;
                            state[1] = GameWorld.blacklist.get(new Integer(args[0])) == null ? 1 : 0;
                        }
                        state[2] = GameWorld.player.profile.guildRank >= 2 ? 1 : 0;
                        state[3] = GameWorld.connected ? 1 : 0;
                        state[4] = GameWorld.authenticated ? 1 : 0;
                        state[5] = GameWorld.player.profile.guildName.equals("") ? 1 : 0;
                        return this.storeObject(state);
                    }
                    case 28672:
                        return this.storeObject(TextUtil.getVersion());
                    case 28673:
                        TextUtil.drawHighlight((Graphics)this.resolveObject(args[0]), args[1], args[2], args[3], args[4]);
                        return 0;
                    case 28674:
                        TextUtil.drawLabel((Graphics)this.resolveObject(args[0]), (String)this.resolveObject(args[1]), args[2], args[3], args[4], args[5] == 1, args[6],
                                args[7] == 1);
                        return 0;
                    case 28675:
                        // Copies the current flag bits into savedFlags. 28693 instead copies them
                        // into syncedFlags, and only when some bit is set.
                        GameWorld.savedFlags = GameWorld.flagBits;
                        return 0;
                    case 28676: {
                        // Clip rectangle as x, y, width and height, read from the same Graphics
                        // four times.
                        int[] clip = new int[4];
                        clip[0] = ((Graphics)this.resolveObject(args[0])).getClipX();
                        clip[1] = ((Graphics)this.resolveObject(args[0])).getClipY();
                        clip[2] = ((Graphics)this.resolveObject(args[0])).getClipWidth();
                        clip[3] = ((Graphics)this.resolveObject(args[0])).getClipHeight();
                        return this.storeObject(clip);
                    }
                    case 28677:
                        ResourceLoader.preload((String)this.resolveObject(args[0]), args[1] == 1);
                        return 0;
                    case 28678:
                        // The result is boxed in an Integer handle, which the script unboxes with
                        // builtin 195. Several ids below, such as 28688, 28690 and 28711, also
                        // return boxed values.
                        return this.storeObject(new Integer(UiTask.update(args[0] == 1)));
                    case 28679: {
                        // An empty queue gives handle 0. Otherwise the first task's type, texts,
                        // params, active flag, flags, pending count and items go into a 7-entry
                        // Vector, with numbers boxed.
                        if (UiTask.queue.size() == 0) {
                            return this.storeObject(null);
                        }
                        UiTask task = (UiTask)UiTask.queue.elementAt(0);
                        if (task != null) {
                            Vector fields = new Vector();
                            fields.addElement(new Integer(task.type));
                            fields.addElement(task.texts);
                            fields.addElement(task.params);
                            fields.addElement(task.active ? new Integer(1) : new Integer(0));
                            fields.addElement(new Integer(task.flags));
                            fields.addElement(new Integer(task.pendingCount));
                            fields.addElement(task.items);
                            return this.storeObject(fields);
                        }
                        return this.storeObject(null);
                    }
                    case 28680:
                        UiTask.drawTop((Graphics)this.resolveObject(args[0]));
                        return 0;
                    case 28681:
                        UiTask.getBlockCode();
                        return 0;
                    case 28688:
                        // Boxed 1 or 0 when a task is queued, but a plain 0, the null handle, when
                        // the queue is empty.
                        if (UiTask.queue.size() != 0) {
                            if (((UiTask)UiTask.queue.elementAt(0)).active) {
                                return this.storeObject(new Integer(1));
                            }
                            return this.storeObject(new Integer(0));
                        }
                        return 0;
                    case 28689:
                        if (UiTask.queue.size() != 0) {
                            ((UiTask)UiTask.queue.elementAt(0)).active = args[0] == 1;
                        }
                        return 0;
                    case 28690:
                        if (UiTask.queue.size() != 0) {
                            return this.storeObject(new Integer(((UiTask)UiTask.queue.elementAt(0)).type));
                        }
                        // A boxed -1 stands for an empty queue.
                        return this.storeObject(new Integer(-1));
                    case 28691:
                        if (UiTask.queue.size() != 0) {
                            return this.storeObject(new Integer(((UiTask)UiTask.queue.elementAt(0)).flags));
                        }
                        return this.storeObject(new Integer(-1));
                    case 28692:
                        GameWorld.save();
                        return 0;
                    case 28693:
                        if (GameWorld.flagBits != 0L) {
                            GameWorld.syncedFlags = GameWorld.flagBits;
                        }
                        return 0;
                    case 28694:
                        GameWorld.menuIndex = args[0];
                        return 0;
                    case 28695: {
                        Actor actor = GameWorld.findNpc(args[0]);
                        if (actor.visible) {
                            return this.storeObject(new Integer(1));
                        }
                        return this.storeObject(new Integer(0));
                    }
                    case 28696:
                        GameScreen.requestValue(args[0], (short)args[1]);
                        return 0;
                    case 28697:
                        if (UiTask.queue.size() != 0) {
                            ((UiTask)UiTask.queue.elementAt(0)).pendingCount = args[0];
                        }
                        return 0;
                    case 28704: {
                        UiTask task = (UiTask)UiTask.queue.elementAt(0);
                        int[] area;
                        // Only tasks that have bounds, and either zero flags or type 3 without
                        // manual, are checked. When the player's bounds no longer overlap the task
                        // area, the task is removed and the owner stage closes.
                        if (task.flags != 0 && (task.type != 3 || task.manual)
                                || (area = task.bounds) == null) {
                            return 0;
                        }
                        int[] bounds = GameWorld.player.getBounds(0);
                        if (!GameWorld.intersects(area[0], area[1], area[2], area[3], bounds[0], bounds[1], bounds[2], bounds[3])) {
                            UiTask.remove(task);
                            this.owner.close();
                            return 0;
                        }
                        return 0;
                    }
                    case 28705:
                        return this.storeObject(new Integer(StateAccess.getSetting(args[0])));
                    case 28706:
                        StateAccess.applySetting(args[0], args[1]);
                        return 0;
                    case 28707:
                        StateAccess.runAction(args[0]);
                        return 0;
                    case 28708:
                        return this.storeObject(StateAccess.invokeAction(args[0], (Object[])this.resolveObject(args[1])));
                    case 28709:
                        return this.storeObject(StateAccess.getUnitInfo(args[0]));
                    case 28710:
                        return GameWorld.findNpc(args[0]).getSortedQuests().length;
                    case 28711: {
                        LoadableItem quest = GameWorld.findNpc(args[0]).getSortedQuests()[args[1]];
                        // Selector 0 to 8 returns one field of quest args[1] of NPC args[0], with
                        // numbers and flags boxed. Any other selector sets params[args[0]] =
                        // args[1] on the first queued UiTask instead.
                        switch (args[2]) {
                            case 0:
                                return this.storeObject(quest.statusText);
                            case 1:
                                return this.storeObject(quest.lines);
                            case 2:
                                return this.storeObject(quest.title);
                            case 3:
                                return this.storeObject(quest.repeatable ? new Integer(1) : new Integer(0));
                            case 4:
                                return this.storeObject(new Integer(quest.level));
                            case 5:
                                return this.storeObject(new Integer(quest.index));
                            case 6:
                                return this.storeObject(new Integer(quest.state));
                            case 7:
                                return this.storeObject(new Integer(quest.key));
                            case 8:
                                return this.storeObject(quest.visible ? new Integer(1) : new Integer(0));
                            default:
                                ((UiTask)UiTask.queue.elementAt(0)).params[args[0]] = args[1];
                                return 0;
                        }
                    }
                    case 28712:
                        // Leaves only the switch, so execution continues right after it and sets
                        // params[args[0]] = args[1] on the first queued UiTask.
                        break;
                    case 28713:
                        ((UiTask)UiTask.queue.elementAt(0)).items[args[0]] = this.resolveObject(args[1]);
                        return 0;
                    case 28720:
                        ((UiTask)UiTask.queue.elementAt(0)).texts[args[0]] = (String)this.resolveObject(args[1]);
                        return 0;
                    case 28721: {
                        Monster2 actor = GameWorld.findNpc(args[0]);
                        switch (args[1]) {
                            case 0:
                                return this.storeObject(new Integer(actor.id));
                            case 1:
                                return this.storeObject(actor.dialogue);
                            default:
                                return 0;
                        }
                    }
                    case 28722:
                        UiTask.cancel((short)args[0]);
                        return 0;
                    case 28743:
                        if (this.resolveObject(args[0]) instanceof String) {
                            return 1;
                        }
                        return 0;
                    default:
                        return 0;
                }
                ((UiTask)UiTask.queue.elementAt(0)).params[args[0]] = args[1];
                return 0;
            }
            // Shared tail for 24581 and for 24580 with an unknown selector: args[7] 0 calls
            // locate, 1 calls locateRect, and other values set the state of the sprite at args[0]
            // to args[1].
            switch (args[7]) {
                case 0:
                    return TextUtil.locate(args[0], args[1], args[2], args[3], args[4], args[5], args[6]);
                case 1:
                    return TextUtil.locateRect(args[0], args[1], args[2], args[3], args[4], args[5], args[6]);
                default:
                    break;
            }
            ((PipSprite)this.resolveObject(args[0])).setState((byte)args[1]);
            return 0;
        }
        catch (Throwable thrown) {
            // Passes the exception on unchanged; the native-call opcode catches it and yields 0.
            throw rethrow(thrown);
        }
    }

    /**
     * Runs built-in builtinId for the native-call opcode. Cases that break return 0, object
     * results are temporary handles from storeObject, and numbers, lengths and flags come back as
     * plain ints. Exceptions leave unchecked through rethrow.
     */
    public final int dispatchBuiltin(short builtinId, int[] args) {
        try {
            // Every id above 8306 goes to dispatchNative with the same arguments.
            if (builtinId > 8306) {
                return this.dispatchNative(builtinId, args);
            }
            switch (builtinId) {
                case 1: {
                    return this.checkFlag((byte)args[0], (byte)args[1]) ? 1 : 0;
                }
                case 2: {
                    return this.isReady() ? 1 : 0;
                }
                case 3: {
                    return randomRange(0, 10000);
                }
                case 4: {
                    // Milliseconds since GameWorld.startTime, truncated to int, so the value wraps
                    // after about 24.8 days.
                    return (int)(System.currentTimeMillis() - GameWorld.startTime);
                }
                case 5: {
                    // A leading "u" marks hexadecimal: "u1F" gives 31 and "42" gives 42. Anything
                    // unparsable, null included, gives 0.
                    try {
                        String s = (String)this.resolveObject(args[0]);
                        if (s.startsWith("u")) {
                            return Integer.parseInt(s.substring(1), 16);
                        }
                        return Integer.parseInt(s);
                    }
                    catch (Exception e) {
                        return 0;
                    }
                }
                case 14: {
                    if (this.resolveObject(args[0]) == null) {
                        return 1;
                    }
                    return 0;
                }
                case 15: {
                    return this.storeObject(String.valueOf(args[0]));
                }
                case 16: {
                    // moves a temporary object into a permanent slot
                    Object obj = this.resolveObject(args[0]);
                    if (obj == null) {
                        return 0;
                    }
                    // A string or an element handle (bit 31 or 25) names no slot of the object's
                    // own: the object first takes a temporary handle of its type.
                    if ((args[0] & -2113929216) != 0) {
                        args[0] = this.storeObject(obj);
                    }
                    // The old temporary slot is cleared, so the old handle resolves to null from
                    // now on, and the object moves to a permanent slot.
                    boolean isTemporary = (args[0] & Integer.MIN_VALUE) == 0 && (args[0] & 4095) < 32;
                    if (isTemporary) {
                        this.objects[args[0] & 4095] = null;
                    }
                    // The tag bits are kept and only the slot changes; 0x4C000005 moved to slot 40
                    // returns 0x4C000028.
                    int newSlot = this.allocSlot();
                    this.objects[newSlot] = obj;
                    return args[0] & -4096 | newSlot;
                }
                case 17: {
                    Graphics graphics = (Graphics)this.resolveObject(args[0]);
                    graphics.fillRect(args[1], args[2], args[3], args[4]);
                    break;
                }
                case 18: {
                    drawText((Graphics)this.resolveObject(args[0]), (String)this.resolveObject(args[1]), args[2], args[3], args[4]);
                    break;
                }
                case 19: {
                    Graphics graphics = (Graphics)this.resolveObject(args[0]);
                    graphics.setColor(args[1]);
                    break;
                }
                case 20: {
                    this.drawRectOutline((Graphics)this.resolveObject(args[0]), args[1], args[2], args[3], args[4]);
                    break;
                }
                case 21: {
                    Object g = this.resolveObject(args[0]);
                    // The clip is set only when the handle resolves to a Graphics; anything else
                    // is ignored.
                    if (g instanceof Graphics) {
                        this.setClipRect((Graphics)g, args[1], args[2], args[3], args[4]);
                    }
                    break;
                }
                case 22: {
                    return this.getPressedKeys();
                }
                case 23: {
                    return this.getHeldKeys();
                }
                case 24: {
                    ((Graphics)this.resolveObject(args[0])).drawRoundRect(args[1], args[2], args[3], args[4], args[5], args[6]);
                    break;
                }
                case 25: {
                    return this.storeObject(GameWorld.stageGraphics);
                }
                case 26: {
                    // Creates a new mutable image of width args[0] and height args[1]; builtin 27
                    // gives the script its Graphics.
                    return this.storeObject(Image.createImage(args[0], args[1]));
                }
                case 27: {
                    return this.storeObject(((Image)this.resolveObject(args[0])).getGraphics());
                }
                case 28: {
                    return GameScreen.smallFontHeight;
                }
                case 29: {
                    return GameScreen.smallFont.stringWidth((String)this.resolveObject(args[0]));
                }
                case 30: {
                    ((Graphics)this.resolveObject(args[0])).drawImage((Image)this.resolveObject(args[1]), args[2], args[3], args[4]);
                    break;
                }
                case 32: {
                    return GameScreen.lineHeight;
                }
                case 33: {
                    return this.storeObject((String)this.resolveObject(args[0]));
                }
                case 34: {
                    return this.storeObject(new StringBuffer().append((String)this.resolveObject(args[0])).append((String)this.resolveObject(args[1]))
                            .toString());
                }
                case 35: {
                    return ((String)this.resolveObject(args[0])).length();
                }
                case 36: {
                    // The arguments are start and length, not start and end: ("hello", 1, 3) gives
                    // "ell".
                    return this.storeObject(((String)this.resolveObject(args[0])).substring(args[1], args[1] + args[2]));
                }
                case 37: {
                    // Searches from position args[2] and returns -1 when the text is not found.
                    return ((String)this.resolveObject(args[0])).indexOf((String)this.resolveObject(args[1]), args[2]);
                }
                case 38: {
                    return this.storeObject(new StringBuffer().append((String)this.resolveObject(args[0])).append(args[1]).toString());
                }
                case 39: {
                    if (((String)this.resolveObject(args[0])).equals((String)this.resolveObject(args[1]))) {
                        return 1;
                    }
                    return 0;
                }
                case 40: {
                    // Returns the character's code as an int.
                    return ((String)this.resolveObject(args[0])).charAt(args[1]);
                }
                case 41: {
                    return this.storeObject(((String)this.resolveObject(args[0])).trim());
                }
                case 42: {
                    // Decodes the bytes with the charset named by args[1]; an unknown name throws,
                    // and the opcode then yields 0.
                    return this.storeObject(new String((byte[])this.resolveObject(args[0]), (String)this.resolveObject(args[1])));
                }
                case 43: {
                    // Replaces every occurrence of the first character of args[1] with the first
                    // character of args[2].
                    return this.storeObject(((String)this.resolveObject(args[0]))
                            .replace(((String)this.resolveObject(args[1])).charAt(0), ((String)this.resolveObject(args[2])).charAt(0)));
                }
                case 44: {
                    String s = (String)this.resolveObject(args[0]);
                    // Appends args[1] as a character code: ("ab", 99) gives "abc".
                    return this.storeObject(new StringBuffer().append(s).append((char)args[1]).toString());
                }
                case 45: {
                    // UTF-8 bytes of the string without the two-byte length prefix
                    String s = (String)this.resolveObject(args[0]);
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    DataOutputStream dout = new DataOutputStream(bout);
                    dout.writeUTF(s);
                    dout.flush();
                    byte[] raw = bout.toByteArray();
                    // writeUTF emits a 2-byte length and then modified UTF-8, and dropping the
                    // first two bytes leaves only the encoding. Example: "ab" is written as 00 02
                    // 61 62 and returned as 61 62. A string whose encoding exceeds 65535 bytes
                    // makes writeUTF throw.
                    byte[] utf = new byte[raw.length - 2];
                    System.arraycopy(raw, 2, utf, 0, raw.length - 2);
                    return this.storeObject(utf);
                }
                case 46: {
                    String s = (String)this.resolveObject(args[0]);
                    if (s.startsWith((String)this.resolveObject(args[1]))) {
                        return 1;
                    }
                    return 0;
                }
                case 65: {
                    return this.storeObject(new SpriteSheet((String)this.resolveObject(args[0])));
                }
                case 66: {
                    return this.storeObject(new SpriteSheet((String)this.resolveObject(args[0]), args[1], args[2]));
                }
                case 67: {
                    return this.storeObject(SpriteSheet.load((String)this.resolveObject(args[0])));
                }
                case 68: {
                    return this.storeObject(new SpriteSheet((byte[])this.resolveObject(args[0]), true));
                }
                case 69: {
                    SpriteSheet sheet = (SpriteSheet)this.resolveObject(args[0]);
                    // Same as 76 but with anchor 20 (TOP | LEFT) fixed.
                    sheet.drawFrameTransformed((Graphics)this.resolveObject(args[1]), args[2], args[3], args[4], 20, args[5]);
                    break;
                }
                case 70: {
                    SpriteSheet sheet = (SpriteSheet)this.resolveObject(args[0]);
                    return sheet.getFrameHeight(args[1]);
                }
                case 71: {
                    SpriteSheet sheet = (SpriteSheet)this.resolveObject(args[0]);
                    return sheet.getFrameWidth(args[1]);
                }
                case 72: {
                    SpriteSheet sheet = (SpriteSheet)this.resolveObject(args[0]);
                    // Builtins 72 to 75 adjust the sheet's reader and do nothing when the sheet
                    // has none.
                    if (sheet.reader != null) {
                        sheet.reader.setGrayscale();
                    }
                    break;
                }
                case 73: {
                    SpriteSheet sheet = (SpriteSheet)this.resolveObject(args[0]);
                    if (sheet.reader != null) {
                        sheet.reader.setBrightness(args[1]);
                    }
                    break;
                }
                case 74: {
                    SpriteSheet sheet = (SpriteSheet)this.resolveObject(args[0]);
                    if (sheet.reader != null) {
                        sheet.reader.setDarkness(args[1]);
                    }
                    break;
                }
                case 75: {
                    SpriteSheet sheet = (SpriteSheet)this.resolveObject(args[0]);
                    if (sheet.reader != null) {
                        sheet.reader.setOrTint(args[1]);
                    }
                    break;
                }
                case 76: {
                    ((SpriteSheet)this.resolveObject(args[0])).drawFrameTransformed((Graphics)this.resolveObject(args[1]), args[2], args[3], args[4], args[5], args[6]);
                    break;
                }
                case 79: {
                    ((SpriteSheet)this.resolveObject(args[0])).drawFrame((Graphics)this.resolveObject(args[1]), args[2], args[3], args[4], args[5]);
                    break;
                }
                case 81: {
                    // Wraps a byte array in a stream that 83 to 87 and 95 read from. Reading past
                    // the end throws, which the opcode turns into 0.
                    return this.storeObject(new DataInputStream(new ByteArrayInputStream((byte[])this.resolveObject(args[0]))));
                }
                case 82: {
                    return this.storeObject(new ByteArrayOutputStream());
                }
                case 83: {
                    return ((DataInputStream)this.resolveObject(args[0])).readInt();
                }
                case 84: {
                    return ((DataInputStream)this.resolveObject(args[0])).readShort();
                }
                case 85: {
                    return ((DataInputStream)this.resolveObject(args[0])).readByte();
                }
                case 86: {
                    if (((DataInputStream)this.resolveObject(args[0])).readBoolean()) {
                        return 1;
                    }
                    return 0;
                }
                case 87: {
                    return this.storeObject(((DataInputStream)this.resolveObject(args[0])).readUTF());
                }
                case 88: {
                    // Each write wraps the buffer in a new DataOutputStream. That stream writes
                    // straight through to the ByteArrayOutputStream, so consecutive calls append
                    // in order.
                    new DataOutputStream((ByteArrayOutputStream)this.resolveObject(args[0])).writeInt(args[1]);
                    break;
                }
                case 89: {
                    new DataOutputStream((ByteArrayOutputStream)this.resolveObject(args[0])).writeShort((short)args[1]);
                    break;
                }
                case 90: {
                    new DataOutputStream((ByteArrayOutputStream)this.resolveObject(args[0])).writeUTF((String)this.resolveObject(args[1]));
                    break;
                }
                case 91: {
                    new DataOutputStream((ByteArrayOutputStream)this.resolveObject(args[0])).writeByte((byte)args[1]);
                    break;
                }
                case 92: {
                    new DataOutputStream((ByteArrayOutputStream)this.resolveObject(args[0])).writeBoolean(args[1] != 0);
                    break;
                }
                case 93: {
                    return ((ByteArrayOutputStream)this.resolveObject(args[0])).size();
                }
                case 94: {
                    return this.storeObject(((ByteArrayOutputStream)this.resolveObject(args[0])).toByteArray());
                }
                case 95: {
                    ((DataInputStream)this.resolveObject(args[0])).readFully((byte[])this.resolveObject(args[1]));
                    break;
                }
                case 96: {
                    new DataOutputStream((ByteArrayOutputStream)this.resolveObject(args[0])).write((byte[])this.resolveObject(args[1]));
                    break;
                }
                case 97: {
                    // The form reports commands to this VM's commandAction. That records the label
                    // for builtin 103 and supplies 1 to a paused script.
                    Form form = new Form((String)this.resolveObject(args[0]));
                    form.setCommandListener(this);
                    return this.storeObject(form);
                }
                case 98: {
                    Form form = (Form)this.resolveObject(args[0]);
                    String label = (String)this.resolveObject(args[1]);
                    String initialText = (String)this.resolveObject(args[2]);
                    // Text field with label, initial text, maximum size args[3] and input
                    // constraints args[4].
                    form.append(new TextField(label, initialText, args[3], args[4]));
                    break;
                }
                case 99: {
                    Form form = (Form)this.resolveObject(args[0]);
                    String label = (String)this.resolveObject(args[1]);
                    // Command with label, command type args[2] and priority args[3].
                    form.addCommand(new Command(label, args[2], args[3]));
                    break;
                }
                case 100: {
                    Form form = (Form)this.resolveObject(args[0]);
                    // Shows the form in place of the game canvas; commandAction puts the canvas
                    // back when a command is chosen.
                    GameWorld.display.setCurrent(form);
                    break;
                }
                case 101: {
                    Form form = (Form)this.resolveObject(args[0]);
                    String text;
                    // args[1] is the item index of a TextField. Null text is returned as an empty
                    // string.
                    if ((text = ((TextField)form.get(args[1])).getString()) == null) {
                        text = "";
                    }
                    return this.storeObject(text);
                }
                case 103: {
                    return this.storeObject(this.lastCommandLabel);
                }
                case 104: {
                    Form form = (Form)this.resolveObject(args[0]);
                    String label = (String)this.resolveObject(args[1]);
                    String[] items = (String[])this.resolveObject(args[3]);
                    // Choice group with choice type args[2], the given string items and no images.
                    form.append(new ChoiceGroup(label, args[2], items, null));
                    break;
                }
                case 105: {
                    // The boolean array must have one entry per choice in the group.
                    Form form = (Form)this.resolveObject(args[0]);
                    ((ChoiceGroup)form.get(args[1])).setSelectedFlags((boolean[])this.resolveObject(args[2]));
                    break;
                }
                case 106: {
                    Form form = (Form)this.resolveObject(args[0]);
                    ChoiceGroup group = (ChoiceGroup)form.get(args[1]);
                    // The result array is sized to the group, and getSelectedFlags fills it.
                    boolean[] result = new boolean[group.size()];
                    group.getSelectedFlags(result);
                    return this.storeObject(result);
                }
                case 113: {
                    return this.storeObject(new Packet((short)args[0]));
                }
                case 114: {
                    return ((Packet)this.resolveObject(args[0])).msgId;
                }
                case 115: {
                    ((Packet)this.resolveObject(args[0])).rewind();
                    break;
                }
                case 116: {
                    return ((Packet)this.resolveObject(args[0])).readInt();
                }
                case 117: {
                    return ((Packet)this.resolveObject(args[0])).readShort();
                }
                case 118: {
                    return ((Packet)this.resolveObject(args[0])).readByte();
                }
                case 119: {
                    if (((Packet)this.resolveObject(args[0])).readBoolean()) {
                        return 1;
                    }
                    return 0;
                }
                case 120: {
                    return this.storeObject(((Packet)this.resolveObject(args[0])).readString());
                }
                case 121: {
                    ((Packet)this.resolveObject(args[0])).writeInt(args[1]);
                    break;
                }
                case 122: {
                    ((Packet)this.resolveObject(args[0])).writeShort((short)args[1]);
                    break;
                }
                case 123: {
                    ((Packet)this.resolveObject(args[0])).writeString((String)this.resolveObject(args[1]));
                    break;
                }
                case 124: {
                    ((Packet)this.resolveObject(args[0])).writeByte((byte)args[1]);
                    break;
                }
                case 125: {
                    ((Packet)this.resolveObject(args[0])).writeBoolean(args[1] != 0);
                    break;
                }
                case 126: {
                    return this.storeObject(((Packet)this.resolveObject(args[0])).readIntArray());
                }
                case 127: {
                    return this.storeObject(((Packet)this.resolveObject(args[0])).readShortArray());
                }
                case 128: {
                    return this.storeObject(((Packet)this.resolveObject(args[0])).readStringArray());
                }
                case 129: {
                    return this.storeObject(((Packet)this.resolveObject(args[0])).readBooleanArray());
                }
                case 130: {
                    return this.storeObject(((Packet)this.resolveObject(args[0])).readBytes());
                }
                case 131: {
                    ((Packet)this.resolveObject(args[0])).writeIntArray((int[])this.resolveObject(args[1]));
                    break;
                }
                case 132: {
                    ((Packet)this.resolveObject(args[0])).writeShortArray((short[])this.resolveObject(args[1]));
                    break;
                }
                case 133: {
                    ((Packet)this.resolveObject(args[0])).writeStringArray((String[])this.resolveObject(args[1]));
                    break;
                }
                case 134: {
                    ((Packet)this.resolveObject(args[0])).writeBooleanArray((boolean[])this.resolveObject(args[1]));
                    break;
                }
                case 135: {
                    ((Packet)this.resolveObject(args[0])).writeBytes((byte[])this.resolveObject(args[1]));
                    break;
                }
                case 136: {
                    // finish runs before sending, and the send result is returned to the script.
                    Packet pkt = (Packet)this.resolveObject(args[0]);
                    pkt.finish();
                    return GameScreen.sendPacket(pkt);
                }
                case 137: {
                    return this.storeObject(GameWorld.currentPacket);
                }
                case 138: {
                    ((Packet)this.resolveObject(args[0])).dirty = args[1] == 1;
                    break;
                }
                case 139: {
                    Packet pkt = (Packet)this.resolveObject(args[0]);
                    pkt.finish();
                    // Finished and queued on the message queue instead of sent right away.
                    GameScreen.messageQueue.addElement(pkt);
                    break;
                }
                case 140: {
                    return ((Packet)this.resolveObject(args[0])).serial;
                }
                case 141: {
                    ((Packet)this.resolveObject(args[0])).expectsReply = args[1] == 1;
                    break;
                }
                case 145: {
                    return this.storeObject(new Vector());
                }
                case 146: {
                    return ((Vector)this.resolveObject(args[0])).size();
                }
                case 147: {
                    ((Vector)this.resolveObject(args[0])).addElement(this.resolveObject(args[1]));
                    break;
                }
                case 148: {
                    ((Vector)this.resolveObject(args[0])).removeElementAt(args[1]);
                    break;
                }
                case 149: {
                    // The element comes back under a new temporary handle tagged by its runtime
                    // type.
                    return this.storeObject(((Vector)this.resolveObject(args[0])).elementAt(args[1]));
                }
                case 150: {
                    ((Vector)this.resolveObject(args[0])).removeAllElements();
                    break;
                }
                case 151: {
                    ((Vector)this.resolveObject(args[0])).insertElementAt(this.resolveObject(args[1]), args[2]);
                    break;
                }
                case 152: {
                    Vector vector = (Vector)this.resolveObject(args[0]);
                    // Snapshot of the vector as an object array (tag 20), readable through element
                    // handles.
                    Object[] arr = new Object[vector.size()];
                    vector.copyInto(arr);
                    return this.storeObject(arr);
                }
                case 153: {
                    Vector vector = (Vector)this.resolveObject(args[0]);
                    vector.setElementAt(this.resolveObject(args[1]), args[2]);
                    break;
                }
                case 161: {
                    return this.storeObject(new Hashtable());
                }
                // Hashtable rejects null keys and values with a NullPointerException, which the
                // opcode turns into 0.
                case 162: {
                    ((Hashtable)this.resolveObject(args[0])).put(this.resolveObject(args[1]), this.resolveObject(args[2]));
                    break;
                }
                case 163: {
                    return this.storeObject(((Hashtable)this.resolveObject(args[0])).get(this.resolveObject(args[1])));
                }
                case 164: {
                    ((Hashtable)this.resolveObject(args[0])).remove(this.resolveObject(args[1]));
                    break;
                }
                case 165: {
                    Hashtable table = (Hashtable)this.resolveObject(args[0]);
                    int size = table.size();
                    Enumeration enumeration = table.keys();
                    Object[] keys = new Object[size];
                    int i = 0;
                    // Snapshot of the keys as an object array; the loop stops at the size read
                    // beforehand.
                    while (enumeration.hasMoreElements() && i < size) {
                        keys[i++] = enumeration.nextElement();
                    }
                    return this.storeObject(keys);
                }
                case 177: {
                    System.out.println(args[0]);
                    break;
                }
                case 178: {
                    System.out.println(this.resolveObject(args[0]).toString());
                    break;
                }
                case 179: {
                    // Boxes a number so it can be placed in containers; builtin 195 unboxes it.
                    return this.storeObject(new Integer(args[0]));
                }
                case 180: {
                    return GameWorld.player.direction;
                }
                case 183: {
                    // Empties all 32 temporary slots, so every outstanding temporary handle
                    // resolves to null afterwards, and then requests garbage collection. Permanent
                    // slots keep their objects.
                    for (int i = 31; i >= 0; --i) {
                        this.objects[i] = null;
                    }
                    System.gc();
                    break;
                }
                case 194: {
                    // Length of any array. A non-array object, and also null, gives 1.
                    return this.arrayLength(this.resolveObject(args[0]));
                }
                case 195: {
                    return ((Integer)this.resolveObject(args[0])).intValue();
                }
                case 197: {
                    return this.storeObject(this.getBytes((String)this.resolveObject(args[0])));
                }
                case 199: {
                    return this.storeObject(TextUtil.fitText((String)this.resolveObject(args[0]), args[1], GameScreen.smallFont));
                }
                case 201: {
                    return -1;
                }
                case 202: {
                    return -1;
                }
                case 204: {
                    // Sets bit 2 * args[0] of the 64-bit flag word, so 3 sets bit 6. A long shift
                    // uses only the low six bits of its count, so 32 wraps around to bit 0.
                    GameWorld.flagBits |= 1L << (args[0] << 1);
                    break;
                }
                case 206: {
                    GameScreen.fillTranslucent((Graphics)this.resolveObject(args[0]), args[1], args[2], args[3], args[4], args[5]);
                    break;
                }
                case 207: {
                    GameWorld.save();
                    break;
                }
                case 208: {
                    return this.storeObject(readResourceBytes((String)this.resolveObject(args[0])));
                }
                case 209: {
                    // Returns 1 when saveRecord reports success.
                    if (saveBytes((String)this.resolveObject(args[0]), (byte[])this.resolveObject(args[1]))) {
                        return 1;
                    }
                    return 0;
                }
                case 210: {
                    this.deleteStore((String)this.resolveObject(args[0]));
                    break;
                }
                case 4096: {
                    Settings.remove((String)this.resolveObject(args[0]));
                    break;
                }
                case 4097: {
                    Settings.setInt((String)this.resolveObject(args[0]), args[1]);
                    break;
                }
                case 4098: {
                    Settings.setObject((String)this.resolveObject(args[0]), (String)this.resolveObject(args[1]));
                    break;
                }
                case 4099: {
                    return Settings.getInt((String)this.resolveObject(args[0]));
                }
                case 4100: {
                    return this.storeObject(Settings.getString((String)this.resolveObject(args[0])));
                }
                case 4101: {
                    return this.storeObject(Settings.getObject((String)this.resolveObject(args[0])));
                }
                case 4102: {
                    Settings.setObject((String)this.resolveObject(args[0]), this.resolveObject(args[1]));
                    break;
                }
                case 4353: {
                    // Any value other than 1 hides the owner stage.
                    this.owner.hidden = args[0] != 1;
                    break;
                }
                case 4354: {
                    this.owner.close();
                    break;
                }
                case 4355: {
                    this.owner.startAnimation((String)this.resolveObject(args[0]), (Object[])this.resolveObject(args[1]), args[2], args[3], args[4], args[5] == 1);
                    break;
                }
                case 4356: {
                    if (this.owner.hasAnimation()) {
                        return 1;
                    }
                    return 0;
                }
                case 4357: {
                    this.owner.clearAnimation();
                    break;
                }
                case 4358: {
                    this.owner.startOverlay((String)this.resolveObject(args[0]), args[1] == 1, args[2] == 1, args[3] == 1);
                    break;
                }
                case 4359: {
                    if (this.owner.hasOverlay()) {
                        return 1;
                    }
                    return 0;
                }
                case 4360: {
                    this.owner.clearOverlay();
                    break;
                }
                case 4361: {
                    return this.owner.pendingIndex;
                }
                case 4362: {
                    ResourceLoader.load((String)this.resolveObject(args[0]), args[1] == 1);
                    break;
                }
                case 4363: {
                    ResourceLoader.releaseResource(this.owner, args[0]);
                    break;
                }
                case 4364: {
                    this.owner.setIndex(args[0]);
                    break;
                }
                case 4365: {
                    this.owner.overlay.setHoldMode();
                    break;
                }
                case 4366: {
                    this.owner.overlay.disableAutoExit();
                    break;
                }
                case 8192: {
                    return this.storeObject(TextUtil.parseList((String)this.resolveObject(args[0])));
                }
                case 8193: {
                    // Requests a pause at the next instruction. Entry 3 resumes the script only
                    // after a value arrives from 8194 or from a form command.
                    this.requestStop();
                    break;
                }
                case 8194: {
                    // Supplies the value the paused script will find in its saved top-of-stack
                    // entry, and enables resumption.
                    this.setResumeValue(args[0]);
                    break;
                }
                case 8195: {
                    // Unsigned lowercase hexadecimal of the bits: 255 gives "ff" and -1 gives
                    // "ffffffff".
                    return this.storeObject(Integer.toHexString(args[0]));
                }
                case 8196: {
                    // Seconds since the epoch, truncated to int.
                    return (int)(System.currentTimeMillis() / 1000L);
                }
                case 8200: {
                    ChatMessage.post((String)this.resolveObject(args[0]));
                    break;
                }
                case 8208: {
                    // Splits on the first character of args[1].
                    return this.storeObject(TextUtil.splitString((String)this.resolveObject(args[0]), ((String)this.resolveObject(args[1])).charAt(0)));
                }
                case 8210: {
                    GameWorld.exitRequested = true;
                    break;
                }
                case 8211: {
                    TextUtil.reset();
                    break;
                }
                case 8212: {
                    ((NetworkTask)this.resolveObject(args[0])).response = null;
                    break;
                }
                case 8213: {
                    GameWorld.soundOn = args[0] == 1;
                    break;
                }
                case 8215: {
                    WuLin2MIDLet.instance.platformRequest((String)this.resolveObject(args[0]));
                    break;
                }
                case 8216: {
                    // The task runs on its own thread in mode 1, and no handle is returned.
                    new Thread(new NetworkTask((String)this.resolveObject(args[0]), 1, this, false)).start();
                    break;
                }
                case 8217: {
                    String url = (String)this.resolveObject(args[0]);
                    // A flag of 1 prefixes the url with "p". The task runs on its own thread and
                    // its temporary handle comes back at once, so a script that polls 8293 and
                    // 8218 across many calls must move it with builtin 16 first.
                    if (args[1] == 1) {
                        url = new StringBuffer().append("p").append(url).toString();
                    }
                    NetworkTask task = new NetworkTask(url, 0, this, false);
                    new Thread(task).start();
                    return this.storeObject(task);
                }
                case 8218: {
                    return this.storeObject(((NetworkTask)this.resolveObject(args[0])).response);
                }
                case 8219: {
                    String url = (String)this.resolveObject(args[0]);
                    if (args[1] == 1) {
                        url = new StringBuffer().append("p").append(url).toString();
                    }
                    NetworkTask task = new NetworkTask(url, 0, this, false);
                    // Like 8217, plus a request body and headers set before the thread starts.
                    task.requestBody = (byte[])this.resolveObject(args[2]);
                    task.headers = (Hashtable)this.resolveObject(args[3]);
                    new Thread(task).start();
                    return this.storeObject(task);
                }
                case 8220: {
                    // Server time truncated to int.
                    return (int)GameWorld.serverTime;
                }
                case 8221: {
                    return ~args[0];
                }
                case 8222: {
                    ((Graphics)this.resolveObject(args[0])).drawLine(args[1], args[2], args[3], args[4]);
                    break;
                }
                case 8223: {
                    ((Graphics)this.resolveObject(args[0])).fillRoundRect(args[1], args[2], args[3], args[4], args[5], args[6]);
                    break;
                }
                case 8224: {
                    GameWorld.drawText((Graphics)this.resolveObject(args[0]), (String)this.resolveObject(args[1]), args[2], args[3], 20, args[4], args[5]);
                    break;
                }
                case 8226: {
                    // Joins the two strings with a newline and runs the task in mode 2 without
                    // returning a handle.
                    new Thread(new NetworkTask(new StringBuffer().append((String)this.resolveObject(args[0])).append("\n")
                            .append((String)this.resolveObject(args[1])).toString(), 2, this, false)).start();
                    break;
                }
                case 8227: {
                    return GameWorld.player.profile.getStat(args[0]);
                }
                case 8229: {
                    TextUtil.drawBar((Graphics)this.resolveObject(args[0]), args[2], args[3], args[4], 1, args[5] == 1, (String)this.resolveObject(args[1]));
                    break;
                }
                case 8230: {
                    return this.storeObject(CharacterStats.statLabels[args[0]]);
                }
                case 8232: {
                    // Wraps the class label, name and description to the screen width minus one
                    // wide character and 20 pixels. Each line is drawn with drawShadowText,
                    // lineHeight pixels apart, starting at args[2].
                    String[] lines = TextUtil.wrapText(new StringBuffer().append("\u804c\u4e1a:")
                            .append(TextUtil.jobNames[GameWorld.player.profile.classIndex]).append("\n").append(TextUtil.jobDescriptions[GameWorld.player.profile.classIndex]).toString(),
                            GameWorld.screenWidth - GameScreen.wideCharWidth - 20, GameScreen.smallFont);
                    for (int i = 0; i < lines.length; i++) {
                        GameWorld.drawShadowText((Graphics)this.resolveObject(args[0]), lines[i], args[1], args[2] + i * GameScreen.lineHeight, 20, 16777215);
                    }
                    break;
                }
                case 8233: {
                    // Number of text lines that fit below y = args[0]; a 320-pixel screen with
                    // args[0] 40 and line height 20 gives 14.
                    return (GameWorld.screenHeight - args[0]) / GameScreen.lineHeight;
                }
                case 8245: {
                    Item2 item = (Item2)this.resolveObject(args[0]);
                    if (item != null) {
                        // A non-null item leaves the bag-equipment and changed lists and goes to
                        // its own slot index in the player's equipment.
                        GameWorld.player.profile.bagEquipment.removeElement(item);
                        GameWorld.player.profile.changedItems.removeElement(item);
                        GameWorld.player.profile.equipment[item.slot] = item;
                        break;
                    }
                    // A null item puts a placeholder from createWithSlot at slot args[1].
                    GameWorld.player.profile.equipment[args[1]] = Item2.createWithSlot((byte)args[1]);
                    break;
                }
                case 8246: {
                    GameWorld.player.profile.recalculate(false);
                    break;
                }
                case 8247: {
                    ((Item2)this.resolveObject(args[0])).requestInfo();
                    break;
                }
                case 8249: {
                    // A nonzero args[1] selects a dotted stroke, and zero a solid one.
                    int style = args[1] != 0 ? Graphics.DOTTED : Graphics.SOLID;
                    ((Graphics)this.resolveObject(args[0])).setStrokeStyle(style);
                    break;
                }
                case 8251: {
                    TextUtil.drawBox((Graphics)this.resolveObject(args[0]), args[1], args[2], args[3], args[4]);
                    break;
                }
                case 8253: {
                    if (GameWorld.player.profile.equipment[args[0]].type == -1) {
                        return 0;
                    }
                    return 1;
                }
                case 8254: {
                    if (this.resolveObject(args[1]) instanceof Item2) {
                        Item2 item = (Item2)this.resolveObject(args[1]);
                        return this.storeObject(TextUtil.buildInfo((byte[])this.resolveObject(args[0]), item, args[2]));
                    }
                    if (this.resolveObject(args[1]) instanceof String) {
                        return this.storeObject(TextUtil.buildInfo((byte[])this.resolveObject(args[0]), null, args[2]));
                    }
                    return 0;
                }
                case 8255: {
                    return this.storeObject(TextUtil.listNames());
                }
                case 8257: {
                    Item2 item;
                    short[] stats;
                    // Returns stats only for an Item2 whose type is not -1 and whose stats exist;
                    // otherwise 0.
                    if (this.resolveObject(args[0]) instanceof Item2 && (item = (Item2)this.resolveObject(args[0])) != null && item.type != -1
                            && (stats = TextUtil.getStats(item)) != null) {
                        return this.storeObject(stats);
                    }
                    return 0;
                }
                case 8258: {
                    if (((Item2)this.resolveObject(args[0])).isUsable()) {
                        return 1;
                    }
                    return 0;
                }
                case 8259: {
                    if (TextUtil.canWear((Item2)this.resolveObject(args[0]), GameWorld.player)) {
                        return 1;
                    }
                    return 0;
                }
                case 8261: {
                    Item2 source = (Item2)this.resolveObject(args[0]);
                    // Copies type, ids and description into a new item with count args[1] and
                    // applies it as a change; args[2] nonzero becomes the flag.
                    Item2 copy = new Item2(source.type);
                    copy.itemId = source.itemId;
                    copy.subId = source.subId;
                    copy.description = source.description;
                    copy.count = (short)args[1];
                    GameWorld.player.profile.applyItemChange(copy, source.type, args[2] != 0);
                    break;
                }
                case 8262: {
                    PlayerCharacter.readItem(new DataInputStream(new ByteArrayInputStream((byte[])this.resolveObject(args[0]))),
                            (byte)args[1]);
                    break;
                }
                case 8263: {
                    return GameWorld.player.profile.countItems();
                }
                case 8265: {
                    // Wraps the text to width args[4] and draws the lines lineHeight apart from
                    // args[3], with anchor 20 (TOP | LEFT).
                    String[] lines = TextUtil.wrapText((String)this.resolveObject(args[1]), args[4], GameScreen.smallFont);
                    for (int i = 0; i < lines.length; i++) {
                        ((Graphics)this.resolveObject(args[0])).drawString(lines[i], args[2], args[3] + GameScreen.lineHeight * i, 20);
                    }
                    break;
                }
                case 8266: {
                    return ((Item2)this.resolveObject(args[0])).getPrice(false);
                }
                case 8271: {
                    Item2 item;
                    String[] lines;
                    if (this.resolveObject(args[0]) instanceof Item2 && (item = (Item2)this.resolveObject(args[0])) != null && item.type != -1
                            && (lines = TextUtil.getLines(item)) != null) {
                        return this.storeObject(lines);
                    }
                    return 0;
                }
                case 8272: {
                    TextUtil.drawLabel((Graphics)this.resolveObject(args[0]), (String)this.resolveObject(args[1]), args[2], args[3], args[4], args[5] != 0, 4005888,
                            args[6] != 0);
                    break;
                }
                case 8273: {
                    if (this.resolveObject(args[0]) instanceof Item2) {
                        Item2 item = (Item2)this.resolveObject(args[0]);
                        if (TextUtil.canEquip(GameWorld.player.profile.classIndex, GameWorld.player.profile.level, item)) {
                            return 1;
                        }
                        return 0;
                    }
                    return 0;
                }
                case 8274: {
                    GameWorld.player.profile.values[args[0]] += args[1];
                    break;
                }
                case 8275: {
                    GameWorld.player.profile.titleId = (short)args[0];
                    break;
                }
                case 8276: {
                    Object[] notices = new Object[GameWorld.notices.size()];
                    GameWorld.notices.copyInto(notices);
                    return this.storeObject(notices);
                }
                case 8277: {
                    LoadableItem quest = (LoadableItem)this.resolveObject(args[0]);
                    // Starts with "[", the level and a fixed label that ends with "]", then the
                    // title. One fixed marker is appended for repeatable quests and another for
                    // state 3.
                    String title = new StringBuffer().append("[").append(quest.level).append("\u7ea7]").append(quest.title)
                            .toString();
                    if (quest != null && quest.repeatable) {
                        title = new StringBuffer().append(title).append(" (\u5faa\u73af)").toString();
                    }
                    if (quest != null && quest.state == 3) {
                        title = new StringBuffer().append(title).append(" (\u5b8c\u6210)").toString();
                    }
                    return this.storeObject(title);
                }
                case 8278: {
                    LoadableItem quest = (LoadableItem)this.resolveObject(args[0]);
                    // Loads the quest on first use, when statusText is still null.
                    if (quest.statusText == null) {
                        quest.load();
                    }
                    return this.storeObject(quest.statusText);
                }
                case 8279: {
                    String text = "";
                    LoadableItem quest = (LoadableItem)this.resolveObject(args[0]);
                    // Joins every goal's text, each followed by a newline.
                    for (int i = 0; i < quest.goals.size(); i++) {
                        TaskItem2 goal = (TaskItem2)quest.goals.elementAt(i);
                        text = new StringBuffer().append(text).append(goal.toString()).append("\n").toString();
                    }
                    return this.storeObject(text);
                }
                case 8280: {
                    return ((LoadableItem)this.resolveObject(args[0])).level;
                }
                case 8281: {
                    return ((LoadableItem)this.resolveObject(args[0])).index;
                }
                case 8282: {
                    // Returns one of three fixed RGB values: one for a negative goal index, one
                    // for a finished goal and one otherwise.
                    if (args[1] < 0) {
                        return 5843483;
                    }
                    LoadableItem quest = (LoadableItem)this.resolveObject(args[0]);
                    TaskItem2 goal = (TaskItem2)quest.goals.elementAt(args[1]);
                    if (goal.finished) {
                        return 11184810;
                    }
                    return 14418994;
                }
                case 8283: {
                    // Triggers only when the low byte of args[1] is 0, so 256 also counts.
                    if ((byte)args[1] == 0) {
                        GameWorld.triggerEvent((short)args[0], (byte)0);
                    }
                    break;
                }
                case 8284: {
                    UiTask.showWarp((short)args[0], (short)args[1], (short)args[2], args[3] != 0);
                    break;
                }
                case 8285: {
                    ((Item2)this.resolveObject(args[0])).addAttribute((byte)args[1], args[2]);
                    break;
                }
                case 8286: {
                    if (((Item2)this.resolveObject(args[0])).isUsable()) {
                        return 1;
                    }
                    return 0;
                }
                case 8287: {
                    LoadableItem quest = (LoadableItem)this.resolveObject(args[0]);
                    String[] hints;
                    // Returns a copy of the quest's lines, or an empty array when it has none.
                    if (quest.lines == null) {
                        hints = new String[0];
                    } else {
                        hints = new String[quest.lines.length];
                        System.arraycopy(quest.lines, 0, hints, 0, hints.length);
                    }
                    return this.storeObject(hints);
                }
                case 8288: {
                    GameWorld.drawMenu((Graphics)this.resolveObject(args[0]), (Object[])this.resolveObject(args[2]), null, args[4], args[5], args[3], 1,
                            (byte)args[7], (byte)args[8], args[6], (String)this.resolveObject(args[1]), false, 0, 0);
                    break;
                }
                case 8289: {
                    return this.storeObject(GameWorld.player.profile.getStringField(args[0]));
                }
                case 8290: {
                    GameWorld.popup = null;
                    break;
                }
                case 8291: {
                    GameScreen.drawProgressBar((Graphics)this.resolveObject(args[0]), args[1], args[2], args[3], args[4], args[5], args[6], args[7]);
                    break;
                }
                case 8292: {
                    return ((Item2)this.resolveObject(args[0])).getAttribute((byte)args[1]);
                }
                case 8293: {
                    return ((NetworkTask)this.resolveObject(args[0])).status;
                }
                case 8294: {
                    String url = (String)this.resolveObject(args[0]);
                    if (args[1] == 1) {
                        url = new StringBuffer().append("p").append(url).toString();
                    }
                    // Like 8219, but the headers come before the body and true is passed as the
                    // task's last flag.
                    NetworkTask task = new NetworkTask(url, 0, this, true);
                    task.headers = (Hashtable)this.resolveObject(args[2]);
                    task.requestBody = (byte[])this.resolveObject(args[3]);
                    new Thread(task).start();
                    return this.storeObject(task);
                }
                case 8295: {
                    // Builtins 8295 to 8298 give the script a growable string buffer: create,
                    // append, set length, and convert to String.
                    return this.storeObject(new StringBuffer());
                }
                case 8296: {
                    ((StringBuffer)this.resolveObject(args[0])).append((String)this.resolveObject(args[1]));
                    break;
                }
                case 8297: {
                    ((StringBuffer)this.resolveObject(args[0])).setLength(args[1]);
                    break;
                }
                case 8298: {
                    return this.storeObject(((StringBuffer)this.resolveObject(args[0])).toString());
                }
                case 8302: {
                    TextUtil.drawScroll((Graphics)this.resolveObject(args[0]), (String)this.resolveObject(args[1]), args[2], args[3], args[4], args[5], args[6] != 0);
                    break;
                }
                case 8306: {
                    return this.storeObject(GameWorld.quests);
                }
                default:
                    break;
            }
            return 0;
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static final int randomRange(int start, int end) {
        // An empty or reversed range returns start; otherwise the random value is reduced modulo
        // end - start and added to start.
        if (end <= start) {
            return start;
        }
        return start + Math.abs(random.nextInt()) % (end - start);
    }

    /**
     * A byte value counts as true when it is non-zero.
     */
    public final boolean checkFlag(byte index, byte value) {
        return GameWorld.checkFlag(index, value != 0);
    }

    public final boolean isReady() {
        return !GameWorld.isBusy();
    }

    public static final void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.drawString(text, x, y, anchor);
    }

    public final void drawRectOutline(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public final void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public final int getPressedKeys() {
        return GameWorld.framePressedKeys;
    }

    public final int getHeldKeys() {
        return GameWorld.frameHeldKeys;
    }

    /**
     * Returns the length for the five array kinds that storeObject tags, and 1 for anything else.
     */
    public final int arrayLength(Object obj) {
        if (obj instanceof boolean[]) {
            return ((boolean[])obj).length;
        }
        if (obj instanceof byte[]) {
            return ((byte[])obj).length;
        }
        if (obj instanceof short[]) {
            return ((short[])obj).length;
        }
        if (obj instanceof int[]) {
            return ((int[])obj).length;
        }
        if (obj instanceof Object[]) {
            return ((Object[])obj).length;
        }
        return 1;
    }

    public final byte[] getBytes(String key) {
        return GameWorld.loadRecord(key, false);
    }

    /**
     * The UI calls this for forms created by builtin 97. It records the label for builtin 103 and
     * puts the game canvas back on screen.
     */
    public final void commandAction(Command cmd, Displayable screen) {
        this.lastCommandLabel = cmd.getLabel();
        GameWorld.display.setCurrent(GameWorld.canvas);
        // When the script has paused itself, 1 becomes the resume value, so the next call of entry
        // 3 continues it.
        if (this.stopRequested) {
            this.setResumeValue(1);
        }
    }

    public static final byte[] readResourceBytes(String name) {
        return GameWorld.readResource(name);
    }

    public static final boolean saveBytes(String key, byte[] data) {
        return GameWorld.saveRecord(key, data);
    }

    /**
     * Deletes a record store by name. deleteRecordStore also fails while the store is still open,
     * and that failure is dropped as well.
     */
    private void deleteStore(String key) {
        try {
            RecordStore.deleteRecordStore(key);
        }
        catch (Exception e) {
            // a missing store is ignored
        }
    }

    public static final void vibrate(int frequency, long duration) {
        try {
            DeviceControl.startVibra(frequency, duration);
        }
        catch (Exception e) {
            // vibration is optional
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as is.
        // Callers write throw rethrow(t) only to satisfy the compiler, because this method never
        // returns.
        throw (T) thrown;
    }
}
