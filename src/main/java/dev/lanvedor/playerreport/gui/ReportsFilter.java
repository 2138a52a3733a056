/*
 * Report list filter states; next() cycles OPEN, CLOSED, DELETED, then back to OPEN.
 */
package dev.lanvedor.playerreport.gui;

public enum ReportsFilter {
    OPEN,
    CLOSED,
    DELETED;

    public ReportsFilter next() {
        ReportsFilter[] all = values();
        return all[(ordinal() + 1) % all.length];
    }
}
