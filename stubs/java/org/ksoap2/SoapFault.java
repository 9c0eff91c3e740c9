// A replacement of ksoap2: the fault a SOAP service answers with.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
    /**
     * Keeps the text only as the message; ksoap2's fault also has faultcode, faultstring and
     * detail fields.
     */
    public SoapFault(String faultstring) {
        super(faultstring);
    }
}
