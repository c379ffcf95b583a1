package org.brabedor.rowstore.etl;

/**
 * The status codes of a dataset's loads.
 */
public final class EtlStatus {

    private EtlStatus() {
    }

    /** The name of a status code, or the code itself if it has none. */
    public static String toString(int status) {
        return switch (status) {
            case 1 -> "queued";
            case 2 -> "loading";
            case 3 -> "ok";
            case 4 -> "error";
            default -> String.valueOf(status);
        };
    }
}
