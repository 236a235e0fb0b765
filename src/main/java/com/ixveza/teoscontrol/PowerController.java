/*
 * Power switching and a power-state query, each returning a string.
 */
package com.ixveza.teoscontrol;

public interface PowerController {
    String powerOn();
    String powerOff();
    String powerState();
}
