/*
 * Kinds of report line: ordinary information, values printed by a policy, and failures.
 */
package eu.garrevia.verifier.model.report;

public enum ReportStatus {
    INFO, PRINT, FAILED
}
