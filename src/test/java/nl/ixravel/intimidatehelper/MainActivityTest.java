/*
 * Drives MainActivity under Robolectric through its own views and menu. Fields are filled with
 * setText, the calculate button is clicked, and each result is read from the output view and from
 * the latest alert dialog. Menu items are fired by inflating the activity's menu into a RoboMenu,
 * so condition, about and tip dialogs open as they would from the action bar. The billing store
 * keeps its purchases in a static list that every client shares, so heldPurchases sees what the
 * activity bought through a separate client.
 */
package nl.ixravel.intimidatehelper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Brings the activity to the resumed, visible state but drops the controller, so a test using
	 * this cannot later pause or destroy the activity.
	 */
	private static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static void type(MainActivity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * The output view is read right after the click, so the click handler must write the result
	 * synchronously.
	 */
	private static String calculate(MainActivity activity) {
		activity.findViewById(R.id.calculate_button).performClick();
		return ((TextView) activity.findViewById(R.id.output_textView)).getText().toString();
	}

	// Selects an item of the menu that the activity inflates, as the action bar does.
	private static void select(MainActivity activity, int id) {
		// A fresh menu is used each call, so findItem only finds items that onCreateOptionsMenu
		// inflated into it.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(id));
	}

	/**
	 * Reads whichever dialog was created last, so it must be called right after the action that
	 * opens the wanted dialog.
	 */
	private static String latestMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	// What the shared in-memory store holds, seen through a client of its own.
	private static List<Purchase> heldPurchases(MainActivity activity) {
		// The listener is a no-op because this client only queries. startConnection must come
		// first, since queryPurchases returns a null list while the client is not connected.
		BillingClient store = BillingClient.newBuilder(activity).setListener((result, purchases) -> {}).build();
		store.startConnection(new BillingClientStateListener() {
			public void onBillingSetupFinished(BillingResult billingResult) {}
			public void onBillingServiceDisconnected() {}
		});
		// The result is a copy of the store's list, so later purchases or consumptions do not
		// change it.
		return store.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
	}

	@Test
	public void calculateShowsTheResultInTheViewAndTheDialog() {
		MainActivity activity = start();
		type(activity, R.id.dc_editView, "20");
		type(activity, R.id.hd_editView, "5");
		type(activity, R.id.wisdom_editView, "14");
		type(activity, R.id.misc_editView, "1");
		assertEquals("Shaken. Rounds: 3.", calculate(activity));
		// Checking the dialog as well as the view means the test fails if the dialog is missing
		// even when the view is right.
		assertEquals("Shaken. Rounds: 3.", latestMessage());
		assertEquals("Result", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void calculateRules() {
		MainActivity activity = start();
		// empty fields count as 0, Wisdom as 10: levels 0 still gives one round
		assertEquals(activity.getString(R.string.result_shaken, 1), calculate(activity));
		// Wisdom 7 is floored to -2, so levels 10
		type(activity, R.id.dc_editView, "8");
		type(activity, R.id.wisdom_editView, "7");
		assertEquals(activity.getString(R.string.result_shaken, 3), calculate(activity));

		// bigger -4, smaller +4, never both
		type(activity, R.id.wisdom_editView, "");
		type(activity, R.id.dc_editView, "6");
		CheckedTextView bigger = activity.findViewById(R.id.isBigger_checkBox);
		CheckedTextView smaller = activity.findViewById(R.id.isSmaller_checkBox);
		bigger.performClick();
		assertEquals(activity.getString(R.string.result_shaken, 1), calculate(activity));
		// Clicking smaller while bigger is checked unchecks bigger, so the two behave like a radio
		// pair.
		smaller.performClick();
		assertFalse(bigger.isChecked());
		assertEquals(activity.getString(R.string.result_shaken, 3), calculate(activity));
		// Unchecks smaller so its bonus does not carry into the later sections.
		smaller.performClick();

		// levels below 0 are resisted
		type(activity, R.id.hd_editView, "7");
		assertEquals(activity.getString(R.string.result_resisted), calculate(activity));

		// tiers are picked from the top: ranks 17 with levels 12 gives the ten-ranks text
		type(activity, R.id.hd_editView, "");
		type(activity, R.id.dc_editView, "12");
		type(activity, R.id.ranks_editView, "17");
		activity.findViewById(R.id.signatureSkill_checkBox).performClick();
		assertEquals(activity.getString(R.string.result_ten_ranks, 27, 3, 2, 3), calculate(activity));
	}

	@Test
	public void inputsComeBackAfterARestart() {
		// The controller is kept so the activity can be destroyed. The new activity is built
		// without a saved-instance bundle, so the inputs must be stored somewhere that outlives
		// the activity instance.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		type(activity, R.id.dc_editView, "25");
		type(activity, R.id.ranks_editView, "11");
		type(activity, R.id.misc_editView, "-3");
		activity.findViewById(R.id.signatureSkill_checkBox).performClick();
		activity.findViewById(R.id.isSmaller_checkBox).performClick();
		controller.pause().stop().destroy();

		MainActivity restarted = start();
		assertEquals("25", ((EditText) restarted.findViewById(R.id.dc_editView)).getText().toString());
		assertEquals("11", ((EditText) restarted.findViewById(R.id.ranks_editView)).getText().toString());
		assertEquals("-3", ((EditText) restarted.findViewById(R.id.misc_editView)).getText().toString());
		assertTrue(((CheckedTextView) restarted.findViewById(R.id.signatureSkill_checkBox)).isChecked());
		assertTrue(((CheckedTextView) restarted.findViewById(R.id.isSmaller_checkBox)).isChecked());
		// Bigger stays unchecked, so restoring smaller must not also check its partner.
		assertFalse(((CheckedTextView) restarted.findViewById(R.id.isBigger_checkBox)).isChecked());
	}

	@Test
	public void conditionItemsShowTheirText() {
		MainActivity activity = start();
		// Each pair holds a menu item id and its expected message string id. Each selection opens
		// a new dialog, which is checked before the next item is selected.
		int[][] items = {
				{R.id.action_settings_cowering, R.string.dialog_condition_text_cowering},
				{R.id.action_settings_frightened, R.string.dialog_condition_text_frightened},
				{R.id.action_settings_panicked, R.string.dialog_condition_text_panicked},
				{R.id.action_settings_shaken, R.string.dialog_condition_text_shaken}};
		for (int[] item : items) {
			select(activity, item[0]);
			assertEquals(activity.getString(R.string.dialog_condition_info), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			assertEquals(activity.getString(item[1]), latestMessage());
		}
	}

	@Test
	public void aboutOpensTheWebsite() {
		MainActivity activity = start();
		select(activity, R.id.action_settings_about);
		assertEquals(activity.getString(R.string.dialog_about_info), latestMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button's handler may post work, so the main looper is idled before the
		// started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent website = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, website.getAction());
		assertEquals("http://www.app-author.example/", website.getDataString());
	}

	@Test
	public void approvedTipIsAcknowledgedThankedAndConsumed() {
		MainActivity activity = start();
		// Approval covers only the next billing flow on any client, so it is armed just before the
		// tip is bought.
		BillingClient.approveNextPurchase();
		select(activity, R.id.action_settings_tip);
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("€5.00", ((TextView) tip.findViewById(R.id.five_full_price_textView)).getText().toString());
		tip.findViewById(R.id.five_btn).performClick();
		assertEquals("Thank you for your tip", ShadowToast.getTextOfLatestToast());
		// Right after the thank-you toast, the purchase is still held and is already acknowledged.
		List<Purchase> held = heldPurchases(activity);
		assertEquals(1, held.size());
		assertEquals("fiveeurodonation", held.get(0).getSku());
		assertTrue(held.get(0).isAcknowledged());

		// Reopening the tip dialog is expected to consume every held purchase, leaving the store
		// empty.
		select(activity, R.id.action_settings_tip);
		assertTrue(heldPurchases(activity).isEmpty());
	}

	@Test
	public void tipButtonsBuyTheirOwnProductOnlyWhenApproved() {
		MainActivity activity = start();
		select(activity, R.id.action_settings_tip);
		// Without approval the flow ends as cancelled: nothing is held and no toast is shown.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.five_btn).performClick();
		assertTrue(heldPurchases(activity).isEmpty());
		assertEquals(0, ShadowToast.shownToastCount());

		BillingClient.approveNextPurchase();
		select(activity, R.id.action_settings_tip);
		// The ten button must buy its own product, not the five button's.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ten_btn).performClick();
		List<Purchase> held = heldPurchases(activity);
		assertEquals(1, held.size());
		assertEquals("teneurodonation", held.get(0).getSku());
		select(activity, R.id.action_settings_tip);
		assertTrue(heldPurchases(activity).isEmpty());
	}
}
