/*
 * Holds one private string field, varName, and declares no methods.
 */
package at.evtavel.zok_compiler.solver;

public class TplZokVariable {

    private String varName;

}
