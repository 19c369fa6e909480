/*
 * Redirects native library loads to patched .so files that ship inside a patch directory. install
 * works out which ABI the app runs under, indexes the patch's so list by library name and then by
 * ABI, and passes the patch's jni root and ABI to TinkerLoadLibrary. loadSo asks replaceSo for an
 * absolute patched path. When there is no match, replaceSo returns the name unchanged and the
 * packaged library is loaded. soPathRoot, soMap and curAppUsingAbi are static and shared, so
 * install must run before loadSo can replace anything.
 */
package com.tencent.grobot.sdkfix.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.tencent.grobot.sdkfix.impl.tinker.TinkerLoadLibrary;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PatchNative {

    private static final String TAG = "PatchNative";
    private static final String ARM64_ABI = "arm64-v8a";
    private static final String ARM32_ABI = "armeabi-v7a";

    /**
     * An empty value means install has not run or clearSoMap has reset it, and replaceSo then
     * returns every name unchanged.
     */
    private static String soPathRoot = "";
    /**
     * Outer key is the library file name as written in the so list, inner key is the ABI
     * directory, and the value is the relative path under soPathRoot.
     */
    private static final Map<String, Map<String, String>> soMap = new HashMap<>();
    /**
     * Stays arm64-v8a when detection throws.
     */
    private static String curAppUsingAbi = ARM64_ABI;

    public static void loadSo(String soName) {
        String fixedSoName = replaceSo(soName);
        // An unchanged name means no patched copy, so the system resolves the name the usual way.
        if (fixedSoName.equals(soName)) {
            System.loadLibrary(soName);
        } else {
            try {
                System.load(fixedSoName);
            } catch (Throwable e) {
                PatchLog.e(TAG, "Failed to load so: " + fixedSoName, e);
                // If the patched file can't be loaded, this falls back to the library packaged
                // with the app.
                System.loadLibrary(soName);
            }
        }
    }

    public static void install(Context context, ClassLoader loader, File patchDir, List<String> soPathList) {
        detectCurAppUsingAbi(context);
        initSoMap(patchDir, soPathList);
        // A null loader falls back to the context's class loader. soPathRoot is only set by
        // initSoMap, so that call has to come first.
        TinkerLoadLibrary.installNavitveLibraryABI(loader == null ? context.getClassLoader() : loader,
                soPathRoot, curAppUsingAbi);
    }

    private static void detectCurAppUsingAbi(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            String nativeLibraryDir = applicationInfo.nativeLibraryDir;
            File nativeLibraryFile = new File(nativeLibraryDir);
            // The last segment of the native library dir names the ABI: ".../lib/arm64" maps to
            // "arm64-v8a" and ".../lib/arm" to "armeabi-v7a". Any other name, such as "x86_64", is
            // used as it is.
            String abiName = nativeLibraryFile.getName();
            if (abiName.equals("arm64") || abiName.equals(ARM64_ABI)) {
                curAppUsingAbi = ARM64_ABI;
            } else if (abiName.equals("arm") || abiName.equals(ARM32_ABI)) {
                curAppUsingAbi = ARM32_ABI;
            } else {
                curAppUsingAbi = abiName;
            }
        } catch (Exception e) {
            PatchLog.e(TAG, "get cur abi fail, using default", e);
        }
    }

    static void initSoMap(File patchDir, List<String> soPathList) {
        PatchNative.soMap.clear();
        // Patched libraries live under "<patchDir>/jni".
        soPathRoot = new File(patchDir.getAbsolutePath(), "jni").getAbsolutePath();
        // each entry is "<abi>/<so file name>"
        for (String item : soPathList) {
            // "arm64-v8a/libfoo.so" gives abi "arm64-v8a" and lib "libfoo.so". Later segments are
            // ignored, and the whole trimmed item is stored as the relative path. A repeated abi/lib pair
            // keeps the last item.
            String[] parts = item.trim().split(File.separator);
            // An entry with no separator, such as a bare "libfoo.so", has no ABI and is skipped.
            if (parts.length < 2) {
                PatchLog.w(TAG, "Invalid so path: " + item);
                continue;
            }
            String abi = parts[0];
            String libName = parts[1];
            Map<String, String> abiMap = PatchNative.soMap.get(libName);
            if (abiMap == null) {
                abiMap = new HashMap<>();
                PatchNative.soMap.put(libName, abiMap);
            }
            abiMap.put(abi, item.trim());
        }
    }

    static void clearSoMap() {
        soMap.clear();
        soPathRoot = "";
    }

    public static String replaceSo(String soName) {
        if (soPathRoot == null || soPathRoot.trim().isEmpty()) {
            PatchLog.i(TAG, "Not initialized");
            return soName;
        }
        // Only bare names are looked up; a name that contains a path is passed through.
        if (soName.contains(File.separator)) {
            PatchLog.i(TAG, "Not support so with path: " + soName);
            return soName;
        }
        Map<String, String> abiMap = findSoAbiMap(soName);
        if (abiMap == null || abiMap.isEmpty()) {
            PatchLog.i(TAG, "No ABI found for so: " + soName);
            return soName;
        }
        String libPath = abiMap.get(curAppUsingAbi);
        if (libPath == null || libPath.trim().isEmpty()) {
            PatchLog.i(TAG, "No supported ABI found for so: " + soName);
            return soName;
        }
        // For example, the root ".../p1/jni" and the entry "arm64-v8a/libfoo.so" give
        // ".../p1/jni/arm64-v8a/libfoo.so".
        String fullSoPath = soPathRoot + File.separator + libPath;
        PatchLog.i(TAG, "Replacing so: " + soName + " with path: " + fullSoPath);
        return fullSoPath;
    }

    private static Map<String, String> findSoAbiMap(String libName) {
        // compat xxx.so and libxxx.so
        libName = libName.trim();
        // For "foo" the lookup tries "libfoo.so", "libfoo", "foo.so" and "foo" in that order, and
        // the first non-empty map wins. A full "libfoo.so" only matches on the last candidate.
        String[] searchNames = new String[]{"lib" + libName + ".so", "lib" + libName, libName + ".so", libName};
        Map<String, String> abiMap;
        for (String searchName : searchNames) {
            abiMap = soMap.get(searchName);
            if (abiMap != null && !abiMap.isEmpty()) {
                return abiMap;
            }
        }
        return null;
    }

}
