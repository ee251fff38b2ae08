/*
 * Reads a saved sign-in account from one SharedPreferences file. getInstance creates a single
 * shared store on first use, under a static lock. getSignedInAccount first reads the default
 * account id, then reads the JSON saved under a key built from that id and parses it.
 * getStoredString does every read under a per-instance lock.
 */
package app.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.GuardedBy;

import org.json.JSONException;

import com.google.android.gms.common.internal.Preconditions;

public class SignInStore {
   private static final Lock instanceLock = new ReentrantLock();
   @GuardedBy("sLk")
   private static SignInStore instance;
   private final Lock lock = new ReentrantLock();
   @GuardedBy("mLk")
   private final SharedPreferences prefs;

   SignInStore(Context context) {
      // Mode 0 is Context.MODE_PRIVATE.
      this.prefs = context.getSharedPreferences("com.google.android.gms.signin", 0);
   }

   public static SignInStore getInstance(Context context) {
      Preconditions.checkNotNull(context);
      Lock globalLock = instanceLock;
      globalLock.lock();

      SignInStore store;
      try {
         if (instance == null) {
            // The singleton keeps the application context rather than the caller's context.
            // Whichever call comes first decides the preferences file for every later caller.
            instance = new SignInStore(context.getApplicationContext());
         }

         store = instance;
      } finally {
         instanceLock.unlock();
      }

      return store;
   }

   /**
    * Joins the two parts with a colon, so "googleSignInAccount" and "abc" give
    * "googleSignInAccount:abc". A null suffix is appended as the text "null".
    */
   private static final String buildKey(String prefix, String suffix) {
      return (new StringBuilder(prefix.length() + 1 + String.valueOf(suffix).length())).append(prefix).append(":").append(suffix).toString();
   }

   public GoogleSignInAccount getSignedInAccount() {
      String accountId = this.getStoredString("defaultGoogleSignInAccount");
      // An empty or absent default id means no account, so the method returns null without a
      // second lookup.
      if (!TextUtils.isEmpty(accountId)) {
         String json = this.getStoredString(buildKey("googleSignInAccount", accountId));
         if (json != null) {
            try {
               return GoogleSignInAccount.zab(json);
            } catch (JSONException e) {
               // unreadable stored account: treated as no account
            }
         }
      }

      return null;
   }

   /**
    * Gives null when the key is absent. The key parameter is reused to hold the value read.
    */
   protected final String getStoredString(String key) {
      this.lock.lock();

      try {
         key = this.prefs.getString(key, (String)null);
      } finally {
         this.lock.unlock();
      }

      return key;
   }
}
