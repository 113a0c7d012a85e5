package com.zenrivio.csp.internal.base.instrumentation;

/** The timing statistics of one API's calls, as InstrumentationDao aggregates them. */
public class InstrumentationData {

    private String apiName;
    private String minTime;
    private String maxTime;
    private String avgTime;
    private String callCount;
    private String percent50Time;
    private String percent80Time;
    private String percent95Time;

    public String getApiName() {
        return apiName;
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public String getMinTime() {
        return minTime;
    }

    public void setMinTime(String minTime) {
        this.minTime = minTime;
    }

    public String getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(String maxTime) {
        this.maxTime = maxTime;
    }

    public String getAvgTime() {
        return avgTime;
    }

    public void setAvgTime(String avgTime) {
        this.avgTime = avgTime;
    }

    public String getCallCount() {
        return callCount;
    }

    public void setCallCount(String callCount) {
        this.callCount = callCount;
    }

    public String getPercent50Time() {
        return percent50Time;
    }

    public void setPercent50Time(String percent50Time) {
        this.percent50Time = percent50Time;
    }

    public String getPercent80Time() {
        return percent80Time;
    }

    public void setPercent80Time(String percent80Time) {
        this.percent80Time = percent80Time;
    }

    public String getPercent95Time() {
        return percent95Time;
    }

    public void setPercent95Time(String percent95Time) {
        this.percent95Time = percent95Time;
    }
}
