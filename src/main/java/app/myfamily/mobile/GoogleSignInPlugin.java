/*
 * Gives the web app native Google sign-in: idToken resolves with an object holding the Google ID
 * token under "idToken", and signOut clears the stored credential state. idToken checks its
 * inputs, then request runs Credential Manager on the shared executor, with the shared pending
 * signal making sure a new attempt cancels the previous one. A successful result goes to answer.
 * An error either triggers the single fallback or is turned by code and describe into a rejection
 * with code not_configured, cancelled, no_account or failed.
 */
package app.myfamily.mobile;

import android.app.Activity;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Native Google sign-in via Credential Manager, returning a Google ID token.
 *
 * The account sheet is tried first; when it finds no credential, the request
 * falls back once to the Sign in with Google dialog.
 */
@CapacitorPlugin(name = "FamilyGoogle")
public class GoogleSignInPlugin extends Plugin {
  private static final String TAG = "FamilyGoogle";

  /**
   * Credential Manager callbacks run on this one background thread rather than the UI thread, so
   * the fallback posts back with runOnUiThread before starting its request.
   */
  private final Executor executor = Executors.newSingleThreadExecutor();
  /**
   * Signal of the most recent request. It stays set after that request finishes.
   */
  private CancellationSignal pending;

  @PluginMethod
  public void idToken(PluginCall call) {
    String clientId = call.getString("clientId");
    // A null or empty client id is rejected as "failed" before Credential Manager is touched.
    if (clientId == null || clientId.isEmpty()) {
      call.reject("No Google client id", "failed");
      return;
    }
    Activity activity = getActivity();
    if (activity == null) {
      call.reject("The app is not on screen", "failed");
      return;
    }
    // Account sheet first, listing every account on the device without auto-selecting one.
    CredentialOption sheet = new GetGoogleIdOption.Builder()
        .setServerClientId(clientId).setFilterByAuthorizedAccounts(false).setAutoSelectEnabled(false).build();
    // Passing true allows one fallback. The fallback request passes false, so the dialog is tried
    // at most once.
    request(activity, call, clientId, sheet, true);
  }

  private void request(Activity activity, PluginCall call, String clientId, CredentialOption option, boolean mayFallBack) {
    GetCredentialRequest request = new GetCredentialRequest.Builder().addCredentialOption(option).build();

    CancellationSignal signal = new CancellationSignal();
    // idToken calls and queued fallbacks run on different threads, so the swap is synchronized.
    synchronized (this) {
      // One credential request at a time: cancel any request still pending.
      if (pending != null) pending.cancel();
      // Stored before the request starts so that the next call can cancel it.
      pending = signal;
    }

    try {
      CredentialManager.create(activity).getCredentialAsync(activity, request, signal, executor, new CredentialManagerCallback<>() {
        @Override public void onResult(GetCredentialResponse result) {
          answer(call, result);
        }

        @Override public void onError(GetCredentialException e) {
          Log.e(TAG, "Google sign-in failed: " + e.getType(), e);

          // Example: the sheet fails with NoCredentialException and a message without the setup
          // markers, so the dialog is requested. If the dialog then also finds nothing,
          // mayFallBack is false and the caller is rejected with "no_account".
          if (e instanceof NoCredentialException && mayFallBack && !isSetupProblem(e)) {
            // Nothing was found by the sheet, so fall through to the account dialog.
            CredentialOption dialog = new GetSignInWithGoogleOption.Builder(clientId).build();
            activity.runOnUiThread(() -> {
              // A newer request that started while this fallback was queued wins; this call ends
              // as cancelled instead of cancelling it.
              synchronized (GoogleSignInPlugin.this) {
                if (pending == signal) {
                  request(activity, call, clientId, dialog, false);
                  return;
                }
              }
              call.reject("A newer sign-in replaced this one", "cancelled");
            });
            return;
          }

          // describe and code both read the same exception, so the web app gets its class name and
          // a mapped code.
          call.reject(describe(e), code(e));
        }
      });
    } catch (Exception e) {
      // Reached only when starting the request throws synchronously. Errors that arrive later come
      // through onError.
      Log.e(TAG, "Google sign-in could not start", e);
      call.reject(e.getClass().getSimpleName() + ": " + e.getMessage(), "failed");
    }
  }

  private void answer(PluginCall call, GetCredentialResponse result) {
    try {
      Credential credential = result.getCredential();
      // Only a custom credential of the Google ID token type is accepted. Any other credential is
      // rejected and its type is named in the message.
      if (credential instanceof CustomCredential && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
        // createFrom can throw for malformed data. The catch below turns that into a "failed"
        // rejection.
        String token = GoogleIdTokenCredential.createFrom(credential.getData()).getIdToken();
        JSObject out = new JSObject();
        out.put("idToken", token);
        call.resolve(out);
      } else {
        call.reject("Unexpected credential type: " + credential.getType(), "failed");
      }
    } catch (Exception e) {
      Log.e(TAG, "Google sign-in result could not be read", e);
      call.reject(e.getClass().getSimpleName() + ": " + e.getMessage(), "failed");
    }
  }

  /** Whether the error reports that sign-in is not set up for this app. */
  private static boolean isSetupProblem(Exception e) {
    // String.valueOf turns a null message into the text "null", so the checks below never throw.
    String m = String.valueOf(e.getMessage());
    return m.contains("28444") || m.toLowerCase().contains("developer console");
  }

  /** Maps an error to the code the web app receives. */
  private static String code(GetCredentialException e) {
    // Checked first, so a setup problem maps to not_configured even when it arrives as a
    // cancellation or a NoCredentialException.
    if (isSetupProblem(e)) return "not_configured";
    // A cancellation whose message contains "[" falls through and ends as "failed", not
    // "cancelled".
    if (e instanceof GetCredentialCancellationException && !String.valueOf(e.getMessage()).contains("[")) return "cancelled";
    if (e instanceof NoCredentialException) return "no_account";
    return "failed";
  }

  /** Class name and message, so the error type reaches the web app. */
  private static String describe(GetCredentialException e) {
    return e.getClass().getSimpleName() + ": " + e.getMessage();
  }

  @PluginMethod
  public void signOut(PluginCall call) {
    try {
      // The null cancellation signal means this clear cannot be cancelled.
      CredentialManager.create(getContext()).clearCredentialStateAsync(new ClearCredentialStateRequest(), null, executor, new CredentialManagerCallback<>() {
        // signOut always resolves, whether clearing succeeds, fails or throws, so the web app
        // never sees it reject.
        @Override public void onResult(Void result) { call.resolve(); }
        @Override public void onError(ClearCredentialException e) { call.resolve(); }
      });
    } catch (Exception e) {
      call.resolve();
    }
  }
}
