/*
 * Renders a function parameter as its access modifier, type and name joined by single spaces. It
 * also records its size in U32 units and a hash-inclusion flag.
 */
package at.evtavel.zok_compiler.zokrates.program;

import at.evtavel.zok_compiler.zokrates.ZokratesException;

public class ZokratesParameter extends Zokrates {
    protected final ZokratesAmod amod;
    protected final ZokratesType type;
    protected final String id;
    protected final boolean includeToHash;
    protected final int u32ArraySize;

    public ZokratesParameter(final ZokratesAmodEnum amod, final ZokratesType type, final String id, final boolean includeToHash) {
        this.amod = new ZokratesAmod(amod);
        this.type = type;
        this.id = id;
        this.includeToHash = includeToHash;
        // Number of U32-sized words the type spans. For example, a 256-bit type over a 32-bit
        // keyword gives 8. Integer division drops any remainder.
        this.u32ArraySize = type.getBitSize() / ZokratesTypeKeyword.U32.bits;
    }

    @Override
    public String getString() throws ZokratesException {
        return String.join(" ", this.amod.getString(), this.type.getString(), this.id);
    }
}
