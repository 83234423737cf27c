package eu.garrevia.verifier.model.report;

import java.util.ArrayList;
import java.util.List;

/**
 * The lines a verification reports, handed to every observer as they come.
 */
public class Report {

    private final List<ReportObserver> observers = new ArrayList<>();

    public void addObserver(ReportObserver observer) {
        observers.add(observer);
    }

    public void addLine(String line) {
        addLine(line, ReportStatus.INFO);
    }

    public void addLine(String line, ReportStatus status) {
        for (ReportObserver observer : observers) {
            observer.onLine(line, status);
        }
    }
}
