package org.brabedor.rowstore;

import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class RowStoreApplication {

    public static final String NAME = "RowStore";

    /**
     * The command-line options of RowStore 1.x, with the notations that replace them. Removed
     * options are rejected at startup instead of being silently absorbed as (meaningless)
     * non-option arguments.
     */
    private static final Map<String, String> REMOVED_OPTIONS = Map.of(
            "-c", "--rowstore.config.uri=<URI>",
            "--config", "--rowstore.config.uri=<URI>",
            "-p", "--server.port=<PORT>",
            "--port", "--server.port=<PORT>",
            "-l", "\"loglevel\" in rowstore.json",
            "--log-level", "\"loglevel\" in rowstore.json",
            "--connector-params", "\"maxQueryConnections\" in rowstore.json"
                    + " (connections instead of threads are limited)",
            "-h", "the README",
            "--help", "the README");

    public static void main(String[] args) {
        // Checked before Spring starts, so a removed 1.x option exits with status 1 instead of
        // being accepted as a meaningless non-option argument.
        String error = checkArguments(args);
        if (error != null) {
            System.err.println(error);
            System.exit(1);
        }
        SpringApplication.run(RowStoreApplication.class, args);
    }

    /**
     * Rejects command-line arguments that RowStore does not understand: it takes no positional
     * arguments, and its options are named Spring options (e.g. {@code --server.port=8083}).
     *
     * @return an error message, or null if the arguments are acceptable
     */
    static String checkArguments(String[] args) {
        for (String arg : args) {
            // Only the part before the first '=' is looked up, so "--port=8080" and a bare "-p"
            // both hit the removed-options table.
            String name = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
            String replacement = REMOVED_OPTIONS.get(name);
            if (replacement != null) {
                return "Unsupported argument '" + arg + "': the options of RowStore 1.x"
                        + " were removed, use " + replacement + " instead";
            }
            // A bare "--" is rejected too; any other argument starting with "--" is passed on to
            // Spring as it is.
            if (!arg.startsWith("--") || arg.length() == 2) {
                return "Unsupported argument '" + arg + "': RowStore only takes options"
                        + " of the form --name=value, e.g."
                        + " --rowstore.config.uri=file:///path/to/rowstore.json"
                        + " and --server.port=8282";
            }
        }
        // No arguments at all is acceptable; otherwise only the first offending argument is
        // reported.
        return null;
    }
}
