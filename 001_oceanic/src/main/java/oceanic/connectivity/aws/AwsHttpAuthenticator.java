package oceanic.connectivity.aws;

import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;

import oceanic.connectivity.HttpRequestMethod;
import oceanic.utils.StringUtils;
import software.amazon.awssdk.http.ContentStreamProvider;
import software.amazon.awssdk.http.SdkHttpMethod;
import software.amazon.awssdk.http.SdkHttpRequest;
import software.amazon.awssdk.http.auth.aws.signer.AwsV4HttpSigner;
import software.amazon.awssdk.http.auth.spi.signer.SignRequest;
import software.amazon.awssdk.http.auth.spi.signer.SignedRequest;
import software.amazon.awssdk.identity.spi.AwsCredentialsIdentity;

/**
 * Signs the Web Portal requests with AWS Signature Version 4 for the service execute-api, in the
 * keys' region or us-east-1 when that is null or blank.
 */
public final class AwsHttpAuthenticator {
	private static final String SERVICE = "execute-api";
	private static final String DEFAULT_REGION = "us-east-1";

	private final AwsV4HttpSigner signer = AwsV4HttpSigner.create();
	private final AwsCredentialsIdentity credentials;
	private final String region;
	private volatile JsonWebToken jsonWebToken;

	public AwsHttpAuthenticator(final AwsKeys keys) {
		this.credentials = AwsCredentialsIdentity.create(keys.getAccessKey(), keys.getSecretKey());
		this.region = StringUtils.isBlank(keys.getRegion()) ? DEFAULT_REGION : keys.getRegion();
	}

	/**
	 * Sets the token that goes out as X-WTK-Token on the later requests.
	 */
	public void setJsonWebToken(final JsonWebToken jsonWebToken) {
		this.jsonWebToken = jsonWebToken;
	}

	/**
	 * Adds X-WTK-Token, when a token is set, and then the signature headers to the headers.
	 *
	 * @param content the raw body, or null for none
	 */
	public void addAuthenticationData(final URL url,
									  final HttpRequestMethod method,
									  final Map<String, String> headers,
									  final byte[] content) {
		final JsonWebToken token = jsonWebToken;
		if (token != null) {
			headers.put("X-WTK-Token", token.getValue());
		}
		final SdkHttpRequest.Builder request = SdkHttpRequest.builder()
				.uri(URI.create(url.toExternalForm()))
				.method(SdkHttpMethod.fromValue(method.name()));
		for (final Map.Entry<String, String> header : headers.entrySet()) {
			request.putHeader(header.getKey(), header.getValue());
		}
		final SignedRequest signed = signer.sign(SignRequest.builder(credentials)
				.request(request.build())
				.payload(content == null ? null : ContentStreamProvider.fromByteArray(content))
				.putProperty(AwsV4HttpSigner.SERVICE_SIGNING_NAME, SERVICE)
				.putProperty(AwsV4HttpSigner.REGION_NAME, region)
				.build());
		for (final Map.Entry<String, List<String>> header : signed.request().headers().entrySet()) {
			// HttpURLConnection sets Host itself
			if (!"Host".equalsIgnoreCase(header.getKey())) {
				headers.put(header.getKey(), header.getValue().get(0));
			}
		}
	}
}
