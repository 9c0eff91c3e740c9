// A replacement of ksoap2: a SOAP element with its properties in order.
package org.ksoap2.serialization;

import java.util.ArrayList;

/**
 * Lacks ksoap2's name-based addProperty and getProperty.
 */
public class SoapObject {
    String namespace;
    String name;
    ArrayList<PropertyInfo> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(PropertyInfo property) {
        properties.add(property);
        return this;
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public Object getProperty(int index) {
        return properties.get(index).value;
    }
}
