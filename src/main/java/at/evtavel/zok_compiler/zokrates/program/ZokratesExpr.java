/*
 * Base separating expression nodes from statements; it adds no behavior.
 */
package at.evtavel.zok_compiler.zokrates.program;

public abstract class ZokratesExpr extends Zokrates {

}
