/*
 * Prepares the on-device file layout for an embedded Python runtime and copies its bundled assets
 * there. The constructor clears old logs, then creates the zips, logs, temp, docs and pythonhome
 * folders under the app's external files dir (or its internal files dir), recording each path in
 * dirPaths. getDir reads those paths, so every copy and path method depends on createDirs having
 * run. extractZips, copyCaCertificates and copyPythonHome fill the folders from assets, while
 * getZipPaths, getPythonHomeZipPath and readEmbedderScript give callers the locations and the
 * script text.
 */
package app.python;

import android.content.Context;
import android.content.res.AssetManager;

import app.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;

public class PythonFileUtils {
    private Context context;

    /**
     * Each name becomes a folder and a key for getDir; any name not listed here makes getDir
     * return null.
     */
    private static final String[] subDirNames = {"zips", "logs", "temp", "docs", "pythonhome"};
    /**
     * Each base maps asset "<base>.luz" to "zips/<base>.zip", and this order is the order of
     * getZipPaths.
     */
    private static final String[] zipBaseNames = {"lu40py", "pycrypto", "pythonhome"};

  /**
   * Keys are subdirectory names and values are absolute paths ending in the separator; it is
   * filled only by createDirs.
   */
  private HashMap dirPaths = new HashMap();

  String baseDir;

  public PythonFileUtils(Context context) {
    this.context = context.getApplicationContext();
    baseDir = new File(this.context.getFilesDir(), ".LUSmart").getAbsolutePath();
    // Logs are cleared before createDirs, so the logs folder exists and is empty afterwards.
    deleteLogs();
    createDirs();
  }

    private void copyStream(InputStream in, OutputStream out) throws
                                                              IOException {
    // Copies in 1 KB chunks until read returns -1; neither stream is closed here, so callers own
    // them.
    byte[] buf = new byte[1024];
      int len;
      while ((len = in.read(buf)) != -1) {
      out.write(buf, 0, len);
    }
  }

    private void deleteLogs() {
    Logger.d("PythonFileUtils", "Deleting logs directory");
    File externalStorageDir = getStorageDir();
    File logDir = new File(externalStorageDir, "logs");
    // Only the contents are deleted; the logs folder itself stays.
    if (logDir.exists() && logDir.isDirectory()) {
      File[] files = logDir.listFiles();
      if (files == null) {
        return;
      }
      for (File file : files) {
        deleteRecursively(file);
      }
    }
  }

  public static void deleteRecursively(final File fileOrDirectory) {
        if (fileOrDirectory == null) {
            return;
        }

        if (!fileOrDirectory.exists()) {
            return;
        }

        // Children go first because File.delete fails on a non-empty directory; if listing throws,
        // the directory is left in place.
        if (fileOrDirectory.isDirectory()) {
            File[] childList = null;
            try {
                childList = fileOrDirectory.listFiles();
            } catch (Exception e) {
                return;
            }

            if (childList != null) {
                for (final File child : childList) {
                    deleteRecursively(child);
                }
            }
        }

        try {
            // The boolean result of delete is not checked, so a failed delete is silent.
            fileOrDirectory.delete();
        } catch (Exception ignore) {
        }
    }

    private File getStorageDir() {

        File dir = null;
        try {
            dir = context.getExternalFilesDir(null);
        } catch (Exception e) {
            Logger.e("PythonFileUtils", "getExternalFilesDir(null) failed: " + e);
        }

        // Falls back to internal storage when external storage is unavailable, so the recorded
        // paths may point to either location.
        if (dir == null) {
            dir = context.getFilesDir();
            Logger.w("PythonFileUtils", "ExternalFilesDir is null → fallback to internal: " + dir.getAbsolutePath());
        }
        return dir;
    }

    private void createDirs() {

        File externalStorageDir = getStorageDir();

          for (String name : subDirNames) {

            File dir = new File(externalStorageDir, name);
        String path = dir.getAbsolutePath() + File.separator;
          // The path is recorded even when mkdirs fails, so getDir still returns it and later
          // writes surface the error.
          dirPaths.put(name, path);
          if (!dir.exists()) {
            boolean created = false;
            try {
              created = dir.mkdirs();
                } catch (Exception e) {
                Logger.e("PythonFileUtils", "mkdirs failed: " + e);
              }
              if (!created && !dir.exists()) {
                Logger.w("PythonFileUtils", "Cannot create dir: " + path);
            }
        }
      }
    }


  public void extractZips() {
    String zipsDirPath = getDir("zips");
    if (zipsDirPath == null) {
        Logger.e("PythonFileUtils", "ZIPS_DIR path is null");
        return;
    }
    File zipsDir = new File(zipsDirPath);
    if (!zipsDir.exists()) {
        if (!zipsDir.mkdirs()) {
            Logger.e("PythonFileUtils", "Failed to create ZIPS_DIR: " + zipsDirPath);
            return;
        }
    }

    AssetManager assets = context.getAssets();

    for (String base : zipBaseNames) {
        String assetLuz = base + ".luz";
        String zipName = base + ".zip";
        File zipFile = new File(zipsDir, zipName); // final location

        // Skip if it already exists and is non-empty
        if (zipFile.exists() && zipFile.length() > 0) {
            continue;
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            in = assets.open(assetLuz);
            // Writing to "<name>.zip.tmp" first means the final name only appears after a full
            // copy; a leftover tmp from an interrupted run is truncated by the next
            // FileOutputStream.
            File tmp = new File(zipsDir, zipName + ".tmp");
            out = new FileOutputStream(tmp);
            copyStream(in, out);
            out.flush();

            // atomic-ish move: tmp -> final
            if (!tmp.renameTo(zipFile)) {
                throw new IOException("Failed to rename temp zip: " + tmp);
            }
        } catch (Exception e) {
            // A failing asset is logged and the loop moves on to the next base name.
            Logger.exception("PythonFileUtils", "Failed copying asset zip: " + assetLuz + " → " + zipFile, e);
        } finally {
            if (in != null) try { in.close(); } catch (IOException ignore) {}
            if (out != null) try { out.close(); } catch (IOException ignore) {}
        }
    }
}



  public void copyCaCertificates() throws IOException {

      String docsDirPath = getDir("docs");
      if (docsDirPath == null) {
          Logger.e("PythonFileUtils", "DOCS_DIR path is null");
          return;
      }
      File docsDir = new File(docsDirPath);
    if (!docsDir.exists()) {
      docsDir.mkdirs();
    }


      // Overwrites the certificate file on each call; IOExceptions from opening or copying
      // propagate to the caller.
      InputStream in = context.getAssets().open("ca-certificates.crt");
      File certFile = new File(docsDir, "ca-certificates.crt");
      OutputStream out = new FileOutputStream(certFile);
      copyStream(in, out);
    in.close();
    out.flush();
    out.close();
  }


    public void copyPythonHome() throws IOException {

        File dir = null;
        AssetManager assets = context.getAssets();

        // list returns the entry names directly under the "pythonhome" asset folder; an empty list
        // ends the method without touching disk.
        String[] fileList = assets.list("pythonhome");
        if (fileList == null || fileList.length == 0) {
            Logger.w("PythonFileUtils", "PYHOME_DIR assets list is empty/null");
            return;
        }

        String pythonHomeDir = getDir("pythonhome");
        if (pythonHomeDir == null) {
            Logger.e("PythonFileUtils", "PYHOME_DIR path is null");
            return;
        }
        dir = new File(pythonHomeDir);

        // Ensure directory exists
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // Each entry is copied flat into the pythonhome folder, replacing any existing file of the
        // same name.
        for (String fname : fileList) {
            InputStream in = assets.open("pythonhome" + File.separator + fname);
            File out = new File(dir, fname);
            OutputStream os = new FileOutputStream(out);
            copyStream(in, os);      // byte copy (no charset issues)
            in.close();
            os.flush();
            os.close();
        }
    }

    public String[] getZipPaths() {
        String zipsDir = getDir("zips");
        if (zipsDir == null) {
            Logger.e("PythonFileUtils", "ZIPS_DIR path is null");
            return new String[0];
        }

        String[] paths = new String[zipBaseNames.length];
        int i = 0;
        for (String b : zipBaseNames) {
            // E.g. with zips at ".../zips/" this gives ".../zips/lu40py.zip",
            // ".../zips/pycrypto.zip" and ".../zips/pythonhome.zip"; the paths are built whether
            // or not extraction succeeded.
            paths[i++] = zipsDir + b + ".zip"; // dir already ends with the separator
        }
        return paths;
    }


  public String getDir(String name) {
    return (String) dirPaths.get(name);
  }

    public String getPythonHomeZipPath() {
        String zipsDir = getDir("zips");
        if (zipsDir == null) {
            Logger.e("PythonFileUtils", "ZIPS_DIR path is null");
            return null;
        }
        // Same path as the last entry of getZipPaths.
        return zipsDir + "pythonhome.zip";
    }


  public String readEmbedderScript() {
      AssetManager assets = context.getAssets();
      final StringBuilder str = new StringBuilder();
      BufferedReader rd = null;
      InputStream in = null;
      try {
          in = assets.open("pythonembedder.py");
          // InputStreamReader decodes with the platform default charset.
          rd = new BufferedReader(new InputStreamReader(in));
          char [] buf = new char[8192];
          int n;
          // Chunks of up to 8192 chars are appended until read returns -1 at end of stream.
          while (0 < (n = rd.read(buf))) {
              str.append(buf, 0, n);
          }
      } catch (IOException e) {
          Logger.exception("PythonFileUtils", "Failed to read pythonembedder.py", e);
          // Null signals failure, so callers must check it before using the script.
          return null;
      } finally {
          if (rd != null) {
              try {
                  rd.close();
              } catch (IOException ignore) {}
          }
          if (in != null) {
              try {
                  in.close();
              } catch (IOException ignore) {}
          }
      }
    return str.toString();
  }
}
