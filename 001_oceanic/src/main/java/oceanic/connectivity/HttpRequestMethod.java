package oceanic.connectivity;

/**
 * The HTTP methods; name() is the method sent.
 */
public enum HttpRequestMethod {
	GET, POST, PUT, DELETE
}
