/*
 * Drives GameActivity's static IAP, InitSDK and restore entry points the way Unity calls them. It
 * then checks four things: the 'Paying...' view, log lines under the GameAct tag, the billing
 * client's owned purchases and the messages sent to Unity. InitSDK gives the Unity object name
 * that reports go to, and each report is an array of object, method and product. Without
 * setNextPurchaseResult a purchase here ends as cancelled, and only one purchase can be open at a
 * time.
 */
package com.zenletia.idlesupermarket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;
import com.zenletia.AppTest;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

/** In-app purchases and their restore, as Unity calls them on GameActivity. */
public class PurchaseTest extends AppTest {
    /**
     * Collects views in the activity's window whose text contains 'Paying...'; findViewsWithText
     * matches a case-insensitive substring, so an empty list means the progress view is gone.
     */
    private static boolean paying(Activity activity) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, "Paying...", View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /**
     * Reads only the GameAct tag and needs an exact match, so a line with any extra text around
     * 'onPayCanceled: coins_100' does not count.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameAct")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void iapIsCancelledUnpaidAndConsumedAndReportedWhenPaid() {
        Activity activity = launch().get();
        GameActivity.InitSDK("GameManager");
        GameActivity.IAP("coins_100", "OnBought");
        // The progress view is up at once, before settle, so the purchase is still open at this
        // point.
        assertTrue(paying(activity));
        settle();
        assertFalse(paying(activity));
        assertTrue(logged("onPayCanceled: coins_100"));
        // A cancel is only logged; Unity is sent nothing.
        assertTrue(UnityPlayer.sentMessages.isEmpty());

        // With the next result set to 1 the purchase is paid and consumed, so no owned purchase is
        // left, and one report goes to the object named in InitSDK.
        BillingClient.setNextPurchaseResult(1);
        GameActivity.IAP("coins_100", "OnBought");
        settle();
        assertFalse(paying(activity));
        assertTrue(BillingClient.ownedPurchases.isEmpty());
        assertEquals(1, UnityPlayer.sentMessages.size());
        assertArrayEquals(new String[]{"GameManager", "OnBought", "coins_100"}, UnityPlayer.sentMessages.get(0));
    }

    @Test
    public void unknownProductAndBusyFailWithToasts() {
        Activity activity = launch().get();
        // An empty product id fails with a toast whose text ends right after the colon, and no
        // progress view is left open.
        GameActivity.IAP("", "OnBought");
        settle();
        assertEquals("Sku not found: ", ShadowToast.getTextOfLatestToast());
        assertFalse(paying(activity));

        GameActivity.IAP("coins_100", "OnBought");
        // A second call while coins_100 is still paying is refused with a toast, and the first
        // purchase carries on.
        GameActivity.IAP("coins_200", "OnBought");
        assertEquals("Pay busy!", ShadowToast.getTextOfLatestToast());
        assertTrue(paying(activity));
        settle();
        assertTrue(logged("onPayCanceled: coins_100"));
        assertFalse(paying(activity));
    }

    @Test
    public void pendingPurchaseStaysOwnedAndTellsUnityNothing() {
        Activity activity = launch().get();
        GameActivity.InitSDK("GameManager");
        // Result 2 leaves the purchase pending: unlike a paid one it stays in ownedPurchases and
        // nothing is reported.
        BillingClient.setNextPurchaseResult(2);
        GameActivity.IAP("coins_100", "OnBought");
        settle();
        assertTrue(logged("onPayPending: coins_100"));
        assertFalse(paying(activity));
        assertEquals(1, BillingClient.ownedPurchases.size());
        assertTrue(UnityPlayer.sentMessages.isEmpty());
    }

    @Test
    public void ownedPurchasesAreRestoredTenSecondsAfterInitSdkAndOnResume() {
        ActivityController<GameActivity> controller = launch();
        GameActivity.IAP("coins_100", "OnBought");
        settle();
        BillingClient.ownedPurchases.add(new Purchase("coins_100", 1, "owned-1"));
        BillingClient.ownedPurchases.add(new Purchase("gems", 1, "owned-2"));
        // The restore runs ten seconds after InitSDK: at 9 seconds both owned purchases are still
        // there, and at 10 both are consumed.
        GameActivity.InitSDK("GameManager");
        advance(Duration.ofSeconds(9));
        assertEquals(2, BillingClient.ownedPurchases.size());
        advance(Duration.ofSeconds(1));
        assertTrue(BillingClient.ownedPurchases.isEmpty());
        // Both are consumed, but gems is only logged, while coins_100 is reported to Unity as
        // OnBought.
        assertTrue(logged("onPaySuccess: gems"));
        assertEquals(1, UnityPlayer.sentMessages.size());
        assertArrayEquals(new String[]{"GameManager", "OnBought", "coins_100"}, UnityPlayer.sentMessages.get(0));

        BillingClient.ownedPurchases.add(new Purchase("coins_100", 1, "owned-3"));
        // A pause and resume triggers another restore, which consumes the new coins_100 and adds a
        // second message.
        controller.pause().resume();
        settle();
        assertTrue(BillingClient.ownedPurchases.isEmpty());
        assertEquals(2, UnityPlayer.sentMessages.size());
    }
}
