package com.lanvatix.wmrestlib.authenticator;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The OAuth token response of the Warden password grant. Fields other than the access token are
 * ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WardenToken {
    @JsonProperty("access_token")
    public String accessToken;
}
