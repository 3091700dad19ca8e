// Stand-in: replaces the outside downloader library's PackageException (a downloaded package that can't be used).
package downloader;

public class PackageException extends Exception {
    public PackageException(String message) {
        super(message);
    }
}
