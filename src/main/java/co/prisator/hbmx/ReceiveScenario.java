/*
 * Scenario value passed with each userNotified call of TransmissionAnalyticsIntf.
 */
package co.prisator.hbmx;

public enum ReceiveScenario
{
    AUTOPLAY,
    NOTIFICATION,
    SYNC
}
