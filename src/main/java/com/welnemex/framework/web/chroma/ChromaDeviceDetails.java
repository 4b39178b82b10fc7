/*
 * Gson model of one device's JSON record as NodeWeb.fetchChromaDeviceDetails reads it: serial,
 * timestamps, batch number, model, calibration entries, delta, Lab and XYZ lists, and the nested
 * batch. The lists start empty, so a key missing from the JSON leaves an empty list rather than
 * null. The nested batch has no default and stays null when absent. Getters return the stored
 * lists themselves and setters keep the list they are given, so changes through either side show
 * in this object.
 */
package com.welnemex.framework.web.chroma;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ChromaDeviceDetails {

    /**
     * Gson creates instances through this constructor, so the list initializers run before any
     * field is filled.
     */
    public ChromaDeviceDetails() {

    }

    @Expose
    private String serial;

    /**
     * fetchChromaDeviceDetails returns null when this key is missing from the response.
     */
    @Expose
    private Integer added_at_timestamp;
    @Expose
    private Integer updated_at_timestamp;
    @Expose
    private Integer chroma_batch_number;
    public Integer getChroma_batch_number() {
        return chroma_batch_number;
    }

    public void setChroma_batch_number(Integer chroma_batch_number) {
        this.chroma_batch_number = chroma_batch_number;
    }

    @Expose
    private String chroma_model_number;
    /**
     * Filled from the JSON key "cal" rather than the field name.
     */
    @SerializedName("cal")
    @Expose
    private List<CalibrationItem> calibrationSet = new ArrayList<CalibrationItem>();
    @Expose
    private List<Double> delta_es = new ArrayList<Double>();
    @Expose
    private List<Lab> labs = new ArrayList<Lab>();
    @Expose
    private List<XYZError> xyz_errs = new ArrayList<XYZError>();
    @Expose
    private List<XYZItem> xyz_vals = new ArrayList<XYZItem>();

    /**
     * @return The serial
     */
    public String getSerial() {
        return serial;
    }

    /**
     * @param serial The serial
     */
    public void setSerial(String serial) {
        this.serial = serial;
    }

    /**
     * @return The added_at_timestamp
     */
    public Integer getAdded_at_timestamp() {
        return added_at_timestamp;
    }

    /**
     * @param added_at_timestamp The added_at_timestamp
     */
    public void setAdded_at_timestamp(Integer added_at_timestamp) {
        this.added_at_timestamp = added_at_timestamp;
    }

    /**
     * @return The updated_at_timestamp
     */
    public Integer getUpdated_at_timestamp() {
        return updated_at_timestamp;
    }

    /**
     * @param updated_at_timestamp The updated_at_timestamp
     */
    public void setUpdated_at_timestamp(Integer updated_at_timestamp) {
        this.updated_at_timestamp = updated_at_timestamp;
    }

    /**
     * @return The chroma_model_number
     */
    public String getChroma_model_number() {
        return chroma_model_number;
    }

    /**
     * @param chroma_model_number The chroma_model_number
     */
    public void setChroma_model_number(String chroma_model_number) {
        this.chroma_model_number = chroma_model_number;
    }

    /**
     * @return The calibrationSet
     */
    public List<CalibrationItem> getCalibrationSet() {
        return calibrationSet;
    }

    /**
     * @param calibrationSet The cal
     */
    public void setCalibrationSet(List<CalibrationItem> calibrationSet) {
        this.calibrationSet = calibrationSet;
    }

    /**
     * @return The delta_es
     */
    public List<Double> getDelta_es() {
        return delta_es;
    }

    /**
     * @param delta_es The delta_es
     */
    public void setDelta_es(List<Double> delta_es) {
        this.delta_es = delta_es;
    }

    /**
     * @return The labs
     */
    public List<Lab> getLabs() {
        return labs;
    }

    /**
     * @param labs The labs
     */
    public void setLabs(List<Lab> labs) {
        this.labs = labs;
    }

    /**
     * @return The xyz_errs
     */
    public List<XYZError> getXyz_errs() {
        return xyz_errs;
    }

    /**
     * @param xyz_errs The xyz_errs
     */
    public void setXyz_errs(List<XYZError> xyz_errs) {
        this.xyz_errs = xyz_errs;
    }

    /**
     * @return The xyz_vals
     */
    public List<XYZItem> getXyz_vals() {
        return xyz_vals;
    }

    /**
     * @param xyz_vals The xyz_vals
     */
    public void setXyz_vals(List<XYZItem> xyz_vals) {
        this.xyz_vals = xyz_vals;
    }



    /**
     * Nested batch object; its lookup_table_url is what ChromaBatch.getLocalFileName splits.
     */
    @Expose
    private ChromaBatch chroma_batch;


    /**
     * @return The chroma_batch
     */
    public ChromaBatch getChroma_batch() {
        return chroma_batch;
    }

    /**
     * @param chroma_batch The chroma_batch
     */
    public void setChroma_batch(ChromaBatch chroma_batch) {
        this.chroma_batch = chroma_batch;
    }

}
