/*
 * Builds the text of a ZoKrates program whose main function returns true only if every collected
 * check holds and the SHA-256 of all private inputs matches a public hash. Predicate methods
 * register private parameters through add, which records in accessMap the u32 accesses that feed
 * the hash, and each check ANDs one more condition into the shared ret_val declaration. extract
 * with a variable argument binds that variable to an attribute name in variables, so it must run
 * before any relOp using the variable. getString then adds padding, the public hash and the final
 * hash check, and renders everything; it expects to be called once, after all predicates.
 */
package at.evtavel.zok_compiler.zokrates.program;

import at.evtavel.zok_compiler.AST.TplTermComposite;
import at.evtavel.zok_compiler.AST.TplTermInteger;
import at.evtavel.zok_compiler.AST.TplTermVar;
import at.evtavel.zok_compiler.util.FunctionUtil;
import at.evtavel.zok_compiler.zokrates.ZokratesConfig;
import at.evtavel.zok_compiler.zokrates.ZokratesException;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class ZokratesProgram extends Zokrates {

    private final static Logger logger = Logger.getLogger(ZokratesProgram.class);
    private final static ZokratesConfig config = ZokratesConfig.getInstance();

    /**
     * Names of the helper functions used in the generated code: compareHash and compareString are
     * defined by the text this class emits, and sha256 comes from the import added in
     * getImportStatements.
     */
    public static final String SHA_FUNCTION_NAME = "sha256";
    public static final String COMPARE_HASH_FUNCTION_NAME = "compareHash";
    public static final String COMPARE_STRING_FUNCTION_NAME = "compareString";
    public static final String HASH_PADDING_NAME = "padding_hash";
    public static final String HASH_PADDING_STRING_NAME = "padding_string_hash";
    /**
     * Joins a private input name and an index to name the constants holding candidate strings.
     */
    public static final String COMP_STRING_POSTFIX = "_comp_";

    // maps variable ids to attribute names
    private final LinkedHashMap<String, String> variables = new LinkedHashMap<>();

    /**
     * Built-in predicate names matched in callBuiltInPredicate; only extract produces code, the
     * others are only logged.
     */
    private static final String onSetFormat = "set_format";
    private static final String onEncode = "encode_translation_domain";
    private static final String onTranslate = "translate";
    private static final String onPrint = "print";
    private static final String onTrustlist = "trustlist";
    private static final String onLookup = "lookup";
    private static final String onTrustschemeCheck = "trustscheme";
    private static final String onVerifyHash = "verify_hash";
    private static final String onVerifySignature = "verify_signature";
    private static final String onExtract = "extract";
    private static final String onCalculateAge = "calculateAge";


    /**
     * Names listed above other than extract write a debug line and add nothing to the program,
     * while an unknown name throws. extract reads arguments[1] as the attribute term and
     * arguments[2] as its value, so it needs at least three arguments.
     */
    public void callBuiltInPredicate(String predicateName, Object... arguments) throws ZokratesException {
        logger.debug("PredicateName: " + predicateName);
        logger.debug("Args: " + Arrays.toString(arguments));
        switch(predicateName){
            case onSetFormat:
                logger.debug("OnSetFormat: Not implemented");
                break;
            case onEncode:
                logger.debug("OnEncode: Not implemented");
                break;
            case onTranslate:
                logger.debug("OnTranslate: Not implemented");
                break;
            case onPrint:
                logger.debug("OnPrint: Not implemented");
                break;
            case onTrustlist:
                logger.debug("OnTrustList: Not implemented");
                break;
            case onLookup:
                logger.debug("OnLookup: Not implemented");
                break;
            case onTrustschemeCheck:
                logger.debug("OnTrustschemeCheck: Not implemented");
                break;
            case onVerifyHash:
                logger.debug("OnVerifyHash: Not implemented");
                break;
            case onVerifySignature:
                logger.debug("OnVerifySignature: Not implemented");
                break;
            case onExtract:
                // A constant value becomes a string equality check between the attribute input and
                // the constant's id.
                if(arguments[2] instanceof TplTermComposite){
                    TplTermComposite attributeName = (TplTermComposite) arguments[1];
                    TplTermComposite compareString = (TplTermComposite) arguments[2];
                    compareUTF8String(attributeName.getId(),compareString.getId());
                }else if(arguments[2] instanceof TplTermVar){
                    TplTermComposite attributeName = (TplTermComposite) arguments[1];
                    TplTermVar variable = (TplTermVar) arguments[2];
                    variables.put(variable.mId, attributeName.getId());
                }else{
                    logger.debug("OnExtract: case unimplemented");
                }
                logger.debug("OnExtract");
                break;
            case onCalculateAge:
                logger.debug("onCalculateAge: Not implemented");
                break;
            default:
                throw new ZokratesException("Unsupported built-in predicate");
        }
    }
    /**
     * Registers privateName as a private field[4] input, then requires it to equal at least one of
     * compareStrings by ORing compareString calls and ANDing the result into ret_val. A candidate
     * longer than ZokratesString's byte limit makes its constructor throw.
     */
    public void compareUTF8String(String privateName, String... compareStrings) throws ZokratesException {
        if(compareStrings == null || compareStrings.length == 0)
            throw new ZokratesException(String.format("String '%s' must be compared", privateName));

        ZokratesParameter privateParam = add(privateName, ZokratesString.type);

        List<ZokratesMethodCallExpr> comparisonsOr = new ArrayList<>();
        // counts the constants of earlier calls for the same input, so that no name is declared twice
        long declared = decls.elements.stream().filter(d -> d.id.startsWith(privateName + COMP_STRING_POSTFIX)).count();
        // For example, a first call with two candidates declares name_comp_0 and name_comp_1; a
        // later call for the same input with one candidate counts 2 and declares name_comp_2.
        for (int i = 0; i < compareStrings.length; i++) {
            ZokratesString zokratesString = new ZokratesString(compareStrings[i]);
            // Each candidate becomes a declared constant named after the private input plus its
            // index among all its candidates, e.g. "name_comp_0".
            ZokratesDeclStmt compareStringDecl = new ZokratesDeclStmt(ZokratesString.type, privateName + COMP_STRING_POSTFIX + (declared + i), new ZokratesConstantExpr(zokratesString));
            decls.add(compareStringDecl);
            comparisonsOr.add(new ZokratesMethodCallExpr(COMPARE_STRING_FUNCTION_NAME, new ZokratesAccessExpr(privateParam), new ZokratesAccessExpr(compareStringDecl)));
        }

        // With candidates c0 and c1 the new statement is ret_val = ret_val && (c0 || c1); a single
        // candidate is ANDed in without a bracket.
        ZokratesOperatorExpr updateRetValExpr = new ZokratesOperatorExpr(new ZokratesAccessExpr(returnVariable), "&&", getCombinedOrExpression(comparisonsOr));
        stmts.add(new ZokratesAssignStmt(returnVariable, updateRetValExpr));
    }

    /**
     * Each overload maps a variable to the attribute bound by an earlier extract, throws if none
     * was bound, and passes the operands on in the same order, so a constant on the left stays on
     * the left.
     */
    public void relOp(TplTermInteger integer, String comp, TplTermVar variable) throws ZokratesException {
        String attributeName = variables.get(variable.mId);
        if(attributeName == null) throw new ZokratesException(String.format("Undefined variable %s",variable.mId));
        relOpConstantHelper(integer.mValue,comp,attributeName);
    }

    public void relOp(TplTermVar variable, String comp, TplTermInteger integer) throws ZokratesException {
        String attributeName = variables.get(variable.mId);
        if(attributeName == null) throw new ZokratesException(String.format("Undefined variable %s",variable.mId));
        relOpConstantHelper(attributeName,comp,integer.mValue);
    }

    /**
     * The first variable is checked before the second, so the exception names variable1 when both
     * are unbound.
     */
    public void relOp(TplTermVar variable1, String comp, TplTermVar variable2) throws ZokratesException {
        String attributeName1 = variables.get(variable1.mId);
        String attributeName2 = variables.get(variable2.mId);
        if(attributeName1 == null) throw new ZokratesException(String.format("Undefined variable %s",variable1.mId));
        if(attributeName2 == null) throw new ZokratesException(String.format("Undefined variable %s",variable2.mId));

        relOpVarHelper(attributeName1,comp,attributeName2);
    }

    
    /**
     * Registers the attribute as a private input of ZokratesInteger.type and ANDs (constant comp
     * input) into ret_val. add hands that type to castParameter, which accepts only the FIELD and
     * U32 keywords.
     */
    public void relOpConstantHelper(Integer constantValue, String comp, String privateName) throws ZokratesException {
        ZokratesParameter privateParam = add(privateName, ZokratesInteger.type);

        ZokratesOperatorExpr comparisonInteger = new ZokratesOperatorExpr(new ZokratesConstantExpr(constantValue), comp, new ZokratesAccessExpr(privateParam));

        ZokratesOperatorExpr updateRetValExpr = new ZokratesOperatorExpr(new ZokratesAccessExpr(returnVariable), "&&", comparisonInteger);
        stmts.add(new ZokratesAssignStmt(returnVariable, updateRetValExpr));
    }

    /**
     * Same as above with the input on the left: ret_val && (input comp constant).
     */
    public void relOpConstantHelper(String privateName, String comp, Integer constantValue) throws ZokratesException {
        ZokratesParameter privateParam = add(privateName, ZokratesInteger.type);

        ZokratesOperatorExpr comparisonInteger = new ZokratesOperatorExpr(new ZokratesAccessExpr(privateParam), comp, new ZokratesConstantExpr(constantValue));

        ZokratesOperatorExpr updateRetValExpr = new ZokratesOperatorExpr(new ZokratesAccessExpr(returnVariable), "&&", comparisonInteger);
        stmts.add(new ZokratesAssignStmt(returnVariable, updateRetValExpr));
    }

    /**
     * If both names are equal, add registers the input only once and the comparison uses it on
     * both sides.
     */
    public void relOpVarHelper(String privateName1, String comp, String privateName2) throws ZokratesException {
        ZokratesParameter param1 = add(privateName1, ZokratesInteger.type);
        ZokratesParameter param2 = add(privateName2, ZokratesInteger.type);

        ZokratesOperatorExpr comparisonInteger = new ZokratesOperatorExpr(new ZokratesAccessExpr(param1), comp, new ZokratesAccessExpr(param2));

        ZokratesOperatorExpr updateRetValExpr = new ZokratesOperatorExpr(new ZokratesAccessExpr(returnVariable), "&&", comparisonInteger);
        stmts.add(new ZokratesAssignStmt(returnVariable, updateRetValExpr));
    }

   /**
    * One static ret_val declaration, initialized to true and shared by all instances; each check
    * becomes ret_val = ret_val && check, so main returns true only if all checks pass.
    */
   private final static ZokratesDeclStmt returnVariable = new ZokratesDeclStmt(new ZokratesType(ZokratesTypeKeyword.BOOL), "ret_val", new ZokratesConstantExpr(true));

    /**
     * params are main's parameters in registration order, decls its local declarations, stmts the
     * assignments to ret_val, and imports the import lines.
     */
    private final ZokratesList<ZokratesParameter> params = new ZokratesList<>();
    private final ZokratesList<ZokratesDeclStmt> decls = new ZokratesList<>();
    private final ZokratesList<ZokratesAssignStmt> stmts = new ZokratesList<>();
    private final ZokratesList<ZokratesImportStmt> imports = new ZokratesList<>();

    /**
     * Maps each hashed id (private parameter or padding constant) to the u32 accesses that make up
     * its bits; insertion order fixes the word order of the hash input.
     */
    private final LinkedHashMap<String, List<ZokratesAccessExpr>> accessMap = new LinkedHashMap<>();

    public static final String PUBLIC_HASH_NAME = "pub_hash";
    public static final String DATA_FOR_HASH = "data_hash";
    public static final String U32_16_HASH_INPUT = "u32_16";

    /**
     * Completes and renders the program from the state the predicate methods left. A second call
     * would add ret_val again and throw in add(ZokratesDeclStmt), because padding_hash is already
     * mapped.
     */
    @Override
    public String getString() throws ZokratesException {
        decls.setSeparator(lineSeparator);
        stmts.setSeparator(lineSeparator);

        /* return value definition */
        ZokratesList<ZokratesType> returnTypes = new ZokratesList<>();
        ZokratesType retTypeBool = new ZokratesType(ZokratesTypeKeyword.BOOL);
        returnTypes.add(retTypeBool);
        // The padding is later put in front as well, so decls begins with padding_hash and then
        // ret_val.
        decls.addFront(returnVariable);

        ZokratesRetStmt retStmt = new ZokratesRetStmt(new ZokratesAccessExpr(returnVariable));

        // Pad to 512bit block for sha256
        List<ZokratesParameter> hashParamList = this.params.elements.stream().filter(p -> p.includeToHash).collect(Collectors.toList());

        // Sums the bit sizes of the hashed private parameters; adding the padding bits gives the
        // padded length that sets the number of blocks in data_hash.
        int nDataBits = hashParamList.stream().mapToInt(p -> p.type.getBitSize()).sum();
        ZokratesHashPadding padding = new ZokratesHashPadding(nDataBits);
        nDataBits += padding.bits;

        ZokratesDeclStmt padding_decl = new ZokratesDeclStmt(padding.type, HASH_PADDING_NAME, new ZokratesConstantExpr(padding));
        decls.addFront(padding_decl);
        // Mapped after every parameter, so the padding words end the hash input.
        add(padding_decl);

        // Added directly to params and not through add, so the public hash stays out of accessMap
        // and the hash input.
        ZokratesParameter publicHash = new ZokratesParameter(ZokratesAmodEnum.PUBLIC, ZokratesHash.type, PUBLIC_HASH_NAME, false);
        params.add(publicHash);


        // Hash all inputs to data_hash
        ZokratesList<ZokratesAccessExpr> hashInputData = new ZokratesList<>(getHashInput());
        // Splits the hash input into rows of BLOCK_SIZE / word-bits accesses; with 512-bit blocks
        // of 32-bit words a row holds 16 words. Each row becomes a u32_16_i constant array, and
        // data_hash stacks the rows as word[blocks][row length].
        List<List<ZokratesAccessExpr>> u32_16ArrayValues = hashInputData.splitListToChunks(ZokratesHash.BLOCK_SIZE / ZokratesHash.type.zokTypeKeyword.bits);
        List<ZokratesExpr> u32_16Access = new ArrayList<>();
        for (int i = 0; i < u32_16ArrayValues.size() ; i++) {
            ZokratesConstantArrayExpr constArray = new ZokratesConstantArrayExpr(u32_16ArrayValues.get(i));
            ZokratesDeclStmt u32_16_decl = new ZokratesDeclStmt(new ZokratesType(ZokratesHash.type.zokTypeKeyword, ZokratesHash.BLOCK_SIZE / ZokratesHash.type.zokTypeKeyword.bits), U32_16_HASH_INPUT + "_" + i, constArray);
            u32_16Access.add(new ZokratesAccessExpr(u32_16_decl));
            decls.add(u32_16_decl);
        }
        ZokratesDeclStmt hashInput = new ZokratesDeclStmt(new ZokratesType(ZokratesHash.type.zokTypeKeyword, nDataBits / ZokratesHash.BLOCK_SIZE, ZokratesHash.BLOCK_SIZE / ZokratesHash.type.zokTypeKeyword.bits), DATA_FOR_HASH, new ZokratesConstantArrayExpr(u32_16Access));
        decls.add(hashInput);

        // Add default sha256 and compareHash calls
        ZokratesMethodCallExpr sha256Call = new ZokratesMethodCallExpr(SHA_FUNCTION_NAME, new ZokratesAccessExpr(hashInput));
        // The hash check is appended after all predicate checks, giving ret_val = ret_val &&
        // compareHash(pub_hash, sha256(data_hash)).
        ZokratesMethodCallExpr compareHashCall = new ZokratesMethodCallExpr(COMPARE_HASH_FUNCTION_NAME, new ZokratesAccessExpr(publicHash), sha256Call);

        ZokratesOperatorExpr updateRetValExpr = new ZokratesOperatorExpr(new ZokratesAccessExpr(returnVariable), "&&", compareHashCall);

        stmts.add(new ZokratesAssignStmt(returnVariable, updateRetValExpr));


        ZokratesMethod mainMethod = new ZokratesMethod("main", params, returnTypes, decls, stmts, retStmt);
        // Output order is imports, the compareHash and compareString definitions, then main,
        // separated by blank lines. Imports are rendered last, after castParameter may have added
        // the FIELD import.
        return getImportStatements() + lineSeparator + lineSeparator + getCompareHashMethodString() + lineSeparator + lineSeparator + getCompareStringMethodString() + lineSeparator + lineSeparator + mainMethod.getString();
    }

    /**
     * Builds the u32 views of a parameter that feed the hash; only scalars and one-dimensional
     * arrays pass the first check. A FIELD array of n elements imports the FIELD conversion
     * function and declares id_0 to id_(n-1), each a u32 array of FIELD bits / U32 bits words set
     * by calling that function on one element, then falls through to return them. U32 returns an
     * empty list, so the parameter is hashed directly; any other keyword throws.
     */
    private List<ZokratesDeclStmt> castParameter(ZokratesParameter param) throws ZokratesException {
        if(param.type.arraySizes != null && param.type.arraySizes.length != 0 && param.type.arraySizes.length != 1){
            throw new ZokratesException(String.format("Multidimensional array not supported for parameter '%s'", param.id));
        }
        List<ZokratesDeclStmt> retDecls = new ArrayList<>();
        switch(param.type.zokTypeKeyword){
            case FIELD:
                addToImport(ZokratesTypeKeyword.FIELD.toString(), ZokratesTypeKeyword.FIELD.importPath, ZokratesTypeKeyword.FIELD.asName);

                for (int castNb = 0; castNb < (int)param.type.arraySizes[0] ; castNb++){
                    int castArraySize = ZokratesTypeKeyword.FIELD.bits/ZokratesTypeKeyword.U32.bits;
                    ZokratesDeclStmt cast = new ZokratesDeclStmt(new ZokratesType(ZokratesTypeKeyword.U32, castArraySize),param.id + "_" + castNb, new ZokratesMethodCallExpr(ZokratesTypeKeyword.FIELD.asName, new ZokratesAccessExpr(param, castNb)));
                    retDecls.add(cast);
                }
            case U32:
                return retDecls;
        }
        throw new ZokratesException(String.format("Unsupported cast for parameter type %s", param.type.zokTypeKeyword));
    }

    /**
     * Only u32 values go into the hash input, so every other keyword throws; a u32 array yields
     * one access per element.
     */
    private List<ZokratesAccessExpr> getAccessExpressions(String id, ZokratesType type) throws ZokratesException {
        if(type.zokTypeKeyword != ZokratesTypeKeyword.U32) throw new ZokratesException(String.format("ZokratesType must be '%s', got '%s'", ZokratesTypeKeyword.U32, type.zokTypeKeyword));
        return type.getAccesses(id);
    }

    /**
     * Wraps the SHA-256 digest of the string's UTF-8 bytes in a ZokratesHash; a missing SHA-256
     * algorithm is rethrown as ZokratesException.
     */
    private ZokratesHash getHash(String str) throws ZokratesException {
        try {
            return new ZokratesHash(FunctionUtil.getSHA256Hash(str.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new ZokratesException(e);
        }
    }

    /**
     * The first time paramID is seen, appends the parameter to params, its cast declarations to
     * decls, and maps the id to the accesses of either the parameter itself or all cast arrays in
     * order. Later calls with the same id register nothing and just return a new parameter object.
     */
    private ZokratesParameter add(String paramID, ZokratesType type) throws ZokratesException {
        ZokratesParameter parameter = new ZokratesParameter(ZokratesAmodEnum.PRIVATE, type, paramID, true);
        if(!accessMap.containsKey(paramID)) {
            // Add parameter
            params.add(parameter);

            // Add parameter to hashing and create translated cast declarations
            List<ZokratesDeclStmt> casts = castParameter(parameter);
            decls.add(casts);

            if(casts == null || casts.isEmpty()) {
                // no cast --> the parameter can be used directly
                accessMap.put(parameter.id, getAccessExpressions(parameter.id, parameter.type));
            }else{
                accessMap.put(parameter.id, new ArrayList<>());
                for (ZokratesDeclStmt cast : casts) {
                    accessMap.get(parameter.id).addAll(getAccessExpressions(cast.id, cast.type));
                }
            }
        }
        return parameter;
    }

    /**
     * Maps a declaration such as the padding constant; unlike the parameter overload it rejects an
     * id that is already mapped.
     */
    private void add(ZokratesDeclStmt declStmt) throws ZokratesException {
        if(accessMap.containsKey(declStmt.id)) throw new ZokratesException(String.format("Decl Statement '%s' added twice. Parameter can only be added once to access map", declStmt.id));
        accessMap.put(declStmt.id, getAccessExpressions(declStmt.id, declStmt.type));
    }

    /**
     * Parameters come out in first-use order, followed by the padding.
     */
    private List<ZokratesAccessExpr> getHashInput(){
        List<ZokratesAccessExpr> ret = new ArrayList<>();
        accessMap.forEach((k, v) -> {
            logger.trace(String.format("Add '%s' to hash input", k));
            ret.addAll(v);
        });
        return ret;
    }

    /**
     * Ensures the sha256 import is present, then renders the imports one per line.
     */
    private String getImportStatements() throws ZokratesException {
        addToImport(SHA_FUNCTION_NAME, "hashes/sha256/sha256", "sha256");

        imports.setSeparator(lineSeparator);
        return imports.getString();
    }

    /**
     * Skips a tag that is already imported, so repeated FIELD casts add a single import line.
     */
    private void addToImport(String tag, String importPath, String asName){
        if(imports.elements.stream().noneMatch(importElem -> tag.equals(importElem.tag))) {
            imports.add(new ZokratesImportStmt(tag, importPath, asName));
        }
    }

    /**
     * Emits a helper that is true only when all eight u32 words of both hashes match.
     */
    private static String getCompareHashMethodString() {
        return "def " + COMPARE_HASH_FUNCTION_NAME + "(u32[8] hash1, u32[8] hash2) -> bool:" + lineSeparator +
                "    " + "return " + "hash1[0] == hash2[0]" + " && " + "hash1[1] == hash2[1]" + " && " + "hash1[2] == hash2[2]" + " && " + "hash1[3] == hash2[3]" + " && " + "hash1[4] == hash2[4]" + " && " + "hash1[5] == hash2[5]" + " && " + "hash1[6] == hash2[6]" + " && " + "hash1[7] == hash2[7]";
    }

    /**
     * Emits a helper comparing two field[4] values element by element, the shape of
     * ZokratesString.type.
     */
    private static String getCompareStringMethodString() {
        return "def " + COMPARE_STRING_FUNCTION_NAME + "(field[4] str1, field[4] str2) -> bool:" + lineSeparator +
                "    " + "return " + "str1[0] == str2[0]" + " && " + "str1[1] == str2[1]" + " && " + "str1[2] == str2[2]" + " && " + "str1[3] == str2[3]";
    }

    /**
     * Left-folds the remaining calls: with calls a, b, c, d the result is ((a || b) || c) || d.
     */
    private static ZokratesOperatorExpr getCombinedOrRecursive(ZokratesOperatorExpr operatorExpr, List<ZokratesMethodCallExpr> methodCallExprs, int nextIndex){
        if(nextIndex >= methodCallExprs.size()) return operatorExpr;
        return getCombinedOrRecursive(new ZokratesOperatorExpr(operatorExpr, "||", methodCallExprs.get(nextIndex)), methodCallExprs, nextIndex+1);
    }
    /**
     * Two or more calls are folded and wrapped in one bracket so the OR groups before the
     * surrounding &&; an empty or null list throws.
     */
    private static ZokratesExpr getCombinedOrExpression(List<ZokratesMethodCallExpr> methodCallExprs) throws ZokratesException {
        if(methodCallExprs == null || methodCallExprs.isEmpty()) throw new ZokratesException("There must be at least one method call in the list methodCallExprs");
        if(methodCallExprs.size() == 1) return methodCallExprs.get(0);

        return new ZokratesBracketExpr(getCombinedOrRecursive(new ZokratesOperatorExpr(methodCallExprs.get(0), "||", methodCallExprs.get(1)), methodCallExprs, 2));
    }

    public static boolean isZokPredicate(String predicate) {
        return predicate.startsWith("zk_");
    }
}
