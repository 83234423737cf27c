/*
 * Access modifiers and their keywords; public is written as nothing.
 */
package at.evtavel.zok_compiler.zokrates.program;

public enum ZokratesAmodEnum {
    PRIVATE("private"),
    PUBLIC("");

    final String amod;

    ZokratesAmodEnum(String amod) {
        this.amod = amod;
    }
}
