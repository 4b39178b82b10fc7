/*
 * Gson model of one entry in ChromaDeviceDetails' xyz_errs list, keyed d50Xerr, d50Yerr and
 * d50Zerr. Values are boxed Doubles, so a key missing from the JSON leaves that getter returning
 * null.
 */
package com.welnemex.framework.web.chroma;

import com.google.gson.annotations.Expose;

public class XYZError {

    @Expose
    private Double d50Xerr;
    @Expose
    private Double d50Yerr;
    @Expose
    private Double d50Zerr;


    public Double getD50Xerr() {
        return d50Xerr;
    }

    public void setD50Xerr(Double d50Xerr) {
        this.d50Xerr = d50Xerr;
    }

    /**
     * @return The d50Yerr
     */
    public Double getD50Yerr() {
        return d50Yerr;
    }

    /**
     * @param d50Yerr The d50Yerr
     */
    public void setD50Yerr(Double d50Yerr) {
        this.d50Yerr = d50Yerr;
    }

    /**
     * @return The d50Zerr
     */
    public Double getD50Zerr() {
        return d50Zerr;
    }

    /**
     * @param d50Zerr The d50Zerr
     */
    public void setD50Zerr(Double d50Zerr) {
        this.d50Zerr = d50Zerr;
    }

}
