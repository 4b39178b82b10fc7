/*
 * Describes one batch and where its lookup table comes from. That is either a URL, as read from
 * JSON through the SerializedName keys, or a local File given to the last constructor. getFileName
 * hides the difference by using the File's name when one is set and the URL's last segment
 * otherwise.
 */
package com.welnemex.framework.web.chroma;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.Date;

public class ChromaBatchWebDetails {

    @SerializedName("number")
    private int id;

    @SerializedName("lookup_table_url")
    private String url;
    @SerializedName("updated_at_timestamp")
    private Date updateTimeStamp;

    @SerializedName("rep_chroma_device_serial")
    private String repDeviceSerial;


    @SerializedName("chroma_model_number")
    private float chromaModelNumber;

    /**
     * Final and set only by the File constructor; the other constructors leave it null, which
     * makes getFileName fall back to the URL.
     */
    private final File localFile;

    /**
     * -1 marks a batch number that has not been set.
     */
    public ChromaBatchWebDetails() {
        id = -1;
        localFile = null;

    }

    public ChromaBatchWebDetails(int id, String url, Date updateTimeStamp, String repSerial, float chromaModelNumber) {

        this.id = id;
        this.url = url;
        this.updateTimeStamp = updateTimeStamp;
        this.repDeviceSerial = repSerial;
        this.chromaModelNumber = chromaModelNumber;
        localFile = null;

    }

    /**
     * url stays null here, so getUrl and toString report null.
     */
    public ChromaBatchWebDetails(int id, Date updateTimeStamp, String repSerial, float chromaModelNumber, File localFile ) {

        this.id = id;
        this.url = null;
        this.updateTimeStamp = updateTimeStamp;
        this.repDeviceSerial = repSerial;
        this.chromaModelNumber = chromaModelNumber;
        this.localFile = localFile;
    }


    public String getRepChromaDeviceSerial() {
        return repDeviceSerial;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public Date getUpdateTimeStamp() {
        return updateTimeStamp;
    }

    public String getRepDeviceSerial() {
        return repDeviceSerial;
    }

    public void setRepDeviceSerial(String repDeviceSerial) {
        this.repDeviceSerial = repDeviceSerial;
    }

    public float getChromaModelNumber() {
        return chromaModelNumber;
    }

    public void setChromaModelNumber(float chromaModelNumber) {
        this.chromaModelNumber = chromaModelNumber;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * E.g. URL "a/b/lut3.txt" with no File gives "lut3.txt"; with neither a URL nor a File, the
     * split throws on null.
     */
    public String getFileName() {
        String localFileName ;
        if (localFile == null) {
            String[] splitURL = getUrl().split("/");
            localFileName = splitURL[splitURL.length - 1];
        } else {
            localFileName = localFile.getName();
        }
        return localFileName;
    }

    public void setUpdateTimeStamp(Date updateTimeStamp) {
        this.updateTimeStamp = updateTimeStamp;
    }

    /**
     * Labels are joined without separators: id 3, model 1.0 and no date or URL give
     * "batch3model_number1.0update nullurl null".
     */
    public String toString() {
        return "batch" + getId() + "model_number" + getChromaModelNumber() + "update " + getUpdateTimeStamp() + "url " + getUrl();
    }
}
