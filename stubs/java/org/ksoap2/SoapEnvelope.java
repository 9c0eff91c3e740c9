// A replacement of ksoap2: the SOAP envelope with the bodies sent and received (always written as SOAP 1.1).
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;

    public Object bodyOut;
    public Object bodyIn;

    /**
     * Ignores version, unlike ksoap2, which stores it.
     */
    public SoapEnvelope(int version) {
    }
}
