/*
 * Request for performance data with two flags, purgeRT and requestRT, fixed at construction; the
 * RT names suggest response-time data, but only equality and hashing here read them.
 */
package org.dordetix.jbb.infra.request;

import java.util.Objects;

public class PerformanceInfoRequest extends InfraRequest {


    private static final long serialVersionUID = 5184721110398861185L;
    private final boolean purgeRT;
    private final boolean requestRT;


    /**
     * Defaults both flags to false.
     */
    public PerformanceInfoRequest() {
        this(false, false);
    }

    public PerformanceInfoRequest(boolean purgeRT, boolean requestRT) {
        this.purgeRT = purgeRT;
        this.requestRT = requestRT;
    }

    public boolean isPurgeRT() {
        return purgeRT;
    }

    public boolean isRequestRT() {
        return requestRT;
    }

    /**
     * Two requests are equal only when both flags match, so the four flag combinations form four
     * distinct values.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PerformanceInfoRequest that = (PerformanceInfoRequest) o;

        if (purgeRT != that.purgeRT) return false;
        if (requestRT != that.requestRT) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same two flags equals compares, so equal requests hash alike.
        return Objects.hash(purgeRT, requestRT);
    }

    @Override
    public String toString() {
        return "Performance data?";
    }


}
