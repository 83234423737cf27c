/*
 * Builds indentation strings of four spaces per depth level, which ZokratesList prefixes to each
 * element.
 */
package at.evtavel.zok_compiler.zokrates.program;

public class ZokratesIntend {
    private static final Integer numSpaces = 4;

    public static String get(final Integer n) {
        final StringBuilder stringBuilder = new StringBuilder();

        // Depth n yields 4*n spaces, so depth 2 gives eight. Depth 0 or below gives an empty
        // string.
        for (int i = 0; i < (ZokratesIntend.numSpaces * n); i++) {
            stringBuilder.append(" ");
        }

        return stringBuilder.toString();
    }
}
