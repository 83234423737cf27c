package at.evtavel.zok_compiler.zokrates.program;

import at.evtavel.zok_compiler.zokrates.ZokratesException;

public class ZokratesOperatorExpr extends ZokratesExpr {
    private final ZokratesExpr leftExpr;
    private final String operator;
    private final ZokratesExpr rightExpr;

    /***
     *
     * @param leftExpr The expression which is located left of the operator
     * @param operator The operator (indices, multiplication, division, plus, minus, equals, etc.)
     * @param rightExpr The expression which is located right of the operator
     */
    public ZokratesOperatorExpr(final ZokratesExpr leftExpr, final String operator, final ZokratesExpr rightExpr) {
        this.leftExpr = leftExpr;
        this.operator = operator;
        this.rightExpr = rightExpr;
    }

    @Override
    public String getString() throws ZokratesException {
        // Operands are joined with single spaces and no parentheses, e.g. "a + b"; nested operator
        // expressions are emitted flat, so grouping follows Zokrates precedence.
        return String.join(" ", this.leftExpr.getString(), this.operator, this.rightExpr.getString());
    }
}
