import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Build tool (plain Java 17, not MIDlet code): assembles readable stage scripts into the gzipped ETF
 * images that unnamed.ScriptVm runs (Stage.load / ResourceLoader look them up at the jar root as
 * "NAME_" + GameScreen.getProfileName() + ".etf.gz").
 *
 * Usage: java tools/StageCompiler.java SRC_DIR OUT_DIR   compiles SRC_DIR/NAME.stage to
 * OUT_DIR/NAME_Midp2Small.etf.gz.
 *
 * Source, one statement a line; ';' starts a comment (outside "strings"):
 *   stack N                    stack size in words (default 256)
 *   global NAME...             global variables, numbered in the order given
 *   const NAME VALUE           a named number
 *   native NAME ID ARGC RET    names a builtin (syscall) ID taking ARGC values; RET 1 = pushes its result
 *   func NAME [P...] [| L...]  starts a function with parameters P and further locals L. Functions are
 *                              numbered in order: the first six are Stage's entry points 0..5
 *                              (start, update, handlePacket, step, draw, dispose).
 *   LABEL:                     a jump target inside the current function
 *   OPCODE OPERANDS            an instruction, named as in the table below
 * Operands: numbers (decimal, 0x hex, negative) or const names; "text" (push only, a string-table
 * handle); global/local names; labels; function names (call); native names or "ID ARGC RET" (sys).
 *
 * Image layout (ScriptVm.parseEtf): int 0x45474C00, 8 unused bytes, short global count, short stack
 * size, two ETF strings, an unused int; section 0x5354 (string table: short count, short byte length,
 * strings); section 0x4354 (functions: short count, int byte length, then per function a name length
 * byte, the name, a short local count, an int code length and the code). An ETF string is a length
 * (one byte below 128, else two bytes with the top bit set) and that many big-endian UTF-16 chars.
 */
public class StageCompiler {

    /**
     * Output files are always named for this one profile, so the game looks them up as
     * "NAME_Midp2Small.etf.gz".
     */
    static final String PROFILE = "Midp2Small";

    // name -> {opcode, operand kinds}; kinds: G global, L local, B byte, S short, J label, F function,
    // N native, P push value (chooses opcode 53, 52 or 51). Sizes follow ScriptVm.OPCODE_SIZE.
    static final Map<String, Object[]> OPS = new HashMap<>();
    static void op(String name, int code, String kinds) { OPS.put(name, new Object[] {code, kinds}); }
    static {
        op("add", 1, ""); op("sub", 2, ""); op("mul", 3, ""); op("div", 4, ""); op("rem", 5, "");
        op("land", 6, ""); op("lor", 7, ""); op("and", 8, ""); op("or", 9, ""); op("shl", 10, ""); op("shr", 11, "");
        op("incg", 12, "G"); op("ldgadd", 13, "GB"); op("ldgsub", 14, "GB");
        op("eq", 17, ""); op("gt", 18, ""); op("lt", 19, "");
        op("eqi", 20, "B"); op("gti", 21, "B"); op("lti", 22, "B"); op("nei", 23, "B");
        op("incl", 24, "L"); op("ldladd", 25, "LB"); op("ldlsub", 26, "LB"); op("ldl", 27, "L"); op("stl", 28, "L");
        op("jmp", 33, "J"); op("jnz", 34, "J"); op("jz", 35, "J"); op("call", 36, "F");
        op("ret", 37, ""); op("retv", 38, ""); op("sys", 39, "N");
        op("aldi", 40, "B"); op("asti", 41, "B"); op("ialdi", 42, "B"); op("iasti", 43, "B");
        op("ldref", 49, ""); op("stref", 50, ""); op("push", 0, "P"); op("aload", 54, ""); op("astore", 55, "");
        op("newarray", 56, "B"); op("free", 57, ""); op("newints", 58, "S"); op("iaload", 59, ""); op("iastore", 60, "");
        op("ldg", 61, "G"); op("stg", 62, "G");
    }

    static class Func {
        String name;
        int params;
        Map<String, Integer> locals = new HashMap<>();
        List<String[]> lines = new ArrayList<>();
        List<Integer> lineNos = new ArrayList<>();
    }

    int stackSize = 256;
    Map<String, Integer> globals = new HashMap<>();
    Map<String, Integer> consts = new HashMap<>();
    Map<String, int[]> natives = new HashMap<>();
    List<Func> funcs = new ArrayList<>();
    Map<String, Integer> funcIndex = new HashMap<>();
    List<String> strings = new ArrayList<>();
    String file;
    int lineNo;

    public static void main(String[] args) throws IOException {
        File src = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        File[] files = src.listFiles((d, n) -> n.endsWith(".stage"));
        // listFiles gives null when SRC_DIR is not a readable directory; the tool then exits
        // without writing anything.
        if (files == null) {
            return;
        }
        for (File f : files) {
            String name = f.getName().substring(0, f.getName().length() - ".stage".length());
            StageCompiler c = new StageCompiler();
            c.file = f.getPath();
            byte[] image = c.compile(name, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            File target = new File(out, name + "_" + PROFILE + ".etf.gz");
            // Closing the gzip stream writes its trailer, so the file is only complete after the
            // try block ends.
            try (GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(target))) {
                gz.write(image);
            }
            System.out.println("stage " + f + " -> " + target);
        }
    }

    RuntimeException error(String message) {
        return new IllegalArgumentException(file + ":" + lineNo + ": " + message);
    }

    byte[] compile(String name, String text) throws IOException {
        Func current = null;
        // The -1 limit keeps trailing empty rows, so line numbers in errors match the file. A '\r'
        // left by CRLF endings is whitespace to tokens().
        String[] rows = text.split("\n", -1);
        for (lineNo = 1; lineNo <= rows.length; lineNo++) {
            List<String> t = tokens(rows[lineNo - 1]);
            if (t.isEmpty()) {
                continue;
            }
            String w = t.get(0);
            if (w.equals("stack")) {
                stackSize = number(t.get(1));
            } else if (w.equals("global")) {
                for (String g : t.subList(1, t.size())) {
                    globals.put(g, globals.size());
                }
            } else if (w.equals("const")) {
                consts.put(t.get(1), number(t.get(2)));
            } else if (w.equals("native")) {
                natives.put(t.get(1), new int[] {number(t.get(2)), number(t.get(3)), number(t.get(4))});
            } else if (w.equals("func")) {
                current = new Func();
                current.name = t.get(1);
                boolean inParams = true;
                for (String l : t.subList(2, t.size())) {
                    if (l.equals("|")) {
                        inParams = false;
                    } else {
                        // Parameters take the first local numbers and further locals follow. For
                        // "func f a b | c", a=0, b=1, c=2 and params=2.
                        current.locals.put(l, current.locals.size());
                        current.params += inParams ? 1 : 0;
                    }
                }
                // Calls are resolved only in assemble(), after every line has been read, so a
                // function may call one defined later.
                funcIndex.put(current.name, funcs.size());
                funcs.add(current);
            } else if (current == null) {
                throw error("statement outside a function: " + w);
            } else {
                current.lines.add(t.toArray(new String[0]));
                current.lineNos.add(lineNo);
            }
        }
        // Only the count is checked; the first six functions, whatever their names, become entry
        // points 0..5.
        if (funcs.size() < 6) {
            throw error("a stage needs the six entry functions 0..5, found " + funcs.size());
        }

        ByteArrayOutputStream section = new ByteArrayOutputStream();
        DataOutputStream s = new DataOutputStream(section);
        // Functions are assembled before the header is written because assembling fills the string
        // table that precedes the function section.
        for (Func f : funcs) {
            byte[] code = assemble(f);
            byte[] fname = f.name.getBytes(StandardCharsets.US_ASCII);
            s.writeByte(fname.length);
            s.write(fname);
            // Only the extra locals are counted; the parameter count travels in each call
            // instruction instead.
            s.writeShort(f.locals.size() - f.params);
            s.writeInt(code.length);
            s.write(code);
        }

        ByteArrayOutputStream image = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(image);
        o.writeInt(0x45474C00);
        o.write(new byte[8]);
        o.writeShort(globals.size());
        o.writeShort(stackSize);
        writeString(o, name);
        writeString(o, "");
        o.writeInt(0);
        // With no string literals the 0x5354 section is left out entirely.
        if (!strings.isEmpty()) {
            ByteArrayOutputStream table = new ByteArrayOutputStream();
            DataOutputStream st = new DataOutputStream(table);
            for (String str : strings) {
                writeString(st, str);
            }
            // The byte length is written as a short, so a larger table could not be described.
            if (table.size() > Short.MAX_VALUE) {
                throw error("string table too large");
            }
            o.writeShort(0x5354);
            o.writeShort(strings.size());
            o.writeShort(table.size());
            o.write(table.toByteArray());
        }
        o.writeShort(0x4354);
        o.writeShort(funcs.size());
        o.writeInt(section.size());
        o.write(section.toByteArray());
        return image.toByteArray();
    }

    byte[] assemble(Func f) {
        ByteArrayOutputStream code = new ByteArrayOutputStream();
        Map<String, Integer> labels = new HashMap<>();
        List<Object[]> fixups = new ArrayList<>();
        for (int i = 0; i < f.lines.size(); i++) {
            String[] t = f.lines.get(i);
            lineNo = f.lineNos.get(i);
            if (t.length == 1 && t[0].endsWith(":")) {
                // Label offsets are relative to the start of this function's code, not the image.
                labels.put(t[0].substring(0, t[0].length() - 1), code.size());
                continue;
            }
            Object[] op = OPS.get(t[0]);
            if (op == null) {
                throw error("unknown opcode " + t[0]);
            }
            String kinds = (String) op[1];
            if (kinds.equals("P")) {
                int v = t[1].startsWith("\"") ? string(t[1]) : value(t[1]);
                // Push takes the shortest form. 100 gives 53 0x64, 1000 gives 52 0x03 0xE8, and a
                // string handle (bit 31 set) always needs the 5-byte form 51.
                if (v >= -128 && v <= 127) {
                    code.write(53);
                    // ByteArrayOutputStream.write keeps only the low 8 bits, so -1 becomes 0xFF.
                    code.write(v);
                } else if (v >= Short.MIN_VALUE && v <= Short.MAX_VALUE) {
                    code.write(52);
                    write(code, v, 2);
                } else {
                    code.write(51);
                    write(code, v, 4);
                }
                continue;
            }
            code.write((Integer) op[0]);
            if (kinds.equals("N")) {
                // A lone operand is a declared native name; otherwise the three numbers ID ARGC
                // RET are given inline.
                int[] n = t.length == 2 ? natives.get(t[1]) : new int[] {value(t[1]), value(t[2]), value(t[3])};
                if (n == null) {
                    throw error("unknown native " + t[1]);
                }
                // Layout: opcode, short native id, one byte argc, one byte ret flag.
                write(code, n[0], 2);
                code.write(n[1]);
                code.write(n[2]);
                continue;
            }
            if (kinds.equals("F")) {
                Integer target = funcIndex.get(t[1]);
                if (target == null) {
                    throw error("unknown function " + t[1]);
                }
                // A call carries the callee's parameter count as a byte, then its index as a
                // short.
                code.write(funcs.get(target).params);
                write(code, target, 2);
                continue;
            }
            // The operand count is checked only for kinds handled below; P, N and F returned
            // above.
            if (t.length != kinds.length() + 1) {
                throw error(t[0] + " takes " + kinds.length() + " operand(s)");
            }
            for (int k = 0; k < kinds.length(); k++) {
                String a = t[k + 1];
                switch (kinds.charAt(k)) {
                    case 'G': write(code, ref(globals, a), 4); break;
                    case 'L': write(code, ref(f.locals, a), 4); break;
                    case 'B': code.write(value(a)); break;
                    case 'S': write(code, value(a), 2); break;
                    case 'J':
                        // The label may come later in the function, so a zero short is written
                        // now. Its position, label and source line are kept for patching.
                        fixups.add(new Object[] {code.size(), a, lineNo});
                        write(code, 0, 2);
                        break;
                    default: throw error("bad operand kind");
                }
            }
        }
        byte[] bytes = code.toByteArray();
        for (Object[] fix : fixups) {
            Integer at = labels.get(fix[1]);
            // Errors refer to the jump's own line, not the function's last line.
            lineNo = (Integer) fix[2];
            if (at == null) {
                throw error("unknown label " + fix[1]);
            }
            int pos = (Integer) fix[0];
            // The big-endian offset is patched in place. A label at byte 300 gives 0x01 0x2C.
            bytes[pos] = (byte) (at >> 8);
            bytes[pos + 1] = (byte) (int) at;
        }
        return bytes;
    }

    /**
     * Writes the low SIZE bytes big-endian. For v=0x1234 and size=2 this gives 0x12 0x34.
     */
    static void write(ByteArrayOutputStream out, int v, int size) {
        for (int i = size - 1; i >= 0; i--) {
            out.write(v >> (8 * i));
        }
    }

    int ref(Map<String, Integer> names, String a) {
        Integer i = names.get(a);
        // A name not declared is read as a plain number, so "ldl 3" addresses local 3 directly.
        return i != null ? i : number(a);
    }

    int value(String a) {
        Integer c = consts.get(a);
        return c != null ? c : number(a);
    }

    int number(String a) {
        try {
            // Hex is parsed as a long and then narrowed, so "0xFFFFFFFF" gives -1 and "-0x10"
            // gives -16.
            return a.startsWith("0x") || a.startsWith("-0x") ? (int) Long.parseLong(a.replace("0x", ""), 16) : Integer.parseInt(a);
        } catch (NumberFormatException e) {
            throw error("not a number or known name: " + a);
        }
    }

    // A string literal becomes a string-table handle: bit 31 plus the index (ScriptVm.resolveObject).
    int string(String literal) {
        String s = literal.substring(1, literal.length() - 1);
        // Equal literals share one table entry and therefore one handle.
        int i = strings.indexOf(s);
        if (i < 0) {
            i = strings.size();
            strings.add(s);
        }
        // The third distinct string gives 0x80000002.
        return 0x80000000 | i;
    }

    static void writeString(DataOutputStream out, String s) throws IOException {
        if (s.length() < 128) {
            out.writeByte(s.length());
        } else {
            // The shift binds tighter than the OR, so the first byte is 0x80 | (length >> 8). A
            // length of 200 gives 0x80 0xC8.
            out.writeByte(0x80 | s.length() >> 8);
            out.writeByte(s.length() & 0xFF);
        }
        // writeChars emits two big-endian bytes per char, matching the ETF string format.
        out.writeChars(s);
    }

    // Splits a line into words; a "string" (escapes \n \t \" \\ \\uXXXX) is one word, kept quoted.
    List<String> tokens(String line) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            // A ';' inside quotes is handled by the string branch below, so it does not end the
            // line there.
            if (c == ';') {
                break;
            } else if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"') {
                StringBuilder b = new StringBuilder("\"");
                for (i++; ; i++) {
                    if (i >= line.length()) {
                        throw error("unterminated string");
                    }
                    c = line.charAt(i);
                    if (c == '"') {
                        break;
                    }
                    if (c == '\\') {
                        // Escapes other than n, t and u keep the escaped char itself, which is how
                        // \" and \\ work.
                        c = line.charAt(++i);
                        if (c == 'n') {
                            c = '\n';
                        } else if (c == 't') {
                            c = '\t';
                        } else if (c == 'u') {
                            c = (char) Integer.parseInt(line.substring(i + 1, i + 5), 16);
                            i += 4;
                        }
                    }
                    b.append(c);
                }
                // The quotes are kept so push can tell a literal from a name; string() strips them
                // again.
                out.add(b.append('"').toString());
                i++;
            } else {
                int start = i;
                // A word also ends at ';', so "ldl x;note" yields the word "x".
                while (i < line.length() && !Character.isWhitespace(line.charAt(i)) && line.charAt(i) != ';') {
                    i++;
                }
                out.add(line.substring(start, i));
            }
        }
        return out;
    }
}
