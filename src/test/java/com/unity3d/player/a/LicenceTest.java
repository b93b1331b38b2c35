/*
 * Robolectric tests of e, built from the app, the recording policy i and a fresh RSA public key.
 * Each test registers a binder for the intent action built from e.b, runs a(listener) and drains
 * the loopers, then compares heard. heard holds, in order, the codes passed to the policy and what
 * the listener f heard. The cases are a refusing service, no service to bind, a service that never
 * answers, and a key string that is not Base64.
 */
package com.unity3d.player.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Base64;

import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

   final Application app = RuntimeEnvironment.getApplication();
   /** Codes the reporter was told, then "allowed" or "not allowed" as the listener heard it. */
   final List<String> heard = new ArrayList<String>();

   /**
    * The policy answers true only when the last entry in heard is "0". Listener entries share the
    * list, so a "0" followed by a listener entry gives false.
    */
   final i policy = new i() {
      public void a(int responseCode, String signedData) {
         heard.add(String.valueOf(responseCode));
      }

      public boolean a() {
         return heard.size() > 0 && heard.get(heard.size() - 1).equals("0");
      }
   };

   final f listener = new f() {
      public void a() {
         heard.add("allowed");
      }

      public void b() {
         heard.add("not allowed");
      }
   };

   /**
    * The key is a new 1024-bit RSA key for each call, Base64-encoded without line breaks.
    */
   e check() throws Exception {
      KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
      gen.initialize(1024);
      return new e(app, policy, Base64.encodeToString(gen.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP));
   }

   /**
    * Robolectric binds only to services it knows about. The component gets a filter on the action
    * built from e.b, and binds to that action in this package receive the given binder.
    */
   void register(d.a service) {
      ComponentName name = new ComponentName(app, LicenceServiceStandIn.class);
      shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
      shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(new String(e.b)));
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            new Intent(new String(e.b)).setPackage(app.getPackageName()), name, service);
   }

   /**
    * Work queued on the main looper and on the looper behind check.h runs only when each is idled,
    * so both are drained.
    */
   void settle(e check) {
      shadowOf(Looper.getMainLooper()).idle();
      shadowOf(check.h.getLooper()).idle();
   }

   @Test
   public void theStandInServiceRefuses() throws Exception {
      register((d.a) new LicenceServiceStandIn().onBind(null));
      e check = check();
      check.a(listener);
      settle(check);
      assertEquals("[1, not allowed]", heard.toString());
      // Being listed as unbound shows the connection was released after the answer.
      assertTrue(shadowOf(app).getUnboundServiceConnections().contains(check));
   }

   @Test
   public void aFailedBindReportsAtOnce() throws Exception {
      // no service answers e's intent
      check().a(listener);
      // -1 is already recorded with no looper run, so a failed bind is reported within the call
      // itself.
      assertEquals("[-1, not allowed]", heard.toString());
   }

   @Test
   public void noAnswerInTenSecondsReportsAndUnbinds() throws Exception {
      register(new d.a() {
         public void a(int number, String packageName, c.a answer) {
         }
      });
      e check = check();
      check.a(listener);
      settle(check);
      // Before the ten seconds pass, neither a code nor the listener has been heard.
      assertTrue(heard.isEmpty());
      // Advancing the main looper's clock ten seconds runs the delayed work; settle then drains
      // what it posts.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
      settle(check);
      assertEquals("[-1, not allowed]", heard.toString());
      assertTrue(shadowOf(app).getUnboundServiceConnections().contains(check));
   }

   @Test(expected = IllegalArgumentException.class)
   public void aBadKeyIsRefused() {
      // The space and "!" are outside the Base64 alphabet.
      new e(app, policy, "not a key!");
   }
}
