// A replacement of ksoap2: the SOAP envelope, with its version and the bodies sent and received.
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;

    public int version;
    public Object bodyOut;
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
