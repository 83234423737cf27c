/*
 * Callback contract for the handler of built-in predicates, plus the value types passed to it.
 * Requests are identified by string constants, and arguments are TPLVar values: TPLPath for
 * path-like values and outputs, TPLStr for scalar strings, each flagged as input or output.
 * resolveObj maps a path to a ResolvedObj pairing a value with a type label.
 */
package at.evtavel.zok_compiler.specialKeywords;

import at.evtavel.zok_compiler.specialKeywords.APIexception.HornApiException;

import java.util.ArrayList;
import java.util.List;

public interface IAtvApiListener {

    /**
     * Request name constants, implicitly public static final as interface fields.
     */
    String onSetFormat = "set_format";
    String onEncode = "encode_translation_domain";
    String onTranslate = "translate";
    String onPrint = "print";
    String onTrustlist = "trustlist";
    String onLookup = "lookup";
    String onTrustschemeCheck = "trustscheme";
    String onVerifyHash = "verify_hash";
    String onVerifySignature = "verify_signature";
    String onExtract = "extract";

    /**
     * Every list-taking constructor copies into a new ArrayList, so later changes to the source
     * list do not alter this path.
     */
    class TPLPath extends TPLVar {
        public List<String> mPath;

        public TPLPath(TPLPath objVal) {
            mPath = new ArrayList<>(objVal.mPath);
            mIsOutVar = objVal.mIsOutVar;
        }
        /**
         * The no-argument form creates an empty path flagged as output.
         */
        public TPLPath() {
            this(true);
        }

        public TPLPath(boolean isOut) {
            mPath = new ArrayList<>();
            mIsOutVar = isOut;
        }

        /**
         * Built from a value list, always as an input path.
         */
        public TPLPath(List<String> mValue) {
            mPath = new ArrayList<>(mValue);
            mIsOutVar = false;
        }

        public void addAllToPath(TPLPath input) {
            mPath.addAll(input.mPath);
        }

        public void addAllToPath(List<String> input) {
            mPath.addAll(input);
        }

        public void addToPath(String query) {
            mPath.add(query);
        }

        public void declareOutputVar() {
            mIsOutVar = true;
        }

        /**
         * Returns a copy without the first element and leaves this path unchanged. An empty path
         * throws IndexOutOfBoundsException.
         */
        public TPLPath pop() {
            TPLPath v = new TPLPath(this);
            v.mPath.remove(0);
            return v;
        }

        public int length() {
            return mPath.size();
        }

        /**
         * getBegin and getSecond throw IndexOutOfBoundsException when the path has fewer than one
         * or two elements respectively.
         */
        public String getBegin() {
            return mPath.get(0);
        }

        public String getSecond() {
            return mPath.get(1);
        }

        public boolean isEmpty() {
            return mPath.isEmpty();
        }
    }

    /**
     * mIsOutVar separates output slots from inputs, and every subclass constructor sets it.
     */
    abstract class TPLVar {
        public boolean mIsOutVar;
    }

    class TPLStr extends TPLVar {
        public String mValue;

        public TPLStr(String mValue, boolean isOutVar) {
            this.mIsOutVar = isOutVar;
            this.mValue = mValue;
        }

        /**
         * The single-argument form builds an input string.
         */
        public TPLStr(String mValue) {
            this(mValue, false);
        }
    }

    class ResolvedObj {
        public Object mValue;
        public String mType;

        public ResolvedObj(Object val, String type) {
            mValue = val;
            mType = type;
        }
    }

    /**
     * BuiltInPredicate.execute passes the predicate name and its converted TPLVar values here, and
     * a false result makes execute return null.
     */
    boolean onBuildInPredicate(String onRequest, Object... args) throws HornApiException;

    ResolvedObj resolveObj(TPLPath obj);

}
