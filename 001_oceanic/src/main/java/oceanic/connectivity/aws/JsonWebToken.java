package oceanic.connectivity.aws;

/**
 * A token the Web Portal hands out in the X-WTK-Token response header.
 */
public final class JsonWebToken {
	private final String value;

	private JsonWebToken(final String value) {
		this.value = value;
	}

	public static JsonWebToken makeFromValue(final String value) {
		return new JsonWebToken(value);
	}

	public String getValue() {
		return value;
	}
}
