/*
 * Unchecked exception for download failures: bad target path, rejected response or encryption
 * failure.
 */
package app.download;

public class DownloadException extends RuntimeException {

    public DownloadException(String message) {
        super(message);
    }
}
