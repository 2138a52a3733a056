/*
 * The states a report can be in, plus two groupings: the open view covers OPEN and IN_PROGRESS,
 * the closed view covers CLOSED and FALSE, and DELETED belongs to neither.
 */
package dev.lanvedor.playerreport.model;

public enum ReportStatus {

    OPEN,
    IN_PROGRESS,
    CLOSED,
    FALSE,
    DELETED;

    public static boolean isOpenView(ReportStatus s) {
        return (s == OPEN || s == IN_PROGRESS);
    }

    public static boolean isClosedView(ReportStatus s) {
        return (s == CLOSED || s == FALSE);
    }
}
