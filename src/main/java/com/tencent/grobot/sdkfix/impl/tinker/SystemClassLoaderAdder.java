package com.tencent.grobot.sdkfix.impl.tinker;

import android.app.Application;

import com.tencent.grobot.sdkfix.impl.PatchLog;

import java.io.File;
import java.io.IOException;
import java.util.List;

import dalvik.system.DexClassLoader;

/**
 * Builds the class loader of a patch: its dex files are searched before the app's classes.
 */
public class SystemClassLoaderAdder {
    private static final String TAG = "SystemClassLoaderAdder";

    /**
     * @param parentFirst false puts the patch's classes ahead of the app's loader
     * @param checkDexes  true fails when a dex file is missing or unreadable
     * @return the loader that GRobot.loadClass asks first
     */
    public static ClassLoader installDexes(Application application, ClassLoader appLoader, File dexOptDir,
                                           List<File> dexFiles, boolean parentFirst, boolean checkDexes)
            throws IOException {
        StringBuilder dexPath = new StringBuilder();
        for (File dex : dexFiles) {
            if (checkDexes && !dex.canRead()) {
                throw new IOException("dex not readable: " + dex);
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
