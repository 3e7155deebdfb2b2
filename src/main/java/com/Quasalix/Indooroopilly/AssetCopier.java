package com.Quasalix.Indooroopilly;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a folder of the application's assets to storage, and deletes the copies again.
 */
public final class AssetCopier {
    /** External storage, with a trailing separator. */
    public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

    private final Context context;

    public AssetCopier(Context context) {
        this.context = context;
    }

    /**
     * Copies assets/assetDir, sub-folders included, to destPath/assetDir. Files already there are
     * replaced only when overwrite is set. Returns false if any file could not be copied.
     */
    public final boolean copyAssetDirectory(String assetDir, String destPath, boolean overwrite) {
        AssetManager assets = context.getAssets();
        boolean ok = true;
        try {
            String[] names = assets.list(assetDir);
            File dest = new File(destPath, assetDir);
            if (names == null || names.length == 0) {
                // a file, or an asset folder that is missing or empty
                if (dest.exists() && !overwrite) return true;
                return copyAsset(assets, assetDir, dest);
            }
            createDirectory(dest.getAbsolutePath());
            for (String name : names) {
                ok &= copyAssetDirectory(assetDir + "/" + name, destPath, overwrite);
            }
        } catch (IOException e) {
            Log.e(getClass().getName(), "Cannot list assets " + assetDir + ": " + e.getMessage());
            ok = false;
        }
        return ok;
    }

    private boolean copyAsset(AssetManager assets, String assetName, File dest) {
        try (InputStream in = assets.open(assetName); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return true;
        } catch (IOException e) {
            // a folder that is missing or empty opens as no file
            Log.w(getClass().getName(), "Cannot copy asset " + assetName + ": " + e.getMessage());
            return false;
        }
    }

    public static boolean createDirectory(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Deletes the PDB folder with all it holds, then the application folder if nothing is left in
     * it.
     */
    public static void deleteAllAssetsFromSDCard(File appDir, File pdbDir) {
        if (pdbDir != null) delete(pdbDir);
        String[] left = appDir == null ? null : appDir.list();
        if (left != null && left.length == 0) appDir.delete();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }
}
