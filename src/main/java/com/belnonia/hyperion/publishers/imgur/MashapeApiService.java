/*
 * Describes Imgur's OAuth 2.0 endpoints for ScribeJava when they are reached through Mashape. Both
 * the authorize URL and the token URL are built from ImgurApi.getEndpoint() with a relative oauth2
 * path appended. REQUEST_BODY puts the client id and secret into the token request's form body
 * instead of an Authorization header. createService returns an OAuth20Service subclass that adds
 * the Mashape key header to each access token request before the usual exchange runs.
 */
package com.belnonia.hyperion.publishers.imgur;

import com.github.scribejava.core.builder.api.ClientAuthenticationType;
import com.github.scribejava.core.builder.api.DefaultApi20;
import com.github.scribejava.core.httpclient.HttpClient;
import com.github.scribejava.core.httpclient.HttpClientConfig;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.oauth.OAuth20Service;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;

/**
 * Imgur's OAuth2 endpoints behind the Mashape endpoint. Token requests (new and refreshed) carry
 * the Mashape key, and the client id and secret go in the request body as Imgur expects.
 */
public class MashapeApiService extends DefaultApi20 {
    /**
     * Key sent as the X-Mashape-Key header; it is kept here so the anonymous service subclass can
     * read it.
     */
    private final String mMashapeKey;

    public MashapeApiService(String mashapeKey) {
        mMashapeKey = mashapeKey;
    }

    @Override
    public String getAccessTokenEndpoint() {
        return ImgurApi.getEndpoint() + "../oauth2/token";
    }

    @Override
    protected String getAuthorizationBaseUrl() {
        return ImgurApi.getEndpoint() + "../oauth2/authorize";
    }

    @Override
    public ClientAuthenticationType getClientAuthenticationType() {
        return ClientAuthenticationType.REQUEST_BODY;
    }

    @Override
    public OAuth20Service createService(String apiKey, String apiSecret, String callback, String scope, OutputStream debugStream,
            String state, String responseType, String userAgent, HttpClientConfig httpClientConfig, HttpClient httpClient) {
        // An anonymous subclass so the token request can be changed before it is sent; every other
        // step is left to OAuth20Service.
        return new OAuth20Service(this, apiKey, apiSecret, callback, scope, debugStream, state, responseType, userAgent, httpClientConfig, httpClient) {
            @Override
            protected OAuth2AccessToken sendAccessTokenRequestSync(OAuthRequest request) throws IOException, InterruptedException, ExecutionException {
                // The header is added before super sends the request, so every token request that
                // passes through this synchronous method carries the key.
                request.addHeader("X-Mashape-Key", mMashapeKey);
                return super.sendAccessTokenRequestSync(request);
            }
        };
    }
}
