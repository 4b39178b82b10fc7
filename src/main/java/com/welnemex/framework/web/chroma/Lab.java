package com.welnemex.framework.web.chroma;

import com.google.gson.annotations.Expose;

/**
 * Values under the JSON keys d50L, d50a and d50b; a key missing from the body leaves its Double
 * field null.
 */
public class Lab {

    @Expose
    private Double d50L;

    @Expose
    private Double d50a;
    @Expose
    private Double d50b;

    /**
     * @return The d50b
     */
    public Double getD50b() {
        return d50b;
    }

    /**
     * @param d50b The d50b
     */
    public void setD50b(Double d50b) {
        this.d50b = d50b;
    }

    /**
     * @return The d50L
     */
    public Double getD50L() {
        return d50L;
    }

    /**
     * @param d50L The d50L
     */
    public void setD50L(Double d50L) {
        this.d50L = d50L;
    }

    /**
     * @return The d50a
     */
    public Double getD50a() {
        return d50a;
    }

    /**
     * @param d50a The d50a
     */
    public void setD50a(Double d50a) {
        this.d50a = d50a;
    }

}
