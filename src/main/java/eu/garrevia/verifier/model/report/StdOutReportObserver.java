package eu.garrevia.verifier.model.report;

/**
 * Prints each line to stdout as it is added.
 */
public class StdOutReportObserver implements ReportObserver {

    @Override
    public void onLine(String line, ReportStatus status) {
        System.out.println(line);
    }
}
