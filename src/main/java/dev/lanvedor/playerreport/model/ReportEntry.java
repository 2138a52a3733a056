/*
 * Immutable data for one player report: the people involved and their UUIDs, the reason, status,
 * claim details, locations, and whether a reward was granted. Times are kept as strings.
 */
package dev.lanvedor.playerreport.model;

public record ReportEntry(
        String id,
        String reporter,
        String reporterUuid,
        String target,
        String targetUuid,
        String reason,
        String timestamp,
        ReportStatus status,
        String deletedAt,
        String handler,
        String handlerUuid,
        String claimedAt,
        boolean rewardGranted,
        String reporterLocation,
        String targetLocation
) {}
