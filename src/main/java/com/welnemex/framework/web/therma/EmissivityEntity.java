/*
 * Holds a titled emissivity value that Gson maps from the "title" and "emissivity" keys. Entries
 * are ordered by title, and ties are broken by the value read as a float.
 */
package com.welnemex.framework.web.therma;

import com.google.gson.annotations.SerializedName;

import java.util.Comparator;

public class EmissivityEntity implements Comparator, Comparable {

    @SerializedName("title")
    private final String title;

    @SerializedName("emissivity")
    private final Number emissivity;

    public EmissivityEntity(String title, Number value) {
        this.title = title;
        emissivity = value;
    }

    public String getTitle() {
        return this.title;
    }

    public Number getValue() {
        return this.emissivity;
    }

    public String toString() {
        return getTitle();
    }

    /**
     * Returns 0 whenever either argument is not an EmissivityEntity, so such pairs count as equal.
     */
    public int compare(Object object1, Object object2) {
        int compare = 0;
        EmissivityEntity emi1;
        EmissivityEntity emi2;
        if (object1 instanceof EmissivityEntity && object2 instanceof EmissivityEntity) {
            emi1 = (EmissivityEntity) object1;
            emi2 = (EmissivityEntity) object2;
            compare = emi1.getTitle().compareTo(emi2.getTitle());
            if (compare == 0) {
                Number value1 = emi1.getValue();
                Number value2 = emi2.getValue();
                // The same Number instance gives 0 without any conversion. Otherwise the two float
                // values decide the order, e.g. 0.9 versus 0.95 gives -1.
                if (value1 == value2) {
                    compare = 0;
                } else {
                    if (value1.floatValue() < value2.floatValue()) compare = -1;
                    else if (value1.floatValue() > value2.floatValue()) compare = 1;
                }
            }
        }
        return compare;
    }

    /**
     * Passes this as the first argument, so sorting by natural order matches compare.
     */
    public int compareTo(Object object) {
        return compare(this, object);
    }
}
