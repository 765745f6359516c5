/*
 * Carries the four arguments of a deferred ReportManager.report call, so RequestQueueHandler can
 * replay it unchanged once the tag's access token is available.
 */
package app.report;

import config.AppConfig;
import request.ResultCallback;

public class PendingReport {
    public AppConfig appConfig;
    public EventPayload payload;
    public String tag;
    public ResultCallback<Object> callback;
    public PendingReport(AppConfig appConfig,
                  EventPayload payload, String tag,
                  ResultCallback<Object> callback) {
        this.appConfig = appConfig;
        this.payload = payload;
        this.tag = tag;
        this.callback = callback;
    }
}
