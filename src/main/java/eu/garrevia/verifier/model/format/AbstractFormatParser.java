package eu.garrevia.verifier.model.format;

import at.evtavel.zok_compiler.specialKeywords.APIexception.HornApiException;
import at.evtavel.zok_compiler.specialKeywords.APIexception.UnexpectedArgumentException;
import at.evtavel.zok_compiler.zokrates.program.ZokratesProgram;

import eu.garrevia.verifier.model.report.Report;
import eu.garrevia.verifier.model.report.ReportStatus;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Dispatches the built-in predicates to the on... methods and hands a path that leads into a
 * nested object to the parser of that object, one per name, made from Formats.yaml. The parser of
 * the transaction is the root; the paths it binds to output arguments start there.
 */
public abstract class AbstractFormatParser implements FormatParser {

    private static final Logger logger = Logger.getLogger(AbstractFormatParser.class);

    protected final Report report;
    protected FormatParser rootListener;
    private final Map<String, FormatParser> parsers = new HashMap<>();

    public AbstractFormatParser(Object transaction, Report report) {
        this.report = report;
    }

    /**
     * Builds the parser that Formats.yaml names for formatId over the given object.
     *
     * @param root the root parser, or null to make the new parser the root
     */
    public static FormatParser createParser(String formatId, Object transaction, Report report, FormatParser root) {
        try {
            AbstractFormatParser parser = (AbstractFormatParser) Class.forName(YamlConfigFormat.getFormatPath(formatId).mPath)
                    .getConstructor(Object.class, Report.class).newInstance(transaction, report);
            parser.rootListener = root == null ? parser : root;
            parser.init();
            return parser;
        } catch (Exception e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            throw new IllegalArgumentException("Cannot read " + formatId + ": " + cause, cause);
        }
    }

    @Override
    public boolean onBuildInPredicate(String predicateName, Object... args) throws HornApiException {
        logger.info(getFormatId() + ": " + predicateName + " " + Arrays.toString(args));
        boolean ok;
        switch (predicateName) {
            case onExtract: {
                TPLPath path = (TPLPath) args[0];
                ok = path.isEmpty()
                        ? onExtract(path, (TPLStr) args[1], (TPLPath) args[2])
                        : getParser(path.getBegin()).onBuildInPredicate(onExtract, path.pop(), args[1], new TPLPath());
                break;
            }
            case onVerifySignature:
                ok = onVerifySignature((TPLPath) args[0], (TPLPath) args[1]);
                break;
            case onPrint:
                ok = onPrint((TPLVar) args[0]);
                break;
            default:
                if (ZokratesProgram.isZokPredicate(predicateName)) {
                    ok = onZkpPredicate(predicateName, (TPLPath) args[0]);
                } else if (args.length > 0 && args[0] instanceof TPLPath && !((TPLPath) args[0]).isEmpty()) {
                    Object[] rest = args.clone();
                    rest[0] = ((TPLPath) args[0]).pop();
                    ok = getParser(((TPLPath) args[0]).getBegin()).onBuildInPredicate(predicateName, rest);
                } else {
                    ok = false;
                }
        }
        if (ok) {
            bindOutput(predicateName, args);
        }
        return ok;
    }

    /**
     * The output argument of a call on path P names the object found: P plus the query for
     * extract, otherwise P itself unless the parser has named it.
     */
    private static void bindOutput(String predicateName, Object[] args) {
        if (args.length < 2 || !(args[0] instanceof TPLPath) || !(args[args.length - 1] instanceof TPLPath)) {
            return;
        }
        TPLPath output = (TPLPath) args[args.length - 1];
        if (!output.mIsOutVar) {
            return;
        }
        if (predicateName.equals(onExtract)) {
            output.mPath = new ArrayList<>(((TPLPath) args[0]).mPath);
            output.addToPath(((TPLStr) args[1]).mValue);
        } else if (output.isEmpty()) {
            output.addAllToPath((TPLPath) args[0]);
        }
    }

    /**
     * Called on this parser's own level (an empty path): names the object found.
     */
    public boolean onExtract(TPLPath path, TPLStr query, TPLPath output) throws HornApiException {
        output.addAllToPath(path);
        output.addToPath(query.mValue);
        return true;
    }

    public boolean onVerifySignature(TPLPath subject, TPLPath cert) throws HornApiException {
        if (subject.isEmpty()) {
            return false;
        }
        return getParser(subject.getBegin()).onBuildInPredicate(onVerifySignature, subject.pop(), cert);
    }

    @Override
    public boolean onZkpPredicate(String predName, TPLPath path) throws HornApiException {
        return onZokrates(predName, path);
    }

    public boolean onZokrates(String predName, TPLPath path) throws HornApiException {
        if (path.isEmpty()) {
            return false;
        }
        return getParser(path.getBegin()).onZkpPredicate(predName, path.pop());
    }

    /**
     * Reports "name: value" for the object at the path.
     */
    public boolean onPrint(TPLVar obj) throws HornApiException {
        if (!(obj instanceof TPLPath) || ((TPLPath) obj).isEmpty()) {
            throw new UnexpectedArgumentException();
        }
        TPLPath path = (TPLPath) obj;
        if (path.length() > 1) {
            return getParser(path.getBegin()).onBuildInPredicate(onPrint, path.pop());
        }
        ResolvedObj value = resolveObj(path);
        if (value == null) {
            return false;
        }
        report.addLine(path.getBegin() + ": " + value.mValue, ReportStatus.PRINT);
        return true;
    }

    @Override
    public abstract ResolvedObj resolveObj(TPLPath path);

    public abstract String getFormatId();

    public abstract void init() throws Exception;

    /**
     * The parser of the object named id on this level, made on first use and kept.
     */
    protected FormatParser getParser(String parserId) {
        FormatParser parser = parsers.get(parserId);
        if (parser == null) {
            ResolvedObj obj = resolveObj(new TPLPath(List.of(parserId)));
            if (obj == null) {
                throw new IllegalArgumentException(getFormatId() + " has no object " + parserId);
            }
            parser = createParser(obj.mType, obj.mValue, report, rootListener);
            parsers.put(parserId, parser);
        }
        return parser;
    }

    protected ResolvedObj genResolvedObj(Object value, String type) {
        return new ResolvedObj(value, type);
    }

    /**
     * The base parser keeps no resolved values, so there is none to find.
     */
    protected ResolvedObj getCachedResolvedObj(TPLPath path) {
        return null;
    }

    protected void printList(String label, List<String> list) {
        logger.info(label + ": " + String.join(".", list));
    }
}
