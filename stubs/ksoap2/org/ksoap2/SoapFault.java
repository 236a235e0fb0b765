/*
 * Stand-in for the ksoap2 library: a SOAP Fault answered by the service.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
    public SoapFault(String faultString) {
        super(faultString);
    }
}
