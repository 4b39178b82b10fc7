/*
 * Gson model of one entry in ChromaDeviceDetails' xyz_vals list. Gson matches the keys d50X, d50Y
 * and d50Z by name, so the Y-first field order has no effect. A missing key leaves its Double
 * null.
 */
package com.welnemex.framework.web.chroma;

import com.google.gson.annotations.Expose;

public class XYZItem {
    @Expose
    private Double d50Y;

    @Expose
    private Double d50X;
    @Expose
    private Double d50Z;


    public Double getD50Y() {
        return d50Y;
    }

    public void setD50Y(Double d50Y) {
        this.d50Y = d50Y;
    }


    /**
     * @return The d50X
     */
    public Double getD50X() {
        return d50X;
    }

    /**
     * @param d50X The d50X
     */
    public void setD50X(Double d50X) {
        this.d50X = d50X;
    }

    /**
     * @return The d50Z
     */
    public Double getD50Z() {
        return d50Z;
    }

    /**
     * @param d50Z The d50Z
     */
    public void setD50Z(Double d50Z) {
        this.d50Z = d50Z;
    }

}
