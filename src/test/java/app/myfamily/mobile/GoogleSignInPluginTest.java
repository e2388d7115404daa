/*
 * Drives the FamilyGoogle plugin against ShadowCredentialManager, whose static fields set the
 * account, the registered client id and a one-time cancel, and record the kind of each request.
 * Answers carry either the ID token or an error code.
 */
package app.myfamily.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ShadowCredentialManager;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInPluginTest {
  private static final String CLIENT = "family-web.apps.example";
  private WebApp app;

  @Before
  public void launch() {
    // The shadow's state is static and outlives each test, so it is reset before each launch.
    ShadowCredentialManager.reset();
    ShadowCredentialManager.registeredClientId = CLIENT;
    app = new WebApp();
  }

  private JSONObject idToken(String clientId) throws Exception {
    return app.call("FamilyGoogle", "idToken", new JSONObject().put("clientId", clientId));
  }

  @Test
  public void idTokenResolvesForTheAccount() throws Exception {
    ShadowCredentialManager.account = "ann@example.com";
    String token = idToken(CLIENT).getJSONObject("data").getString("idToken");
    // The JWT's middle segment holds the claims, in URL-safe Base64.
    JSONObject claims = new JSONObject(new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE)));
    assertEquals("ann@example.com", claims.getString("email"));
    assertEquals(CLIENT, claims.getString("aud"));
  }

  @Test
  public void errorsMapToCodes() throws Exception {
    JSONObject answer = idToken(CLIENT);
    // With no account, two requests are expected: the account sheet's ID token option first, then
    // the Sign in with Google dialog.
    assertEquals("no_account", answer.getJSONObject("error").getString("code"));
    assertEquals(Arrays.asList(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL,
        GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL), ShadowCredentialManager.requests);

    ShadowCredentialManager.account = "ann@example.com";
    ShadowCredentialManager.requests.clear();
    assertEquals("not_configured", idToken("unknown-client").getJSONObject("error").getString("code"));
    // An unregistered client stops after the first request, without trying the dialog.
    assertEquals(1, ShadowCredentialManager.requests.size());

    ShadowCredentialManager.cancel = true;
    assertEquals("cancelled", idToken(CLIENT).getJSONObject("error").getString("code"));

    ShadowCredentialManager.requests.clear();
    // An empty or missing clientId fails before any request is made.
    assertEquals("failed", idToken("").getJSONObject("error").getString("code"));
    assertEquals("failed", app.call("FamilyGoogle", "idToken", new JSONObject()).getJSONObject("error").getString("code"));
    assertTrue(ShadowCredentialManager.requests.isEmpty());
  }

  @Test
  public void signOutClearsTheCredentialState() throws Exception {
    assertTrue(app.call("FamilyGoogle", "signOut", new JSONObject()).getBoolean("success"));
    assertTrue(ShadowCredentialManager.cleared);
  }
}
