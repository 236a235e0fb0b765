/*
 * Checks and activates a device's license against a SOAP licensing service and keeps the outcome
 * in GlobalVars.Receiver and the default shared preferences. Each of the three AsyncTask classes
 * first builds a device identity. That identity is either the model and serial read from the TV's
 * local IP control endpoint, or the build model and a MAC address. The task then sends it with
 * ksoap2 and turns the reply into a string or boolean. Their onPostExecute steps run on the main
 * thread and write the license code, demo start, duration and demo count, which hasLicense and
 * licenseIsValid read later. Demo guards a one-time demo with a flag file on external storage.
 */
package com.galletor.webviewtest;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Holds no instance state; the helpers and tasks read and write GlobalVars.Receiver directly.
 */
public class LicenseCheck {

    /**
     * Placeholder code stored when the service reports that this device already holds a license;
     * being non-empty, it makes hasLicense and licenseIsValid return true without a user-entered
     * code.
     */
    public static final String ONLINE_ACTIVATED_LICENSECODE = "validPreviousInstallation";

    // The system property points runs and tests at a stand-in service; the default is the real one.
    static final String LICENSE_SERVICE_SOAP_ADDRESS = System.getProperty("teos.licenseService", "https://license-service.example/ConnectLicenseService.asmx");

    static boolean haveCheckedForOnlineLicense = false;

    /**
     * Any non-empty code counts, including ONLINE_ACTIVATED_LICENSECODE.
     */
    public static boolean hasLicense() {

        return !GlobalVars.Receiver.LicenseCode.isEmpty();
    }

    /**
     * Valid when a code is present or the demo window is still open. For example, a demo started
     * at t=1,000,000 with a one-day duration of 86,400,000 ms stays valid up to and including
     * t=87,400,000. Demo.isExpired uses the strict opposite comparison, so the two agree on the
     * demo half.
     */
    public static boolean licenseIsValid() {

        return !GlobalVars.Receiver.LicenseCode.isEmpty() ||
                System.currentTimeMillis() - GlobalVars.Receiver.DemoModeStarted <= GlobalVars.Receiver.DemoModeDuration;
    }

    /**
     * Sends the stored license code with the device identity. doInBackground returns
     * checkLicenseDirectly's message: an empty string means accepted, "Ndays valid" means a demo
     * of N days, and anything else is an error text shown to the user.
     */
    public static class CheckLicense extends AsyncTask<String, Void, String> {

        public static final String OPERATION_NAME = "CheckLicense_v3";
        public static final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
        /**
         * All three tasks post to the same service address.
         */
        public static final String SOAP_ADDRESS = LICENSE_SERVICE_SOAP_ADDRESS;
        public static final String SOAP_ACTION = "http://tempuri.org/" + OPERATION_NAME;

        private Context context;
        /**
         * Static, so constructing another CheckLicense replaces the activity that every instance
         * toasts on and finishes.
         */
        private static WeakReference<Activity> insertLicActivityRef;

        public CheckLicense(Context context, WeakReference<Activity> insertLicenseActivity) {

            this.context = context;
            insertLicActivityRef = insertLicenseActivity;
        }

        @Override
        protected String doInBackground(String... strings) {

            return checkLicenseDirectly();
        }

        @Override
        protected void onPostExecute(String result) {

            // Errors are only shown as a toast; preferences stay unchanged, the stored code is put
            // back in place of the refused one and the input activity stays open.
            if (!result.isEmpty() && !result.contains("days valid")) {

                CustomToast.ShowToast(insertLicActivityRef.get(), result);
                GlobalVars.Receiver.LicenseCode = PreferenceManager.getDefaultSharedPreferences(context).getString("prefLicensecode", "");

                return;
            }

            // Reached only for an accepted license (empty result) or a demo grant.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();

            if (result.contains("days valid")) {

                // Save demo mode start
                GlobalVars.Receiver.DemoModeStarted = System.currentTimeMillis();
                // The server sends only the number, which checkLicenseDirectly suffixed with "days
                // valid"; stripping the suffix gives the day count back. For example, "14days
                // valid" becomes 14, and 14 * 24 * 60 * 60 * 1000 = 1,209,600,000 ms. The L
                // suffixes keep the product in long arithmetic.
                GlobalVars.Receiver.DemoModeDuration = Long.parseLong(result.replace("days valid", "")) * 24L * 60L * 60L * 1000L;
                // Counting the demo here and persisting it makes Demo.canStart return false
                // afterwards, since that check needs DemosUsed to be 0.
                GlobalVars.Receiver.DemosUsed = GlobalVars.Receiver.DemosUsed + 1;

                editor.putInt("prefDemosUsed", GlobalVars.Receiver.DemosUsed);
                editor.putLong("prefDemoModeStarted", GlobalVars.Receiver.DemoModeStarted);
                editor.putLong("prefDemoModeDuration", GlobalVars.Receiver.DemoModeDuration);

                // Clearing the code in memory and in preferences makes licenseIsValid depend on
                // the demo window alone.
                GlobalVars.Receiver.LicenseCode = "";

                editor.remove("prefLicensecode");

            } else {

                // Save license
                editor.putString("prefLicensecode", GlobalVars.Receiver.LicenseCode);
            }

            // commit writes synchronously, so the values are stored before the input activity is
            // finished below.
            editor.commit();

            // Close the license input activity
            if (insertLicActivityRef != null && insertLicenseActivity() != null)
                insertLicenseActivity().finish();

        }

        /**
         * Can be called without the AsyncTask. It checks GlobalVars.Receiver.LicenseCode and
         * returns "" on acceptance or a message otherwise; network and parsing failures are caught
         * and turned into that message.
         */
        public static String checkLicenseDirectly() {

            String error = "";

            String deviceModel;
            String deviceSerialNr;

            // On the TV the identity comes from a local JSON-RPC call; a failure there returns its
            // message at once and skips the licensing service.
            if (ApplicationExt.runningOnBravia) {

                try {

                    URL url = new URL("http://127.0.0.1/sony/system");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json");

                    OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    // The reply's "result" array carries the system information object at index 0,
                    // from which "model" and "serial" are read below.
                    String json = "{\n" +
                            "    \"method\": \"getSystemInformation\",\n" +
                            "    \"params\": [],\n" +
                            "    \"id\": 33,\n" +
                            "    \"version\": \"1.0\"\n" +
                            "}";

                    writer.write(json);
                    writer.flush();
                    writer.close();
                    os.close();

                    // Any status other than 200 becomes an exception carrying setup advice, caught
                    // below together with JSON parse errors.
                    int status = conn.getResponseCode();

                    if (status == HttpURLConnection.HTTP_OK) {

                        String line = "";
                        String result = "";

                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                        // readLine drops line breaks, which JSONObject does not need.
                        while ((line = br.readLine()) != null) {

                            result += line;
                        }

                        JSONObject resultObject = new JSONObject(result);
                        JSONArray infoArray = resultObject.getJSONArray("result");
                        JSONObject infoObject = infoArray.getJSONObject(0);

                        deviceModel = infoObject.getString("model");
                        deviceSerialNr = infoObject.getString("serial");

                    } else
                        throw new Exception("IP control returned status " + status + ". Please enable and set authentication to None.");

                } catch (Exception ex) {

                    error = "Failed reading TV serialnr: " + ex.getMessage();

                    Log.e("LOGGING", error);

                    return error;
                }

            } else {

                // Off the TV, the build model and a network MAC address identify the receiver.
                deviceModel = Build.MODEL;
                deviceSerialNr = NetworkTools.getMacAddr();
            }

            // The code, model and serial go out as three string parameters of the CheckLicense_v3
            // call.
            SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);

            PropertyInfo pinfo = new PropertyInfo();
            pinfo.setName("licensecode");
            pinfo.setValue(GlobalVars.Receiver.LicenseCode);
            pinfo.setType(String.class);
            request.addProperty(pinfo);

            PropertyInfo pinfo1 = new PropertyInfo();
            pinfo1.setName("receiverModel");
            pinfo1.setValue(deviceModel);
            pinfo1.setType(String.class);
            request.addProperty(pinfo1);

            PropertyInfo pinfo2 = new PropertyInfo();
            pinfo2.setName("receiverSerialNr");
            pinfo2.setValue(deviceSerialNr);
            pinfo2.setType(String.class);
            request.addProperty(pinfo2);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // dotNet switches ksoap2 to the element and namespace layout that .NET ASMX services
            // expect.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            // The second argument is ksoap2's timeout in milliseconds, so a silent server ends the
            // call after 3 seconds with a SocketTimeoutException.
            HttpTransportSE transport = new HttpTransportSE(SOAP_ADDRESS, 3000);

            try {

                transport.call(SOAP_ACTION, envelope);

                // getResponse yields the first result value; a reply of another type makes the
                // cast throw, which lands in the generic catch.
                SoapPrimitive returnedValue = (SoapPrimitive) envelope.getResponse();

                if (returnedValue != null) {

                    String result = returnedValue.toString();

                    // "false" refuses the code, "0" reports the PoC case, and "true" leaves error
                    // empty. Any other reply is taken as a day count, so "30" becomes "30days
                    // valid" for onPostExecute to parse.
                    if (result.equals("false")) {
                        error = "Incorrect licensecode or already in use.";
                    } else if (result.equals("0")) {
                        error = "PoC license used up.";
                    } else if (result.equals("true")) {
                        // Valid license, nothing to report.
                    } else {
                        error = result + "days valid";
                    }

                    Log.i("LOGGING", "Checked license");
                }

            } catch (SocketTimeoutException e) {

                // A timeout keeps its own prefix so the toast tells it apart from other failures.
                error = "Error checking license (timeout): " + e.getMessage();

                Log.e("LOGGING", error);

            } catch (Exception e) {

                error = "Error checking license: " + e.getMessage();

                Log.e("LOGGING", error);
            }

            return error;
        }

        /**
         * Can return null once the activity has been collected; the caller checks before calling
         * finish.
         */
        private static Activity insertLicenseActivity() {

            return insertLicActivityRef.get();
        }
    }

    /**
     * Asks the service to assign a license to this device for a given server id. The result is the
     * service's raw reply, "" when the call fails or returns nothing, or the TV read error text.
     */
    public static class AssignLicense extends AsyncTask<String, Void, String> {

        public static final String OPERATION_NAME = "AssignLicense";
        public static final String SOAP_ADDRESS = LICENSE_SERVICE_SOAP_ADDRESS;
        public static final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
        public static final String SOAP_ACTION = "http://tempuri.org/AssignLicense";

        /**
         * Static: the latest constructor call sets the id used by every later
         * assignLicenseDirectly call, direct calls included.
         */
        private static String serverId = "";

        public AssignLicense(String strServerId) {
            serverId = strServerId;
        }

        @Override
        protected String doInBackground(String... strings) {

            return assignLicenseDirectly();
        }

        public static String assignLicenseDirectly() {

            String deviceModel;
            String deviceSerialNr;

            // The TV identity read matches checkLicenseDirectly; on failure its message is
            // returned in place of a service reply.
            if (ApplicationExt.runningOnBravia) {

                try {

                    URL url = new URL("http://127.0.0.1/sony/system");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json");

                    OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    String json = "{\n" +
                            "    \"method\": \"getSystemInformation\",\n" +
                            "    \"params\": [],\n" +
                            "    \"id\": 33,\n" +
                            "    \"version\": \"1.0\"\n" +
                            "}";

                    writer.write(json);
                    writer.flush();
                    writer.close();
                    os.close();

                    int status = conn.getResponseCode();

                    if (status == HttpURLConnection.HTTP_OK) {

                        String line = "";
                        String result = "";

                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                        while ((line = br.readLine()) != null) {

                            result += line;
                        }

                        JSONObject resultObject = new JSONObject(result);
                        JSONArray infoArray = resultObject.getJSONArray("result");
                        JSONObject infoObject = infoArray.getJSONObject(0);

                        deviceModel = infoObject.getString("model");
                        deviceSerialNr = infoObject.getString("serial");

                    } else
                        throw new Exception("IP control returned status " + status + ". Please enable and set authentication to None.");

                } catch (Exception ex) {

                    String error = "Failed reading TV serialnr: " + ex.getMessage();

                    Log.e("LOGGING", error);

                    return error;
                }

            } else {

                deviceModel = Build.MODEL;
                deviceSerialNr = NetworkTools.getMacAddr();
            }

            // The server id replaces the license code as the first parameter; model and serial
            // follow as in the other calls.
            SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);

            PropertyInfo pinfo = new PropertyInfo();
            pinfo.setName("serverId");
            pinfo.setValue(serverId);
            pinfo.setType(String.class);
            request.addProperty(pinfo);

            PropertyInfo pinfo1 = new PropertyInfo();
            pinfo1.setName("receiverModel");
            pinfo1.setValue(deviceModel);
            pinfo1.setType(String.class);
            request.addProperty(pinfo1);

            PropertyInfo pinfo2 = new PropertyInfo();
            pinfo2.setName("receiverSerialNr");
            pinfo2.setValue(deviceSerialNr);
            pinfo2.setType(String.class);
            request.addProperty(pinfo2);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            HttpTransportSE transport = new HttpTransportSE(SOAP_ADDRESS, 3000);

            try {

                transport.call(SOAP_ACTION, envelope);

                SoapPrimitive returnedValue = (SoapPrimitive) envelope.getResponse();

                if (returnedValue != null) {

                    // The reply is passed through unchanged, so the caller interprets it.
                    return returnedValue.toString();
                }

            } catch (SocketTimeoutException ste) {

                Log.e("LOGGING", "Error assigning license (timeout): " + ste.getMessage());

            } catch (Exception e) {

                Log.e("LOGGING", "Error assigning license: " + e.getMessage());
            }

            // Reached after a caught error or a null response; failures are only logged.
            return "";
        }
    }

    /**
     * Asks whether the service already has a license for this device identity, without sending any
     * code.
     */
    public static class CheckIfHasLicense extends AsyncTask<String, Void, Boolean> {

        static final String OPERATION_NAME = "CheckIfHasLicense";
        static final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
        static final String SOAP_ADDRESS = LICENSE_SERVICE_SOAP_ADDRESS;
        static final String SOAP_ACTION = "http://tempuri.org/" + OPERATION_NAME;

        /**
         * Weak, so a closed activity can be collected while the request runs; onPostExecute then
         * skips saving.
         */
        final WeakReference<Activity> weakActivity;

        CheckIfHasLicense(Activity activity) {
            this.weakActivity = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return checkIfHasLicenseDirectly();
        }

        @Override
        protected void onPostExecute(Boolean hasLicense) {

            // A false result changes nothing, leaving any stored code in place.
            if (hasLicense) {

                Activity activity = weakActivity.get();

                // If the activity is gone, neither the preference nor GlobalVars is updated.
                if (activity == null) {

                    return;
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor editor = prefs.edit();

                // Save license
                GlobalVars.Receiver.LicenseCode = ONLINE_ACTIVATED_LICENSECODE;
                editor.putString("prefLicensecode", GlobalVars.Receiver.LicenseCode);
                // apply writes in the background, unlike commit in CheckLicense; the in-memory
                // value is already set.
                editor.apply();
            }
        }

        /**
         * Returns true only for a reply of exactly "true"; TV read errors, timeouts, other
         * failures and null responses all give false.
         */
        public static boolean checkIfHasLicenseDirectly() {

            String deviceModel;
            String deviceSerialNr;

            if (ApplicationExt.runningOnBravia) {

                try {

                    URL url = new URL("http://127.0.0.1/sony/system");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json");

                    OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    String json = "{\n" +
                            "    \"method\": \"getSystemInformation\",\n" +
                            "    \"params\": [],\n" +
                            "    \"id\": 33,\n" +
                            "    \"version\": \"1.0\"\n" +
                            "}";

                    writer.write(json);
                    writer.flush();
                    writer.close();
                    os.close();

                    int status = conn.getResponseCode();

                    if (status == HttpURLConnection.HTTP_OK) {

                        String line = "";
                        String result = "";

                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                        while ((line = br.readLine()) != null) {

                            result += line;
                        }

                        JSONObject resultObject = new JSONObject(result);
                        JSONArray infoArray = resultObject.getJSONArray("result");
                        JSONObject infoObject = infoArray.getJSONObject(0);

                        deviceModel = infoObject.getString("model");
                        deviceSerialNr = infoObject.getString("serial");

                    } else
                        throw new Exception("IP control returned status " + status + ". Please enable and set authentication to None.");

                } catch (Exception ex) {

                    // A TV read failure maps straight to false, with no message.
                    return false;
                }

            } else {

                deviceModel = Build.MODEL;
                deviceSerialNr = NetworkTools.getMacAddr();
            }

            SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);

            PropertyInfo pinfo1 = new PropertyInfo();
            pinfo1.setName("receiverModel");
            pinfo1.setValue(deviceModel);
            pinfo1.setType(String.class);
            request.addProperty(pinfo1);

            PropertyInfo pinfo2 = new PropertyInfo();
            pinfo2.setName("receiverSerialNr");
            pinfo2.setValue(deviceSerialNr);
            pinfo2.setType(String.class);
            request.addProperty(pinfo2);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            HttpTransportSE transport = new HttpTransportSE(SOAP_ADDRESS, 3000);

            try {

                transport.call(SOAP_ACTION, envelope);

                SoapPrimitive returnedValue = (SoapPrimitive) envelope.getResponse();

                if (returnedValue != null) {

                    return returnedValue.toString().equals("true");
                }

            } catch (SocketTimeoutException ste) {

                Log.e("LOGGING", "Error checking if has license (timeout): " + ste.getMessage());

            } catch (Exception e) {

                Log.e("LOGGING", "Error checking if has license: " + e.getMessage());
            }

            return false;
        }
    }

    /**
     * Allows one demo per device: a flag file on external storage and the persisted demo count
     * guard it, and the start time and duration in GlobalVars.Receiver bound it.
     */
    static class Demo {

        private static final int REQUEST_ID_WRITE_PERMISSION = 200;

        /**
         * Returns true if demo is expired.
         * Only checks demo mode start and duration time.
         *
         * @return true if demo is expired.
         */
        static boolean isExpired() {
            // Strict > means the demo counts as expired only after the full duration has passed.
            // With DemoModeStarted and DemoModeDuration both 0, any later clock reading counts as
            // expired.
            return System.currentTimeMillis() - GlobalVars.Receiver.DemoModeStarted > GlobalVars.Receiver.DemoModeDuration;
        }

        static boolean canStart() {
            // Both guards must hold: no flag file, and no demo counted in DemosUsed.
            return !demoStartedFlag() && GlobalVars.Receiver.DemosUsed == 0;
        }

        static boolean start(Context context) {
            // Short-circuit: the flag file is created only when canStart passes, and the result is
            // true only if this call created the file.
            return canStart() && setDemoStartedFlag(context);
        }

        private static boolean demoStartedFlag() {
            // Same path that setDemoStartedFlag creates: a folder, then a file of the same name
            // inside it.
            String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/teosconnect/" + "teosconnect";

            return new File(absolutePath).exists();
        }

        private static boolean setDemoStartedFlag(Context context) {
            String absoluteFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/teosconnect";

            try {

                File folder = new File(absoluteFolderPath);
                // If the folder neither exists nor can be made, the method returns false without
                // creating a file.
                if (!folder.exists() && !folder.mkdirs()) {
                    return false;
                }

                // Create file
                File file = new File(absoluteFolderPath, "teosconnect");
                // createNewFile returns false if the file appeared in between, so only the caller
                // that actually creates it writes it and gets true.
                if (!file.exists() && file.createNewFile()) {

                    FileWriter teosconnectLog = new FileWriter(file, false);

                    // Stores the start time in milliseconds as text; demoStartedFlag only checks
                    // that the file exists, not its content.
                    teosconnectLog.append(Long.toString(System.currentTimeMillis()));
                    teosconnectLog.flush();
                    teosconnectLog.close();

                    return true;
                }
            } catch (FileNotFoundException fnfe) {

                fnfe.printStackTrace();
            } catch (IOException ioe) {

                ioe.printStackTrace();
            }

            // Reached when the file already existed, or when creating or writing it failed.
            return false;
        }
    }
}
