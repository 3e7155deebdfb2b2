package quasalix.common.annotations;

/**
 * Marks a member whose visibility is wider than its callers need, so that tests can reach it.
 */
public @interface VisibleForTesting {
}
