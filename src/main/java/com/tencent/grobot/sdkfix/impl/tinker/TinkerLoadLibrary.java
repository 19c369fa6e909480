package com.tencent.grobot.sdkfix.impl.tinker;

import com.tencent.grobot.sdkfix.impl.PatchLog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Puts a patch's native library folder ahead in a class loader's library search path.
 */
public class TinkerLoadLibrary {
    private static final String TAG = "TinkerLoadLibrary";

    /**
     * Adds soPathRoot/abi in front of the loader's native library folders, so System.loadLibrary
     * through that loader finds the patched copy first. Loaders without a dex path list are left
     * as they are.
     */
    @SuppressWarnings("unchecked")
    public static void installNavitveLibraryABI(ClassLoader loader, String soPathRoot, String abi) {
        File folder = new File(soPathRoot, abi);
        try {
            Object pathList = field(loader.getClass(), "pathList").get(loader);
            Field dirsField = field(pathList.getClass(), "nativeLibraryDirectories");
            List<File> dirs = new ArrayList<>((List<File>) dirsField.get(pathList));
            dirs.remove(folder);
            dirs.add(0, folder);
            dirsField.set(pathList, dirs);

            List<File> all = new ArrayList<>(dirs);
            all.addAll((List<File>) field(pathList.getClass(), "systemNativeLibraryDirectories").get(pathList));
            Method make = pathList.getClass().getDeclaredMethod("makePathElements", List.class);
            make.setAccessible(true);
            field(pathList.getClass(), "nativeLibraryPathElements").set(pathList, make.invoke(null, all));
            PatchLog.i(TAG, "native library folder %s added to %s", folder, loader);
        } catch (ReflectiveOperationException | RuntimeException e) {
            PatchLog.w(TAG, "native library folder %s not added to %s: %s", folder, loader, e);
        }
    }

    private static Field field(Class<?> clazz, String name) throws NoSuchFieldException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private TinkerLoadLibrary() {
    }
}
