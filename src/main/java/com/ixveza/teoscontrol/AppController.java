package com.ixveza.teoscontrol;

public interface AppController {


    /**
     * Start App with (optional) parameters
     * @param params String parameters to pass
     * @return Response message of operation
     */
    String startApp(String params);

    /**
     * Stop running App
     * @return Response message of operation
     */
    String stopApp();

    String getRunningApp();
}
