package com.tencent.grobot.sdkfix.impl.tinker;

import android.app.Application;

import com.tencent.grobot.sdkfix.impl.PatchLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import dalvik.system.DexClassLoader;

/**
 * Builds the class loader of a patch: its dex files are searched before the app's classes.
 */
public class SystemClassLoaderAdder {
    private static final String TAG = "SystemClassLoaderAdder";
    private static final byte[] DEX_MAGIC = {'d', 'e', 'x', '\n'};
    private static final byte[] ZIP_MAGIC = {'P', 'K', 3, 4};

    /**
     * @param parentFirst false puts the patch's classes ahead of the app's loader
     * @param checkDexes  true fails when a file is unreadable or neither a dex nor a jar
     * @return the loader that GRobot.loadClass asks first
     */
    public static ClassLoader installDexes(Application application, ClassLoader appLoader, File dexOptDir,
                                           List<File> dexFiles, boolean parentFirst, boolean checkDexes)
            throws IOException {
        StringBuilder dexPath = new StringBuilder();
        for (File dex : dexFiles) {
            if (checkDexes) {
                checkDex(dex);
            }
            if (dexPath.length() > 0) {
                dexPath.append(File.pathSeparator);
            }
            dexPath.append(dex.getAbsolutePath());
        }
        PatchLog.i(TAG, "install dexes:%s for %s", dexPath, application.getPackageName());
        return parentFirst
                ? new DexClassLoader(dexPath.toString(), dexOptDir.getAbsolutePath(), null, appLoader)
                : new PatchFirstClassLoader(dexPath.toString(), dexOptDir.getAbsolutePath(), appLoader);
    }

    /**
     * A dex file starts with "dex\n", a jar of dex files with the zip header "PK\3\4".
     */
    private static void checkDex(File dex) throws IOException {
        byte[] magic = new byte[4];
        try (InputStream in = new FileInputStream(dex)) {
            if (in.read(magic) != 4 || !(Arrays.equals(magic, DEX_MAGIC) || Arrays.equals(magic, ZIP_MAGIC))) {
                throw new IOException("not a dex: " + dex);
            }
        }
    }

    private static class PatchFirstClassLoader extends DexClassLoader {
        private final ClassLoader appLoader;

        PatchFirstClassLoader(String dexPath, String optDir, ClassLoader appLoader) {
            super(dexPath, optDir, null, appLoader);
            this.appLoader = appLoader;
        }

        @Override
        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            Class<?> clazz = findLoadedClass(name);
            if (clazz == null) {
                try {
                    clazz = findClass(name);
                } catch (ClassNotFoundException e) {
                    clazz = appLoader.loadClass(name);
                }
            }
            return clazz;
        }
    }

    private SystemClassLoaderAdder() {
    }
}
