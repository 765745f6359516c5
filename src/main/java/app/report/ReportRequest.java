/*
 * Wraps a payload, tag and app config as a request. execute checks payload and tag with
 * Checks.checkNotNull and hands all three, plus the caller's callback, to the ReportManager
 * singleton. RequestBuilder only collects the three values for the constructor.
 */
package app.report;

import config.AppConfig;
import request.AbstractRequest;
import request.ResultCallback;
import common.base.Checks;

public class ReportRequest extends AbstractRequest<Object> {
    private AppConfig appConfig;
    private EventPayload payload;
    private String tag;

    public ReportRequest(AppConfig appConfig, EventPayload payload, String tag) {
        this.appConfig = appConfig;
        this.payload = payload;
        this.tag = tag;
    }

    @Override
    public void execute(ResultCallback<Object> callback) {
        Checks.checkNotNull(payload, "请输入请求参数");
        Checks.checkNotNull(tag, "请输入请求参数");

        // The tag selects which access token and which parked queue entries this report shares
        // with other reports.
        ReportManager.getInstance()
                .report(appConfig, payload, tag, callback);
    }

    /**
     * To generate ReportRequest
     */
    public static class RequestBuilder {
        public AppConfig appConfig;
        public EventPayload payload;
        private String tag;

        public RequestBuilder setPayload(EventPayload payload) {
            this.payload = payload;
            return this;
        }

        public RequestBuilder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public RequestBuilder setAppConfig(AppConfig appConfig) {
            this.appConfig = appConfig;
            return this;
        }

        /**
         * build does no checking, so missing values show up only when execute runs.
         */
        public ReportRequest  build() {
            return new ReportRequest(appConfig, payload, tag);
        }
    }
}
