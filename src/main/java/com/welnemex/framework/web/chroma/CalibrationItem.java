/*
 * Holds three colour-sensor values as Long, filled by Gson from JSON or by one of two
 * constructors, and returns them as a double array in red, green, blue order.
 */
package com.welnemex.framework.web.chroma;

import com.google.gson.annotations.Expose;

public class CalibrationItem {

    @Expose
    private Long greenSense;
    @Expose
    private Long redSense;
    @Expose
    private Long blueSense;

    public CalibrationItem() {
    }



    /**
     * Each Character is widened to its numeric code; a null argument throws on unboxing.
     */
    public CalibrationItem(Character senseRed, Character senseGreen, Character senseBlue) {

        setRedSense(senseRed);
        setBlueSense(senseBlue);
        setGreenSense(senseGreen);


    }

    /**
     * Casting through char keeps only the low 16 bits, so 65541 becomes 5 and -1 becomes 65535.
     */
    public CalibrationItem(int senseRed, int senseGreen, int senseBlue) {

        this.greenSense = (long) (char) senseGreen;

        this.redSense = (long) (char) senseRed;

        this.blueSense = (long) (char) senseBlue;

    }




    /**
     * 
     * @return
     *     The redSense
     */
    public Long getRedSense() {
        return redSense;
    }

    /**
     * 
     * @param redSense
     *     The redSense
     */
    public void setRedSense(Character redSense) {
        this.redSense = (long) redSense;
    }

    /**
     * 
     * @return
     *     The greenSense
     */
    public Long getGreenSense() {
        return greenSense;
    }

    /**
     * 
     * @param greenSense
     *     The greenSense
     */
    public void setGreenSense(Character greenSense) {
        this.greenSense = (long) greenSense;
    }

    /**
     * 
     * @return
     *     The blueSense
     */
    public Long getBlueSense() {
        return blueSense;
    }

    /**
     * 
     * @param blueSense
     *     The blueSense
     */
    public void setBlueSense(Character blueSense) {
        this.blueSense = (long) blueSense;
    }

    /**
     * Order is red, green, blue regardless of field order; a field left null, as after the no-arg
     * constructor, throws on unboxing.
     */
    public double[] toArray() {
        return new double[]{redSense, greenSense, blueSense};
    }
}
