// Stand-in: replaces the outside package downloader library's DownloadException (a download that failed).
package downloader;

public class DownloadException extends Exception {
    public DownloadException(String message) {
        super(message);
    }

    public DownloadException(String message, Throwable cause) {
        super(message, cause);
    }
}
