// Stand-in: replaces the outside package downloader library that the update code drives.
// A small working downloader over java.net.HttpURLConnection: execute() fetches the file at the
// base URL into the work dir, then moves it into the download dir, reporting progress to its listener.
package downloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class PackageDownloader {
    public interface LogListener {
        void onLog(String line);
    }

    public interface ProgressListener {
        void onProgress(String name, int done, int total);
    }

    private int verbosity;
    private LogListener logListener;
    private ProgressListener progressListener;
    private File downloadDir;
    private File workDir;
    private String baseUrl;
    private String credentials;

    public void setVerbosity(int level) {
        verbosity = level;
    }

    public void setLogListener(LogListener listener) {
        logListener = listener;
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    public void setDownloadDir(String dir) {
        downloadDir = new File(dir);
    }

    public void setWorkDir(String dir) {
        workDir = new File(dir);
    }

    /** credentials "user:password" for HTTP basic authentication, or null for none */
    public void setBaseUrlWithCredentials(String url, String credentials) {
        baseUrl = url;
        this.credentials = credentials;
    }

    private void log(String line) {
        if (verbosity > 0 && logListener != null) {
            logListener.onLog(line);
        }
    }

    /** Downloads the file at the base URL into the download dir and returns it. */
    public File execute() throws DownloadException {
        if (downloadDir == null) {
            throw new DownloadException("no download dir");
        }
        HttpURLConnection connection = null;
        File partial = null;
        try {
            URL url = new URL(baseUrl);
            String path = url.getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (name.isEmpty()) {
                throw new DownloadException("no file name in " + baseUrl);
            }
            log("GET " + url);
            connection = (HttpURLConnection) url.openConnection();
            if (credentials != null) {
                String token = Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
                connection.setRequestProperty("Authorization", "Basic " + token);
            }
            int code = connection.getResponseCode();
            log("HTTP " + code);
            if (code < 200 || code > 299) {
                throw new DownloadException("HTTP " + code + " for " + baseUrl);
            }
            int total = connection.getContentLength();
            File tempDir = workDir != null ? workDir : downloadDir;
            tempDir.mkdirs();
            downloadDir.mkdirs();
            partial = File.createTempFile(name, ".part", tempDir);
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int done = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (progressListener != null && total > 0) {
                        progressListener.onProgress(name, done, total);
                    }
                }
            }
            File target = new File(downloadDir, name);
            if (target.exists() && !target.delete()) {
                throw new DownloadException("cannot replace " + target);
            }
            if (!partial.renameTo(target)) {
                throw new DownloadException("cannot move " + partial + " to " + target);
            }
            log("saved " + target);
            return target;
        } catch (IOException e) {
            throw new DownloadException(e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (partial != null && partial.exists()) {
                partial.delete();
            }
        }
    }
}
