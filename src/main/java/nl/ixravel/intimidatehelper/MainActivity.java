/*
 * Computes a result from a difficulty value and several character inputs, and shows it both in a
 * dialog and in an on-screen text view. It saves the form inputs to shared preferences in onPause
 * and restores them in onCreate. onCreate wires up the views, restores the saved inputs, then
 * starts the Play Billing connection. That connection fills the two SkuDetails fields
 * asynchronously, and the tip dialog's purchase buttons need those fields. Finished purchases
 * arrive in onPurchasesUpdated and are acknowledged there; queryPurchases later consumes
 * acknowledged tips so the same product can be bought again.
 */
package nl.ixravel.intimidatehelper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own PurchasesUpdatedListener, registered in setUpBillingClient, so billing
 * flows launched from the tip dialog report back to onPurchasesUpdated.
 */
public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener {

	/**
	 * The one preferences file name, used both by restoreData for reading and by onPause for
	 * writing.
	 */
	public static final String PREFS_NAME = "MyPrefsFile";

	private static final String LOG_TAG = "LOG_TAG";

	private EditText dcEditText;
	private EditText ranksEditText;
	private CheckedTextView signatureSkillCheckBox;
	private EditText hdEditText;
	private EditText wisdomEditText;
	private EditText miscEditText;
	private CheckedTextView isBiggerCheckBox;
	private CheckedTextView isSmallerCheckBox;

	private TextView outputTextView;

	private BillingClient billingClient;
	/**
	 * The same two strings are sent in the SKU details query and compared against returned SKUs
	 * and owned purchases; any purchase with another SKU is ignored everywhere in this class.
	 */
	private static final String ITEM_SKU_FIVE = "fiveeurodonation";
	private static final String ITEM_SKU_TEN = "teneurodonation";
	/**
	 * Each of these stays null until a successful SKU query returns a matching product; while it
	 * is null, the tip dialog shows no price for it and its button does nothing.
	 */
	private SkuDetails fiveSkuDetails;
	private SkuDetails tenSkuDetails;

	@Override
	protected void onDestroy() {
		// Releases the billing service connection opened in setUpBillingClient before the activity
		// is torn down.
		billingClient.endConnection();
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		//connect the views
		dcEditText = findViewById(R.id.dc_editView);
		ranksEditText = findViewById(R.id.ranks_editView);
		signatureSkillCheckBox = findViewById(R.id.signatureSkill_checkBox);
		hdEditText = findViewById(R.id.hd_editView);
		wisdomEditText = findViewById(R.id.wisdom_editView);
		miscEditText = findViewById(R.id.misc_editView);
		isBiggerCheckBox = findViewById(R.id.isBigger_checkBox);
		isSmallerCheckBox = findViewById(R.id.isSmaller_checkBox);
		outputTextView = findViewById(R.id.output_textView);

		//checkbox listeners
		signatureSkillCheckBox.setOnClickListener(new View.OnClickListener() {
			// A CheckedTextView does not flip its own state on click, so each checkbox listener
			// calls toggle itself.
			@Override
			public void onClick(View view) {
				((CheckedTextView) view).toggle();
			}
		});

		// The bigger and smaller boxes are mutually exclusive: checking one clears the other, but
		// both may be left unchecked, which means no size adjustment.
		isBiggerCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				isBiggerCheckBox.toggle();

				if (isBiggerCheckBox.isChecked()) {
					isSmallerCheckBox.setChecked(false);
				}
			}
		});

		isSmallerCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				isSmallerCheckBox.toggle();

				if (isSmallerCheckBox.isChecked()) {
					isBiggerCheckBox.setChecked(false);
				}
			}
		});

		//calculate button listener
		Button calculateBtn = findViewById(R.id.calculate_button);
		calculateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				calculate();
			}
		});

		// Restoring must come after the findViewById calls above, because it writes straight into
		// those views.
		restoreData();
		setUpBillingClient();
	}

	//restore data on app restart
	private void restoreData() {
		// The same file and keys are written in onPause.
		SharedPreferences mySharedPreferences = getSharedPreferences(MainActivity.PREFS_NAME, MODE_PRIVATE);

		//get data
		String dc = mySharedPreferences.getString("dc", null);
		String ranks = mySharedPreferences.getString("ranks", null);
		boolean signatureSkill = mySharedPreferences.getBoolean("hasSignatureSkill", false);
		String hd = mySharedPreferences.getString("hd", null);
		String wis = mySharedPreferences.getString("wis", null);
		String misc = mySharedPreferences.getString("misc", null);
		boolean isBigger = mySharedPreferences.getBoolean("isBigger", false);
		boolean isSmaller = mySharedPreferences.getBoolean("isSmaller", false);
		//set data
		if (dc != null && hd != null) {
			// Values are only restored when both the dc and hd keys exist, which is true once
			// onPause has run at least once, since it stores even empty text. Empty ranks, wisdom
			// and misc strings are skipped, so those fields keep whatever the layout gives them.
			dcEditText.setText(dc);
			if (!TextUtils.isEmpty(ranks)) {
				ranksEditText.setText(ranks);
			}
			signatureSkillCheckBox.setChecked(signatureSkill);
			hdEditText.setText(hd);
			if (!TextUtils.isEmpty(wis)) {
				wisdomEditText.setText(wis);
			}
			if (!TextUtils.isEmpty(misc)) {
				miscEditText.setText(misc);
			}
			isBiggerCheckBox.setChecked(isBigger);
			isSmallerCheckBox.setChecked(isSmaller);
		}
	}

	//method for calculating and showing the result
	public void calculate() {
		// Empty fields count as 0, except wisdom, which defaults to 10 so that its modifier
		// becomes 0. Text that is not a plain integer makes Integer.valueOf throw.
		int dc = TextUtils.isEmpty(dcEditText.getText()) ? 0 : Integer.valueOf(dcEditText.getText().toString());
		int charRanks = TextUtils.isEmpty(ranksEditText.getText()) ? 0 : Integer.valueOf(ranksEditText.getText().toString());
		boolean hasSignatureSkill = signatureSkillCheckBox.isChecked();
		int levelHD = TextUtils.isEmpty(hdEditText.getText()) ? 0 : Integer.valueOf(hdEditText.getText().toString());
		int wis = TextUtils.isEmpty(wisdomEditText.getText()) ? 10 : Integer.valueOf(wisdomEditText.getText().toString());

		//if wisdom is lower than 10 floor the result
		int wisMod;
		// Java integer division truncates toward zero, so values below 10 go through Math.floor
		// instead. For example, wis 7 gives (7 - 10) / 2.0 = -1.5, floored to -2, whereas integer
		// division would give -1. For wis 15, (15 - 10) / 2 = 2.
		if (wis < 10) {
			wisMod = (int) Math.floor((wis - 10) / 2.0);
		} else {
			wisMod = ((wis - 10) / 2);
		}

		int miscMod = TextUtils.isEmpty(miscEditText.getText()) ? 0 : Integer.valueOf(miscEditText.getText().toString());
		boolean isBigger = isBiggerCheckBox.isChecked();
		boolean isSmaller = isSmallerCheckBox.isChecked();

		//calculate conversion of dc to levels
		int levels = (dc - levelHD - wisMod - miscMod);

		//add or subtract levels based on size difference
		if (isSmaller || isBigger) {
			// levels is dc minus hd, wisdom modifier and misc. For example, dc 25, hd 8, wis 14
			// (modifier 2) and misc 1 give 14. Bigger then subtracts 4 to give 10, while smaller
			// adds 4 to give 18.
			levels += isBigger ? -4 : 4;
		}

		//container for result
		String result;

		// Any negative margin gives the resisted text; zero and above fall through to the shaken
		// and rank-based texts.
		if (levels < 0) {
			result = getString(R.string.result_resisted);
		} else {
			// levels is non-negative here, so this division floors; levels 14 gives shaken 2,
			// which is reported as 2 + 1 = 3.
			int shaken = levels / 5;

			// The checks run from the highest rank threshold down, and the first match wins. Every
			// special case needs the signature skill box: ranks 20 or 15 need levels of at least
			// 20, and ranks 10 or 5 need at least 10. For example, ranks 17 with levels 14 fails
			// both 20-level checks and lands in the ten-ranks branch. Each format receives
			// charRanks + 10 first.
			if (hasSignatureSkill && charRanks >= 20 && levels >= 20) {
				result = String.format(getString(R.string.result_twenty_ranks),charRanks + 10, shaken + 1, shaken + 1);
			} else if (hasSignatureSkill && charRanks >= 15 && levels >=20) {
				result = String.format(getString(R.string.result_fifteen_ranks), charRanks + 10, shaken + 1, shaken, shaken + 1);
			} else if (hasSignatureSkill && charRanks >= 10 && levels >= 10) {
				result = String.format(getString(R.string.result_ten_ranks), charRanks + 10, shaken + 1, shaken, shaken + 1);
			} else if  (hasSignatureSkill && charRanks >= 5 && levels >= 10) {
				result = String.format(getString(R.string.result_five_ranks), charRanks + 10, shaken + 1, shaken);
			} else {
				result = String.format(getString(R.string.result_shaken), shaken + 1);
			}
		}

		//output the result
		outputDialog(result);
		// The same string is kept in the text view, so it stays visible after the dialog is
		// closed.
		outputTextView.setText(result);
	}

	//dialog for result
	public void outputDialog(String s) {
		// The OK button's listener is empty; clicking any AlertDialog button dismisses the dialog
		// anyway.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(s).setTitle(getString(R.string.dialog_output_title));

		//add button
		builder.setNegativeButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				//do nothing
			}
		});

		//Create the AlertDialog
		AlertDialog dialog = builder.create();
		dialog.show();
	}


	/*Menu items*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// Only the four condition cases assign this; every other case returns early, so
		// conditionDialog always gets an assigned string.
		String condition;
		switch (id) {
			case R.id.action_settings_cowering:
				condition = getString(R.string.dialog_condition_text_cowering);
				break;
			case R.id.action_settings_frightened:
				condition = getString(R.string.dialog_condition_text_frightened);
				break;
			case R.id.action_settings_panicked:
				condition = getString(R.string.dialog_condition_text_panicked);
				break;
			case R.id.action_settings_shaken:
				condition = getString(R.string.dialog_condition_text_shaken);
				break;
			case R.id.action_settings_about:
				aboutInfo();
				return true;
			case R.id.action_settings_tip:
				// Runs before the dialog opens, so that tips already acknowledged are consumed and
				// can be bought again.
				queryPurchases();
				openTipDialog();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}

		conditionDialog(condition);
		return true;
	}


	//condition info dialog
	public void conditionDialog(String condition) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(condition);
		builder.setTitle(getString(R.string.dialog_condition_info));

		//add button
		builder.setNegativeButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				//do nothing
			}
		});

		//Create the AlertDialog
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	//about dialog with link
	public void aboutInfo() {

		//setup dialog info
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.dialog_about_info))
				.setTitle(getString(R.string.dialog_about_info_title));

		//add button
		builder.setPositiveButton(getString(R.string.dialog_about_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				//open website
				String url = "http://www.app-author.example/";
				// ACTION_VIEW with a web URI hands the link to whatever app handles it;
				// startActivity throws ActivityNotFoundException if no app can.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
		builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				//do nothing
			}
		});

		//Create the AlertDialog
		AlertDialog dialog = builder.create();
		dialog.show();
	}


	//save the input when the activity is paused
	@Override
	protected void onPause() {
		//get shared preferences defined by PREFS_NAME
		SharedPreferences prefs = getSharedPreferences(MainActivity.PREFS_NAME, MODE_PRIVATE);
		// Writes all eight keys that restoreData reads; apply stores them asynchronously, without
		// blocking the pause.
		SharedPreferences.Editor editor = prefs.edit();


		//Write value to shared preferences
		editor.putString("dc", dcEditText.getText().toString());
		editor.putString("ranks", ranksEditText.getText().toString());
		editor.putBoolean("hasSignatureSkill", signatureSkillCheckBox.isChecked());
		editor.putString("hd", hdEditText.getText().toString());
		editor.putString("wis", wisdomEditText.getText().toString());
		editor.putString("misc", miscEditText.getText().toString());
		editor.putBoolean("isBigger", isBiggerCheckBox.isChecked());
		editor.putBoolean("isSmaller", isSmallerCheckBox.isChecked());

		//commit changes
		editor.apply();
		super.onPause();
	}

	private void setUpBillingClient() {
		// The activity registers itself as the listener for purchase updates from every billing
		// flow this client launches.
		billingClient = BillingClient.newBuilder(this)
				.setListener(this)
				.enablePendingPurchases()
				.build();

		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				Log.e(LOG_TAG, "BILLING SETUP FINISHED RESPONSE CODE: " + billingResult.getResponseCode() + " : "  + billingResult.getDebugMessage());
				// The SKU query and the purchase check run only after a successful connection; on
				// any other code both SkuDetails fields stay null.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					List<String> skuList = new ArrayList<> ();
					skuList.add(ITEM_SKU_FIVE);
					skuList.add(ITEM_SKU_TEN);
					SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
					params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
					billingClient.querySkuDetailsAsync(params.build(),
							new SkuDetailsResponseListener() {
								@Override
								public void onSkuDetailsResponse(BillingResult billingResult,
																 List<SkuDetails> skuDetailsList) {
									// Each returned product is stored in the field whose SKU
									// constant it equals, and products with other SKUs are
									// skipped.
									if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
										for (SkuDetails skuDetails : skuDetailsList) {
											String sku = skuDetails.getSku();
											if (ITEM_SKU_FIVE.equals(sku)) {
												fiveSkuDetails = skuDetails;
											} else if (ITEM_SKU_TEN.equals(sku)) {
												tenSkuDetails = skuDetails;
											}
										}
									}
								}
							});
					// This runs right after the SKU query is issued, without waiting for its
					// callback.
					queryPurchases();
				}
			}
			// A lost connection is not retried here; later billing calls go to the same client
			// object.
			@Override
			public void onBillingServiceDisconnected() {
			}
		});
	}

	private void queryPurchases() {
		// With no client yet, this sets one up instead, and the purchase check then runs from that
		// setup's success callback.
		if (billingClient != null) {
			Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
			List<Purchase> purchases = purchasesResult.getPurchasesList();
			if (purchases != null) {
				for (Purchase purchase : purchases) {
					// Only acknowledged purchases of the two tip SKUs are consumed; unacknowledged
					// ones are left for handlePurchase to acknowledge first.
					if (purchase.isAcknowledged()) {
						if (purchase.getSku().equals(ITEM_SKU_FIVE) || purchase.getSku().equals(ITEM_SKU_TEN)) {
							consumePurchase(purchase.getPurchaseToken(), purchase.getDeveloperPayload());
						}
					}
				}
			}

		} else {
			setUpBillingClient();
		}

	}

	public void openTipDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
		View rootView = LayoutInflater.from(this).inflate(R.layout.tip_dialog,null);
		builder.setTitle(getString(R.string.tip_dialog_title));
		builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				//do nothing
			}
		});
		TextView fiveTipPrice = rootView.findViewById(R.id.five_full_price_textView);
		TextView tenTipPrice = rootView.findViewById(R.id.ten_full_price_textView);
		Button fiveTipBtn = rootView.findViewById(R.id.five_btn);
		Button tenTipBtn = rootView.findViewById(R.id.ten_btn);
		//sku details are only present once billing setup has finished
		if (fiveSkuDetails != null && !TextUtils.isEmpty(fiveSkuDetails.getPrice())) {
			fiveTipPrice.setText(fiveSkuDetails.getPrice());
		}
		if (tenSkuDetails != null && !TextUtils.isEmpty(tenSkuDetails.getPrice())) {
			tenTipPrice.setText(tenSkuDetails.getPrice());
		}
		builder.setView(rootView);
		// The dialog is created before the button listeners, so they can dismiss it once the
		// billing flow starts.
		AlertDialog dialog = builder.create();
		fiveTipBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the client or the details are missing, the click does nothing and the dialog
				// stays open.
				if (billingClient != null && fiveSkuDetails != null) {
					queryPurchases();
					BillingFlowParams flowParams = BillingFlowParams.newBuilder()
							.setSkuDetails(fiveSkuDetails)
							.build();
					billingClient.launchBillingFlow(MainActivity.this, flowParams);
					dialog.dismiss();
				}
			}
		});
		tenTipBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the five-tip button, this calls queryPurchases before checking the client
				// and details, so it runs even when no flow is launched.
				queryPurchases();
				if (billingClient != null && tenSkuDetails != null) {
					BillingFlowParams flowParams = BillingFlowParams.newBuilder()
							.setSkuDetails(tenSkuDetails)
							.build();
					billingClient.launchBillingFlow(MainActivity.this, flowParams);
					dialog.dismiss();
				}
			}
		});
		dialog.show();
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
		// Only a successful result with a non-null list is handled; each purchase in it goes to
		// handlePurchase.
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
			for (Purchase purchase : list) {
				handlePurchase(purchase);
			}
		} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
			// a cancelled purchase flow is ignored
		} else {
			// other error codes are ignored
		}
	}

	/**
	 * Every acknowledge call shares this listener; it shows the thank-you toast whatever the
	 * response code, and the try block keeps a failing toast from propagating.
	 */
	AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
		@Override
		public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
			try {
				Toast.makeText(MainActivity.this, "Thank you for your tip", Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	private void handlePurchase(Purchase purchase) {
		if (purchase.getSku().equals(ITEM_SKU_FIVE) || purchase.getSku().equals(ITEM_SKU_TEN)) {
			// Only purchases in the PURCHASED state that are not yet acknowledged get
			// acknowledged; the listener above reports the outcome.
			if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
				if (!purchase.isAcknowledged()) {
					AcknowledgePurchaseParams acknowledgePurchaseParams =
							AcknowledgePurchaseParams.newBuilder()
									.setPurchaseToken(purchase.getPurchaseToken())
									.build();
					billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
				}
			}
		}
	}

	/**
	 * Consumes asynchronously and passes the purchase's developer payload along; the listener only
	 * logs, whatever the result code.
	 */
	private void consumePurchase(String purchaseToken, String payLoad) {
		ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult billingResult, String s) {
				Log.e(LOG_TAG, "CONSUMED PURCHASE");
			}
		};
		ConsumeParams consumeParams = ConsumeParams.newBuilder()
				.setPurchaseToken(purchaseToken)
				.setDeveloperPayload(payLoad)
				.build();
		billingClient.consumeAsync(consumeParams, consumeResponseListener);
	}

}
