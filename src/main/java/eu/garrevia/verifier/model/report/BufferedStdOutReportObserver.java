/*
 * Collects report lines in memory in arrival order and drops their status. getLines returns the
 * live list, so later lines appear in it.
 */
package eu.garrevia.verifier.model.report;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a copy of every line.
 */
public class BufferedStdOutReportObserver implements ReportObserver {

    private final List<String> lines = new ArrayList<>();

    @Override
    public void onLine(String line, ReportStatus status) {
        lines.add(line);
    }

    public List<String> getLines() {
        return lines;
    }
}
