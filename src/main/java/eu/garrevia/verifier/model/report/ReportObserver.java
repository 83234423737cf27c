package eu.garrevia.verifier.model.report;

/**
 * Receives each line as it is added to a report.
 */
public interface ReportObserver {

    void onLine(String line, ReportStatus status);
}
