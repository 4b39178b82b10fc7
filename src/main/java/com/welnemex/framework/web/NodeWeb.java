/*
 * Fetches firmware, emissivity, device and lookup-table data over HTTP and turns it into model
 * objects. Each network method calls HttpUtil.sendGet, which reports success and fills an
 * AtomicReference with the body, then parses that body with Gson. Failures are caught and turned
 * into a fallback of false, an empty list or null. Lookup tables take two calls in order:
 * fetchLookupTable saves the downloaded text under a local file name. processEncryptedLUTfile then
 * reads that same file, applies the character shift in decrypt and hands the parsed rows to
 * VTRGBCReading.putBatch.
 */
package com.welnemex.framework.web;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.welnemex.framework.android.io.AndroidFileFunctions;
import com.welnemex.framework.node.NodeDevice;
import com.welnemex.framework.node.reading.VTRGBCReading;
import com.welnemex.framework.web.chroma.ChromaDeviceDetails;
import com.welnemex.framework.web.chroma.LookupTableItem;
import com.welnemex.framework.web.entity.FirmwareModel;
import com.welnemex.framework.web.therma.EmissivityEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class NodeWeb {

    
    public static boolean needsFirmwareUpdate(NodeDevice nd) {
        boolean result = false;
        String url = "https://sensorapi.example/api/node_models/";

        // Only these two models map to a path segment; any other model returns false without a
        // request.
        if (nd.getModel().equals("NK-02B")) {

            url = url + "N02B";

        } else if (nd.getModel().equals("NK-02A")) {

            url = url + "N02A";
        } else {
            return result;
        }

        // sendGet fills this with the body; it is read only after sendGet reports success.
        final AtomicReference<String> response = new AtomicReference<String>();

        try {
            boolean success= HttpUtil.sendGet(url, response);
            if (!success) {

                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return result;

        }

        try {
            JsonParser jsonParser = new JsonParser();
            JsonElement element = jsonParser.parse(response.get());

            FirmwareModel firmwareModel = new Gson().fromJson(element, FirmwareModel.class);
            if (firmwareModel != null) {
                // Any mismatch counts, including a device version newer than the release; a
                // missing release or version throws here and ends in false through the catch.
                result = !firmwareModel.getCurrent_firmware_release().getVersion().equals(nd.getFirmwareVersion());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;

    }

    /**
     * Never returns null: a failed request, a body that parses to null, or a parse error all give
     * an empty list.
     */
    public List<EmissivityEntity> downloadEmissivityTable() {

        List<EmissivityEntity> emissTable = new ArrayList<EmissivityEntity>();

        final String url = "https://sensorapi.example/api/therma_materials/";

        final AtomicReference<String> response = new AtomicReference<String>();

        try {
            boolean success = HttpUtil.sendGet(url, response);
            if (!success) {
                // failed
                return emissTable;

            }
        } catch (Exception e) {
            e.printStackTrace();
            return emissTable;

        }


        try {
            JsonParser jsonParser = new JsonParser();
            Gson gson = new Gson();
            java.lang.reflect.Type listType = new TypeToken<ArrayList<EmissivityEntity>>() {
            }.getType();
            JsonElement element = jsonParser.parse(response.get());
            emissTable = gson.fromJson(element, listType);
            Collections.sort(emissTable);
        } catch (Exception e) {
            e.printStackTrace();
            // A new empty list, so a list parsed before sorting threw is not returned.
            return new ArrayList<EmissivityEntity>();
        }
        return emissTable;

    }




    /**
     * True only when the server's update time is strictly before lastUpdateDate; equal times,
     * failures and a null lastUpdateDate give false. E.g. a server value of 1000 is 1,000,000 ms,
     * so a local date of 1,000,001 ms gives true and one of 1,000,000 ms gives false.
     */
    public boolean haveLatestEmmissivityTable(Date lastUpdateDate) {
       final String url = "https://sensorapi.example/api/therma_materials/last_updated_at";
        boolean result = false;


        final AtomicReference<String> response = new AtomicReference<String>();

        try {
            boolean success = HttpUtil.sendGet(url, response);
            if (!success) {
                // failed
                return result;

            }
        } catch (Exception e) {
            e.printStackTrace();
            return result;

        }

        try {
            // The body is a bare JSON number, so it parses straight into a Date through the
            // registered deserializer.
            Gson g = new GsonBuilder().registerTypeAdapter(Date.class, new DateTimeDeserializer()).registerTypeAdapter(Date.class, new DateTimeSerializer()).create();
            Date latestUpdate = g.fromJson(response.get(), Date.class);


            return latestUpdate.before(lastUpdateDate);
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }

    }


    /*
    The server sends timestamps in seconds, so they are multiplied by 1000 to get milliseconds.
  */
    private static class DateTimeDeserializer implements JsonDeserializer<Date> {

        @Override
        public Date deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // E.g. 1500 becomes 1,500,000 ms; a non-numeric element throws, which the callers
            // catch.
            return new Date(json.getAsLong() * 1000);
        }
    }

    private static class DateTimeSerializer implements JsonSerializer<Date> {

        @Override
        public JsonElement serialize(Date src, java.lang.reflect.Type typeOfSrc, JsonSerializationContext context) {
            // Integer division drops the milliseconds: 1,500,999 ms is written as 1500.
            return new JsonPrimitive(src.getTime() / 1000L);
        }
    }


    /*
    ChromaDeviceDetails is the calibration info, the XYZ stuff, the batch id.

    The LUT is something else.

     */
    public static ChromaDeviceDetails fetchChromaDeviceDetails(String deviceSerial)  {
        final String url = "https://chromaapi.example/api/chroma_devices/" + deviceSerial;

        final AtomicReference<String> response = new AtomicReference<String>();

        ChromaDeviceDetails cdd = null;
        try {
            boolean success = HttpUtil.sendGet(url,
                                               response);
            if (!success) {
                return cdd;

            }


            JsonParser jsonParser = new JsonParser();

            // Throws when the body is not a JSON object, which the catch turns into null.
            JsonObject detailsObj = jsonParser.parse(response.get()).getAsJsonObject();

            // A body with an errors key, or without added_at_timestamp, is treated as no device
            // record and yields null.
            if (detailsObj.get("errors") != null) {
                return cdd;
            }

            if (detailsObj.get("added_at_timestamp") == null) {
                return cdd;
            }

            Gson g = new GsonBuilder().registerTypeAdapter(Date.class, new DateTimeDeserializer()).registerTypeAdapter(Date.class, new DateTimeSerializer()).create();

            // Parses the same body a second time, now into the typed model.
            cdd = g.fromJson(response.get(), ChromaDeviceDetails.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;

        }
        return cdd;

    }



    /**
     * Stores the downloaded text unchanged; processEncryptedLUTfile decodes it later from the same
     * localFileName. True only when the download succeeded and the write did not throw; any
     * exception just gives false.
     */
    public  boolean fetchLookupTable(Context context, int batchNumber, String lookup_table_url, String localFileName) {

        boolean result = false;
        try {

            final AtomicReference<String> lutContents = new AtomicReference<String>();

            boolean success = HttpUtil.sendGet(lookup_table_url, lutContents);
            if (success) {
                // write file
                AndroidFileFunctions.setFileValue(localFileName, lutContents.get(), context);
                result = true;
            } else {
                // something went wrong downloading the lookup table file
                result = false;
            }


        } catch (Exception e) {
            result = false;

        }

        return result;
    }

    /**
     * Reads the stored file, decodes it with k = 10, splits it into numbers and groups every six
     * into a row; tokens after the last full group are ignored, so 13 tokens give 2 rows. A
     * non-numeric token throws NumberFormatException out of this method, as nothing here catches
     * it. Returns whether any row was read.
     */
    public  boolean processEncryptedLUTfile(Context context, String localLUTfilename, int rep_chroma_batch_number) {
        String encryptedLUT = AndroidFileFunctions.getFileValue(localLUTfilename, context);

        String decryptedLUT = decrypt(encryptedLUT, 10);
        // A run of commas, CR and LF counts as one separator, so "1,2\r\n3" gives three tokens.
        String[] unencryptedLUT = decryptedLUT.split("[,\\n\\r]+");

        ArrayList<LookupTableItem> unencryptedLUTList = new ArrayList<LookupTableItem>();

        // unencryptedLUT is l,a,b,dl,da,db
        for (int i = 0; i < unencryptedLUT.length / 6; i++) {

            float l = Float.valueOf(unencryptedLUT[i * 6 + 0]);
            float a = Float.valueOf(unencryptedLUT[i * 6 + 1]);
            float b = Float.valueOf(unencryptedLUT[i * 6 + 2]);
            float dl = Float.valueOf(unencryptedLUT[i * 6 + 3]);
            float da = Float.valueOf(unencryptedLUT[i * 6 + 4]);
            float db = Float.valueOf(unencryptedLUT[i * 6 + 5]);
            unencryptedLUTList.add(new LookupTableItem(l, a, b, dl, da, db));

        }

        // Called even when no rows were parsed.
        VTRGBCReading.putBatch(rep_chroma_batch_number, unencryptedLUTList);

        return unencryptedLUTList.size() > 0;
    }

    /**
     * k sets the shift as 7k, so the k = 10 used by processEncryptedLUTfile moves each character
     * 70 places; codes at or above '{' or below 31 are left untouched. E.g. 'z' (122) becomes '4'
     * (52).
     */
    private static String decrypt(String data, int k) {
        int base = 31;
        int period = k * 7;
        String endResult = "";
        for (char a : data.toCharArray()) {
            int bCvt = (int) a;

            // shift each character back by period, wrapping within the printable range; commas are left as is
            for (int b = 0; b < period; b++) {
                if (bCvt >= '{' || bCvt < base || bCvt == ',')
                    break;

                // Stepping down from space (32) jumps to 'z' (122). E.g. '(' (40) reaches space
                // after 8 steps, wraps, and ends at '=' (61) after the remaining 61.
                if (bCvt - 1 == 31)
                    bCvt = (int) 'z';
                else
                    bCvt = bCvt - 1;
            }
            endResult += (char) bCvt;
        }
        return endResult;
    }

}
