/*
 * Stand-in for the ksoap2 library (not served by any registry here): only the classes and members
 * that LicenseCheck calls, doing real SOAP 1.1 over HTTP.
 */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public final int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
