/*
 * Drives a policy from source text to checked proofs. compile lexes, parses and type-checks the
 * text, then emits one program per zero-knowledge predicate clause. setup, computeWitness,
 * generateProof and verifyProof each run the external binary on files that earlier steps left in
 * the same directory. Every artifact path is built from that directory plus the predicate name and
 * a fixed suffix, so all steps must use the same directory and names and run in that order. An
 * info.json file records the source hash, the predicate IDs and the compileBin flag; compile uses
 * it to skip unchanged sources, and setup and generateProof use it for their default predicate
 * list.
 */
package at.evtavel.zok_compiler;

import at.evtavel.zok_compiler.AST.TplClause;
import at.evtavel.zok_compiler.AST.TplPolicy;
import at.evtavel.zok_compiler.AST.TplPredication;
import at.evtavel.zok_compiler.error.ErrorHandler;
import at.evtavel.zok_compiler.exceptions.HornFailedException;
import at.evtavel.zok_compiler.exceptions.LexerException;
import at.evtavel.zok_compiler.exceptions.SyntaxException;
import at.evtavel.zok_compiler.exceptions.TypeCheckingException;
import at.evtavel.zok_compiler.lex.LexerInterface;
import at.evtavel.zok_compiler.lex.LexicalAnalyzer;
import at.evtavel.zok_compiler.specialKeywords.IAtvApiListener;
import at.evtavel.zok_compiler.syntax.SyntaxAnalyzer;
import at.evtavel.zok_compiler.syntax.SyntaxInterface;
import at.evtavel.zok_compiler.type.TypeChecker;
import at.evtavel.zok_compiler.type.TypeCheckerInterface;
import at.evtavel.zok_compiler.util.AtvApiDummy;
import at.evtavel.zok_compiler.util.FunctionUtil;
import at.evtavel.zok_compiler.zokrates.ZokratesABI;
import at.evtavel.zok_compiler.zokrates.ZokratesCompilationInfo;
import at.evtavel.zok_compiler.zokrates.ZokratesConfig;
import at.evtavel.zok_compiler.zokrates.ZokratesException;
import at.evtavel.zok_compiler.zokrates.ZokratesProof;
import at.evtavel.zok_compiler.zokrates.program.ZokratesBool;
import at.evtavel.zok_compiler.zokrates.program.ZokratesHash;
import at.evtavel.zok_compiler.zokrates.program.ZokratesJavaType;
import at.evtavel.zok_compiler.zokrates.program.ZokratesProgram;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/** @formatter:off
 * Example use of Compiler class:
 * The compilation is executed in 5 steps, each generating independent outputs (i.e. directories/files). The steps are
 * 1. Compile
 * 	Input: .tpl policy
 * 	Output: .zok programs, .abi json
 * 2. Setup
 * 	Input: .zok programs
 * 	Output: .key proving and verification keys
 * 3. Generate Witness
 * 	Input:.zok programs, abi json
 * 	Output: witness file
 * 4. Generate Proof
 * 	Input: .zok programs, proving key, witness file
 * 	Output: proof file
 * 5. Verify Proof
 * 	Input: verification key, proof file
 * 
 * A client of the ZokratesCompiler class needs to call the functions to kick off the end-to-end workflow.
 */
public class ZokratesCompiler {
	
	private static final Logger logger = Logger.getLogger(ZokratesCompiler.class);
	static final int MAJOR_VERSION = 2022;
	static final int MINOR_VERSION = 7;
	static final int BUILD_VERSION = 19;

    /**
     * Static and shared by all instances: the no-argument constructor sets it to null and the
     * other constructor sets it to the given listener, so the dummy default lasts only until the
     * first object is built.
     */
    public static IAtvApiListener mAtvApi = new AtvApiDummy();
    
    public static String recordRPxTranscriptLocation = null;

    /**
     * Each artifact name is the predicate ID plus one of these suffixes; for example, predicate p
     * gives p.zok, p_abi.json, p_proving.key, p_witness and p_proof.json, while the compiled
     * binary is the bare name p. COMPILATION_INFO_FILE is one fixed name per directory, not per
     * predicate.
     */
    public final static String ZOK_FILE_EXTENSION = ".zok";
    public final static String ABI_FILE_EXTENSION = "_abi.json";
    public final static String INPUT_FILE_EXTENSION = "_input.json";
    public final static String PROOF_FILE_EXTENSION = "_proof.json";
    public final static String COMPILATION_INFO_FILE = "info.json";
	public final static String VERIFICATION_KEY_FILE_EXTENSION = "_verification.key";
    public final static String PROVING_KEY_FILE_EXTENSION = "_proving.key";
    public final static String WITNESS_FILE_EXTENSION = "_witness";
    
    /**
     * Supplies the binary path and the timeout used by every command run.
     */
    private static final ZokratesConfig config = ZokratesConfig.getInstance();

    public ZokratesCompiler() {
        printVersion();
    	mAtvApi = null;
    }
    
    public ZokratesCompiler(IAtvApiListener api) {
        printVersion();
    	mAtvApi = api;
    }
    
    /**
     * Logs only at debug level, so nothing appears unless debug logging is enabled.
     */
    private void printVersion() {
        debug("zkTPL Compiler v" + MAJOR_VERSION + "." + MINOR_VERSION + "." + BUILD_VERSION);
        debug("(c) Example Lab");
    }
    
    /**
     * Compile the tpl policy into zok programs, unless the previous compilation is still up to date
     * 
     * @param tplFilePath path of the tpl policy
     * @param dir directory for storing result of compilation of all programs inside policy program
     * @param force compile even if the previous compilation is still up to date
     * @param compileBin compile the zok programs to binaries instead of only writing their source
     */
    public void compile(Path tplFilePath, Path dir, boolean force, boolean compileBin) throws ZokratesException, HornFailedException, IOException, NoSuchAlgorithmException, InterruptedException {
    	// The hash covers the exact UTF-8 bytes of the file, so any edit, even whitespace, makes
    	// the stored hash differ and forces a new compilation.
    	String program_txt = Files.readString(tplFilePath);
    	byte[] md5Bytes = FunctionUtil.getMD5Hash(program_txt.getBytes(StandardCharsets.UTF_8));
        String hash = FunctionUtil.convertByteArrToHexString(md5Bytes);
        
        // force skips the check entirely; otherwise mustBeTranslated decides from the info.json
        // left by an earlier run in the same directory.
        if (force || mustBeTranslated(hash, dir, compileBin)) {
            List<String> predicateIDs = compileInternal(program_txt, dir, compileBin);
            // The info is written only after compileInternal returns, so a failing compilation
            // throws before any new info.json is stored.
            ZokratesCompilationInfo info = new ZokratesCompilationInfo(hash, predicateIDs
					, LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME)
					, compileBin);
            Path infoFilePath = dir.resolve(COMPILATION_INFO_FILE);
            info.writeJSONFile(infoFilePath);
            
        } else {
            logger.debug(String.format("No need to compile this TPL %s", tplFilePath));
        }
        
    }
    
    public void setup(Path dir, String... zkPredicateNames) throws ZokratesException, IOException, InterruptedException {
    	// No names given means all predicates listed in info.json; a missing or unreadable info
    	// file leads to a null here, which is turned into an exception.
    	if (zkPredicateNames.length == 0) {
    		ZokratesCompilationInfo info = ZokratesCompilationInfo.fromJSONFile(dir.resolve(COMPILATION_INFO_FILE));
    		if (info == null) {
    			throw new ZokratesException("Cannot read compilation info");
    		}
    		
    		zkPredicateNames = info.getPredicateIDs();
    	}
    	
    	// Predicates are handled one after another, and an exception stops the loop, leaving the
    	// remaining predicates without keys.
    	for (String zkPredicateName : zkPredicateNames) {
    		setupZokProgram(dir, zkPredicateName);
    	}
    }
    
    /**
     * Works on one predicate only; there is no fallback to the predicate list in info.json here.
     */
    public void computeWitness(Path dir, String zkPredicateName, Map<String, Object> data) throws ZokratesException, IOException, InterruptedException {
    	computeWitnessZokProgram(dir, zkPredicateName, data);
    }
    
    /**
     * Uses the same info.json fallback as setup. Each predicate needs its witness from
     * computeWitness first, because the proof step reads that file.
     */
    public void generateProof(Path dir, String... zkPredicateNames) throws ZokratesException, IOException, InterruptedException {
    	if (zkPredicateNames.length == 0) {
    		ZokratesCompilationInfo info = ZokratesCompilationInfo.fromJSONFile(dir.resolve(COMPILATION_INFO_FILE));
    		if (info == null) {
    			throw new ZokratesException("Cannot read compilation info");
    		}
    		
    		zkPredicateNames = info.getPredicateIDs();
    	}
    	
    	for (String zkPredicateName : zkPredicateNames) {
    		generateProofZokProgram(dir, zkPredicateName);
    	}
    }
    
    public boolean verifyProof(Path dir, String hashHexEncoded, String zkPredicateName) throws ZokratesException, IOException, InterruptedException {
    	// A null or empty predicate name throws instead of returning false, so callers can tell a
    	// bad call from a failed proof.
    	if (zkPredicateName != null && !zkPredicateName.isEmpty()) {
    		return verifyProofZokProgram(dir, zkPredicateName, hashHexEncoded);
    	}
    	
		throw new ZokratesException("Predicate cannot be null or empty");
    }
    
    private List<String> compileInternal(String program_txt, Path outputDir, boolean compileBin) throws ZokratesException, HornFailedException, IOException, InterruptedException {
        // Throws the stage-specific exception if lexing, parsing or type checking reports errors,
        // before any file is written.
        TplPolicy program = getAnalyzedProgram(program_txt);

        List<String> predicateIDs = new ArrayList<>();
        // Only clauses whose head is a predication with an ID accepted by isZokPredicate produce
        // output; other clauses are skipped and not listed in the returned IDs.
        for (TplClause clause : program.mPossibleClauses) {
            if (clause.mHead instanceof TplPredication) {
                String predicateID = ((TplPredication) clause.mHead).mId;
                if (ZokratesProgram.isZokPredicate(predicateID)) {
                	predicateIDs.add(predicateID);

                    ZokratesProgram zokratesProgram = program.getZokProgram(clause);
                    if (compileBin) {
                        compileZokProgram(outputDir, predicateID, zokratesProgram);
                    } else {
                    	// Without compileBin, only the source text is written, and it goes to the
                    	// bare predicate-name path rather than the .zok file; no ABI file is
                    	// produced in this branch.
                    	FunctionUtil.writeToFile(outputDir.resolve(predicateID), zokratesProgram.getString());
                    }
                }
            }
        }

        return predicateIDs;
    }
    
    // ZOK PROGRAM FUNCTIONS
    
    public void setupZokProgram(Path parentFolder, String zkPredicateName) throws IOException, ZokratesException, InterruptedException {
    	// Reads the compiled binary at the bare predicate-name path and writes both keys next to
    	// it.
    	Path zokBinary  = parentFolder.resolve(zkPredicateName);
    	Path provingKeyPath = parentFolder.resolve(zkPredicateName + PROVING_KEY_FILE_EXTENSION);
    	Path verificationKeyPath = parentFolder.resolve(zkPredicateName + VERIFICATION_KEY_FILE_EXTENSION);
    	
    	String output = executeZokratesCommand("setup"
    			, null
    			, "-i", zokBinary.toString(), "-p", provingKeyPath.toString(), "-v", verificationKeyPath.toString());
    	logger.info(output);
    } 
    
    public void computeWitnessZokProgram(Path parentFolder, String zkPredicateName, Map<String, Object> data) throws IOException, ZokratesException, InterruptedException {
    	Path zokBinaryPath  = parentFolder.resolve(zkPredicateName);
    	Path zokAbiPath = parentFolder.resolve(zkPredicateName + ABI_FILE_EXTENSION);
    	
    	Path witnessPath = parentFolder.resolve(zkPredicateName + WITNESS_FILE_EXTENSION);
    	
    	// The ABI file written during compilation describes the program's arguments; getJSONInput
    	// turns the caller's data map into the JSON argument document for them.
    	ZokratesABI abi = ZokratesABI.of(FunctionUtil.readFromFile(zokAbiPath));
    	String jsonInput = abi.getJSONInput(data);
    	
    	// The JSON goes to the process on stdin because of --stdin, and --abi makes the binary
    	// read it as ABI-shaped arguments.
    	String output = executeZokratesCommand("compute-witness"
    			, jsonInput
    			, "--stdin", "--abi", "-s", zokAbiPath.toString(), "-i", zokBinaryPath.toString(), "-o", witnessPath.toString());
    	logger.info(output);
    }
    
    public void generateProofZokProgram(Path parentFolder, String zkPredicateName) throws IOException, ZokratesException, InterruptedException {
    	// Needs the binary from compile, the proving key from setup and the witness from
    	// computeWitness, all for the same predicate name.
    	Path zokBinaryPath  = parentFolder.resolve(zkPredicateName);
    	Path provingKeyPath = parentFolder.resolve(zkPredicateName + PROVING_KEY_FILE_EXTENSION);
    	Path witnessPath = parentFolder.resolve(zkPredicateName + WITNESS_FILE_EXTENSION);
    	Path proofFilePath = parentFolder.resolve(zkPredicateName + PROOF_FILE_EXTENSION);
    	
    	String output = executeZokratesCommand("generate-proof"
    			, null
    			, "-i", zokBinaryPath.toString(), "-j", proofFilePath.toString(), "-p", provingKeyPath.toString(), "-w", witnessPath.toString());
    	logger.info(output);
    }
    
    public boolean verifyProofZokProgram(Path parentFolder, String zkPredicateName, String hashHexEncodedExpected) throws IOException, ZokratesException, InterruptedException {
    	// Cheap checks on the proof file run first, and the external verify command runs only when
    	// both the hash and the return value pass.
    	if (hashHexEncodedExpected == null || hashHexEncodedExpected.isEmpty()) {
    		throw new ZokratesException("Please pass hash to verify function");
    	}
    	
    	Path verificationKeyPath = parentFolder.resolve(zkPredicateName + VERIFICATION_KEY_FILE_EXTENSION);
    	Path proofFilePath = parentFolder.resolve(zkPredicateName + PROOF_FILE_EXTENSION);
    	Path zokAbiPath = parentFolder.resolve(zkPredicateName + ABI_FILE_EXTENSION);
    	
    	String jsonAbiSchemaStr = FunctionUtil.readFromFile(zokAbiPath);
    	String proofJSONStr = FunctionUtil.readFromFile(proofFilePath);
    	ZokratesProof proof = new ZokratesProof();
    	proof.init(proofJSONStr, jsonAbiSchemaStr);
    	
    	// The public input named pub_hash is decoded using the ABI schema; if it is absent or has
    	// another type, an exception is thrown, while a readable but different hash only returns
    	// false.
    	ZokratesJavaType hash = proof.getInputs().get("pub_hash");
		if (!(hash instanceof ZokratesHash)) {
			throw new ZokratesException("Invalid Proof File. Public hash missing");
		}
		
		String hashHexEncodedActual = FunctionUtil.convertByteArrToHexString(((ZokratesHash) hash).getValue());
		// String equals is an exact, case-sensitive comparison of the two hex texts.
		if (!hashHexEncodedExpected.equals(hashHexEncodedActual)) {
			logger.error(String.format("zkPolicy hash comparison failed. Expected: %s, Got: %s", hashHexEncodedExpected, hashHexEncodedActual));
			return false;
		}
    	
    	// The proof must have exactly one output, the program's return value; none or several
    	// means the file does not match the expected program shape.
    	if (proof.getOutputs() == null || proof.getOutputs().size() != 1) {
    		throw new ZokratesException("Invalid Proof File. Return value missing.");
    	}
    	ZokratesJavaType returnValueZok = proof.getOutputs().get(0);
    	if (!(returnValueZok instanceof ZokratesBool)) {
    		throw new ZokratesException("Invalid Proof File. Return value must be boolean");
    	}
    	
    	// A false return value means the proven program's conditions did not hold, so the result
    	// is false without running the verifier at all.
    	if (!((ZokratesBool) returnValueZok).getValue()) {
    		logger.debug("Any condition of zero knowledge proof failed");
    		return false;
    	}
    	
    	String output = executeZokratesCommand("verify"
    			, null
    			, "-j", proofFilePath.toString(), "-v", verificationKeyPath.toString());
    	
    	// Success is judged only by the substring PASSED in the command's stdout; any other output
    	// counts as a failed verification.
    	if (!output.contains("PASSED")) {
    		logger.debug("Verification of Proof failed. Invalid verification key or proof file.");
    		return false;
    	} 
    	
    	return true;
    }
    
    public void compileZokProgram(Path parentFolder, String zkPredicateName, ZokratesProgram program) throws IOException, InterruptedException, ZokratesException {
    	String fileName = zkPredicateName + ZOK_FILE_EXTENSION;
    	Path zokProgramPath = parentFolder.resolve(fileName);
    	
    	String abiFileName = zkPredicateName + ABI_FILE_EXTENSION;
    	Path zokAbiPath = parentFolder.resolve(abiFileName);
    	
    	Path zokOutputPath  = parentFolder.resolve(zkPredicateName);
    	
    	// The source file is written first because the compile command reads it from disk; the
    	// command then writes the binary at the bare name and the ABI file.
    	FunctionUtil.writeToFile(zokProgramPath, program.getString());
    	String output = executeZokratesCommand("compile"
    			, null
    			, "-i", zokProgramPath.toString(), "-o", zokOutputPath.toString(), "-s", zokAbiPath.toString());
    	logger.info(output);
    }
    
    /////////////////////// PRIVATE METHODS
    
    private String executeZokratesCommand(String command, String input, String... args) throws ZokratesException, IOException, InterruptedException {
    	// Builds the argument vector as binary path, subcommand, then the caller's arguments; for
    	// example, setup with -i x gives [binary, setup, -i, x].
    	String[] commands = new String[args.length + 2];
    	commands[0] = config.getBinaryPath();
    	commands[1] = command;
    	System.arraycopy(args, 0, commands, 2, args.length);
    	logger.info(Arrays.toString(commands));
		
    	Process process = Runtime.getRuntime().exec(commands);
    	// stdout is read on its own thread from the start, so that a full stdout pipe never blocks
    	// the command while stderr is read to its end below.
    	BufferedReader stdInput = new BufferedReader(new 
			     InputStreamReader(process.getInputStream()));
    	CompletableFuture<String> stdOutput = CompletableFuture.supplyAsync(
    			() -> stdInput.lines().collect(Collectors.joining(System.lineSeparator())));
    	
    	// Written input is followed by close so the process sees end of input; when input is null
    	// or empty, nothing is written and stdin is left as is.
    	if (input != null && !input.isEmpty()) {
    		OutputStream stdin = process.getOutputStream();
        	stdin.write(input.getBytes(StandardCharsets.UTF_8));
        	stdin.flush();
        	stdin.close();
    	}
    	
    	// Waits at most the configured number of seconds, after which stderr is read until the
    	// stream ends.
    	process.waitFor(config.getCompileTimeoutSec(), TimeUnit.SECONDS);
    	BufferedReader errorReader = new BufferedReader(
			     new InputStreamReader(process.getErrorStream()));

    	String error = errorReader.lines().collect(Collectors.joining(System.lineSeparator()));
    	// Any text at all on stderr is treated as failure and raised with that text; only empty
    	// stderr lets the stdout text be returned.
    	if (!error.isEmpty()) {
    		throw new ZokratesException("Error on calling zokrates program: " + error);
    	}
    	
    	// join blocks until the reader thread has collected all of stdout.
    	return stdOutput.join();
    }
    
    /**
     * Check if given tpl needs to be transpiled
     * @param hash hash of the tpl file
     * @param parentPath directory holding the compilation info
     * @param compileZok is .zok binary is needed?
     * @return true if there is no matching previous compilation
     */
    private static boolean mustBeTranslated(String hash, Path parentPath, boolean compileZok) throws IOException {
		ZokratesCompilationInfo info = ZokratesCompilationInfo.fromJSONFile(parentPath.resolve(COMPILATION_INFO_FILE));
		
    	// Recompiles when there is no info file, the source hash differs, or the compileBin flag
    	// differs; for example, an earlier run with compileBin false and a new request with true
    	// recompiles even when the hash matches.
    	return info == null || !info.getHash().equals(hash) || info.isCompileBin() != compileZok;
    }

    /**
     * Each stage's error count is read from the shared ErrorHandler singleton; if it is above
     * zero, the errors are printed and then thrown as that stage's exception, so later stages run
     * only on error-free input.
     */
    public static TplPolicy getAnalyzedProgram(String program_txt) throws LexerException, SyntaxException, TypeCheckingException {
        LexerInterface lexer = new LexicalAnalyzer();
        lexer.lexer(program_txt);
        if (ErrorHandler.getInstance().getLexerErrorCount() > 0) {
            ErrorHandler.getInstance().printLexerErrors(false);

        	throw new LexerException(ErrorHandler.getInstance().getLexerErrors(false));
        }

        SyntaxInterface syntax = new SyntaxAnalyzer();
        // The parser consumes the lexer's token stream, and the type checker below consumes the
        // parse tree and returns the policy.
        syntax.syntax(lexer.getTokenStream());
        if (ErrorHandler.getInstance().getSyntaxErrorCount() > 0) {
            ErrorHandler.getInstance().printSyntaxErrors(false);

            throw new SyntaxException(ErrorHandler.getInstance().getSyntaxErrors(false));
        }

        TypeCheckerInterface typeChecker = new TypeChecker();
        TplPolicy program = typeChecker.typeCheck(syntax.getParseTree());
        if (ErrorHandler.getInstance().getTypeErrorCount() > 0) {
            ErrorHandler.getInstance().printTypeErrors(false);

            throw new TypeCheckingException(ErrorHandler.getInstance().getTypeErrors(false));
        }

        return program;
    }
    
	/**
	 * obj must not be null, because toString is called on it before logging.
	 */
	void debug(Object obj)	{
        logger.debug(obj.toString());
    }
}
