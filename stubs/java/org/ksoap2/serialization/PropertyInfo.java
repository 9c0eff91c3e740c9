// A replacement of ksoap2: a named value of a SoapObject, written as text (the type is not kept).
package org.ksoap2.serialization;

public class PropertyInfo {
    public String name;
    public Object value;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Ignored, unlike ksoap2, which stores type.
     */
    public void setType(Object type) {
    }
}
