package at.evtavel.zok_compiler.zokrates.program;

/**
 * Base class for a zokrates statement like declaration/assignment/definition.
 */
public abstract class ZokratesStmt extends Zokrates {
}
