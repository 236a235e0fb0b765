package com.galletor.webviewtest;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Updates a dongle's firmware: the dongle connects to FIRMWARE_PORT and reports its version as one
 * line "FW <version>". An older dongle is sent the image in assets/firmware (its version is in the
 * file name) and reboots; when it connects again its new version tells whether it updated. The
 * image message uses the layout of the pairing messages: 4 leading bytes, 4-byte big-endian length
 * (payload + 4), 4 command bytes, payload.
 */
public class UpdateDongleFirmwareActivity extends Activity
{
    public static final int FIRMWARE_PORT = 9006;
    static final int CMD_FIRMWARE_IMAGE = 0x00A90002;

    private String TAG = this.getClass().getSimpleName();

    private TextView firmwareStatus;
    private Handler UIThreadHandler;
    private ServerSocket serverSocket;

    private String firmwareFile;
    private int firmwareVersion;

    // The dongle being served; kept while it reboots so its reconnection is recognised
    private Dongle dongle = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.update_dongle_firmware);
        firmwareStatus = findViewById(R.id.firmwareStatus);
        UIThreadHandler = new Handler();

        try
        {
            firmwareFile = getAssets().list("firmware")[0];
            firmwareVersion = Integer.parseInt(firmwareFile.replaceAll("\\D", ""));
            serverSocket = new ServerSocket(FIRMWARE_PORT);
        }
        catch (Exception e)
        {
            showStatus("Error: " + e.getMessage());
            return;
        }

        showStatus("Firmware " + firmwareVersion + ". Waiting for dongle on port " + FIRMWARE_PORT);

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while (!serverSocket.isClosed())
                {
                    try
                    {
                        HandleDongle(serverSocket.accept());
                    }
                    catch (IOException e)
                    {
                        Log.d(TAG, "Firmware server: " + e.getMessage());
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            if (serverSocket != null)
                serverSocket.close();
        }
        catch (IOException e)
        {
            Log.e(TAG, "Closing firmware server: " + e);
        }

        super.onDestroy();
    }

    private void HandleDongle(Socket socket)
    {
        try
        {
            if (dongle == null || !dongle.updatingFW)
                dongle = new Dongle();
            dongle.socket = socket;

            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String report = in.readLine();
            if (report == null || !report.startsWith("FW "))
                throw new IOException("Unknown dongle report: " + report);

            dongle.fwVersionString = report.substring(3).trim();
            dongle.fwVersion = Integer.parseInt(dongle.fwVersionString);

            if (dongle.updatingFW)
            {
                // Reconnected after the reboot
                dongle.updatingFW = false;
                dongle.updated = dongle.fwVersion > dongle.fwVersionBeforeBoot;

                if (dongle.updated)
                    showStatus("Dongle updated from firmware " + dongle.fwVersionBeforeBoot + " to " + dongle.fwVersion);
                else
                    showStatus("Dongle NOT updated: still firmware " + dongle.fwVersion);

                dongle = null;
            }
            else if (dongle.fwVersion >= firmwareVersion)
            {
                showStatus("Dongle connected, firmware " + dongle.fwVersionString + " is up to date");
                dongle = null;
            }
            else
            {
                showStatus("Dongle connected, firmware " + dongle.fwVersionString + ". Sending firmware " + firmwareVersion);
                SendMessage(socket, CMD_FIRMWARE_IMAGE, ReadFirmwareImage());

                dongle.fwVersionBeforeBoot = dongle.fwVersion;
                dongle.updatingFW = true;
                showStatus("Firmware " + firmwareVersion + " sent. Waiting for dongle to reboot");
            }
        }
        catch (Exception e)
        {
            showStatus("Error: " + e.getMessage());
        }
        finally
        {
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
                Log.e(TAG, "Closing dongle socket: " + e);
            }
        }
    }

    private byte[] ReadFirmwareImage() throws IOException
    {
        InputStream in = getAssets().open("firmware/" + firmwareFile);
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1)
            image.write(buffer, 0, read);
        in.close();
        return image.toByteArray();
    }

    private static void SendMessage(Socket socket, int command, byte[] payload) throws IOException
    {
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeInt(0);
        out.writeInt(payload.length + 4);
        out.writeInt(command);
        out.write(payload);
        out.flush();
    }

    private void showStatus(final String text)
    {
        Log.d(TAG, text);
        UIThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                firmwareStatus.setText(text);
            }
        });
    }
}
