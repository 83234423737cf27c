/*
 * Maps ZoKrates type keywords to bit widths and, for field only, an import path and alias; fromStr
 * resolves a keyword case-insensitively or throws.
 */
package at.evtavel.zok_compiler.zokrates.program;

import at.evtavel.zok_compiler.zokrates.ZokratesException;

public enum ZokratesTypeKeyword {
    /**
     * FIELD alone carries an import path and alias; every other constant leaves both null.
     */
    FIELD("field", 128, "utils/pack/u32/unpack128", "unpack128"),
    U8("u8", 8, null, null),
    U16("u16", 16, null, null),
    U32("u32", 32, null, null),
    U64("u64", 64, null, null),
    /**
     * BOOL reports 8 bits, the same as U8.
     */
    BOOL("bool", 8, null, null);

    public final String str;
    public final int bits;
    public final String importPath;
    public final String asName;

    ZokratesTypeKeyword(String str, int bits, String importPath, String asName) {
        this.str = str;
        this.bits = bits;
        this.importPath = importPath;
        this.asName = asName;
    }

    /**
     * Scans values() in declaration order; a null s matches nothing, because equalsIgnoreCase
     * returns false for null, so it ends in the exception.
     */
    public static ZokratesTypeKeyword fromStr(String s) throws ZokratesException {
        for (ZokratesTypeKeyword kw : ZokratesTypeKeyword.values()) {
            if (kw.str.equalsIgnoreCase(s)) return kw;
        }

        throw new ZokratesException(String.format("Unknown Zokrates Type Keyword %s", s));
    }
}
