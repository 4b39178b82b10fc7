/*
 * Declares text write and read by file name, a boolean check of a batch file against a Date, and a
 * callback receiving a batch request with its parsed rows.
 */
package com.welnemex.framework.web.chroma;

import java.util.ArrayList;
import java.util.Date;

public interface ChromaLUTFileOperator {
    void write(String fileName, String value);

    String read(String fileName);

    boolean lookupTableExistsWithModifiedOn(String batchFileName, Date lastUpdate);

    void handleRequestLUT(ChromaBatchWebDetails request, ArrayList<LookupTableItem> lut);
}
