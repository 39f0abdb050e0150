package oceanic.connectivity.aws;

/**
 * The AWS keys the Web Portal requests are signed with. The region may be null or blank.
 */
public final class AwsKeys {
	private final String accessKey;
	private final String secretKey;
	private final String region;

	public AwsKeys(final String accessKey, final String secretKey, final String region) {
		this.accessKey = accessKey;
		this.secretKey = secretKey;
		this.region = region;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public String getRegion() {
		return region;
	}
}
