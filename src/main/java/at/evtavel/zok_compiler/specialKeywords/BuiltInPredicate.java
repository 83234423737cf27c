/*
 * Represents a call to a predicate named in the YAML built-in configuration. detect filters
 * predications by that name. check validates the argument terms against the configured
 * description, converting them into TPLPath and TPLStr values in mConvArgs and recording the
 * single Out position. execute then sends the predicate name and converted values to the ATV API
 * listener and unifies the Out term with the resulting path. execute depends on check having run
 * first, because only check fills mConvArgs and mOutIndex.
 */
package at.evtavel.zok_compiler.specialKeywords;

import at.evtavel.zok_compiler.AST.TplPredication;
import at.evtavel.zok_compiler.AST.TplTerm;
import at.evtavel.zok_compiler.AST.TplTermComposite;
import at.evtavel.zok_compiler.AST.TplTermInteger;
import at.evtavel.zok_compiler.AST.TplTermObject;
import at.evtavel.zok_compiler.ZokratesCompiler;
import at.evtavel.zok_compiler.exceptions.TermEqualityException;
import at.evtavel.zok_compiler.specialKeywords.APIexception.HornApiException;
import at.evtavel.zok_compiler.substitution.TplSubstitution;
import at.evtavel.zok_compiler.substitution.Unification;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;

public class BuiltInPredicate {

    private static Logger logger = Logger.getLogger(BuiltInPredicate.class);

    /**
     * Direction labels compared against PredicateArg.mDirection. In check, only OUT changes
     * behaviour, and every other value is handled as an input.
     */
    private static final String IN = "In";
    private static final String OUT = "Out";
    private static final String BIDIR = "Both";

    /**
     * Index of the one argument declared Out, set by check through setOutIndex. It stays null when
     * the predicate has no Out argument.
     */
    private Integer mOutIndex;

    /**
     * Jackson target for one entry of BuiltInPredicates.yaml, so YAML keys must match these public
     * field names.
     */
    static class PredicateDesc {
        public String mName;
        public List<PredicateArg> mArgs;
    }

    /**
     * mTermType lists AST class simple names that getType tries in order, and mDirection is
     * compared with the direction constants above.
     */
    static class PredicateArg {
        public List<String> mTermType;
        public String mDirection;
    }

    /**
     * Argument terms of the predication in call order, copied as references.
     */
    private final List<TplTerm> mArguments = new ArrayList<>();
    /**
     * Filled by check with one converted value per processed argument. It lines up by index with
     * mArguments only when every argument passes, which execute relies on when it reads the Out
     * slot.
     */
    private final List<IAtvApiListener.TPLVar> mConvArgs = new ArrayList<>();

    private final String mPredName;

    /**
     * Creates an representation for an given TplPredication.
     * If this Predication is a Predicate defined by the Compiler than it returns a BuiltInPredicate
     * otherwise it returns null.
     *
     * @param query expression which represents the predicate
     * @return new BuiltInPredicate or null
     */
    public static BuiltInPredicate detect(TplPredication query) {
        // Configuration loading is lazy and cached by YamlConfigController, and a missing resource
        // is rethrown unchecked here.
        try {
            if (!YamlConfigController.getAvailablePredicates().contains(query.mId)) {
                return null;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        return new BuiltInPredicate(query);
    }

    /**
     * Conversion of the arguments is deferred to check, so a new instance has an empty mConvArgs.
     */
    BuiltInPredicate(TplPredication query) {
        mArguments.addAll(query.mTerms);
        mPredName = query.mId;
    }

    public String getmPredName() {
        return mPredName;
    }

    /**
     * Both getters return new arrays, so later changes to the lists do not show in them.
     */
    public Object[] getConvArgs() {
        return mConvArgs.toArray();
    }

    public Object[] getArguments() {
        return mArguments.toArray();
    }

    /**
     * Executes the BuiltInPredicate
     *
     * @throws TermEqualityException
     */
    public TplSubstitution execute() throws TermEqualityException {
        // Returns null when the listener reports false or throws HornApiException. With no Out
        // argument it returns a freshly constructed substitution. Otherwise it unifies the Out
        // term with an object built from the path held by the Out TPLPath after the call.
        try {
            if (!ZokratesCompiler.mAtvApi.onBuildInPredicate(mPredName, mConvArgs.toArray())) {
                return null;
            }

            // The cast holds because check always stores a TPLPath at an Out position.
            if (mOutIndex != null) {
                return Unification.unify(mArguments.get(mOutIndex), new TplTermObject(
                        ((IAtvApiListener.TPLPath) mConvArgs.get(mOutIndex)).mPath
                ));
            }
            return new TplSubstitution();
        } catch (HornApiException ae) {
            ae.printStackTrace();
            return null;
        }
    }

    /**
     * Walks the description and the actual arguments in parallel, recording the Out index and
     * appending converted values. It returns false on an arity mismatch, an unmatched type, an
     * unknown class name, an arithmetic term, a second Out argument or a missing description. It
     * is meant to run once per instance: a second call appends to mConvArgs again, and with an Out
     * argument it fails in setOutIndex.
     */
    public boolean check() {
        try {
            PredicateDesc desc = YamlConfigController.getPredicateDescription(mPredName);

            // Example: a description with three arguments against two terms sets ok false, yet the
            // loop still processes the first two pairs.
            boolean ok = desc.mArgs.size() == mArguments.size(); // must hold for all mArgs
            ListIterator<PredicateArg> argDesc = desc.mArgs.listIterator();
            ListIterator<TplTerm> argIs = mArguments.listIterator();

            while (argDesc.hasNext() && argIs.hasNext()) {
                int index = argDesc.nextIndex();
                PredicateArg expArg = argDesc.next();
                List<String> expectedTypes = expArg.mTermType;
                TplTerm arg = argIs.next();

                // Out positions are recorded before the type lookup, and their term's type match
                // is ignored, so any term gets an empty output TPLPath.
                if (expArg.mDirection.equals(BuiltInPredicate.OUT)) {
                    setOutIndex(index);
                }
                // getType still runs for Out arguments, so an unresolvable configured name fails
                // them too.
                Class<?> argClass = getType(expectedTypes, arg);

                if (expArg.mDirection.equals(BuiltInPredicate.OUT)) {
                    mConvArgs.add(new IAtvApiListener.TPLPath());
                } else {
                    // Once ok is false it stays false, and later input arguments are no longer
                    // converted, although Out arguments still are.
                    ok &= argClass != null;

                    if (ok) {
                        // Dispatch uses the simple name of the matched configured class. A
                        // configured name not handled here, such as a supertype, falls to default
                        // and makes check return false.
                        switch (argClass.getSimpleName()) {
                            case "TplTermObject": {
                                TplTermObject tplTermObject = (TplTermObject) arg;
                                // An object term without a value becomes an empty output-flagged
                                // path, and one with a value becomes an input path copying that
                                // value.
                                if (tplTermObject.mValue == null) {
                                    mConvArgs.add(new IAtvApiListener.TPLPath());
                                } else {
                                    mConvArgs.add(new IAtvApiListener.TPLPath(tplTermObject.mValue));
                                }
                                break;
                            }
                            case "TplTermComposite": {
                                TplTermComposite tplTermComposite = (TplTermComposite) arg;
                                // Only the composite's id is passed on, and its argument terms are
                                // dropped.
                                mConvArgs.add(new IAtvApiListener.TPLStr(tplTermComposite.getId()));
                                break;
                            }
                            case "TplTermVar": {
                                // Variables become empty output-flagged paths, the same as an
                                // object term without a value.
                                mConvArgs.add(new IAtvApiListener.TPLPath());
                                break;
                            }
                            case "TplTermInteger": {
                                TplTermInteger tplTermInteger = (TplTermInteger) arg;
                                // Integers are passed as decimal strings, so 42 becomes "42".
                                mConvArgs.add(new IAtvApiListener.TPLStr(tplTermInteger.mValue.toString()));
                                break;
                            }
                            case "TplTermArith": {
                                // Thrown exceptions are caught by the generic handler below, so
                                // this only turns into a false result.
                                throw new Exception("no integer should be able to pass to ATV");
                            }
                            default:
                                throw new Exception("not existing type detected?!");
                        }
                    }
                }
            }
            return ok;
        } catch (ClassNotFoundException e) {
            logger.error("Not right class in Predicate configuration specified", e);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Resolves each configured simple name in the AST package in order and returns the first class
     * that arg is an instance of, or null when none matches. An unresolvable name aborts with
     * ClassNotFoundException even if a later name would have matched.
     */
    private Class<?> getType(List<String> expectedTypes, TplTerm arg) throws ClassNotFoundException {
        for (String expType : expectedTypes) {
            Class<?> argClass = Class.forName("at.evtavel.zok_compiler.AST." + expType);
            if (argClass.isInstance(arg)) {
                return argClass;
            }
        }
        return null;
    }


    /**
     * Allows at most one Out argument. A second one raises BuiltInPredicateException, which check
     * turns into false.
     */
    private void setOutIndex(int index) throws BuiltInPredicateException {
        if (mOutIndex == null) {
            mOutIndex = index;
        } else {
            throw new BuiltInPredicateException("Index can only be set once!");
        }
    }
}
