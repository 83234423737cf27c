/*
 * Wraps an access modifier and renders its keyword text; the public modifier renders as an empty
 * string.
 */
package at.evtavel.zok_compiler.zokrates.program;

import at.evtavel.zok_compiler.zokrates.ZokratesException;

public class ZokratesAmod extends Zokrates {
    protected final ZokratesAmodEnum amodEnum;

    /**
     * Package-private, so only classes in this package create modifiers.
     */
    ZokratesAmod(ZokratesAmodEnum amodEnum) {
        this.amodEnum = amodEnum;
    }

    @Override
    public String getString() throws ZokratesException {
        return this.amodEnum.amod;
    }
}
