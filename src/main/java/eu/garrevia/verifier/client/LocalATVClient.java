/*
 * Runs a verification in this process. The policy file's text is compiled into an analyzed
 * program, and the transaction file is wrapped by the parser that the format configuration names.
 * An interpreter over both decides acceptance. Any exception becomes false, with the error logged
 * and a FAILED line added to the shared report.
 */
package eu.garrevia.verifier.client;

import at.evtavel.zok_compiler.AST.TplTermObject;
import at.evtavel.zok_compiler.ZokratesCompiler;
import at.evtavel.zok_compiler.solver.TplInterpreter;

import eu.garrevia.verifier.model.format.AbstractFormatParser;
import eu.garrevia.verifier.model.report.Report;
import eu.garrevia.verifier.model.report.ReportStatus;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Verifies in this process: parses the policy, reads the transaction with its format parser and
 * proves accept(Form) with Form bound to the transaction.
 */
public class LocalATVClient implements ATVClient {

    private static final Logger logger = Logger.getLogger(LocalATVClient.class);
    /**
     * The id looked up in Formats.yaml to choose the parser class for the transaction.
     */
    private static final String TRANSACTION_FORMAT = "registrationFormat";

    /**
     * The report is shared with every parser created for the transaction, so their lines land in
     * one report.
     */
    private final Report report;

    public LocalATVClient(Report report) {
        this.report = report;
    }

    @Override
    public boolean verify(String policyPath, String transactionPath) {
        try {
            // A null root makes the transaction parser the root that nested parsers resolve their
            // paths against.
            TplInterpreter interpreter = new TplInterpreter(
                    ZokratesCompiler.getAnalyzedProgram(Files.readString(Path.of(policyPath))),
                    AbstractFormatParser.createParser(TRANSACTION_FORMAT, new File(transactionPath), report, null));
            return interpreter.accept(new TplTermObject(new ArrayList<>()));
        } catch (Exception e) {
            logger.error("Verification failed", e);
            report.addLine("Verification failed: " + e, ReportStatus.FAILED);
            return false;
        }
    }
}
