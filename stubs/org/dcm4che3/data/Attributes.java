// Stand-in for dcm4che, which no registry here serves: a small reader of uncompressed DICOM files.
package org.dcm4che3.data;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The values of a data set's elements, by tag, each as the text of its values. */
public class Attributes {
    private final Map<Integer, String[]> values = new HashMap<>();

    public void setStrings(int tag, String... value) {
        values.put(tag, value);
    }

    public String[] getStrings(int tag) {
        return values.get(tag);
    }

    /** The first value, or null where the element is absent or empty. */
    public String getString(int tag) {
        String[] value = values.get(tag);
        return value == null || value.length == 0 ? null : value[0];
    }

    public int getInt(int tag, int defaultValue) {
        String value = getString(tag);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public double getDouble(int tag, double defaultValue) {
        String value = getString(tag);
        return value == null ? defaultValue : Double.parseDouble(value);
    }

    public double[] getDoubles(int tag) {
        String[] value = values.get(tag);
        return value == null ? null : Arrays.stream(value).mapToDouble(Double::parseDouble).toArray();
    }
}
