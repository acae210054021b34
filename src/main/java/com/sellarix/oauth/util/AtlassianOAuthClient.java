package com.sellarix.oauth.util;

import com.google.api.client.auth.oauth.OAuthParameters;
import com.google.api.client.auth.oauth.OAuthRsaSigner;
import com.sellarix.git.PaGitConfig;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * OAuth 1.0a settings of an Atlassian application, read from the configuration section named
 * like the application type: "consumer_key", "private_key" (the consumer's RSA private key,
 * PKCS#8 DER in Base64) and "access_token".
 */
public class AtlassianOAuthClient {

    public enum ApplicationType {
        bitbucket
    }

    private final String consumerKey;
    private final String privateKey;
    private final String accessToken;

    public AtlassianOAuthClient(ApplicationType applicationType) {
        consumerKey = PaGitConfig.getStringFromConfig(applicationType + ".consumer_key");
        privateKey = PaGitConfig.getStringFromConfig(applicationType + ".private_key");
        accessToken = PaGitConfig.getStringFromConfig(applicationType + ".access_token");
    }

    /**
     * Builds the parameters that sign a request with RSA-SHA1 for the configured consumer and
     * access token.
     *
     * @return the OAuth parameters, usable as request initializer
     * @throws GeneralSecurityException if the private key is no valid RSA key
     * @throws IllegalArgumentException if the private key is no valid Base64
     */
    public OAuthParameters getParameters() throws GeneralSecurityException {
        OAuthRsaSigner signer = new OAuthRsaSigner();
        signer.privateKey = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(privateKey)));

        OAuthParameters parameters = new OAuthParameters();
        parameters.consumerKey = consumerKey;
        parameters.token = accessToken;
        parameters.signer = signer;
        return parameters;
    }
}
