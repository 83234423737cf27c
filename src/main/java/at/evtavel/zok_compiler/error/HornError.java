package at.evtavel.zok_compiler.error;

/**
 * An error found in a policy, with its line and position.
 */
public class HornError {

    private final String mMsg;
    private final int mLine;
    private final int mPos;

    public HornError(String msg, int line, int pos) {
        mMsg = msg;
        mLine = line;
        mPos = pos;
    }

    @Override
    public String toString() {
        return mLine + ":" + mPos + " " + mMsg;
    }
}
