/*
 * main runs the nested Run class through JUnitCore and exits with 0 or 1. play sets up
 * PricingBackend, the billing SKUs and the answer to the session start before PlayerActivity or
 * DormeVo run. It then drives LWAWrapper with printing listeners and makes the DormeVo calls of a
 * session with a purchase. It waits on backend.await for named messages before the steps that need
 * them.
 */
package com.syratix.cccg;

import android.app.Activity;

import com.amazon.identity.auth.device.api.authorization.User;
import com.dormevo.api.DormeVo;
import com.dormevo.api.PlayStoreBilling;
import com.dormevo.api.PricingBackend;
import com.dormevo.api.SessionConfigurationBuilder;
import com.dormevo.api.constants.BalanceIncreaseReason;
import com.dormevo.api.paymentwall.PaymentWall;
import com.dormevo.api.paymentwall.PaymentWallContainer;
import com.dormevo.api.paymentwall.PaymentWallSlot;
import com.syratix.amazon.IAmazonLoginResult;
import com.syratix.amazon.IAmazonProfileResult;
import com.syratix.amazon.IAmazonTokenResult;
import com.syratix.amazon.LWAWrapper;
import com.syratix.bootobb.PlayerActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * Plays the game scripts' part on a device with the Play Store's billing service, against a
 * pricing backend stand-in on this machine that answers the session start with a payment-wall
 * package: signs in with Amazon, runs a pricing session with a purchase, and prints what the
 * backend received and the walls that the game got.
 */
public class Example {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void play() throws Exception {
            PricingBackend backend = new PricingBackend();
            PlayStoreBilling billing = PlayStoreBilling.install(backend.app);
            billing.addSku("gems_100", "$0.99", "USD", 990000, "100 Gems");
            billing.addSku("gems_550", "$4.99", "USD", 4990000, "550 Gems");
            backend.answer("sessionstart", PricingBackend.messages(PricingBackend.installWalls("example",
                    PricingBackend.wallPackage("spring_sale", "vip", "vip_offer", "gems_550"))));

            // setup brings the activity to resumed. Without storage permission, it queues a start
            // of PermissionRequestActivity that Robolectric never runs, so this activity stays the
            // one in use.
            Activity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
            System.out.println("== The app started: " + activity.getClass().getName());

            System.out.println("== Login with Amazon");
            LWAWrapper amazon = new LWAWrapper(activity);
            amazon.RegisterLoginListener(new IAmazonLoginResult() {
                public void onLoginFailed() { System.out.println("login: failed"); }
                public void onLoginCancelled() { System.out.println("login: cancelled"); }
                public void onLoginSuccess() { System.out.println("login: success"); }
            });
            amazon.RegisterTokenListener(new IAmazonTokenResult() {
                public void onTokenFailed() { System.out.println("token: failed"); }
                public void onTokenSuccess(String accessToken) { System.out.println("token: " + accessToken); }
            });
            amazon.RegisterProfileListener(new IAmazonProfileResult() {
                public void onProfileFailed() { System.out.println("profile: failed"); }
                public void onProfileSuccess(User userData) { System.out.println("profile: user " + userData.getUserId()); }
            });
            // This follows the order in LWAWrapperTest: signed in, the token and profile succeed,
            // and after logout the last token request reports failure.
            amazon.login();
            amazon.retrieveToken();
            amazon.retrieveProfileData();
            amazon.logout();
            amazon.retrieveToken();

            System.out.println("== Pricing session");
            // initialize takes the backend's program id and the game's default.json asset, and
            // comes before every session call.
            DormeVo.initialize(activity, backend.programId, activity.getAssets().open("default.json"), null);
            // The session starts for player-1 with the tag returning and marked as not a new user.
            // This start is the message that the backend answers with the wall package.
            DormeVo.notifyStartSession("player-1", new SessionConfigurationBuilder()
                    .withTags(Collections.singleton("returning")).withNewUserFlag(false));
            DormeVo.notifyXPChanged(1200);
            DormeVo.notifyLevelChanged(7);
            // A gain of 25 gems is reported with a new balance of 125, so the figures assume a
            // balance of 100 before it.
            DormeVo.notifyBalanceIncrease("GEMS", 25, 125, BalanceIncreaseReason.BALANCE_ADJUSTMENT);
            DormeVo.notifyAddUserTag("tutorial_done");
            // Sent after the answer to the session start, with its walls, has been handled.
            backend.await("tag-added-event");

            PaymentWallContainer walls = DormeVo.getCurrentPaymentWalls();
            // Both walls are read only after the await, when the answer to the session start has
            // been handled.
            for (String adKey : new String[] {"main_store", "vip_offer"}) {
                PaymentWall wall = walls.get(adKey);
                StringBuilder skus = new StringBuilder();
                for (PaymentWallSlot slot : wall.getPaymentWallSlots()) {
                    skus.append(' ').append(slot.getSku());
                }
                System.out.println("wall " + adKey + ": key " + wall.getPaymentWallKey() + ", origin " + wall.getOrigin() + ", SKUs" + skus);
            }

            // The one vip_offer wall id ties the display, the purchase start and the purchase
            // success to the same wall.
            String wallId = walls.get("vip_offer").getPaymentWallId();
            DormeVo.notifyPaymentWallDisplayed(wallId, "main_menu");
            DormeVo.notifyPurchaseStarted(wallId, 0);
            DormeVo.notifyPurchaseSucceded("gems_550", wallId, 0, "{\"orderId\":\"GPA.1234\"}", "c2lnbmF0dXJl");
            // The order id GPA.1234 matches the purchase data above. The new balance of 675 is the
            // earlier 125 plus the 550 gems bought.
            DormeVo.notifyBalanceIncreaseAfterPurchase("GEMS", 550, 675, "GPA.1234");
            DormeVo.notifyPaymentWallClosed();
            // Both awaits come before the session stop, so these messages are already in the
            // backend's list when it is printed.
            backend.await("payment-wall-closed-event");
            backend.await("update-sku-details");
            DormeVo.notifyStopSession();

            System.out.println("== The backend received");
            for (PricingBackend.Received received : backend.received()) {
                // String.valueOf turns a missing payload into the text null instead of throwing. A
                // payload over 200 characters is cut to its first 200 and marked with three dots.
                String payload = String.valueOf(received.message.get("payload"));
                System.out.println(received.path + " " + received.typeref() + " "
                        + (payload.length() > 200 ? payload.substring(0, 200) + "..." : payload));
            }
            System.out.println("(the session stop waits in the player's queue for the next session start)");
        }
    }
}
