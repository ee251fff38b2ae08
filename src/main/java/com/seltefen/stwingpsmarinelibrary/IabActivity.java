/*
 * Lists purchasable products and licenses, and runs their purchase or activation through a billing
 * helper (IabHelper) and a server worker (ServerRequest). Startup first makes sure account
 * credentials exist, opening the account screen if needed, and then sets up billing; only after
 * setup succeeds are the Handler and worker created and the options request sent. Worker replies
 * arrive as Handler messages whose what is 0 on success or an error code, and _handleMessage2
 * reads them according to flowState, so flowState has to be set before each request is sent. The
 * product reply fills veProducts, the store inventory query merges it into displayProducts, and
 * ProductAdapter renders that list. Purchases (nonce reply, then the store dialog) and typed
 * license numbers both end by storing an activation code in ActCodeStore and reporting back to the
 * caller through setResult.
 */
package com.seltefen.stwingpsmarinelibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seltefen.billing.IabProductDetailsActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.actcode.ActCodeStore;
import app.actcode.DeviceId;

import app.chartupdate.ChartUpdateActivity;
import app.chartupdate.DrawableRes;
import chartupdate.IntegerIds;
import app.chartupdate.LayoutIds;
import app.chartupdate.ResourceIds;
import app.chartupdate.ViewIds;

import check.ChartView;
import check.IabHelper;
import check.IabResult;
import check.Inventory;
import check.ProductItem;
import check.Purchase;
import app.check.ServerRequest;
import check.SkuDetails;

import app.core.CryptoException;

import app.drawable.DrawableCache;

import viewquery.ViewQuery;

/**
 * Deprecation warnings are suppressed for the whole class, which uses ProgressDialog and the
 * framework DialogFragment.
 */
@SuppressWarnings("deprecation")
public class IabActivity extends Activity {
	
	/**
	 * Its empty view is the empty_view text, which is replaced by the no_products message when the
	 * server lists no products or the inventory query fails.
	 */
	private ListView listView;

	/** Internal storage for product status information */
	private class ProductInfo {
		String playId;
		boolean owned;
		String image1;
		String image2;
		String link;
		String artNr;
		int subType;
		int sortOrder;

		/**
		 * org.json getString returns the text "null" for a JSON null, so that text is turned into
		 * an empty string for the images and link; artNr is kept as received.
		 */
		public ProductInfo(String playId, boolean owned, String image1, String image2, String link, String artNr, int subType, int sortOrder) {
			this.playId = playId;
			this.owned = owned;
			this.image1 =image1.equals("null") ? "" : image1;
			this.image2 =image2.equals("null") ? "" : image2;
			this.link = link.equals("null") ? "" : link;
			this.artNr = artNr;
			this.subType = subType;
			this.sortOrder = sortOrder;
		}
	}
	
	/** Array for storing product status information */
	private ArrayList<ProductInfo> veProducts;
	/**
	 * Backs the ProductAdapter created in onCreate; it is cleared and refilled in place, so
	 * notifyDataSetChanged on the same adapter is enough to show new contents.
	 */
	private ArrayList<ProductItem> displayProducts;

	/** State machine for message flow */
	private enum FlowState {
		StCheckPem,
		StAvailProducts,
		StCheckLicnr,
		StNonce,
	};
	/**
	 * Null until setupBilling sets it; each sender (setupBilling, requestPurchase, the license
	 * dialog) assigns it just before sending its request.
	 */
	private FlowState flowState;
	
	private ServerRequest iabWorker;
	/**
	 * Static and created in setupBilling with MessageCallback, so worker replies are delivered to
	 * _handleMessage2 on the main thread.
	 */
	private static Handler handler;
	/**
	 * User id from the "Uid" field of the options reply; the nonce step passes it to createToken
	 * to build the purchase token.
	 */
	private int uid;
	
	/**
	 * Static, so onCreate resets it to null to drop any dialog left over from an earlier instance;
	 * dismissing does not clear the field.
	 */
	private static ProgressDialog progress;
	/**
	 * Static and given the activity explicitly because it is called from the static
	 * LicenseDialogFragment; the dialog is indeterminate and cannot be cancelled by the user, so
	 * it stays until the license reply dismisses it.
	 */
	private static void _showWaitDialog(IabActivity ia) {
		progress = ProgressDialog.show(ia, "", ia.getResources().getString(ResourceIds.please_wait), true, false);
	}
	
	private void _dismissWaitDialog() {
		if (progress != null) {
			progress.dismiss();
		}
	}
	
	/**
	 * Request code 7 is matched in onActivityResult, which forwards a successful result to this
	 * activity's own caller.
	 */
	private void _startResultActivity(String result) {
		final Intent intent = new Intent(this, ChartUpdateActivity.class);
		intent.putExtra("CSResult", result);
		startActivityForResult(intent, 7);
	}
	
	/**
	 * Returning true tells the Handler the message is fully handled.
	 */
	private class MessageCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			_handleMessage2(msg);
			return true;
		}
	}
	
	/**
	 * A what of 0 means success; any other value is an error code for _showErrorMessage. Replies
	 * that arrive before the worker exists are ignored.
	 */
	private void _handleMessage2(Message msg) {
		int rxMessage = msg.what;
		
		if (iabWorker == null) {
			return;
		}
		// On success this state moves straight to the product request, so the reply to that
		// request is read by the StAvailProducts branch.
		if (flowState == FlowState.StCheckPem) {
			if (rxMessage == 0) {
				flowState = FlowState.StAvailProducts;
				iabWorker.sendGetOptions(ActCodeStore.getInstance());
			}
			else {
				_showErrorMessage(rxMessage, true);
			}
		}
		else if (flowState == FlowState.StAvailProducts) {
			if (rxMessage == 0) {
				// mHelper is null after onDestroy, so a product reply that comes in after the
				// activity is destroyed is dropped.
				if (mHelper== null) {
					return;
				}
				
				// Cleared first so that a repeated options reply replaces the list rather than
				// appending duplicates.
				veProducts.clear();
				try {
					uid = iabWorker.getResult().getInt("Uid");
					
					JSONArray jarr = iabWorker.getResult().getJSONArray("Pids");
					for (int i = 0; i < jarr.length(); ++i) {
						JSONObject prod = jarr.getJSONObject(i);
						// 9999 sorts unordered products after ordered ones; the "null" check is
						// needed because getInt throws on a JSON null, so both a missing key and a
						// null give 9999.
						int sortOrder=9999; // setting the default sort value at 9999, will be used if not set
						
						if (prod.has("SortOrder")) {
							sortOrder = (prod.getString("SortOrder")).equals("null") ? 9999 : prod.getInt("SortOrder");
						}
						
						// Owned is true only for the value 1. A missing key or a value of the
						// wrong type throws JSONException, which aborts the whole list.
						ProductInfo ve = new ProductInfo(prod.getString("PlayId"), 
							prod.getInt("Owned") == 1, 
							prod.getString("Image1"), 
							prod.getString("Image2"),
							prod.getString("Link"),
							prod.getString("Artnr"),
							prod.getInt("SubType"),
							sortOrder
							);
						veProducts.add(ve);

					}
				}
				catch (JSONException e) {
					// Code -1 falls to the general_error message, and finish true closes the
					// activity when the dialog is confirmed.
					_showErrorMessage(-1, true);
					return;
				}
				// With no products the inventory query is skipped and the list shows the empty
				// text.
				if (veProducts.size()<= 0) {
					// no items
					((TextView)listView.getEmptyView().findViewById(ViewIds.empty_view)).setText(getResources().getString(ResourceIds.no_products));
				}
				else {
					// subType 0 marks a one-time in-app item; every other subType value is queried
					// as a subscription.
					ArrayList<String> moreSkuIab = new ArrayList<String>();
					ArrayList<String> moreSkuSub = new ArrayList<String>();
					
					for (ProductInfo ve : veProducts) {
						if (ve.subType == 0) {
							moreSkuIab.add(ve.playId);
						}
						else {
							moreSkuSub.add(ve.playId);
						}
					}
					try {
						// Asynchronous; the merged result arrives in mQueryFinishedListener, which
						// builds the displayed list.
						mHelper.queryInventoryAsync(true, moreSkuIab, moreSkuSub, mQueryFinishedListener);
					}
					catch (IabHelper.BillingException e) {
						
					}
				}
			} else {
				// Error 4 means the stored account is invalid: credentials are cleared and the
				// account screen opens under request 5, whose OK result saves new credentials and
				// runs setupBilling again.
				if (4 == rxMessage) {
					Toast.makeText(this, getResources().getString(ResourceIds.account_invalid), Toast.LENGTH_LONG).show();
					// Go back to Login to login again
					ActCodeStore.getInstance().clearCredentials();
					openUserAccount();
				} else {
					_showErrorMessage(rxMessage, true);
				}
			}
		}
		else if (flowState == FlowState.StCheckLicnr) {
			// The wait dialog shown by the license dialog is dismissed whether the check succeeded
			// or failed.
			_dismissWaitDialog();
			if (rxMessage == 0) {
				ActCodeStore actstore = ActCodeStore.getInstance();
				String devstr = DeviceId.getDeviceId2(this);
				try {
					int upid = iabWorker.getResult().getInt("UPid");
					String act = iabWorker.getResult().getString("Act");
					// Products 69632 and 69633 are stored as a stamp keyed by package name and
					// device id, written only if the stored value differs from act + "_" + upid,
					// for example "ABC_69632" for act "ABC" and upid 69632. The dialog then
					// finishes with IABResult 1.
					if ((upid == 69632) || (upid == 69633)) {
						// See if there's already any code for this device
						String key = actstore.getActCodeValue(this.getPackageName(), devstr);
						if (!key.equals(act + "_" + upid)) {
							actstore.saveStamp(this.getPackageName(), devstr, act, upid);
						}
					
						_showResultDialog(getResources().getString(ResourceIds.activation_title), getResources().getString(ResourceIds.option_activated), 
							true, 1);
					}
					else if (upid == 65682 ) {
						ActCodeStore.ActCode actcode = new ActCodeStore.ActCode();
						
						actcode.categoryId = 65682;
						actcode.typeId = 0;
						actcode.code = act;
						int idx = actstore.indexOfActCode(65682, 0);
						if (idx == -1) {
							actcode.active = true;
							actstore.addActCode(actcode);
						}
						_showResultDialog(getResources().getString(ResourceIds.activation_title), getResources().getString(ResourceIds.feature_activated), 
							true, -1);
					}
					else if (ActCodeStore.getInstance().isFlagSet(upid)) {
						ActCodeStore.ActCode actcode = new ActCodeStore.ActCode();
						actcode.categoryId = upid;
						actcode.typeId = iabWorker.getResult().getInt("UMod");
						actcode.code = act;
						int idx = actstore.indexOfActCode(actcode.categoryId, actcode.typeId);
						if (idx == -1) {
							actcode.active = true;
							actstore.addActCode(actcode);
						}
						_showLicenseResult(getResources().getString(ResourceIds.license_title), getResources().getString(ResourceIds.license_activated),
								actcode.categoryId, actcode.typeId, actcode.subType != 0);
					}
				}
				catch (JSONException e) {
					_showErrorMessage(-1, true);
				}
			} else {
				// finish is false, so after a failed check the user stays on the list and can
				// retry.
				_showErrorMessage(rxMessage, false);
			}
		}
		else if (flowState == FlowState.StNonce) {
			// The nonce is stored on the ChartView singleton before the store dialog opens. A
			// result code of 0 selects a one-time purchase with a token built from uid and an
			// empty user id; otherwise a subscription is started with the stored user id. Request
			// code 9999 is not matched in onActivityResult, so that result goes to
			// mHelper.handleActivityResult.
			if (rxMessage == 0) {
				try {
					ChartView pview = ChartView.getInstance();
					pview.setNonce(iabWorker.getResult().getString("Nonce"));
					if (pview.getResultCode() == 0) {
						String purchaseToken = ActCodeStore.getInstance().createToken(uid, "");
						mHelper.startPurchase(this, pview.getPayload(), 9999, mPurchaseFinishedListener, purchaseToken);
					}
					else {
						String purchaseToken = ActCodeStore.getInstance().createToken(uid, ActCodeStore.getInstance().getUserId());
						mHelper.startSubscription(this, pview.getPayload(), 9999, mPurchaseFinishedListener, purchaseToken);
					}
				} catch (IabHelper.BillingException e) {
					_showErrorMessage(-1, true);
				}
				catch (JSONException e) {
					_showErrorMessage(-1, true);
				}
			}
			else {
				_showErrorMessage(rxMessage, false);
			}
		}
	}

	/**
	 * Opens the account screen as cancelable; a result other than OK under request 5 finishes this
	 * activity.
	 */
	private void openUserAccount() {
		Intent intent = new Intent(this, UserAccountActivity.class);
		intent.putExtra("UACancelable", true);
		intent.putExtra("UADescription", getResources().getString(ResourceIds.account_description));
		startActivityForResult(intent, 5);
	}

	/**
	 * onCreate always sets an adapter, so the usual path only notifies it; the null branch builds
	 * a new adapter over the same displayProducts list.
	 */
	private void _refreshElements() {
		ProductAdapter pa = (ProductAdapter)listView.getAdapter();
		 
		if (pa == null) {
			// list was cleared, connect with adapter again
			ProductAdapter adapter = new ProductAdapter(this, LayoutIds.product_row, displayProducts);
			listView.setAdapter(adapter);
		}
		else {
			// list already available, just notify it is updated
			((ProductAdapter)listView.getAdapter()).notifyDataSetChanged();
		}
	}
	
	// Callback for when a purchase is finished
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				new StringBuilder().append("Error purchasing: ").append(result);
				_showPurchaseError(result);
				return;
			}

			IabResult.Header header = result.getHeader();
			int error = header.response;
			if (error == 0) {
				ActCodeStore actstore = ActCodeStore.getInstance();
				String devstr = DeviceId.getDeviceId2(IabActivity.this);
				// After successful activation, the new license is stored
				String cryptkey = header.actCode;
				int upid = header.productId;
				if ((upid == 69632)||(upid == 69633)) {
					String key = actstore.getActCodeValue(IabActivity.this.getPackageName(), devstr);
					if (!key.equals(cryptkey+"_"+upid)) {
						actstore.saveStamp(IabActivity.this.getPackageName(), devstr, cryptkey, upid);
					}
					_showResultDialog(getResources().getString(ResourceIds.activation_title), getResources().getString(ResourceIds.option_activated),
						true, 1);
				}
				else if (upid == 65682 ) {
					ActCodeStore.ActCode actcode = new ActCodeStore.ActCode();
					
					actcode.categoryId = 65682;
					actcode.typeId = 0;
					actcode.code = cryptkey;
					int idx = actstore.indexOfActCode(65682, 0);
					if (idx == -1) {
						actcode.active = true;
						actstore.addActCode(actcode);
					}
					_showResultDialog(getResources().getString(ResourceIds.activation_title), getResources().getString(ResourceIds.feature_activated),
						true, -1);
				}
				else if (ActCodeStore.getInstance().isFlagSet(upid)) {
					ActCodeStore.ActCode actcode = new ActCodeStore.ActCode();
					
					actcode.categoryId = upid;
					actcode.typeId = header.moduleId;
					actcode.code = cryptkey;
					// subType is copied here, so a nonzero value makes _showLicenseResult add the
					// "_1" suffix.
					actcode.subType = header.subType;
					int idx = actstore.indexOfActCode(actcode.categoryId, actcode.typeId);
					if (idx == -1) {
						actcode.active = true;
						actstore.addActCode(actcode);
					}
					_showLicenseResult(getResources().getString(ResourceIds.license_title), getResources().getString(ResourceIds.license_activated),
							actcode.categoryId, actcode.typeId, actcode.subType != 0);
				}
			}
			else {
				_showErrorMessage(error, false);
			}
        }
	};

    /**
     * Maps billing response codes to messages. Codes 1 and -1005 count as a cancellation and show
     * nothing; -1001 to -1010 (except -1005) show the code, e.g. -1003 gives the
     * purchase_error_code text followed by " (-1003)". The dialog never finishes the activity.
     */
    private void _showPurchaseError(IabResult result) {
    	String mesg = getResources().getString(ResourceIds.purchase_error);
    	boolean show = true; 
    	
    	Resources res = getResources();
    	String tmp;
    	
    	switch (result.getResponse()) {
    	case 1:
    	case -1005:
    		tmp = getResources().getString(ResourceIds.purchase_canceled) ;
    		show = false;
    		break;
		case -1010:
		case -1009:
		case -1008:
		case -1007:
		case -1006:
		case -1004:
		case -1003:
		case -1002:
		case -1001:
			tmp = getResources().getString(ResourceIds.purchase_error_code) + " (" + result.getResponse() + ")";
			break;
		case 3:
			tmp = getResources().getString(ResourceIds.billing_unavailable);
			break;
		case 4:
			tmp = getResources().getString(ResourceIds.item_unavailable);
			break;
		case 5:
		case 6:
			tmp = getResources().getString(ResourceIds.purchase_error) + " (" + result.getResponse() + ")";
			break;
		case 7:
			tmp = getResources().getString(ResourceIds.item_already_owned);
			break;
		case 8:
			tmp = getResources().getString(ResourceIds.item_not_owned);
			break;
		default:
			tmp = getResources().getString(ResourceIds.purchase_error);
			break;
    	}
    	mesg = tmp;
    	if (show) {
    		_showResultDialog(res.getString(ResourceIds.error_title), mesg, false, -1);
    	}
	}

    /**
     * Shows a dialog with a translated message for every known error code.
     * @param err error code
     * @param finish finish the activity when the dialog is confirmed
     */
    private void _showErrorMessage(int err, boolean finish) {
    	String mesg = getResources().getString(ResourceIds.purchase_error);
    	Resources res = getResources();
    	
    	// Retranslation of some specific errors
    	switch (err) {
    	case 4:
    		mesg = getString(ResourceIds.account_invalid);
    		break;
    	case 6:
    		mesg = getString(ResourceIds.error_code_6);
    		break;
    	case -10:
    		mesg = getString(ResourceIds.communication_error);
    		break;
		case 97:
			mesg = getResources().getString(ResourceIds.error_code_97);
			break;
    	case 13:
    		mesg = getString(ResourceIds.error_code_13);
    		break;
    	case 11:
    	case 16:
    	case 17:
    	case -4:
    		mesg = getString(ResourceIds.communication_error);
    		break;
    	case -5:
    	case -8:
    		mesg = flowState == FlowState.StCheckLicnr ? getString(ResourceIds.license_check_failed) : getString(ResourceIds.communication_error);
    		break;
    	case -7:
    		mesg = getResources().getString(ResourceIds.error_code_minus_7);
    		break;
    	case -6:
    		mesg = getResources().getString(ResourceIds.communication_error);
    		break;
    	default:
    		mesg = getResources().getString(ResourceIds.general_error);
    		break;
    	}
		_showResultDialog(res.getString(ResourceIds.error_title), mesg, finish, -1);
	}

    /**
     * Confirm buying a non-subscription
     * @param pi product to buy
     */
    private void showBuyOptions(final ProductItem pi) {
		Resources res = getResources();

		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		dlgBuilder.setTitle(res.getString(ResourceIds.buy_options_title));
		dlgBuilder.setMessage(res.getString(ResourceIds.buy_options_message));
		dlgBuilder.setNegativeButton("Google Play", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				requestPurchase(pi);
			}
		});
		dlgBuilder.setPositiveButton("Acme online shop", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				openShopPage(pi);
			}
		});
    	// Showing a dialog on an activity that is finishing would fail, so nothing is shown in
    	// that case.
    	if (!isFinishing()) {
    		dlgBuilder.show();
    	}
    }

    /**
     * Callback for when query inventory is finished. Determines what is purchased and what is not and prepares and refreshes the item list
     */
    private IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            if (result.isFailure()) {
            	Object obj = result;
            	new StringBuilder().append("query failed: ").append(obj.toString());
            	((TextView)listView.getEmptyView().findViewById(ViewIds.empty_view)).setText(getResources().getString(ResourceIds.no_products));
            	return;
            }
        	displayProducts.clear();
        	for (ProductInfo ve : veProducts) {
        		if (inventory.hasDetails(ve.playId)) {
        			
        			boolean owned;
        			SkuDetails sdet = inventory.getSkuDetails(ve.playId);
        			if (ve.subType == 0) {
        				// Non subscriptions: owned if flagged and OK in local purchase
        				boolean havePurchase = inventory.hasPurchase(ve.playId);
        				owned = ve.owned || havePurchase;
        			}
        			else {
        				// Include subscription state
        				if ((inventory.getPurchase(ve.playId) != null) &&
        					((inventory.getPurchase(ve.playId)).getItemType().toString()).equals("subs")) {
        					boolean havePurchase = ve.owned;
        					owned = havePurchase;
        				}
        				else {
        					owned = false;
        				}
        			}
        			boolean autorenew = ((inventory.getPurchase(ve.playId) != null) && 
        					inventory.getPurchase(ve.playId).isAutoRenewing());

        			ProductItem item = new ProductItem(
        				sdet,
        				ve.image1,
        				ve.image2,
        				ve.link,
        				ve.artNr,
        				ve.subType,
        				ve.sortOrder,
        				owned,
        				autorenew);
        			
        			displayProducts.add(item);
        		}
        	}
        	
    		// Ascending by sortOrder, ties by title ignoring case; e.g. an item with order 10
    		// comes before one with 9999, and between two with 9999, "Alpha" precedes "beta".
    		// Sorting happens before the license entry is appended, so that entry stays last.
    		java.util.Collections.sort(displayProducts, new Comparator<ProductItem>(){
                    public int compare(ProductItem a, ProductItem b) {
                        // if same sort order, sort on title
                    	if (a.getSortOrder()==b.getSortOrder()) {
                    		return a.getTitle().compareToIgnoreCase(b.getTitle());
                    	} else {
                	        return a.getSortOrder()>b.getSortOrder() ? 1 : a.getSortOrder()<b.getSortOrder() ? -1 : 0;
                    	}
                    }
            });
    		
    		// IF EXTENDED ITEM LIST: ADD SPECIAL RECORD TO ALLOW USER CONVENTIONAL LICENSING
    		if (getResources().getInteger(IntegerIds.product_list_type)!=getResources().getInteger(IntegerIds.product_list_standard)) {
    			// EXTENDED LIST: Add additional entry to allow new license activation
    			// A product with Artnr 98765 will be recognised as the empty license activation product
    			ProductItem pi = new ProductItem("98765");
    			displayProducts.add(pi);
    		}
        	
    		_refreshElements();
        }
    };
	
	/**
	 * Called from onCreate when credentials exist, or after the account screen returns them. The
	 * Handler and worker are created only once setup succeeds, so iabWorker stays null before that
	 * and _handleMessage2 ignores messages. A failed setup shows nothing and leaves the empty
	 * list.
	 */
	private void setupBilling() {
		// Create the helper, passing it our context
		mHelper = new IabHelper(this);
		
		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		   @Override
		   public void onIabSetupFinished(IabResult result) {
		   	 Object obj;
			 if (!result.isSuccess()) {
				// there was a problem setting up billing
			 	obj = result;
			 	new StringBuilder().append("Problem setting up In-app Billing: ").append(obj.toString());
			 } else {
				// billing is set up, now request the available products
	          	
	        	// create the handler to receive messages from the worker and pass to main handler
	         	handler = new Handler(new MessageCallback());

	         	// create the worker for the server requests
	        	try {
	        		// The constructor may throw CryptoException or IOException; either leaves
	        		// iabWorker null, which leads to the toast below and no request.
	        		iabWorker = new ServerRequest(IabActivity.this, handler);
				} catch (CryptoException e) {
					new StringBuilder().append("Base64DecoderException: ").append(e.getMessage());
				}
	        	catch (IOException e) {
	        		new StringBuilder().append("IOException: ").append(e.getMessage());
				}
				if (iabWorker == null) {
					Toast.makeText(getApplicationContext(), getResources().getString(ResourceIds.general_error), Toast.LENGTH_LONG).show();
					// activation failure
				} 
				else {
					// The state is set before sending so the reply is read as the product list.
					flowState = FlowState.StAvailProducts;
		         	iabWorker.sendGetOptions(ActCodeStore.getInstance());
				}
			 }
			}
		});
	}

	/**
	 * Display termination message, give finish signal to parent Activity
	 * @param title dialog title
	 * @param mesg dialog message
	 * @param finish finish the activity when the dialog is confirmed
	 * @param actResult returned as IABResult on finish; -1 sets no result
	 */
    private void _showResultDialog(String title, String mesg, final boolean finish, final int actResult) {
    	AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
    	 
    	dlgBuilder.setTitle(title);
    	dlgBuilder.setMessage(mesg);
    	dlgBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			if (finish) {
    				// With -1 no result is set, so the caller receives the default RESULT_CANCELED
    				// when the activity finishes.
    				if (actResult != -1) {
    					Intent intent = new Intent();
    					intent.putExtra("IABResult", actResult);
    					setResult(Activity.RESULT_OK, intent);
    				} 
    				finish();
    			}
    			// else back to activity, do nothing
    	    }
    	});
    	if (!isFinishing()) {
    		dlgBuilder.show();
    	}
    }

    /**
     * Builds the result key as product id and module id joined by "_", plus "_1" for
     * subscriptions; e.g. 12, 3 and sub true give "12_3_1", while sub false gives "12_3". The
     * dialog does not finish the activity; that waits for the result screen's answer under request
     * 7.
     */
    private void _showLicenseResult(String title, String mesg, int prodId, int moduleId, boolean sub) {
    	final int _prodId = prodId;
    	final int _moduleId = moduleId;
    	boolean _sub = sub;
    	AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
    	 
    	dlgBuilder.setTitle(title);
    	dlgBuilder.setMessage(mesg);
    	final String spar = _sub ? String.valueOf(_prodId) + "_" + String.valueOf(_moduleId) + "_1" 
    		: String.valueOf(_prodId) + "_" + String.valueOf(_moduleId);

    	dlgBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			// open the result activity
    			_startResultActivity(spar);
    	    }
    	});
    	if (!isFinishing()) {
    		dlgBuilder.show();
    	}
    }

	/**
	 * Dialog for entering a license number
	**/
    public static class LicenseDialogFragment extends DialogFragment {
    	IabActivity activity;
    	
    	public LicenseDialogFragment(IabActivity iabActivity) {
    		activity = iabActivity;
		}
    	
    	@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
    		// Get the layout inflater
            LayoutInflater linflater = activity.getLayoutInflater();
    		// The inflated view is read again when OK is pressed to get the typed license number.
    		View view = linflater.inflate(LayoutIds.license_dialog, null);
            
            // Set caps on for license code entry
            ((EditText)view.findViewById(ViewIds.license_number)).setFilters(new InputFilter[]{new InputFilter.AllCaps()});

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            builder.setView(view);
            builder.setTitle(getResources().getString(ResourceIds.enter_license_title));
            // Add action buttons
            builder.setPositiveButton(ResourceIds.ok, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                    	   String licNumber = ((EditText)view.findViewById(ViewIds.license_number)).getText().toString();
                    	   licNumber = licNumber.trim();

                    	   // flowState is set before the request so the reply is handled as a
                    	   // license check; the wait dialog then stays until that reply dismisses
                    	   // it.
                    	   activity.flowState = FlowState.StCheckLicnr;
                    	   activity.iabWorker.sendLicenseCheck(ActCodeStore.getInstance(), licNumber);
                   		   _showWaitDialog(activity);
                       }
                   });
            // AlertDialog buttons dismiss the dialog on their own, so Cancel needs no further
            // action.
            builder.setNegativeButton(ResourceIds.cancel, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           
                       }
                   });      
            return builder.create();
 	    }
    }

    /**
     * Shown through the fragment manager under the tag "LicDialog".
     */
    private void _showLicenseDialog() {
        new LicenseDialogFragment(this).show(getFragmentManager(), "LicDialog");
    }

    /**
     * The product and its subType are recorded on the ChartView singleton; the store dialog is
     * launched only when the nonce reply reaches the StNonce branch.
     */
    private void requestPurchase(ProductItem pi) {
		ChartView view = ChartView.getInstance();
		view.launchPurchase(pi.getPlayId(), pi.getSubType());
		
       	// initialise purchase by starting with the nonce string, and on the response start the purchase dialog
   		flowState = FlowState.StNonce;
        iabWorker.sendGetNonce();
    } 

    /**
     * Needs a SKU of at least four characters after trimming, since substring throws otherwise.
     * Returning from the browser under request 5678 finishes the activity.
     */
    private void openShopPage(ProductItem pi) {
    	// open the web shop page of the article
    	Uri uri = Uri.parse("http://www.shop.example/?option=com_onlineshop&l=" + pi.getSku().trim().substring(0, 4) + ".html");
    	startActivityForResult(new Intent(Intent.ACTION_VIEW, uri), 5678);
    }

	/**
	 * Null before setupBilling runs and after onDestroy; the message handler and onActivityResult
	 * both check for this.
	 */
	private IabHelper mHelper;
	/**
	 * Request 5 is the account screen: a result other than OK finishes the activity, while OK
	 * needs exactly two non-empty strings, which are saved as credentials before billing is set
	 * up; otherwise the screen opens again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		new StringBuilder().append("onActivityResult(").append(requestCode).append(",").append(resultCode).append(",").append(data);
		
		if (requestCode == 5) {
			finishActivity(5);
    		if (resultCode != Activity.RESULT_OK) {
    			// just finish the activity
    			finish();
    			return;
    		}
    		else {
    			String UAResult[] = data.getStringArrayExtra("UAResult");
    			
    			if ((UAResult.length == 2) && (UAResult[0].length() != 0) && (UAResult[1].length() != 0)) {
    				ActCodeStore.getInstance().saveCredentials(UAResult[0], UAResult[1]);
					setupBilling();
    			}
    			else {
					Toast.makeText(this, getResources().getString(ResourceIds.credentials_incomplete), Toast.LENGTH_LONG).show();
    				startActivityForResult(new Intent(this, UserAccountActivity.class), 5);
    			}
    		}
		}
		// Request 7 is the result screen; on success its "Data" is returned as chartManagerData
		// with IABResult 2 and this activity finishes too. Without Success the user stays on the
		// list.
		if (requestCode == 7) {
			// Result of the started result activity, check its result
			if (resultCode == Activity.RESULT_OK) {
				boolean success = data.getBooleanExtra("Success", false);
				if (success) {
					String result = data.getStringExtra("Data");
		    		Intent intent = new Intent();
		    		intent.putExtra("IABResult", 2);
		    		intent.putExtra("chartManagerData", result);		// send back information about modified chart
		    		setResult(Activity.RESULT_OK, intent);
		    		// finish this activity too
		        	finish(); 
				}
			}
		}
		else if (requestCode == 5678) {
			// Returned from the browser (web shop or subscription management)
			this.finish();
		}
		else {
	        // Pass on the activity result to the helper for handling
	        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
	            // not handled, pass on to the default handling
	            super.onActivityResult(requestCode, resultCode, data);
	        }
		}
	}

	/**
	 * The ActCodeStore singleton is initialised once; without stored credentials the account
	 * screen opens first, and billing is set up after it returns.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.iab_activity);
		progress = null;

		listView = (ListView)findViewById(ViewIds.product_list);
		listView.setEmptyView(findViewById(ViewIds.empty_view));
		// A cache color hint of 0 makes the list draw its scroll cache with a transparent
		// background.
		listView.setCacheColorHint(0);
		
		// initial state of purchase options list, list will be refreshed when new entries are added
		veProducts = new ArrayList<ProductInfo> ();
		displayProducts = new ArrayList<ProductItem>();

		ProductAdapter adapter = new ProductAdapter(this, LayoutIds.product_row, displayProducts);
		listView.setAdapter(adapter);
		
		ActCodeStore astore = ActCodeStore.getInstance();
		if (!astore.isEnabled()) {
			astore.init(getApplicationContext());
		}
    	
		// check availability of user account credentials
    	if (!ActCodeStore.getInstance().hasCredentials()) {
    		openUserAccount();
    	}
    	else {
    		setupBilling();
    	}
	}
		
	/**
	 * Stored in each row view's tag so that a recycled row reuses its looked-up child views.
	 */
	private class ViewHolder {
        TextView titleView;
        TextView subtitleView;
        TextView statusView;
        ImageView thumbnail;
        ImageView badge;
        Button detailsButton;
        Button actionButton;
	}
	
		
	private class ProductAdapter extends ArrayAdapter<ProductItem> {
		private Context pcontext;

        public ProductAdapter (Context context, int resource, ArrayList<ProductItem> products) {
            super(context, resource, products);
            
            pcontext = context;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
    		ViewHolder h;
    		
        	// Click listeners are attached only when a row is inflated; they read the product from
        	// the button tag, so every bind must set the tags for the current item.
        	if (convertView == null) {
        		LayoutInflater linflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                convertView = linflater.inflate(LayoutIds.product_row, null);
                
        		h = new ViewHolder();
        		h.thumbnail = (ImageView)convertView.findViewById(ViewIds.product_image);
    			h.badge = (ImageView)convertView.findViewById(ViewIds.product_badge);

        		h.titleView = (TextView)convertView.findViewById(ViewIds.product_title);
        		h.subtitleView = (TextView)convertView.findViewById(ViewIds.product_description);
        		h.detailsButton = (Button)convertView.findViewById(ViewIds.details_button);
                    
        		h.detailsButton.setOnClickListener(new View.OnClickListener() {
        			public void onClick(View v) {
                  	  // Product details open only when a link exists; the link is passed as a
                  	  // one-element list.
                  	  final ProductItem pi = (ProductItem)((Button)v).getTag();
            	  
                  	  if (!pi.getLink().isEmpty()) {
	                      final Intent intent = new Intent(pcontext, IabProductDetailsActivity.class);
		            	  ArrayList<String> lst = new ArrayList<String>();
		            	  
		            	  lst.add(0,pi.getLink());
		            	  intent.putExtra("ProductDetailsURL", lst);
		            	  startActivity(intent);
                  	  }
        			}
        		});
                
        		h.actionButton = (Button)convertView.findViewById(ViewIds.action_button);
        		h.actionButton.setOnClickListener(new View.OnClickListener() {
        			public void onClick(View v) {
                  	  // A nonzero subType goes straight to purchase, the "98765" pseudo-item opens
                  	  // the license dialog, and other items get the buy options dialog.
                  	  final ProductItem pi = (ProductItem)((Button)v).getTag();
                  	  if (pi.getSubType() != 0) {
                  		  requestPurchase(pi);
                  	  }
                  	  else if (pi.getSku().equals("98765")) {
                  		  _showLicenseDialog();
                  	  }
                  	  else {
                  		  // non subscription
                  		  showBuyOptions(pi);  // offer either in-app or web shop for purchase
                  	  }
        			}
        		});
                    
        		h.statusView = (TextView)convertView.findViewById(ViewIds.product_status);
        
        		convertView.setTag(h);
        	} else {
        		h = (ViewHolder)convertView.getTag();
        	}
        	ViewQuery f = new ViewQuery(convertView);
        	ProductItem currqr = (ProductItem)getItem(position);
        	// The license pseudo-row hides details and status and shows the license badge instead
        	// of a product image.
        	if (currqr.getSku().equals("98765")) {
        		h.titleView.setText(getResources().getString(ResourceIds.enter_license_title));
        		h.subtitleView.setText(getResources().getString(ResourceIds.enter_license_description));
                h.detailsButton.setVisibility(View.GONE);
                h.statusView.setVisibility(View.GONE);
                h.actionButton.setTag(currqr);
                h.actionButton.setText(getResources().getString(ResourceIds.enter_license_button));
				h.actionButton.setEnabled(true);

				h.thumbnail.setImageDrawable(null);
    			h.badge.setImageDrawable(DrawableCache.get(getApplicationContext(), DrawableRes.license_badge));
        	}
        	else {
                // Images load asynchronously through ViewQuery; an empty image name uses the
                // default product picture.
                if (!currqr.getImage().isEmpty()) {
                	f.target(h.thumbnail).loadImage(currqr.getImage(),false,false);
                }
                else {
    				h.thumbnail.setImageDrawable(DrawableCache.get(getApplicationContext(), DrawableRes.default_product_image));
    			}
                
                // When the title contains both '(' and ')', only the trimmed text before '(' is
                // shown; e.g. "Pack A (Store)" is shown as "Pack A".
                String title = currqr.getTitle();
				int start = title.indexOf('(');
				int end = title.indexOf(')');
				if ((start == -1) || (end == -1)) {
					h.titleView.setText(title);
				}
				else {
					String shortTitle = title.substring(0,start).trim();
					h.titleView.setText(shortTitle);
				}
				h.subtitleView.setText(currqr.getDescription());
                h.detailsButton.setTag(currqr);
				h.actionButton.setTag(currqr);

				// Show some status and control buttons for in-app purchases
				if (currqr.getSubType() != 0) {
					h.actionButton.setText(getResources().getString(ResourceIds.subscribe));
					new StringBuilder().append("ArtNr: ").append(currqr.getSku());

					if (!currqr.isSubscription()) {
						// Not owned: show the status, purchase button is active
						h.statusView.setText(currqr.getStatusText());
						h.statusView.setTextColor(Color.GRAY);
						h.statusView.setVisibility(View.VISIBLE);
						h.actionButton.setEnabled(true);
					}
					else {
						// Owned: an auto-renewing subscription gets a button to manage it
						if (currqr.isOwned()) {
							h.statusView.setVisibility(View.INVISIBLE);
							h.actionButton.setTypeface(h.actionButton.getTypeface(), Typeface.NORMAL);
							h.actionButton.setText(getResources().getString(ResourceIds.manage_subscription));
							h.actionButton.setTextColor(Color.BLACK);
							h.actionButton.setBackgroundResource(DrawableRes.manage_button_background);
							h.actionButton.setEnabled(true);
							TextView tv = (TextView) convertView.findViewById(ViewIds.subscription_note);
							tv.setVisibility(View.VISIBLE);
							// For this row the action opens the store's subscription page under
							// request 5678, so returning from it finishes the activity.
							h.actionButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Uri uri = Uri.parse("https://play.google.com/store/account/subscriptions");
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									startActivityForResult(intent, 5678);
								}
							});
						}
						else {
							h.statusView.setText(currqr.getStatusText());
							h.statusView.setTextColor(Color.GRAY);
							h.statusView.setVisibility(View.VISIBLE);
							h.actionButton.setEnabled(true);
							((TextView) convertView.findViewById(ViewIds.subscription_note)).setVisibility(View.VISIBLE);
							((TextView) convertView.findViewById(ViewIds.subscription_note)).setText(ResourceIds.subscription_info);
						}
					}
				}
				else {
					// One-time items get a buy button; in the second branch the button is disabled
					// and hidden, and the status shows the purchased text.
					h.actionButton.setText(getResources().getString(ResourceIds.buy));
					if (!currqr.isSubscription()) {
						h.statusView.setText(currqr.getStatusText());
						h.actionButton.setEnabled(true);
						h.actionButton.setVisibility(View.VISIBLE);
					}
					else {
						h.statusView.setText(getResources().getString(ResourceIds.purchased));
						h.actionButton.setEnabled(false);
						h.actionButton.setVisibility(View.INVISIBLE);
					}
					h.statusView.setVisibility(View.VISIBLE);
				}
				h.detailsButton.setVisibility(View.VISIBLE);
        	}

        	h.statusView.setClickable(false);
        	h.statusView.setFocusable(false);
                
        	return convertView;
        }
	}

	/**
	 * Cancelling the worker and nulling mHelper stop later replies and activity results from
	 * reaching the billing helper after destruction.
	 */
	@Override
    public void onDestroy() {
        super.onDestroy();
        
        if (iabWorker != null) {
        	iabWorker.cancelTask();
        }
    	if (mHelper != null) {
    		mHelper.dispose();
    		mHelper = null;
    	}
    }
}
