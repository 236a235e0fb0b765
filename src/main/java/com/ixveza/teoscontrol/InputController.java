/*
 * Input switching and a current-input query, each returning a status string.
 */
package com.ixveza.teoscontrol;

public interface InputController {
    String AV1();
    String AV2();
    String HDMI1();
    String HDMI2();
    String HDMI3();
    String HDMI4();

    String currentInput();
}
