/*
 * Applies a patch directory to the running app and can roll it back. applyPatch resets the
 * rollback cache, asks PatchErrorGuard, loads metadata into the static patchMeta, requires its
 * baseVersion to equal the caller's, installs the patch's dex files through SystemClassLoaderAdder
 * to obtain patchedClassLoader, then installs the listed native libraries and records the applied
 * version. The static fields patchMeta, appliedVersion, patchedClassLoader and cache are shared by
 * applyPatch, fillState and unApplyPatch, so the latter two reflect whichever apply ran last. The
 * reflective helpers put extra dex elements ahead of a class loader's own and cache the original
 * array so unInjectDexElements can put it back.
 */
package com.tencent.grobot.sdkfix.impl;

import android.app.Application;
import android.content.Context;

import com.tencent.grobot.sdkfix.PatchErrorGuard;
import com.tencent.grobot.sdkfix.PatchListener;
import com.tencent.grobot.sdkfix.PatchManager;
import com.tencent.grobot.sdkfix.bean.PatchMeta;
import com.tencent.grobot.sdkfix.bean.PatchState;
import com.tencent.grobot.sdkfix.impl.tinker.SystemClassLoaderAdder;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class PatchLoader {

    private static final String TAG = "PatchLoader";

    /**
     * Replaced on every applyPatch that reaches metadata loading, and set to null when loading
     * fails, so fillState then reports no git hash.
     */
    private static PatchMeta patchMeta;
    /**
     * Set to the metadata's patchVersion only after every apply step has succeeded; cleared by
     * unApplyPatch.
     */
    private static String appliedVersion;

    /**
     * Only MISSING_METADATA and VERSION_MISMATCH name a specific cause; guard rejection, dex
     * install failure and exceptions all return GENERIC_FAIL.
     */
    public enum ApplyPatchCode {
        OK,
        GENERIC_FAIL,
        MISSING_METADATA,
        VERSION_MISMATCH,
    }

    /**
     * 表示 dex 修改后的 ClassLoader
     */
    private static ClassLoader patchedClassLoader = null;

    /**
     * Null until applyPatch has installed the dexes, and null again after unApplyPatch.
     */
    public static ClassLoader getPatchedClassLoader() {
        return patchedClassLoader;
    }

    /**
     * 自动接管补丁
     *
     * @param baseVersion 基础版本
     * @param patchDir    补丁目录
     * @return 接管补丁的结果
     */
    public static ApplyPatchCode applyPatch(String baseVersion, String patchDir, PatchListener patchListener) {
        // Returns before the cache is reset, so a null directory leaves the state of any earlier
        // apply untouched.
        if (patchDir == null) {
            PatchLog.e(TAG, "patchDir is null");
            return ApplyPatchCode.GENERIC_FAIL;
        }
        try {
            File patchDirFile;
            Context context;

            // Marked as applied before any check, so unApplyPatch runs its restore steps after any
            // apply attempt that got this far, even a failed one.
            cache = new Cache(); // reset
            cache.applied = true; // 标记为接管流程

            context = PatchManager.getAppContext();
            // Guard, metadata and version failures return without calling patchListener; only a
            // dex install failure or an exception notifies it.
            if (!PatchErrorGuard.getInstance().isSafePatchable(patchDir)) {
                PatchLog.e(TAG, "Patch is not safe, skip");
                return ApplyPatchCode.GENERIC_FAIL;
            }

            // 接管流程
            patchDirFile = new File(patchDir);
            if (!loadMetaData(patchDirFile)) {
                PatchLog.e(TAG, "load metadata fail!");
                return ApplyPatchCode.MISSING_METADATA;
            }

            // 检查版本是否匹配，避免加载了错误的补丁
            String versionError = checkVersionMatch(baseVersion);
            if (versionError != null) {
                PatchLog.e(TAG, versionError);
                return ApplyPatchCode.VERSION_MISMATCH;
            }

            // java 入口更改
            patchedClassLoader = applyClassesPatchByTinker(context, patchDirFile);
            // patchedClassLoader is assigned just above and read again when native libraries are
            // installed, so this null check must come before that step.
            if (patchedClassLoader == null) {
                //applyNativeLibs之前直接return，所以必须在这里回调
                if (patchListener != null) {
                    patchListener.onPatchApplyFailed("apply classes patch fail");
                }
                return ApplyPatchCode.GENERIC_FAIL;
            }

            // so 替换
            applyNativeLibs(context, patchDirFile);

            // apply success
            appliedVersion = patchMeta.patchVersion;
            // On success the listener is notified first, and PatchErrorGuard is told about the
            // applied directory after it.
            if (patchListener != null) {
                patchListener.onPatchApplied();
            }
            // Mark patch success
            PatchErrorGuard.getInstance().onPatchApplied(patchDir);
            PatchLog.i(TAG, "Successfully applied all patches");
            return ApplyPatchCode.OK;

        } catch (Exception e) {
            // Catches Exception but not Error; the listener receives the exception's toString
            // text.
            PatchLog.e(TAG, "Failed to apply patch", e);
            if (patchListener != null) {
                patchListener.onPatchApplyFailed(e.toString());
            }
            return ApplyPatchCode.GENERIC_FAIL;
        }
    }

    /**
     * 供外部在接管指定sdk补丁后，自动回滚补丁时调用。
     * <p>
     * 仅用于接管流程。
     */
    public static boolean unApplyPatch() {
        // cache.applied is true after any applyPatch call with a non-null directory, and false
        // initially and after a rollback, so repeated calls return true without work.
        if (!cache.applied) {
            // 非接管流程，直接结束流程
            PatchLog.w(TAG, "No patch applied, nothing to un-apply");
            return true;
        }

        boolean ok = true;
        try {
            // Dex elements are restored first, then the native library map is cleared; an
            // exception in the first step skips the second.
            unApplyClassesPatch();
            unApplyNativeLibs();
        } catch (Exception e) {
            PatchLog.e(TAG, "Failed to un-apply patch", e);
            ok = false;
        } finally {
            // 清理缓存和补丁状态
            cache = new Cache();
            patchedClassLoader = null;
            appliedVersion = null;
            patchMeta = null;
        }
        return ok;
    }

    /**
     * 接管补丁成功后，填充补丁状态
     *
     * @param patchState 需要填充的补丁状态
     */
    public static void fillState(PatchState patchState) {
        // Both values are null before a successful apply, after a rollback, or when metadata
        // failed to load.
        patchState.appliedVersion = appliedVersion;
        patchState.appliedGitHash = patchMeta != null ? patchMeta.gitHash : null;
    }

    private static String checkVersionMatch(String baseVersion) {
        if (patchMeta == null) {
            return "checkVersionMatch: No metadata of patch";
        }

        // Exact string equality: metadata baseVersion "1.2.0" with argument "1.2.0" passes, while
        // "1.2.1" or a null on either side yields the mismatch message.
        if (patchMeta.baseVersion != null && patchMeta.baseVersion.equals(baseVersion)) {
            return null;
        }

        return "SDK version mismatch with meta: expected " + baseVersion + ", got " + patchMeta.baseVersion;
    }

    /**
     * 加载元数据
     *
     * @param patchDir 补丁目录
     * @return 是否加载成功
     */
    private static boolean loadMetaData(File patchDir) {
        // Overwrites any earlier metadata even when loading fails, leaving patchMeta null in that
        // case.
        patchMeta =  PatchUtil.loadMetaData(patchDir);
        if (patchMeta != null) {
            PatchLog.i(TAG, "Patch metadata loaded: " + patchMeta.patchVersion);
            return true;
        }
        PatchLog.w(TAG, "Patch metadata load from dir fail: " + patchDir.getAbsolutePath());
        return false;
    }

    /**
     * 加载 so 文件
     *
     * @param context  上下文
     * @param patchDir 补丁目录
     */
    private static void applyNativeLibs(Context context, File patchDir) {
        if (patchMeta == null) {
            PatchLog.e(TAG, "Patch metadata is not loaded, cannot apply native libs");
            return;
        }
        // 补丁的so列表为空，不处理
        if (patchMeta.jniLibs.isEmpty()) {
            PatchLog.i(TAG, "no so files to patch");
            return;
        }

        // Installed twice with the same directory and library list, first with a null loader and
        // then with patchedClassLoader.
        PatchNative.install(context, null, patchDir, patchMeta.jniLibs);
        PatchNative.install(context, patchedClassLoader, patchDir, patchMeta.jniLibs);
    }

    /**
     * 清理native库加载结果。
     */
    private static void unApplyNativeLibs() {
        // Only clears PatchNative's map; it does not touch the dex cache.
        PatchNative.clearSoMap();
    }

    private static ClassLoader applyClassesPatchByTinker(Context ctx, File patchDir) {

        List<File> dexList = findDexFiles(patchDir);

        for (File dexFile : dexList) {
            // Dex files are made read-only before loading because newer Android releases refuse to
            // load writable dex files dynamically; the boolean result is ignored.
            dexFile.setReadOnly();
        }

        // getDir creates this app-private directory if it is absent; it is passed to installDexes
        // as the target directory.
        File targetDirFile = ctx.getDir("sdkfix_dex_opt", Context.MODE_PRIVATE);

        ClassLoader classLoader = null;
        try {
            // Any Throwable, including a ClassCastException from the Application cast, is logged
            // and yields null, which applyPatch reports as GENERIC_FAIL.
            classLoader = SystemClassLoaderAdder.installDexes((Application) ctx.getApplicationContext(),
                    ctx.getClassLoader(),
                    targetDirFile,
                    dexList,
                    false,
                    true);
        } catch (Throwable e) {
            PatchLog.e(TAG, "install dexes failed", e);
        }

        return classLoader;
    }

    /**
     * 加载 dex 文件
     *
     * @param context  上下文
     * @param patchDir 补丁目录
     */
    private static void applyClassesPatch(Context context, File patchDir) {
        // 查找 dex 文件
        List<File> dexFiles = findDexFiles(patchDir);

        // 加载 dex 文件
        List<Object[]> patchDexElements = loadPatchDexs(context, dexFiles);

        // 将 dex 文件插入到类加载器中
        injectDexElements(context.getClassLoader(), patchDexElements);
    }

    /**
     * 清理 dex 文件加载结果。
     */
    private static void unApplyClassesPatch() {
        // An empty string means success; a null is also logged as success.
        String errMsg = unInjectDexElements();
        if (errMsg != null && !errMsg.isEmpty()) {
            PatchLog.e(TAG, "Failed to un-inject dex elements: " + errMsg);
        } else {
            PatchLog.i(TAG, "Successfully un-inject dex elements");
        }
    }

    /**
     * 从指定目录查找 dex 文件
     *
     * @param dir 指定目录
     * @return 查找到的 dex 文件列表
     */
    private static List<File> findDexFiles(File dir) {
        List<File> dexFiles = new ArrayList<>();

        // listFiles returns null for a non-directory or on an I/O error, giving an empty result;
        // its order is unspecified, so the order of the returned list is not guaranteed either.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Subdirectories are searched recursively; files are matched by names such as
                // classes.dex, classes2.dex or classes.jar, while classes.txt or other.dex are
                // skipped, except a file named exactly test.dex.
                if (file.isDirectory()) {
                    dexFiles.addAll(findDexFiles(file));
                } else if ((file.getName().startsWith("classes")) &&
                        (file.getName().endsWith(".jar") || file.getName().endsWith(".dex"))) {
                    dexFiles.add(file);
                } else if (file.getName().equals("test.dex")) {
                    dexFiles.add(file);
                }
            }
        }

        return dexFiles;
    }

    /**
     * 加载 dex 文件
     *
     * @param context  上下文
     * @param dexFiles 被加载的 dex 文件
     * @return dex 文件的 element
     */
    private static List<Object[]> loadPatchDexs(Context context,
                                                List<File> dexFiles) {
        List<Object[]> elementsOfPatch = new ArrayList<>();
        // 如果没有 jar 文件，则不处理
        if (dexFiles.isEmpty()) {
            PatchLog.w(TAG, "No jar files to load");
            return elementsOfPatch;
        }

        // Each DexClassLoader gets the app's loader as parent and this private "dex" directory as
        // its optimized output directory.
        File optimizedDirectory = context.getDir("dex", Context.MODE_PRIVATE);

        // 加载 jar 文件
        for (File jarFile : dexFiles) {
            try {
                DexClassLoader dexLoader =
                        new DexClassLoader(jarFile.getAbsolutePath(),
                                optimizedDirectory.getAbsolutePath(),
                                null,
                                context.getClassLoader());
                // pathList is found through getField's superclass walk, and its dexElements array
                // is collected per file, so the result holds one array for each file that loaded.
                Object dexPathListObj = getField(dexLoader, "pathList").get(dexLoader);
                if (dexPathListObj == null) {
                    PatchLog.e(TAG, "DexPathList is null for jar file: " + jarFile.getAbsolutePath());
                    continue;
                }
                Object[] dexElements = (Object[]) getField(dexPathListObj, "dexElements").get(dexPathListObj);
                elementsOfPatch.add(dexElements);

                PatchLog.i(TAG, "Loaded jar file: " + jarFile.getAbsolutePath());
            } catch (Exception e) {
                // A failing file is logged and skipped, so the result may hold fewer arrays than
                // there are files, or none.
                PatchLog.e(TAG, "Failed to load jar file: " + jarFile.getAbsolutePath(), e);
            }
        }

        return elementsOfPatch;
    }

    /**
     * 将 dex 文件插入到类加载器中
     *
     * @param classLoader        类加载器
     * @param patchDexesElements dex 文件的 element
     */
    private static void injectDexElements(ClassLoader classLoader,
                                          List<Object[]> patchDexesElements) {
        if (patchDexesElements.isEmpty()) {
            PatchLog.w(TAG, "No dex elements to inject");
            return;
        }

        try {
            // 获取类加载器的 pathList
            Field pathListField = getField(classLoader, "pathList");
            Object dexPathListObj = pathListField.get(classLoader);

            if (null == dexPathListObj) {
                PatchLog.e(TAG, "PathList is null");
                return;
            }

            // 获取 dexElements
            Field dexElementsField = getField(dexPathListObj, "dexElements");
            Object[] originDexElements = (Object[]) dexElementsField.get(dexPathListObj);
            int patchElementCount = 0;
            for (Object[] o : patchDexesElements) {
                patchElementCount += o.length;
            }
            // Example: two patch arrays of one element each plus three originals give a new array
            // of five, with patch elements at 0 and 1 and originals at 2 to 4; the loader searches
            // this array in order, so patch classes are found first.
            int patchListSize = patchElementCount + originDexElements.length;
            // The new array uses the original's element class rather than Object, so the
            // reflective set below accepts it.
            Class<?> dexElementType = originDexElements.getClass().getComponentType();
            if (dexElementType == null) {
                PatchLog.e(TAG, "Failed to get element type");
                return;
            }
            Object[] newDexElements = newJavaTypedArray(patchListSize, dexElementType);

            // 把补丁dex加入到dexElements
            int index = 0;
            for (Object[] ele : patchDexesElements) {
                System.arraycopy(ele, 0, newDexElements, index, ele.length);
                index += ele.length;
            }
            // 拷贝原本的dexElements
            System.arraycopy(originDexElements, 0, newDexElements, index, originDexElements.length);

            // The original array is cached before the swap so unInjectDexElements can restore it;
            // it stays cached even if the set fails.
            cache.pathList = dexPathListObj;
            cache.dexElementsField = dexElementsField;
            cache.originDexElements = originDexElements;
            // 替换
            try {
                dexElementsField.set(dexPathListObj, newDexElements);
            } catch (IllegalAccessException e) {
                PatchLog.e(TAG, "Failed to set dex elements", e);
            }
        } catch (NoSuchFieldException e) {
            PatchLog.e(TAG, "NoSuchFieldException: " + e.getMessage());
        } catch (IllegalAccessException e) {
            PatchLog.e(TAG, "IllegalAccessException: " + e.getMessage());
        }
    }

    private static String unInjectDexElements() {
        // Each missing piece returns its own message, and the empty string returned on success is
        // what unApplyClassesPatch treats as no error.
        if (cache.pathList == null) {
            return "PathList not found in cache";
        }
        if (cache.dexElementsField == null) {
            return "DexElements field not found in cache";
        }
        if (cache.originDexElements == null) {
            return "Origin dex elements not found in cache";
        }
        try {
            cache.dexElementsField.set(cache.pathList, cache.originDexElements);
        } catch (IllegalAccessException e) {
            return "Failed to restore dex elements: " + e.getMessage();
        }
        return "";
    }

    /**
     * Holds rollback data for the latest apply; replaced with a new instance on each applyPatch
     * and after each unApplyPatch.
     */
    private static class Cache {
        // 接管补丁流程
        boolean applied;

        // 最近一次 injectDexElements 接口的相关数据，供回滚原本时使用.
        Object pathList;
        Field dexElementsField;
        Object[] originDexElements;

        public Cache() {
            applied = false;
            pathList = null;
            dexElementsField = null;
            originDexElements = null;
        }

        public Cache(boolean applied, Object pathList, Field dexElementsField, Object[] originDexElements) {
            this.applied = applied;
            this.pathList = pathList;
            this.dexElementsField = dexElementsField;
            this.originDexElements = originDexElements;
        }
    }

    private static Cache cache = new Cache();

    // 获取对象的field，支持向上搜索
    private static Field getField(Object object, String name) throws NoSuchFieldException {
        // Starts at the runtime class and walks up through superclasses, since a field such as
        // pathList may be declared on a parent class; throws once Object has been checked without
        // a match.
        Class<?> clazz = object.getClass();
        while (clazz != null) {
            try {
                Field field = clazz.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
            }
        }
        throw new NoSuchFieldException("Field " + name + " not found in " + object.getClass().getName());
    }

    private static Object[] newJavaTypedArray(int length, Class<?> componentType) {
        // Array.newInstance builds an array of componentType, and the cast to Object[] requires
        // that type to be a reference type.
        return (Object[]) Array.newInstance(componentType, length);
    }
}
