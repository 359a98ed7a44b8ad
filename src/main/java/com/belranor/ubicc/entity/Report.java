/*
 * An error or log report held until it is sent: the app version and time are fixed at
 * construction, and only the message can be replaced.
 */
package com.belranor.ubicc.entity;

/**
 * A log or error report sent to the portal.
 */
public class Report {
    private String appVersion;
    private String message;
    /**
     * Kept as text, in whatever form the caller gives.
     */
    private String reportTime;

    public Report(String appVersion, String message, String reportTime) {
        this.appVersion = appVersion;
        this.message = message;
        this.reportTime = reportTime;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getReportTime() {
        return reportTime;
    }
}
