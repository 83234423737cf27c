/*
 * Command-line front end that runs one step of a proof workflow per call: compiling a policy into
 * a proof program and ABI, generating proving and verification keys, proving over a fixed set of
 * attributes, or verifying a proof against a policy and a transaction. main parses the arguments
 * with Apache Commons CLI, then runs only the first selected step. Each step builds its own
 * objects, so the steps share nothing in memory. They are linked only through files in the
 * directory given by --workdir.
 */
import at.evtavel.zok_compiler.ZokratesCompiler;
import at.evtavel.zok_compiler.util.FunctionUtil;
import at.evtavel.zok_compiler.zokrates.ZokratesCompilationInfo;
import at.evtavel.zok_compiler.zokrates.program.ZokratesInteger;
import at.evtavel.zok_compiler.zokrates.program.ZokratesString;

import eu.garrevia.verifier.ATVConfiguration;
import eu.garrevia.verifier.client.ATVClient;
import eu.garrevia.verifier.client.LocalATVClient;
import eu.garrevia.verifier.model.report.BufferedStdOutReportObserver;
import eu.garrevia.verifier.model.report.Report;
import eu.garrevia.verifier.model.report.StdOutReportObserver;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class CLI {

    /**
     * Builds the option set and parses the arguments. Four flags take no value and pick the step;
     * workdir, policy and transaction take a value. Only workdir is required, so parsing fails
     * without it even when no step is chosen.
     */
    private static CommandLine parseCLI(String[] args) {
        Options options = new Options();

        Option setupCmd = new Option("s", "setup", false, "");
        setupCmd.setRequired(false);
        options.addOption(setupCmd);

        Option compileCmd = new Option("c", "compile", false, "");
        compileCmd.setRequired(false);
        options.addOption(compileCmd);

        Option proveCmd = new Option("p", "prove", false, "");
        proveCmd.setRequired(false);
        options.addOption(proveCmd);

        Option verifyCmd = new Option("v", "verify", false, "");
        verifyCmd.setRequired(false);
        options.addOption(verifyCmd);

        Option wd = new Option("wd", "workdir", true, "");
        wd.setRequired(true);
        options.addOption(wd);

        Option policy = new Option("po", "policy", true, "");
        policy.setRequired(false);
        options.addOption(policy);

        Option transaction = new Option("tr", "transaction", true, "");
        transaction.setRequired(false);
        options.addOption(transaction);

        CommandLineParser parser = new DefaultParser();
        CommandLine cmd = null;
        try {
            cmd = parser.parse(options, args);
        } catch (ParseException e) {
            // On a parse error this prints the message and usage, then exits with status 1, so
            // main never receives the null that cmd starts as.
            System.out.println(e.getMessage());
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("Verifier", options);
            System.exit(1);
        }

        return cmd;
    }

    public static void main(String[] args) throws Exception {
        CommandLine cmd = parseCLI(args);

        // The checks run in the fixed order compile, setup, prove, verify, and each one returns
        // after its step. Given "-c -p", only the compile step runs.
        if(cmd.hasOption("compile")) {
            compile(cmd); return;
        } 

        if(cmd.hasOption("setup")) {
            setup(cmd); return;
        }

        if (cmd.hasOption("prove")) {
            prove(cmd); return;
        }

        if (cmd.hasOption("verify")) {
            verify(cmd); return;
        }

        // This is reached when only --workdir (plus optional values) was given. It prints a hint
        // and ends normally.
        System.out.println("Nothing to do. Did to forget to specify an option? Ask for --help");

    }

    private static void compile(CommandLine cmd) throws Exception {
        Path wd = Path.of(cmd.getOptionValue("workdir"));
        // --policy is optional for the parser but needed here, because getOptionValue returns null
        // when the option is absent.
        Path policyPath = Path.of(cmd.getOptionValue("policy"));

        ZokratesCompiler compiler = new ZokratesCompiler();
        compiler.compile(policyPath, wd, true, true);
        System.out.println("Compiling done. Generated proof-program and ABI.");
    }
    
    private static void setup(CommandLine cmd) throws Exception {
        Path wd = Path.of(cmd.getOptionValue("workdir"));

        ZokratesCompiler compiler = new ZokratesCompiler();
        compiler.setup(wd);
        System.out.println("Setup done. Generated proving and verification keys.");
    }

    private static void prove(CommandLine cmd) throws Exception {
        Path wd = Path.of(cmd.getOptionValue("workdir"));
        ZokratesCompiler compiler = new ZokratesCompiler();

        //CONFIGURATION

        //read compilation info
        Path infopath = Path.of(wd.toString(), "info.json");
        System.out.println("Load info from " + infopath);
        // The predicate name used below is the first ID listed in this file. The file must exist
        // in the working directory before proving.
        ZokratesCompilationInfo info = ZokratesCompilationInfo.fromJSONFile(infopath);

        //get the ID of the predicate
        String predicateName = info.getPredicateIDs()[0];

        //init user attributes
        Map<String, Object> data = new HashMap<>();
        // The attribute values are fixed in code, not read from the command line, so every run
        // proves over the same data.
        data.put("credentialType", "student_id_card");
        data.put("size", 196);

        //compute the hash of the pub attributes and store within data
        ByteArrayOutputStream bytesStream = new ByteArrayOutputStream();
        // The hash input is the byte form of credentialType followed by that of size. Swapping the
        // two writes changes pub_hash.
        bytesStream.write(ZokratesString.getByteArray((String) data.get("credentialType")));
        bytesStream.write(ZokratesInteger.getByteArray((Integer) data.get("size")));
        // The hash is stored beside the raw attributes so that the witness computation receives
        // both in one map.
        data.put("pub_hash", FunctionUtil.getSHA256Hash(bytesStream.toByteArray()));
        
        System.out.println("Initializing of user attributes done.");

        ////////////////////
        // PROOF CREATION //
        ////////////////////

        //compute the witness for the given attributes
        compiler.computeWitness(wd, predicateName, data);
        // The witness must be computed before generateProof, which uses the same working directory
        // and predicate name.
        System.out.println("Computation of witness done.");

        //generate the proof for predicate
        compiler.generateProof(wd, predicateName);
        System.out.println("Generating of proof done.");
    }

    private static void verify(CommandLine cmd) throws Exception {
        Path wd = Path.of(cmd.getOptionValue("workdir"));
        Path policyPath = Path.of(cmd.getOptionValue("policy"));
        // --transaction, like --policy, must be given for this step even though the parser does
        // not require it.
        Path transactionPath = Path.of(cmd.getOptionValue("transaction"));

        // The configuration is initialised before the client is built.
        ATVConfiguration.init();

        Report report = new Report();
        StdOutReportObserver stdoutReporter = new StdOutReportObserver();
        // The report passes each event to both observers, one printing directly and one buffering.
        report.addObserver(stdoutReporter);
        BufferedStdOutReportObserver reportBuffer = new BufferedStdOutReportObserver();
        report.addObserver(reportBuffer);

        ATVClient atv = new LocalATVClient(report);

        //verify the generated proof
        boolean atvStatus = atv.verify(policyPath.toString(), transactionPath.toString());

        System.out.println("Verification of proof and policy done:");

        // Only the returned boolean chooses the message. A false result goes to stderr, but the
        // method still returns normally, so the process does not exit with an error status.
        if (atvStatus) {
            System.out.println("All good!");
        } else {
            System.err.println("ATV had a problem ...");
        }
    }
}
