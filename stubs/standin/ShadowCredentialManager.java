/*
 * Stand-in for Google sign-in on the device: the credential service that androidx.credentials
 * hands Google ID token requests to (a sign-in service is not rebuilt here). It answers a Google ID
 * token credential for the account set on it, issued to the client id that the request names when
 * that client id is registered; a setup error for an unregistered one; no credential when no
 * account is set; a cancellation when one is asked for. Clearing the credential state succeeds.
 * Active for every Robolectric run of the project through robolectric.properties; static state,
 * so reset() it before each test.
 */
package standin;

import android.content.Context;
import android.credentials.ClearCredentialStateException;
import android.credentials.ClearCredentialStateRequest;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.util.Base64;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
  /** The signed-in account's e-mail address, or null for none. */
  public static String account;
  /** The client id registered for this app. */
  public static String registeredClientId;
  /** Whether the user cancels the next request. */
  public static boolean cancel;
  /** The kind of each request, in order: the account sheet's or the dialog's type. */
  public static final List<String> requests = new ArrayList<>();
  /** Whether the credential state has been cleared since the last sign-in. */
  public static boolean cleared;

  public static void reset() {
    account = null;
    registeredClientId = null;
    cancel = false;
    requests.clear();
    cleared = false;
  }

  @Implementation
  protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal signal,
      Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
    CredentialOption option = request.getCredentialOptions().get(0);
    Bundle data = option.getCredentialRetrievalData();
    // The Sign in with Google dialog comes as a Google ID token request of its own subtype.
    String kind = data.getString(GoogleIdTokenCredential.BUNDLE_KEY_GOOGLE_ID_TOKEN_SUBTYPE, option.getType());
    requests.add(kind);
    String clientId = GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL.equals(kind)
        ? GetSignInWithGoogleOption.createFrom(data).getServerClientId()
        : GetGoogleIdOption.createFrom(data).getServerClientId();
    executor.execute(() -> {
      if (cancel) {
        cancel = false;
        callback.onError(new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "The user closed the sheet"));
      } else if (!clientId.equals(registeredClientId)) {
        callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL,
            "[28444] Developer console is not set up correctly."));
      } else if (account == null) {
        callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credentials available"));
      } else {
        cleared = false;
        Bundle credential = new GoogleIdTokenCredential.Builder().setId(account).setIdToken(idToken(clientId)).build().getData();
        callback.onResult(new GetCredentialResponse(
            new Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, credential)));
      }
    });
  }

  @Implementation
  protected void clearCredentialState(ClearCredentialStateRequest request, CancellationSignal signal,
      Executor executor, OutcomeReceiver<Void, ClearCredentialStateException> callback) {
    cleared = true;
    executor.execute(() -> callback.onResult(null));
  }

  /** An unsigned JWT naming the account and the client it is issued to. */
  private static String idToken(String clientId) {
    try {
      JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com").put("aud", clientId)
          .put("sub", account).put("email", account).put("iat", System.currentTimeMillis() / 1000);
      return encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + encode(claims.toString()) + ".";
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static String encode(String json) {
    return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }
}
