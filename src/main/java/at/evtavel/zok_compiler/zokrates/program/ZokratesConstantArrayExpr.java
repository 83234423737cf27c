/*
 * Renders an array literal by joining the rendered elements with commas inside brackets; for
 * example, elements "1" and "2" give "[1, 2]".
 */
package at.evtavel.zok_compiler.zokrates.program;

import at.evtavel.zok_compiler.zokrates.ZokratesException;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class ZokratesConstantArrayExpr extends ZokratesExpr {

    private static final Logger logger =
            Logger.getLogger(ZokratesConstantArrayExpr.class);

    protected final List<? extends ZokratesExpr> constant;

    public ZokratesConstantArrayExpr(List<? extends ZokratesExpr> constant) {
        this.constant = constant;
    }

    @Override
    public String getString() throws ZokratesException {
        // Checked exceptions cannot leave the stream lambda. So an element that fails to render is
        // logged and replaced by an empty string instead of making getString throw.
        return "[" + this.constant.stream().map(c -> {
            try {
                return c.getString();
            } catch (ZokratesException e) {
                logger.error("Cannot get expression for array. " + e);
                return "";
            }
        }).collect(Collectors.joining(", ")) + "]";
    }
}
