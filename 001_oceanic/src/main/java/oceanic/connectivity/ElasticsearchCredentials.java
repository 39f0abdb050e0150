package oceanic.connectivity;

/**
 * The user name, password and API key for Elasticsearch, each possibly null.
 */
public final class ElasticsearchCredentials {
	private final String username;
	private final String password;
	private final String key;

	public ElasticsearchCredentials(final String username, final String password, final String key) {
		this.username = username;
		this.password = password;
		this.key = key;
	}
}
