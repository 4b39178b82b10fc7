/*
 * Gson model of the batch entry nested in ChromaDeviceDetails, with fields named as the JSON keys,
 * plus getLocalFileName to derive a file name from the lookup-table URL.
 */
package com.welnemex.framework.web.chroma;

import com.google.gson.annotations.Expose;

public class ChromaBatch {
    @Expose
    private String chroma_model_number;
    @Expose
    private Byte number;
    @Expose
    private String lookup_table_url;
    @Expose
    private Integer updated_at_timestamp;
    @Expose
    private String rep_chroma_device_serial;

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
     * @return The number
     */
    public Byte getNumber() {
        return number;
    }

    /**
     * @param number The number
     */
    public void setNumber(Byte number) {
        this.number = number;
    }

    /**
     * @return The lookup_table_url
     */
    public String getLookup_table_url() {
        return lookup_table_url;
    }



    /**
     * Takes the text after the last '/', e.g. "a/b/lut7.txt" gives "lut7.txt". split drops a
     * trailing empty part, so "a/b/" gives "b"; a null URL throws.
     */
    public String getLocalFileName() {
        String[] splitURL = getLookup_table_url().split("/");
        return splitURL[splitURL.length - 1];
    }

    /**
     * @param lookup_table_url The lookup_table_url
     */
    public void setLookup_table_url(String lookup_table_url) {
        this.lookup_table_url = lookup_table_url;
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
     * @return The rep_chroma_device_serial
     */
    public String getRep_chroma_device_serial() {
        return rep_chroma_device_serial;
    }

    /**
     * @param rep_chroma_device_serial The rep_chroma_device_serial
     */
    public void setRep_chroma_device_serial(String rep_chroma_device_serial) {
        this.rep_chroma_device_serial = rep_chroma_device_serial;
    }
}
