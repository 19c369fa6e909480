/*
 * Extends the Unity-hosting activity with per-device compatibility handling. onCreate builds a
 * DeviceCompatibilityMgr before the base startup. When Unity reports device info,
 * onUnityDeviceInfo feeds it to the manager, records whether the device is flagged unsupported,
 * and exports the manager's environment options. The command line handed to Unity is built in two
 * stages: compatibility startup arguments are appended to the base class's result, then each line
 * of a config asset. Public helpers expose option lookups, a JSON dump of the options and two
 * modal dialogs that are shown on the UI thread.
 */
package com.dalrizo.soc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.system.Os;
import android.util.Log;

import com.gaas.ingame.InGame;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SocActivityBase extends SocUnityPlayerActivity {
    private DeviceCompatibilityMgr deviceCompatibilityMgr = null;
    private boolean deviceUnsupported = false;
    private Context curContext = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        curContext = this.getApplicationContext();
        // Set before super.onCreate; addCommandlineArgumentsFromCompatibility dereferences
        // deviceCompatibilityMgr without a null check, so it must exist before anything calls that
        // method.
        deviceCompatibilityMgr = new DeviceCompatibilityMgr(curContext );
        // Passes null instead of savedInstanceState, so the base class never sees any saved state.
        super.onCreate(null);
        InGame.Instance.Initialize(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        InGame.Instance.onDestroy();
    }

    /**
     * True only when the options contain "-blackdevice" mapped to TRUE; a null map, a missing key
     * or FALSE all give false.
     */
    private boolean checkDeviceUnsupported (HashMap<String, Boolean> options){
        if (options == null)
            return  false;
        Boolean rs = options.get("-blackdevice");
        if (rs != null &&  rs)
            return  true;
        else
            return  false;
    }

    @Override
    protected void onUnityDeviceInfo(String deviceInfo) {
        if (deviceCompatibilityMgr != null) {
            // Runs again on each device-info report, so deviceUnsupported is recomputed from the
            // newest string every time.
            deviceCompatibilityMgr.Initialize(deviceInfo);
            deviceUnsupported = checkDeviceUnsupported(deviceCompatibilityMgr.getOptions());
            Log.d("SocActivityBase" , "Device Unsupported: " + deviceUnsupported);

            // Set environment variables from the compatibility env arg options
            HashMap<String, String> envArgOptions = deviceCompatibilityMgr.getEnvArgOptions();
            if (envArgOptions != null && !envArgOptions.isEmpty()) {
                Log.d("SocActivityBase" , "Setting " + envArgOptions.size() + " environment variable(s)");
                for (java.util.Map.Entry<String, String> entry : envArgOptions.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    try {
                        // Overwrite is true, so an existing variable of the same name is replaced;
                        // a failure is logged and the remaining entries are still set.
                        Os.setenv(key, value, true);
                        Log.d("SocActivityBase" , "Set env: " + key + " = " + value);
                    } catch (Exception e) {
                        Log.e("SocActivityBase" , "Failed to set env variable: " + key, e);
                    }
                }
            }
        }
    }

    public boolean isDeviceUnsupported(){
        return deviceUnsupported;
    }

    public boolean isCompatibilityOptionMatched(String optName) {
        if (deviceCompatibilityMgr == null)
            return false;
        // Only an option whose value is TRUE counts as matched; absent or FALSE options give
        // false.
        Boolean rs = deviceCompatibilityMgr.getOptions().get(optName);
        if (rs != null && rs)
            return true;
        else
            return false;
    }

    public String getCompatibilityOptionStringValue(String optName) {
        if (deviceCompatibilityMgr == null)
            return null;
        return deviceCompatibilityMgr.getOptionValue(optName);
    }

    public String getUnsupportedDeviceDialogLocalizedTitle() {
        return curContext.getString(R.string.unsupported_device_dialog_title);
    };

    public String getUnsupportedDeviceDialogLocalizedMessage() {
        if(curContext != null) {
            // The localized template receives the device model name and the graphics device name,
            // in that order, as its format arguments.
            return String.format(curContext.getString(R.string.unsupported_device_dialog_message),
                    deviceCompatibilityMgr.getDeviceModelName(),
                    deviceCompatibilityMgr.getGraphicsDeviceName());
        } else {
            return "Sorry, current device is not supported yet.";
        }
    };

    public void showDeviceUnsupportedDialog() {
        Log.d("SocActivityBase" , "showDeviceUnsupportedDialog");
        // The dialog is built and shown on the UI thread, so this may be called from any thread.
        this.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(SocActivityBase.this);
                builder.setTitle(getUnsupportedDeviceDialogLocalizedTitle());
                builder.setMessage(getUnsupportedDeviceDialogLocalizedMessage());
                // Not cancelable, so the OK button is the only way out, and that button also
                // finishes the activity.
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SocActivityBase.this.finish();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    public void showSystemDialog(final String title, final String message, final String buttonName) {
        Log.d("SocActivityBase" , "showSystemDialog: " + title + ", " + message + ", " + buttonName);
        this.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(SocActivityBase.this);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setCancelable(false);
                // Unlike the unsupported-device dialog, this button only dismisses; the activity
                // keeps running.
                builder.setPositiveButton(buttonName, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    @Override
    protected String updateUnityCommandLineArguments(String cmdLine) {
        // Compatibility arguments go first, then the config asset lines. E.g. base result "-a",
        // startup args ["-x","-y"] with values {"-x":"1"} and asset lines "p","q" give "-a -x 1 -y
        // p q".
        cmdLine = addCommandlineArgumentsFromCompatibility(cmdLine);
        return addCommandlineArgumentsFromConfig(cmdLine);
    }

    protected String addCommandlineArgumentsFromCompatibility(String commandline) {
        // Calls the base class's version directly; calling this class's override would re-enter
        // this method.
        String result = super.updateUnityCommandLineArguments(commandline);
        StringBuilder cmdlist = new StringBuilder();
        // A null base result starts the list empty, so the string then begins with a space.
        if (result != null) {
            cmdlist.append(result);
        }

        List<String> argnames = deviceCompatibilityMgr.getStartupArgNames();
        if (argnames != null && !argnames.isEmpty()) {
            HashMap<String, String> allValues = deviceCompatibilityMgr.getStartupArgValues();
            for(String arg : argnames) {
                cmdlist.append(" ").append(arg);
                Log.i("SocMainActivity", "UnityCommandLineArgs: arg = " + arg);

                if (allValues != null) {
                    String val = allValues.get(arg);
                    // Only a non-null, non-empty value is appended after its name; otherwise the
                    // name stands alone as a flag.
                    if (val != null && !val.isEmpty()) {
                        cmdlist.append(" ").append(val);
                        Log.i("SocMainActivity", "UnityCommandLineArgs: value = " + val);
                    }
                }
            }
        }
        return cmdlist.toString();
    }

    /**
     * Appends each line of the command line config asset to the given command line.
     * @param commandline the command line to extend, may be null
     * @return the extended command line
     */
    protected  String addCommandlineArgumentsFromConfig(String commandline){
        final String fileName = "Config/AndroidSetupCommandLine.txt";

        final StringBuilder cmdlist = new StringBuilder();
        if (commandline != null) {
            cmdlist.append(commandline);
        }

        BufferedReader reader = null;
        try {
            // If the asset is missing or unreadable, the IOException is printed and the incoming
            // command line is returned as it stands (empty if it was null).
            InputStream inputStream = this.getApplicationContext().getAssets().open(fileName);
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line, blank ones included, is appended with one leading space and no
                // further parsing.
                cmdlist.append(" ").append(line);
            }
        }catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return cmdlist.toString();
    }

    /**
     * 将兼容配置项以 JSON 字符串返回。
     */
    public String getCompatOptionsAsJson() {
        JSONObject json = new JSONObject();
        try {
            if (deviceCompatibilityMgr != null) {
                // Copies every option as a boolean JSON member; any JSONException discards the
                // partial object and yields "{}".
                for (Map.Entry<String, Boolean> entry : deviceCompatibilityMgr.getOptions().entrySet()) {
                    json.put(entry.getKey(), entry.getValue());
                }
            } else {
                Log.e("PlatformConfigParser", "getCompatOptionsAsJson error: deviceCompatibilityMgr is null.");
                // Returns an empty object rather than null when the manager is absent.
                return "{}";
            }
        } catch (JSONException ex) {
            Log.e("PlatformConfigParser", "getCompatOptionsAsJson failed: " + ex.getMessage());
            return "{}";
        }
        return json.toString();
    }
}
