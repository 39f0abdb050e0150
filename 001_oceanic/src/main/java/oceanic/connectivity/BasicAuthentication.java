package oceanic.connectivity;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The agent's user and password, sent as an HTTP basic authorization value.
 */
public final class BasicAuthentication {

	/**
	 * The sentinel for an agent that has no credentials yet; it is matched by identity.
	 */
	public static final BasicAuthentication AGENT_NOT_REGISTERED = new BasicAuthentication("", "");

	private final String user;
	private final String password;

	public BasicAuthentication(final String user, final String password) {
		this.user = user;
		this.password = password;
	}

	/**
	 * @return "Basic " and the base64 of user:password in UTF-8
	 */
	public String basicAuthFormat() {
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}
}
