/*
 * Marker interface with no members, implemented by ReportHelperInstance.
 */
package de.obdelix.report;

public interface ReportHelper {
}
