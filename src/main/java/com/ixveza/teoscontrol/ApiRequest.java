/*
 * Turns a request path into a device action and a UTF-8 JSON reply carrying a result flag and a
 * message. Process first checks the license, then splits the input into a method and its params,
 * dispatches on the method to the power, volume, app, button and input controllers got from
 * Controllers, and finally turns any status text into a failure reply. Each case either writes
 * response directly or leaves text in responseValue, where an empty string means success.
 */
package com.ixveza.teoscontrol;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.galletor.webviewtest.GlobalVars;
import com.galletor.webviewtest.LicenseCheck;

import java.nio.charset.StandardCharsets;

public class ApiRequest {
    /**
     * Parsing example: "volume/set?params=25" gives method "volume/set" and params "25";
     * "app/start/abc" has three slash parts, so params becomes "abc" and method "app/start". A
     * third path segment overwrites params taken from the query, and segments after the third are
     * dropped.
     */
    public static byte[] Process(String input, Context context) {
        if (!LicenseCheck.licenseIsValid())
            return "{\"result\": false, \"message\": \"No valid TEOS Connect license\"}".getBytes(StandardCharsets.UTF_8);

        String method = input;
        String params = "";
        // Stays empty on success; any text left here at the end replaces response with a failure
        // reply carrying that text.
        String responseValue = "";
        // Default success reply, returned unchanged by cases that set neither response nor
        // responseValue, such as power/on and power/off.
        String response = "{\"result\": true, \"message\": \"\"}";
        try {
            if (input.contains("?")) {
                params = input.split("\\?")[1].replace("params=", "");
                method = input.split("\\?")[0];
            }
            if (method.split("/").length > 2) {
                params = method.split("\\/")[2];
                method = method.split("\\/")[0] + "/" + method.split("\\/")[1];
            }
            // Read before the switch for every request, but only the reboot case uses it.
            DeviceModels.ModelName model = DeviceModels.CurrentModel();
            switch (method) {
                case "system/info":
                    String modelName = Build.MODEL;
                    String serial = Build.SERIAL;
                    String powerState = Controllers.getPowerController(context).powerState();
                    String appVersion = "";
                    // A failed version lookup is ignored and the reply carries an empty
                    // AppVersion.
                    try {
                        appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    } catch (Exception ex) { }
                    response = "{\"result\": true, \"model\": \"" + modelName + "\", \"serial\": \"" + serial + "\", \"powerstate\": \"" + powerState + "\", \"AppVersion\": \"" + appVersion + "\"}";
                    break;

                case "devicename":
                    response = "{\"result\": true, \"message\": \"" + GlobalVars.Receiver.LogicalName + "\"}";
                    break;

                case "devicelocation":
                    response = "{\"result\": true, \"message\": \"" + GlobalVars.Receiver.Location + "\"}";
                    break;

                case "devicevolume":
                    String deviceVolume = Controllers.getVolumeController(context).getVolume();
                    // The controller reports errors as text, so the substring "An error occurred"
                    // is what decides a false result here.
                    if (deviceVolume.contains("An error occurred")) {
                        response = "{\"result\": false, \"message\": \"" + deviceVolume + "\"}";
                        break;
                    }
                    response = "{\"result\": true, \"message\": \"" + deviceVolume + "\"}";
                    break;

                case "app/start":
                    // The running app is stopped first and the start is posted to the main looper
                    // 2000 ms later, so the reply reflects only stopApp; the later startApp result
                    // is never reported.
                    responseValue = Controllers.getAppController(context).stopApp();
                    // params is reassigned above, so a final copy is needed for the anonymous
                    // Runnable to capture it.
                    final String paramsToSend = params;
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Controllers.getAppController(context).startApp(paramsToSend);
                        }
                    }, 2000);
                    break;

                case "app/stop":
                    responseValue = Controllers.getAppController(context).stopApp();
                    break;

                case "volume/up":
                    responseValue = Controllers.getVolumeController(context).volumeUp();
                    break;

                case "volume/down":
                    responseValue = Controllers.getVolumeController(context).volumeDown();
                    break;

                case "volume/set":
                    // A non-numeric or empty params makes parseInt throw NumberFormatException,
                    // which the catch below reports as a failure carrying the exception message.
                    int volume = Integer.parseInt(params);
                    responseValue = Controllers.getVolumeController(context).setVolume(volume);
                    break;

                case "volume/togglemute":
                    // Always reports success; the toggle result is passed through only as the
                    // message.
                    response = "{\"result\": true, \"message\": \"" + Controllers.getVolumeController(context).toggleMute() + "\"}";
                    break;

                case "power/on":
                    // The return value, if any, is not used, so the reply is the default success.
                    Controllers.getPowerController(context).powerOn();
                    break;

                case "power/off":
                    Controllers.getPowerController(context).powerOff();
                    break;

                case "power/state":
                    powerState = Controllers.getPowerController(context).powerState();
                    if (powerState.contains("An error occurred")) {
                        response = "{\"result\": false, \"message\": \"" + powerState + "\"}";
                        break;
                    }
                    response = "{\"result\": true, \"message\": \"" + powerState + "\"}";
                    break;

                case "reboot":
                    // Only these two models act on reboot; on any other model nothing happens and
                    // the default success reply is returned.
                    if (model.equals(DeviceModels.ModelName.APPC10DSQ) || model.equals(DeviceModels.ModelName.TEPTX5))
                        APPC10DSQ.Reboot();
                    break;

                case "button/home":
                    // Each button case stores the controller's status text, so a non-empty string
                    // from the controller turns the reply into a failure.
                    responseValue = Controllers.getButtonController(context).buttonHome();
                    break;

                case "button/left":
                    // Directional, back, color and channel buttons all go through buttonPress with
                    // the matching KeyEvent key code.
                    responseValue = Controllers.getButtonController(context).buttonPress(KeyEvent.KEYCODE_DPAD_LEFT);
                    break;

                case "button/right":
                    responseValue = Controllers.getButtonController(context).buttonPress(KeyEvent.KEYCODE_DPAD_RIGHT);
                    break;

                case "button/up":
                    responseValue = Controllers.getButtonController(context).buttonPress(KeyEvent.KEYCODE_DPAD_UP);
                    break;

                case "button/down":
                    responseValue = Controllers.getButtonController(context).buttonPress(KeyEvent.KEYCODE_DPAD_DOWN);
                    break;

                case "button/back":
                    responseValue = Controllers.getButtonController(context).buttonPress(KeyEvent.KEYCODE_BACK);
                    break;

                case "button/enter":
                    responseValue = Controllers.getButtonController(context).buttonPress(KeyEvent.KEYCODE_DPAD_CENTER);
                    break;

                case "button/red":
                    responseValue = Controllers.getButtonController(context).buttonPress(KeyEvent.KEYCODE_PROG_RED);
                    break;

                case "button/green":
                    responseValue = Controllers.getButtonController(context).buttonPress(KeyEvent.KEYCODE_PROG_GREEN);
                    break;

                case "button/yellow":
                    responseValue = Controllers.getButtonController(context).buttonPress(KeyEvent.KEYCODE_PROG_YELLOW);
                    break;

                case "button/blue":
                    responseValue = Controllers.getButtonController(context).buttonPress(KeyEvent.KEYCODE_PROG_BLUE);
                    break;

                case "button/channel_up":
                    responseValue = Controllers.getButtonController(context).buttonPress(KeyEvent.KEYCODE_CHANNEL_UP);
                    break;

                case "button/channel_down":
                    responseValue = Controllers.getButtonController(context).buttonPress(KeyEvent.KEYCODE_CHANNEL_DOWN);
                    break;

                case "app/signage":
                    // If the package has no launch intent the lookup returns null, the next call
                    // throws, and the catch turns that into a failure reply.
                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.ixveza.manage");
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(launchIntent);
                    response = "{\"result\": true, \"message\": \"Could not start TEOS Signage\"}";
                    break;

                case "app/iptv":
                    Intent iptvLaunchIntent = context.getPackageManager().getLaunchIntentForPackage("com.ixveza.manage");
                    // Unlike the signage case, a missing launch intent is checked here and gives
                    // result false without throwing.
                    if (iptvLaunchIntent != null) {
                        // The channel from params is passed as the "iptvChannel" extra, and
                        // FLAG_ACTIVITY_CLEAR_TASK clears the target task before launch.
                        iptvLaunchIntent.putExtra("iptvChannel", params).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(iptvLaunchIntent);
                        response = "{\"result\": true, \"message\": \"\"}";
                    } else {
                        response = "{\"result\": false, \"message\": \"\"}";
                    }
                    break;

                case "app/connect":
                    Intent connectLaunchIntent = context.getPackageManager().getLaunchIntentForPackage("com.galletor.teosconnect");
                    context.startActivity(connectLaunchIntent);
                    response = "{\"result\": true, \"message\": \"\"}";
                    break;

                case "input/hdmi1":
                    // Each input case stores the controller's status text in responseValue, so
                    // only an empty string reports success.
                    responseValue = Controllers.getInputController(context).HDMI1();
                    break;

                case "input/hdmi2":
                    responseValue = Controllers.getInputController(context).HDMI2();
                    break;

                case "input/hdmi3":
                    responseValue = Controllers.getInputController(context).HDMI3();
                    break;

                case "input/hdmi4":
                    responseValue = Controllers.getInputController(context).HDMI4();
                    break;

                case "input/av1":
                    responseValue = Controllers.getInputController(context).AV1();
                    break;

                case "input/av2":
                    responseValue = Controllers.getInputController(context).AV2();
                    break;

                case "input/current":
                    // The current input is reported as the message with result true and is never
                    // checked for error text.
                    response = "{\"result\": true, \"message\": \"" + Controllers.getInputController(context).currentInput() + "\"}";
                    break;

                case "model/get":
                    response = "{\"result\": true, \"message\": \"" + Build.MODEL + "\"}";
                    break;

                case "currentstate/get":
                    // Reports whatever getRunningApp returns as the message, with result true.
                    response = "{\"result\": true, \"message\": \"" + Controllers.getAppController(context).getRunningApp() + "\"}";
                    break;

                default:
                    // An unknown method, including one whose extra path segment was stripped into
                    // params, ends up as a failure with this message.
                    responseValue = "Method not supported";
                    break;
            }
        } catch (Exception ex) {
            // String.valueOf turns a null message into the text "null", so even such an exception
            // yields a non-empty value and a failure reply.
            responseValue = String.valueOf(ex.getMessage());
        }

        // Placed after the catch so that controller status text and exception messages both pass
        // through the same failure path.
        if (!responseValue.isEmpty())
            response = "{\"result\": false, \"message\": \"" + responseValue + "\"}";

        return response.getBytes(StandardCharsets.UTF_8);
    }
}
