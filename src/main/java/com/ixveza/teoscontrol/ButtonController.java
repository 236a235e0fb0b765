/*
 * Remote-button actions; each returns a status string from the implementing controller.
 */
package com.ixveza.teoscontrol;

public interface ButtonController {
    String buttonHome();
    String buttonPress(int buttonCode);
}
