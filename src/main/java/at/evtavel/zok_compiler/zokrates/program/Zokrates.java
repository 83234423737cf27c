/*
 * Base of the program model: each node renders itself as source text through getString. Subclasses
 * use the shared line separator and indent depth to lay out nested blocks.
 */
package at.evtavel.zok_compiler.zokrates.program;

import at.evtavel.zok_compiler.zokrates.ZokratesException;

public abstract class Zokrates {

    protected static final String lineSeparator = System.getProperty("line.separator");
    /**
     * Nesting level that block statements use for indentation, starting at 0.
     */
    protected Integer intendDepth = 0;

    public void setIntendDepth(Integer intendDepth) {
        this.intendDepth = intendDepth;
    }

    public abstract String getString() throws ZokratesException;
}
