/*
 * Gives file access rooted in the app's internal files directory, its external files directory and
 * its bundled assets, all taken from the Context once at construction. The text readers load a
 * whole file or asset into one trimmed string. The writers only touch files that already exist, so
 * a caller makes new ones with createFileAndParent first. Zip archives, from assets/www or from a
 * file path, are streamed into a target directory by the shared unpackZipInputStream, which skips
 * entries whose resolved path falls outside that directory. Failures to delete or create
 * directories are logged or ignored, while open, read and write errors propagate as IOException.
 */
package com.alvolio.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class StorageAccess {
    private final static String TAG = "StorageAccess";

    private final File internalDataDir;
    private final File externalDataDir;
    private final AssetManager assetManager;

    public StorageAccess(Context context) {
        this.internalDataDir = context.getFilesDir();
        this.externalDataDir = context.getExternalFilesDir(null);
        this.assetManager = context.getAssets();
    }

    public File getInternalDataDir() {
        return this.internalDataDir;
    }

    public File getExternalDataDir() {
        return this.externalDataDir;
    }

    /**
     * This is the same www subdirectory that unpackZipFromAssetsWWW extracts into.
     */
    public File getInternalAppDataDir() {
        return new File(this.internalDataDir.toString(), "www");
    }

    public void read(String absoluteFilePath){
    }

    public void writeToExistingFile(File absoluteFilePath, String content) throws IOException {
        writeToExistingFile(absoluteFilePath, content, false);
    }

    /**
     * With append false, FileWriter truncates the file before writing. The existence check means
     * this method never creates a file.
     */
    public void writeToExistingFile(File absoluteFilePath, String content, boolean append) throws IOException {
        if(!absoluteFilePath.exists()){
            throw new IOException("File to write to does not exist: " + absoluteFilePath);
        }

        FileWriter writer = new FileWriter(absoluteFilePath, append);

        writer.write(content);

        writer.close();
    }

    /**
     * Does nothing if the path already exists, even when it is a directory. Otherwise it creates
     * the missing parent chain with mkdirs and then an empty file, and each failure raises
     * IOException. A path with no parent skips the directory step.
     */
    public void createFileAndParent(File absolutefileOrDirPath) throws IOException {
        if(!absolutefileOrDirPath.exists()) {
            File parentFile = absolutefileOrDirPath.getParentFile();
            if(parentFile != null && !parentFile.exists()) {
                if (!parentFile.mkdirs()) {
                    throw new IOException("Cannot create parent directories for file: " + absolutefileOrDirPath);
                }
            }
            if (!absolutefileOrDirPath.createNewFile()) {
                throw new IOException("Cannot create file: " + absolutefileOrDirPath);
            }
        }
    }

    /**
     * Works depth-first: subdirectories are emptied by recursion before they are deleted, because
     * a non-empty directory cannot be removed. If folder is not a directory or list() returns
     * null, the method returns without deleting anything, so a plain file passed here stays in
     * place. A failed delete is only logged, and the walk goes on.
     */
    public void deleteDirectory(File folder){
        String[] files = folder.isDirectory() ? folder.list() : null;
        if(files != null){
            for(String filename: files){
                File file = new File(folder, filename);
                if(file.isDirectory()){
                    deleteDirectory(file);
                }
                // After the recursive call has removed a subdirectory, exists() is false, so no
                // second delete is tried and no error is logged for it.
                if(file.exists() && !file.delete()){
                    Log.i(TAG, "Error on trying to delete " + file.getAbsolutePath());
                }
            }
        }else{
            return;
        }
        if(!folder.delete()){
            Log.i(TAG, "Error on trying to delete " + folder.getAbsolutePath());
        }
    }

    public String readString(String absoluteFilePath) throws IOException {
        // The argument is resolved as a child of the internal files directory, not as a standalone
        // path.
        File file = new File(this.internalDataDir, absoluteFilePath);

        FileInputStream fIn = new FileInputStream(file);
        BufferedReader reader = new BufferedReader(new InputStreamReader(fIn));
        StringWriter writer = new StringWriter();

        String line = "";

        // readLine strips each terminator, so every line is rewritten with a single \n. For
        // content "a\r\nb\n" the loop builds "a\nb\n", and the trim below returns "a\nb".
        while ((line = reader.readLine()) != null) {
            writer.write(line);
            writer.write("\n");
        }
        writer.close();
        reader.close();
        fIn.close();

        return writer.toString().trim();
    }

    public String readStringFromAssets(String absolutePath) throws IOException {
        InputStream input = assetManager.open(absolutePath);

        InputStreamReader isr = new InputStreamReader(input);
        BufferedReader reader = new BufferedReader(isr);

        StringBuilder builder = new StringBuilder();
        char[] inputBuffer = new char[1024];
        int readCount;
        // Copies raw characters in 1024-char chunks, so line endings stay as stored. read returns
        // -1 at the end of the asset, which ends the loop.
        while ((readCount = reader.read(inputBuffer, 0, 1024)) > 0) {
            builder.append(inputBuffer, 0, readCount);
        }
        reader.close();
        isr.close();
        input.close();
        return builder.toString().trim();
    }

    public void unpackZipFromAssetsWWW(String zipFileName) throws IOException {
        Log.i(TAG, "unzipping application from assets/www/" + zipFileName);

        // Unlike unpackZipToTargetDir, the existing www directory is not cleared first, so files
        // missing from the archive remain and files with the same name are overwritten.
        String targetDir = PathHelper.path(this.internalDataDir.toString(), "www");
        try (InputStream stream = assetManager.open(PathHelper.path("www", zipFileName));
             ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(stream))) {
            unpackZipInputStream(zipInputStream, targetDir);
        }
    }

    public void unpackZipToTargetDir(String zipFilePath, String targetDir) throws IOException {
        try{
            // first delete dir, then create
            File dir = new File(targetDir);
            // deleteDirectory removes the old tree. mkdir then creates only the last path element,
            // so it fails when a parent is missing; that failure is only logged, and unpacking
            // still goes ahead.
            deleteDirectory(dir);
            if(!dir.mkdir()){
                Log.i(TAG, "Could not create dir at: " + targetDir);
            }
        }catch(Exception e){
            Log.i(TAG, e.getMessage() + ": Directory " + targetDir + " not found");
        }

        try (FileInputStream inputStream = new FileInputStream(zipFilePath);
             ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream))) {
            unpackZipInputStream(zipInputStream, targetDir);
        }
    }

    private void unpackZipInputStream(ZipInputStream zipInputStream, String targetDir) throws IOException {
        ZipEntry ze = null;
        int size;
        byte[] buffer = new byte[1024];

        String targetPath = new File(targetDir).getCanonicalPath() + File.separator;
        Log.i(TAG, "Start unzipping files to '" + targetDir + "'");
        while ((ze = zipInputStream.getNextEntry()) != null) {
            String filename = ze.getName();
            File entryFile = PathHelper.filepath(targetDir, filename);
            // skip entries that would end up outside the target directory
            if (!entryFile.getCanonicalPath().startsWith(targetPath)) {
                Log.i(TAG, "Skipping zip entry outside target dir: " + filename);
                continue;
            }
            // Need to create directories if not exists, or
            // it will generate an Exception...
            if (ze.isDirectory()) {
                File fmd = PathHelper.filepath(targetDir, filename);
                // mkdirs returns false both on failure and when the directory already exists, so
                // only a directory that is still missing gets logged.
                if(!fmd.mkdirs()){
                    if(!fmd.exists()) {
                        Log.i(TAG, "Could not create dir: " + filename);
                    }
                }
                continue;
            }
            // An archive may list a file before its directory, or leave the directory out.
            entryFile.getParentFile().mkdirs();
            // FileOutputStream truncates an existing file. The inner read returns -1 at the end of
            // the current entry, not the end of the archive, so each entry is copied on its own.
            try (FileOutputStream fout = new FileOutputStream(PathHelper.path(targetDir, filename))) {
                while ((size = zipInputStream.read(buffer)) != -1) {
                    fout.write(buffer, 0, size);
                }
            }
            zipInputStream.closeEntry();
        }
        Log.i(TAG, "Unzipping of files to '" + targetDir + "' done!");
    }

}
