package org.brabedor.rowstore.store;

/**
 * The usage of a connection budget: connections in use, the maximum, and callers waiting for one.
 */
public record ConnectionUsage(int inUse, int max, int waiting) {
}
