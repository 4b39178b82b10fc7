/*
 * Immutable row of six floats built by NodeWeb.processEncryptedLUTfile from six consecutive
 * tokens, in the order L, A, B, deltaL, deltaA, deltaB.
 */
package com.welnemex.framework.web.chroma;

public class LookupTableItem {
    private final Float L;
    private final Float A;
    private final Float B;

    private final Float deltaL;
    private final Float deltaA;
    private final Float deltaB;

    /**
     * Boxed Float, so null is accepted here and only fails where a caller unboxes it.
     */
    public LookupTableItem(Float L, Float A, Float B, Float deltaL, Float deltaA, Float deltaB) {

        this.L = L;
        this.A = A;
        this.B = B;

        this.deltaL = deltaL;
        this.deltaA = deltaA;
        this.deltaB = deltaB;
    }

    public Float getL() {
        return L;
    }

    public Float getA() {
        return A;
    }

    public Float getB() {
        return B;
    }

    public Float getDeltaL() {
        return deltaL;
    }

    public Float getDeltaA() {
        return deltaA;
    }

    public Float getDeltaB() {
        return deltaB;
    }

}
