package com.ixveza.teoscontrol;

import android.content.Context;
import android.view.KeyEvent;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

// Implement all control interfaces for Sony Bravia TVs controlled over IP
class BraviaIPController implements VolumeController, PowerController, ButtonController, InputController {


    // Bravia TV specific command codes
    private final static String header = "*S";

    /**
     * Four-character command names fill positions 3 to 6 of each frame, right after the header and
     * the C or E type letter.
     */
    private final static String COMMAND_POWER = "POWR";
    private final static String COMMAND_IRCC_CODE = "IRCC";
    private final static String COMMAND_INPUT = "INPT";

    /**
     * Each IRCC button code is exactly 16 digits, so it fills the payload with no '#' padding.
     */
    private final static String BUTTON_RETURN = "0000000000000008";


    private final static String BUTTON_UP = "0000000000000009";
    private final static String BUTTON_DOWN = "0000000000000010";
    private final static String BUTTON_RIGHT = "0000000000000011";
    private final static String BUTTON_CONFIRM = "0000000000000013";
    private final static String BUTTON_LEFT = "0000000000000012";

    private static final String BUTTON_CHANNEL_UP = "0000000000000033";
    private static final String BUTTON_CHANNEL_DOWN = "0000000000000034";

    private final static String BUTTON_DISPLAY = "0000000000000005";

    private final static String BUTTON_NUM1 = "0000000000000018";
    private final static String BUTTON_NUM2 = "0000000000000019";
    private final static String BUTTON_NUM3 = "0000000000000020";
    private final static String BUTTON_NUM4 = "0000000000000021";
    private final static String BUTTON_NUM5 = "0000000000000022";
    private final static String BUTTON_NUM6 = "0000000000000023";
    private final static String BUTTON_NUM7 = "0000000000000024";
    private final static String BUTTON_NUM8 = "0000000000000025";
    private final static String BUTTON_NUM9 = "0000000000000026";
    private final static String BUTTON_NUM0 = "0000000000000027";

    private static final String BUTTON_WIDE = "0000000000000061";

    private final static String BUTTON_OPTIONS = "0000000000000007";
    private final static String BUTTON_HOME = "0000000000000006";


    private static final String BUTTON_PLAY = "0000000000000078";
    private final static String BUTTON_PAUSE = "0000000000000084";
    private final static String BUTTON_STOP = "0000000000000081";
    private final static String BUTTON_PREV = "0000000000000080";
    private final static String BUTTON_NEXT = "0000000000000082";

    private static final String BUTTON_AUDIO = "0000000000000099";

    private final static String BUTTON_REWIND = "0000000000000079";
    private final static String BUTTON_FORWARD = "0000000000000077";

    private static final String BUTTON_INPUT = "0000000000000101";
    /**
     * Payloads for the POWR command, and the only codes here that are public.
     */
    public static final String POWER_ON = "0000000000000001";
    public static final String POWER_OFF = "0000000000000000";
    private final static String BUTTON_VOLUME_UP = "0000000000000030";
    private final static String BUTTON_VOLUME_DOWN = "0000000000000031";
    private final static String BUTTON_MUTE = "0000000000000032";
    private final static String BUTTON_DOT = "0000000000000038";

    private static final String BUTTON_SLEEP = "0000000000000104";

    private static final String BUTTON_SYNC_MENU = "0000000000000076";

    //Colour buttons
    private final static String BUTTON_BLUE = "0000000000000017";
    private final static String BUTTON_YELLOW = "0000000000000016";
    private final static String BUTTON_RED = "0000000000000014";
    private final static String BUTTON_GREEN = "0000000000000015";


    //HDMI input buttons
    private final static String BUTTON_HDMI_1 = "0000000000000124";
    private final static String BUTTON_HDMI_2 = "0000000000000125";
    private final static String BUTTON_HDMI_3 = "0000000000000126";
    private final static String BUTTON_HDMI_4 = "0000000000000127";

    private static final String BUTTON_PICTURE_OFF = "0000000000000050";
    private static final String BUTTON_FLASH_PLUS = "0000000000000086";
    private static final String BUTTON_FLASH_MINUS = "0000000000000087";
    private static final String BUTTON_DEMO_SURROUND = "0000000000000121";
    private static final String BUTTON_JUMP = "0000000000000062";
    private static final String BUTTON_PICTURE_MODE = "0000000000000110";
    private static final String BUTTON_SUBTITLE = "0000000000000035";
    private static final String BUTTON_TV_POWER = "0000000000000098";
    private static final String BUTTON_ACTION_MENU = "0000000000000129";
    private static final String BUTTON_SLEEP_TIMER = "0000000000000105";
    private static final String BUTTON_VIDEO_2 = "0000000000000108";
    private static final String BUTTON_HELP = "0000000000000130";

    private final static String footer = "\n";
    /**
     * Bounds both the bytes written per command and the chars read per reply.
     */
    private final static int COMMAND_SIZE = 24;

    /**
     * Shared by every getInstance call; it is set once and never replaced.
     */
    private static BraviaIPController instance;

    private Context context = null;

    //Default, disallow empty constructor

    static BraviaIPController getInstance(Context context) {
        // Only the first caller's context is kept; the context passed on later calls is ignored.
        if (instance == null) {
            instance = new BraviaIPController(context);
        }

        return instance;
    }

    private BraviaIPController(Context context) {
        this.context = context;
    }


    /**
     * Chooses the third frame character: C for control commands and E for the enquiries whose
     * replies the getters parse.
     */
    private enum CommandType {
        CONTROL, ENQUIRE
    }

    public enum InputType {
        HDMI, AV
    }

    /**
     * Builds "*S" + C/E + 4-char command + 16-char payload + "\n", which is exactly
     * COMMAND_SIZE (2+1+4+16+1 = 24) bytes. An empty return means an IOException occurred or no
     * reply came; a reply cut short comes back with the chars that arrived.
     */
    private String sendCommand(CommandType type, String command, String payload) {

        // Stays empty when the socket or a stream throws, and callers treat empty as failure.
        String response = "";


        // Enquiries pass null, which becomes an all-'#' payload, for example "*SEPOWR" followed by
        // 16 '#' and the newline.
        if (payload == null) {
            payload = "";
        }

        //Pad payload to 16 characters with '#'
        if (payload.length() < 16) {
            // new char[n] holds n '\0' chars, so replacing them yields n '#' chars; a payload of
            // "12" gets 14 of them.
            int padLength = 16 - payload.length();
            char[] padArray = new char[padLength];
            String pad = new String(padArray).replace("\0", "#");
            payload += pad;
        }


        //Concatenated command
        String cmd = header + (type == CommandType.CONTROL ? "C" : "E") + command + payload + footer;


        //try to create a new socket and open it; it is closed on an error too
        try (Socket socket = new Socket("127.0.0.1", 20060)) {

            OutputStream outToServer = socket.getOutputStream();


            //send command through output text stream
            outToServer.write(cmd.getBytes(), 0, COMMAND_SIZE);
            // Flushing pushes the frame out before the blocking read below; cmd is encoded with
            // the platform default charset, and the reply is decoded the same way.
            outToServer.flush();


            //read response from Bravia through input stream
            InputStreamReader inFromServer = new InputStreamReader(socket.getInputStream());
            // The buffer holds exactly one frame, so anything the TV sends past 24 chars is never
            // read.
            char[] buffer = new char[COMMAND_SIZE];


            //keep reading until the whole response has arrived or the stream ends
            int totalLength = inFromServer.read(buffer, 0, COMMAND_SIZE);
            // A read may return fewer chars than asked, so the loop keeps filling the buffer from
            // offset totalLength. If the first read returns -1, the loop is skipped and Math.max
            // turns the -1 into an empty reply.
            while (totalLength >= 0 && totalLength < COMMAND_SIZE) {
                int length = inFromServer.read(buffer, totalLength, COMMAND_SIZE - totalLength);
                // If the stream ends early, only the chars that arrived are returned.
                if (length < 0)
                    break;
                // For example, reads of 10 and then 14 chars give 10 and then 24, which ends the
                // loop.
                totalLength += length;
            }


            //close streams and socket
            inFromServer.close();
            outToServer.close();
            socket.close();

            //return response
            response = new String(buffer, 0, Math.max(totalLength, 0));
        } catch (IOException e) {
            // The stack trace is only printed, and response keeps its empty value for the caller.
            e.printStackTrace();
            //Return an empty string to signal that an error has occurred
        }

        return response;

    }


    //HOME button controller
    @Override
    public String buttonHome() {
        // Any non-empty reply counts as success; its content is not inspected.
        return sendCommand(CommandType.CONTROL, COMMAND_IRCC_CODE, BUTTON_HOME).equals("") ? "An error occurred" : "";

    }

    //Button controller, accepts button codes in their Android equivalent
    @Override
    public String buttonPress(int buttonCode) {
        // Stays empty for any key code without a case below.
        String functionData = "";
        // Maps Android KeyEvent codes to IRCC codes; there is no default, so unmatched codes fall
        // through.
        switch (buttonCode) {
            case KeyEvent.KEYCODE_0:
                functionData = BUTTON_NUM0;
                break;
            case KeyEvent.KEYCODE_1:
                functionData = BUTTON_NUM1;
                break;
            case KeyEvent.KEYCODE_2:
                functionData = BUTTON_NUM2;
                break;
            case KeyEvent.KEYCODE_3:
                functionData = BUTTON_NUM3;
                break;
            case KeyEvent.KEYCODE_4:
                functionData = BUTTON_NUM4;
                break;
            case KeyEvent.KEYCODE_5:
                functionData = BUTTON_NUM5;
                break;
            case KeyEvent.KEYCODE_6:
                functionData = BUTTON_NUM6;
                break;
            case KeyEvent.KEYCODE_7:
                functionData = BUTTON_NUM7;
                break;
            case KeyEvent.KEYCODE_8:
                functionData = BUTTON_NUM8;
                break;
            case KeyEvent.KEYCODE_9:
                functionData = BUTTON_NUM9;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                functionData=BUTTON_UP;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                functionData=BUTTON_DOWN;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                functionData=BUTTON_LEFT;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                functionData=BUTTON_RIGHT;
                break;
            case KeyEvent.KEYCODE_CHANNEL_UP:
                functionData = BUTTON_CHANNEL_UP;
                break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                functionData = BUTTON_CHANNEL_DOWN;
                break;
            case KeyEvent.KEYCODE_PROG_RED:
                functionData=BUTTON_RED;
                break;
            case KeyEvent.KEYCODE_PROG_GREEN:
                functionData=BUTTON_GREEN;
                break;
            case KeyEvent.KEYCODE_PROG_YELLOW:
                functionData=BUTTON_YELLOW;
                break;
            case KeyEvent.KEYCODE_PROG_BLUE:
                functionData=BUTTON_BLUE;
                break;
            case KeyEvent.KEYCODE_TV_INPUT_HDMI_1:
                functionData=BUTTON_HDMI_1;
                break;
            case KeyEvent.KEYCODE_TV_INPUT_HDMI_2:
                functionData=BUTTON_HDMI_2;
                break;
            case KeyEvent.KEYCODE_TV_INPUT_HDMI_3:
                functionData=BUTTON_HDMI_3;
                break;
            case KeyEvent.KEYCODE_TV_INPUT_HDMI_4:
                functionData=BUTTON_HDMI_4;
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                functionData=BUTTON_CONFIRM;
                break;
            case KeyEvent.KEYCODE_BACK:
                functionData=BUTTON_RETURN;
                break;
        }


        //Unknown buttons are reported as errors too
        String response = "";
        // For an unmapped key no command is sent, so response stays empty and the error string is
        // returned.
        if (!functionData.equals("")) {

            response = sendCommand(CommandType.CONTROL, COMMAND_IRCC_CODE, functionData);
        }

        return response.equals("") ? "An error occurred" : "";
    }

    @Override
    public String powerOff() {
        // Sends POWR as a control command, with the whole 16-digit payload as the requested state.
        return sendCommand(CommandType.CONTROL, COMMAND_POWER, POWER_OFF).equals("") ? "An error occurred" : "";
    }

    @Override
    public String powerOn() {
        return sendCommand(CommandType.CONTROL, COMMAND_POWER, POWER_ON).equals("") ? "An error occurred" : "";
    }

    @Override
    public String getVolume() {
        // A VOLU enquiry with an all-'#' payload; the reply carries the level in its payload,
        // which covers chars 7 to 22.
        String response = sendCommand(CommandType.ENQUIRE, "VOLU", null);
        if (response.equals("") || response.length() < 22) {
            //Fail
            return "An error occurred";
        } else {
            //We have an answer. Also make sure to handle wrong responses (all F as an answer)
            if (!response.substring(10, 23).contains("FFFF")) {
                // Chars 10 to 22 are the last 13 payload digits, parsed in base 10 so leading
                // zeros drop: a payload of "0000000000000025" gives "25".
                return Integer.toString(Integer.parseInt(response.substring(10, 23), 10));
            } else {
                return "An error occurred";
            }
        }
    }

    @Override
    public String powerState() {
        // Index 22 is the last payload digit of the reply. A reply of 22 chars or fewer yields
        // "false" rather than an error.
        String response = sendCommand(CommandType.ENQUIRE, COMMAND_POWER, null);
        if (response.equals("")) {
            //Fail
            return "An error occurred";
        }

        //We have a response, now check if it is valid and if its significant character is the result we want
        //Set should be 1 if the TV is on and 0 if the TV is off
        return (response.length() > 22 && response.charAt(22) == '1') ? "true" : "false";
    }

    @Override
    public String volumeUp() {
        // Presses the remote's volume key through IRCC instead of setting a level, so the step
        // size is up to the TV.
        return sendCommand(CommandType.CONTROL, COMMAND_IRCC_CODE, BUTTON_VOLUME_UP).equals("") ? "An error occurred" : "";
    }

    @Override
    public String volumeDown() {
        return sendCommand(CommandType.CONTROL, COMMAND_IRCC_CODE, BUTTON_VOLUME_DOWN).equals("") ? "An error occurred" : "";
    }

    @Override
    public String toggleMute() {
        //Check current status, then toggle it
        String result = sendCommand(CommandType.ENQUIRE, "AMUT", null);
        // The IRCC mute press is sent even when the enquiry failed, because the check comes after
        // it. The reported state is read from the reply given before the press.
        sendCommand(CommandType.CONTROL, COMMAND_IRCC_CODE, BUTTON_MUTE);
        if (result.equals("")) {
            return "An error occurred";
        }

        //If char 22 is zero, it was unmuted and is now muted
        return result.charAt(22) == '0' ? "muted" : "unmuted";
    }

    @Override
    public String mute() {
        // Sets the AMUT state directly with payload 1 or 0, so unlike toggleMute it does not
        // depend on the current state.
        return sendCommand(CommandType.CONTROL, "AMUT", "0000000000000001").equals("") ? "An error occurred" : "";
    }

    @Override
    public String unmute() {
        return sendCommand(CommandType.CONTROL, "AMUT", "0000000000000000").equals("") ? "An error occurred" : "";
    }

    @Override
    public String setVolume(int volume) {
        // Eight zeros plus the volume zero-padded to eight digits make the 16-char payload: 25
        // gives "0000000000000025".
        String data = "00000000" + String.format("%08d", volume);
        return sendCommand(CommandType.CONTROL, "VOLU", data).equals("") ? "An error occurred" : "";
    }

    @Override
    public String HDMI1() {
        // The first eight digits pick the input type and the last eight pick the port: HDMI2 sends
        // "0000000100000002".
        String data = "00000001" + String.format("%08d", 1);
        return sendCommand(CommandType.CONTROL, COMMAND_INPUT, data).equals("") ? "An error occurred" : "";
    }

    @Override
    public String HDMI2() {
        String data = "00000001" + String.format("%08d", 2);
        return sendCommand(CommandType.CONTROL, COMMAND_INPUT, data).equals("") ? "An error occurred" : "";
    }

    @Override
    public String HDMI3() {
        String data = "00000001" + String.format("%08d", 3);
        return sendCommand(CommandType.CONTROL, COMMAND_INPUT, data).equals("") ? "An error occurred" : "";
    }

    @Override
    public String HDMI4() {
        String data = "00000001" + String.format("%08d", 4);
        return sendCommand(CommandType.CONTROL, COMMAND_INPUT, data).equals("") ? "An error occurred" : "";
    }

    @Override
    public String AV1() {
        // AV1 and AV2 differ only in the type half, 3 or 4, and both send port 1.
        String data = "00000003" + String.format("%08d", 1);
        return sendCommand(CommandType.CONTROL, COMMAND_INPUT, data).equals("") ? "An error occurred" : "";
    }

    @Override
    public String AV2() {
        String data = "00000004" + String.format("%08d", 1);
        return sendCommand(CommandType.CONTROL, COMMAND_INPUT, data).equals("") ? "An error occurred" : "";
    }

    @Override
    public String currentInput() {
        String response = sendCommand(CommandType.ENQUIRE, COMMAND_INPUT, null);
        if (response.equals("")) {
            return "An error occurred";
        }
        // Chars 19 to 22 are the last four payload digits, the same positions the input methods
        // fill with the port number. An all-F value there is reported as "HDMI 1".
        if (response.substring(19, 23).equals("FFFF")) {
            return "HDMI 1";
        } else {
            // Index 14 is the last digit of the type half of the payload. '3' and '4' (the types AV1
            // and AV2 select) are read as AV and anything else as HDMI.
            return (response.charAt(14) == '3' || response.charAt(14) == '4' ? "AV " : "HDMI ") + Integer.toString(Integer.parseInt(response.substring(19, 23), 10));
        }
    }


}
