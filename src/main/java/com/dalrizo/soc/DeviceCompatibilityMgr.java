/*
 * Prepares device-specific configuration: Initialize first tries to fetch a fresh config file over
 * HTTP into the app's external files directory, waiting at most 10 seconds, then registers device
 * facts (OS level, maker, screen, RAM, locale and caller-supplied key/value pairs) as named
 * variables on a PlatformConfigParser and asks it to parse. The constructor only stores the
 * context and builds the device-info and parser helpers. The remaining getters forward to the
 * parser, except getDeviceModelName, which reads Build directly.
 */
package com.dalrizo.soc;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class DeviceCompatibilityMgr {
    private static final String TAG = "DeviceCompatibilityMgr";
    private static final String CONFIG_XML_URL = "https://cfg.example/client-cfg/1.9.9.0/compat/encrypt_device_config.xml";
    private static final String CONFIG_XML_FILE = "Config/compat/device_config.xml";
    /**
     * Relative path under the external files directory where a downloaded copy is stored; it is
     * also handed to the parser.
     */
    private static final String ENCRYPT_CONFIG_XML_FILE = "config/encrypt_device_config.xml";

    private PlatformConfigParser platformConfigParser = null;
    private PlatformDeviceInfo platformDeviceInfo = null;

    private Context curContext = null;

    public DeviceCompatibilityMgr(Context context) {
        curContext = context;
        platformDeviceInfo = new PlatformDeviceInfo(context);
        platformConfigParser = new PlatformConfigParser(context, CONFIG_XML_FILE, ENCRYPT_CONFIG_XML_FILE);
    }

    /**
     * The download finishes or times out before any variable is added or parse is called. Any
     * exception while adding variables or parsing is caught and logged here, so the caller never
     * sees it.
     */
    public void Initialize(String deviceInfoString) {
        // 更新文件
        if (downloadConfigAsync()) {
            Log.i(TAG, "get remote config.");
        }

        // 解析 XML 文件
        try {
            platformConfigParser.addVariable("SdkVersion", Build.VERSION.SDK_INT);
            platformConfigParser.addVariable("Manufacturer", Build.MANUFACTURER);
            platformConfigParser.addVariable("Brand", Build.BRAND);
            platformConfigParser.addVariable("DeviceModel", Build.MODEL);
            platformConfigParser.addVariable("ScreenWidth", platformDeviceInfo.getDisplayWidth());
            platformConfigParser.addVariable("ScreenHeight", platformDeviceInfo.getDisplayHeight());
            platformConfigParser.addVariable("ScreenBrightness", platformDeviceInfo.getBrightnessLevel());
            platformConfigParser.addVariable("ScreenTimeout", platformDeviceInfo.getScreenTimeout());
            // Total RAM divided by 1024 twice and cast to int, e.g. 8589934592 becomes 8192.
            platformConfigParser.addVariable("MaxRam", (int)(platformDeviceInfo.getTotalRam() / 1024 / 1024));
            platformConfigParser.addVariable("Language", LocaleHelper.getLanguage());
            platformConfigParser.addVariable("Country", LocaleHelper.getCountry());

            // A null deviceInfoString throws here; the catch below logs it and parse is then not
            // reached.
            Map<String, String> deviceInfo = parseDeviceInfo(deviceInfoString);
            for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
                platformConfigParser.addVariable(entry.getKey(), entry.getValue());
            }

            platformConfigParser.parse();
        } catch (Exception e) {
            Log.e(TAG, "Initialize device compatibility manager failed. Exception:");
            e.printStackTrace();
        }
    }

    /**
     * Splits "k1=v1|k2=v2" into a map with trimmed keys and values. The split limit of 2 keeps any
     * later '=' in the value, so "a=b=c" maps a to "b=c"; pieces without '=' are dropped, and a
     * repeated key keeps its last value.
     */
    private static Map<String, String> parseDeviceInfo(String input) {
        Map<String, String> result = new HashMap<>();

        // 使用 "|" 分隔每个编码的键值对
        String[] pairs = input.split("\\|");

        for (String pair : pairs) {
            // 使用 "=" 分隔键和值
            String[] keyValue = pair.split("=", 2);

            if (keyValue.length == 2) {
                // 将键和值放入 Map 中
                result.put(keyValue[0].trim(), keyValue[1].trim());
            }
        }

        return result;
    }

    public HashMap<String, Boolean> getOptions() {
       return platformConfigParser.getOptions();
    }

    public HashMap<String, String> getEnvArgOptions() {
        return platformConfigParser.getEnvArgOptions();
    }

    public String getOptionValue(String optName) {
        return platformConfigParser.getOptionValue(optName);
    }

    public List<String> getStartupArgNames() {
        return platformConfigParser.getStartupArgNames();
    }

    public HashMap<String, String> getStartupArgValues() {
        return platformConfigParser.getStartupArgValues();
    }

    public String getDeviceModelName() {
        return Build.BRAND + " " + Build.MODEL;
    }

    public String getGraphicsDeviceName() {
        return platformConfigParser.getVariableValue("DeviceName");
    }

    /**
     * Runs the download on a new single-thread executor and blocks the caller for up to 10 seconds
     * on the latch. The latch is released in a finally so a download that throws still ends the
     * wait. Timeout and interruption both return false, the interrupt flag is restored, and
     * shutdownNow tries to interrupt a download still running.
     */
    private boolean downloadConfigAsync() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        CountDownLatch latch = new CountDownLatch(1);
        AtomicBoolean success = new AtomicBoolean(false);

        try {
            executor.submit(() -> {
                try {
                    success.set(downloadConfigXmlFromCDN());
                } finally {
                    latch.countDown();
                }
            });
            if (!latch.await(10, TimeUnit.SECONDS)) {
                Log.w(TAG, "Download timed out.");
                return false;
            }
            return success.get();
        } catch (InterruptedException e) {
            Log.e(TAG, "Download interrupted.", e);
            Thread.currentThread().interrupt();
            return false;
        } finally {
            executor.shutdownNow();
        }
    }

    /**
     * Fetches the config with a 3 s connect and 5 s read timeout and returns true only when an
     * HTTP 200 body was read to its end and the rename onto the target file succeeded. Any other
     * status, a missing external directory, a failed mkdirs or any exception returns false; the
     * finally closes the streams and disconnects on every path, the early returns included.
     */
    private boolean downloadConfigXmlFromCDN() {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        HttpURLConnection connection = null;
        boolean res = false;

        try {
            URL url = new URL(CONFIG_XML_URL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(5000);
            connection.connect();

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "get config request, get code: " + responseCode);
                return false;
            }

            inputStream = connection.getInputStream();

            File fileDir = curContext.getExternalFilesDir(null);
            if (fileDir == null) {
                Log.w(TAG, "get config failed: cannot access external dir");
                return false;
            }

            File xmlFile = new File(fileDir, ENCRYPT_CONFIG_XML_FILE);
            // Written here first, so a cut or timed-out download leaves the previous copy whole.
            File partFile = new File(fileDir, ENCRYPT_CONFIG_XML_FILE + ".part");
            File parentDir = xmlFile.getParentFile();

            // Creates the directory holding the config file on first use; if mkdirs fails the
            // method stops before anything is written.
            if (parentDir != null && !parentDir.exists()) {
                boolean dirsCreated = parentDir.mkdirs();
                if (!dirsCreated) {
                    Log.w(TAG, "Failed to create directory: " + parentDir.getAbsolutePath());
                    return false;
                }
            }

            outputStream = new FileOutputStream(partFile);
            // 1 KB copy buffer; only bytesRead bytes of each read are written, so a short final
            // read adds no stale bytes.
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            Log.d(TAG, "get external config file from remote.");
            // Replaces the previous copy with the finished download; the rename's result becomes
            // the method's result.
            res = partFile.renameTo(xmlFile);

        } catch (Exception e) {
            Log.w(TAG, "get config from remote failed.");
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (Exception e) {
                Log.e(TAG, "something error when get config finally.");
            }
        }

        return res;
    }
}
