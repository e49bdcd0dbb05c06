/*
 * Holds the state behind sending a postcard: the card storage, the two purchase helpers, the
 * current account and the chosen payment method, and it prices the buy view from them. Three
 * background tasks set up purchasing, create a postcard bundle on the server and confirm it. Each
 * task stores its result in a field and hands it to the attached activity through the matching
 * listener interface. A result that finishes while no listener is attached stays pending and is
 * delivered by `setListeners` on the next `onAttach`. The purchase getters return null until
 * `initPurchase` has loaded the Play prices.
 */
package com.galronor.android.library.photostudio.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galronor.android.library.account.auth.ZonerAccount;
import com.galronor.android.library.account.soap.ZaRequestConfirmPostcardBundle;
import com.galronor.android.library.account.soap.ZaRequestCreateOrUpdatePostcardBundle;
import com.galronor.android.library.account.soap.ZaResponseCreateOrUpdatePostcardBundle;
import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.R;
import com.galronor.android.library.photostudio.cards.Address;
import com.galronor.android.library.photostudio.cards.CardStorage;
import com.galronor.android.library.photostudio.cards.Postcard;
import com.galronor.android.library.photostudio.cards.PurchasePayPal;
import com.galronor.android.library.photostudio.cards.PurchasePlay;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FragSendModel extends Fragment
{
	/**
	 * Payment method codes kept in `mCurrPayMethod`; `getPrice` also stores -1 when Play has no
	 * price, and `adjustPriceOnBuyView` reads -1 as "hide the powered-by logo".
	 */
	public final static int PAY_METHOD_FREE = 0;
	public final static int PAY_METHOD_PLAY = 1;
	public final static int PAY_METHOD_PAYPAL = 2;

	public final static String TAG = "frag_send_model";

	private CardStorage mCardStorage;
	/**
	 * Set true only once Play prices have loaded. Free accounts never set it, so for them both
	 * purchase getters stay null.
	 */
	private boolean mPurchaseInitialized = false;
	private PurchasePlay mPurchasePlay = new PurchasePlay();
	private PurchasePayPal mPurchasePayPal = new PurchasePayPal();
	/**
	 * Read once when the fragment is built and sent with every bundle request.
	 */
	private String mLanguage = Globals.res.getConfiguration().locale.getLanguage();

	private ZAccount mAccount;
	private OnInitPurchaseListener mOnInitPurchaseListener;
	/**
	 * The pending-result fields hold null when nothing is waiting; the notify methods clear them
	 * once delivered.
	 */
	private Integer mInitPurchaseResult;
	private OnCreateBundleListener mOnCreateBundleListener;
	private CreateBundleAsyncTask.Result mCreateBundleResult;
	private OnConfirmBundleListener mOnConfirmBundleListener;
	private ConfirmBundleAsyncTask.Result mConfirmBundleResult;

	private int mCurrPayMethod;

	public FragSendModel()
	{
		try
		{
			// When storage can't be opened the field stays null, and both bundle tasks then fail
			// with `postcard_error_cardstorage` without sending a request.
			mCardStorage = CardStorage.getInstance();
		}
		catch (ZException e)
		{
			// mCardStorage stays null
		}

		mCurrPayMethod = Globals.getPaymentMethod();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Re-attaching also delivers any result that finished while the fragment was detached.
		setListeners(activity);
	}

	@Override
	public void onDetach()
	{
		// With the listeners cleared, results that finish after detach are kept in their fields
		// instead of going to a departed activity.
		mOnInitPurchaseListener = null;
		mOnCreateBundleListener = null;
		mOnConfirmBundleListener = null;
		super.onDetach();
	}

	@Override
	public void onDestroy()
	{
		if (mCardStorage != null)
			mCardStorage.close();
		mPurchasePayPal.destroy();
		super.onDestroy();
	}

	public CardStorage getCardStorage()
	{
		return mCardStorage;
	}

	/**
	 * Callers must handle null: it is returned until the async init and price load have both
	 * succeeded.
	 */
	public PurchasePlay getPurchasePlay()
	{
		if (!mPurchaseInitialized)
			return null;
		return mPurchasePlay;
	}

	public PurchasePayPal getPurchasePayPal()
	{
		if (!mPurchaseInitialized)
			return null;
		return mPurchasePayPal;
	}

	public boolean isFreeAccount()
	{
		return mAccount != null && mAccount.zaFree;
	}

	public int getPayMethod()
	{
		return mCurrPayMethod;
	}

	public void setPayMethod(int value)
	{
		// The code is persisted as a string and committed synchronously before the field changes.
		Globals.prefs.edit().putString("prefPaymentMethod", ""+value).commit();
		mCurrPayMethod = value;
	}

	private String getPrice(Address[] addresses)
	{
		// Zoner addresses are never charged. For example, 3 addresses with 1 Zoner are priced as
		// 2, and if all are Zoner the result is "Free".
		addresses = getAddressesWithoutZoner(addresses);
		if (isFreeAccount() || addresses.length == 0)
			return "Free";
		if (!mPurchaseInitialized)
			return "-";
		String price;
		// When Play has no price, the method drops to -1, which is persisted, and the PayPal price
		// is used instead.
		if (mCurrPayMethod == PAY_METHOD_PLAY)
		{
			price = mPurchasePlay.getPrice(addresses);
			if (price == null)
			{
				setPayMethod(-1);
				price = mPurchasePayPal.getPrice(addresses);
			}
		}
		else price = mPurchasePayPal.getPrice(addresses);
		return price;
	}

	/**
	 * Keeps the input order in a new array; an empty input gives an empty array.
	 */
	public Address[] getAddressesWithoutZoner(Address[] addresses)
	{
		List<Address> tmp = new ArrayList<Address>();
		for (final Address address : addresses)
			if (!address.isZoner())
				tmp.add(address);
		return tmp.toArray(new Address[tmp.size()]);
	}

	public void adjustPriceOnBuyView(final View buyView, Address[] addresses)
	{
		buyView.setVisibility(View.VISIBLE);
		// The count includes Zoner addresses while the price leaves them out, so 2 Zoner addresses
		// show a count of 2 and the price "Free".
		final int count = addresses.length;
		if (count == 0)
		{
			buyView.setEnabled(false);
			buyView.findViewById(R.id.postcard_send_price_divider).setVisibility(View.GONE);
			buyView.findViewById(R.id.postcard_send_price_layout).setVisibility(View.GONE);
			buyView.findViewById(R.id.postcard_send_powered).setVisibility(View.GONE);
			((TextView)buyView.findViewById(R.id.postcard_send_count)).setText(getString(R.string.postcard_send_count_zero));
		}
		else
		{
			buyView.setEnabled(true);
			buyView.findViewById(R.id.postcard_send_price_divider).setVisibility(View.VISIBLE);
			buyView.findViewById(R.id.postcard_send_price_layout).setVisibility(View.VISIBLE);
			((TextView)buyView.findViewById(R.id.postcard_send_count)).setText(Globals.res.getQuantityString(R.plurals.postcard_send_count, count, count));
			((TextView)buyView.findViewById(R.id.postcard_send_price)).setText(getPrice(addresses));
			ImageView powered = (ImageView)buyView.findViewById(R.id.postcard_send_powered);
			powered.setImageResource(mCurrPayMethod == PAY_METHOD_PLAY ? R.drawable.gwallet_powered : R.drawable.paypal_powered);
			// Call `getPrice` first, as done above, because it may switch `mCurrPayMethod` to -1,
			// which hides the logo here.
			powered.setVisibility(isFreeAccount() || mCurrPayMethod == -1 ? View.GONE : View.VISIBLE);
		}
		// Posted so the relayout runs after the visibility changes above have taken effect.
		buyView.post(new Runnable() {
			@Override
			public void run() {
				buyView.requestLayout();
			}
		});
	}

	public boolean propagateOnActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The PayPal helper is asked first. The Play helper is asked only if PayPal didn't take
		// the result and the account isn't free.
		return mPurchasePayPal.onActivityResult(requestCode, resultCode, data) || !isFreeAccount() && mPurchasePlay.onActivityResult(requestCode, resultCode, data);
	}

	private void setListeners(Activity activity)
	{
		// Each interface is checked on its own, so the activity may implement any subset of them.
		if (activity instanceof OnInitPurchaseListener)
		{
			mOnInitPurchaseListener = (OnInitPurchaseListener)activity;
			if (mInitPurchaseResult != null)
				notifyInitPurchase();
		}
		if (activity instanceof OnCreateBundleListener)
		{
			mOnCreateBundleListener = (OnCreateBundleListener)activity;
			if (mCreateBundleResult != null)
				notifyCreateBundle();
		}
		if (activity instanceof OnConfirmBundleListener)
		{
			mOnConfirmBundleListener = (OnConfirmBundleListener)activity;
			if (mConfirmBundleResult != null)
				notifyConfirmBundle();
		}
	}

	public void initPurchase(final Context context)
	{
		// Clearing first keeps a stale result from an earlier run from reaching the listener.
		mInitPurchaseResult = null;
		new InitPurchaseAsyncTask(context).execute();
	}

	/**
	 * Runs on the task's background thread. Values read before a `ZException` are kept. Without a
	 * name, versions before M use the first `com.google` account, and M and later use a generated
	 * ID saved in prefs so every call returns the same one. The password may stay null.
	 */
	private ZAccount initAccount(Context context)
	{
		ZonerAccount account = ZonerAccount.getInstance(context);
		String name = null;
		String pass = null;
		boolean isFree = false;
		try
		{
			name = account.getAccName(null);
			pass = account.getAccPass(null);
			isFree = account.hasFreePostcards(null);
		}
		catch (ZException e)
		{
			// keep what was read before the failure
		}
		if (name == null)
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			{
				AccountManager manager = (AccountManager)context.getSystemService(Context.ACCOUNT_SERVICE);
				Account[] accounts = manager.getAccountsByType("com.google");
				if (accounts != null && accounts.length > 0)
					name = accounts[0].name;
			}
			else
			{
				// look into our prefs for autogenerated ID
				name = Globals.prefs.getString("prefAccountId", null);
				if (name == null)
				{
					// Created only once; it is stored so later calls and later runs reuse the same
					// ID.
					name = UUID.randomUUID()+"@postcards.example";
					Globals.prefs.edit().putString("prefAccountId", name).commit();
				}
			}
		}
		return new ZAccount(isFree, name, pass);
	}

	private void notifyInitPurchase()
	{
		// The result is cleared before the callback, so each one is delivered once. 0 means
		// success; anything else is a string resource id.
		Integer result = mInitPurchaseResult;
		if (result == null || mOnInitPurchaseListener == null)
			return;
		mInitPurchaseResult = null;
		if (result == 0)
			mOnInitPurchaseListener.onPurchaseInitialized();
		else mOnInitPurchaseListener.onInitPurchaseError(result);
	}

	public void createPostcardBundle(final Context context, final Postcard postcard, final Address[] addressBook)
	{
		mCreateBundleResult = null;
		new CreateBundleAsyncTask(context, postcard, addressBook).execute();
	}

	private void notifyCreateBundle()
	{
		CreateBundleAsyncTask.Result result = mCreateBundleResult;
		if (result == null || mOnCreateBundleListener == null)
			return;
		mCreateBundleResult = null;
		// A null error message marks success.
		if (result.errorMessage == null)
			mOnCreateBundleListener.onBundleCreated();
		else mOnCreateBundleListener.onCreateBundleError(result.errorMessage);
	}

	public void confirmPostcardBundle(final Context context, final Postcard postcard)
	{
		mConfirmBundleResult = null;
		new ConfirmBundleAsyncTask(context, postcard).execute();
	}

	private void notifyConfirmBundle()
	{
		ConfirmBundleAsyncTask.Result result = mConfirmBundleResult;
		if (result == null || mOnConfirmBundleListener == null)
			return;
		mConfirmBundleResult = null;
		if (result.errorMessage == null)
			mOnConfirmBundleListener.onBundleConfirmed();
		else mOnConfirmBundleListener.onConfirmBundleError(result.errorMessage);
	}

	public interface OnInitPurchaseListener
	{
		void onPurchaseInitialized();
		/**
		 * `message` is a string resource id, not text.
		 */
		void onInitPurchaseError(int message);
	}

	public interface OnCreateBundleListener
	{
		void onBundleCreated();
		void onCreateBundleError(String message);
	}

	public interface OnConfirmBundleListener
	{
		void onBundleConfirmed();
		void onConfirmBundleError(String message);
	}

	/**
	 * In the background it loads the account and, for paying accounts, initializes PayPal. Back on
	 * the main thread it stores the account and, for paying accounts, starts the Play init and
	 * price load, which reports through the nested callbacks.
	 */
	private class InitPurchaseAsyncTask extends AsyncTask<Void, Void, InitPurchaseAsyncTask.Result>
	{
		private Context taskAppContext;

		private InitPurchaseAsyncTask(Context context)
		{
			this.taskAppContext = context;
		}

		@Override
		protected InitPurchaseAsyncTask.Result doInBackground(Void... unused)
		{
			final ZAccount localAcc = initAccount(taskAppContext);
			if (localAcc.zaName == null)
				return new Result(localAcc, R.string.postcard_error_no_account);
			// Free accounts skip all payment setup and report success right away.
			if (localAcc.zaFree)
				return new Result(localAcc);
			try { mPurchasePayPal.init(); }
			catch (ZException e) { return new Result(localAcc, R.string.postcard_error_play_prices); }
			return new Result(localAcc);
		}

		@Override
		protected void onPostExecute(InitPurchaseAsyncTask.Result result)
		{
			super.onPostExecute(result);
			// The account is stored even when an error is reported.
			mAccount = result.zAccount;
			if (result.errorRes != 0)
			{
				mInitPurchaseResult = result.errorRes;
				notifyInitPurchase();
			}
			else if (mAccount.zaFree)
			{
				mInitPurchaseResult = 0;
				notifyInitPurchase();
			}
			else mPurchasePlay.init(Globals.ctx, mAccount.zaName, new PurchasePlay.OnInitDoneListener()
			{
				@Override
				public void onSuccess()
				{
					mPurchasePlay.loadPrices(new PurchasePlay.OnPricesLoadedListener()
					{
						@Override
						public void onSuccess()
						{
							mInitPurchaseResult = 0;
							// The only place purchasing is marked ready, and it is set before the
							// listener hears of it.
							mPurchaseInitialized = true;
							notifyInitPurchase();
						}

						@Override
						public void onException(Exception e)
						{
							// Both failure callbacks leave `mPurchaseInitialized` false.
							mInitPurchaseResult = R.string.postcard_error_play_prices;
							notifyInitPurchase();
						}
					});
				}

				@Override
				public void onException(ZException e)
				{
					mInitPurchaseResult = R.string.postcard_error_play_init;
					notifyInitPurchase();
				}
			});
		}

		protected class Result
		{
			ZAccount zAccount;
			/**
			 * 0 means success; otherwise a string resource id.
			 */
			int errorRes;

			private Result(ZAccount zAccount)
			{
				this(zAccount, 0);
			}

			private Result(ZAccount zAccount, int errorRes)
			{
				this.zAccount = zAccount;
				this.errorRes = errorRes;
			}
		}
	}

	private class CreateBundleAsyncTask extends AsyncTask<Void, Void, CreateBundleAsyncTask.Result>
	{
		private Context taskAppContext;
		private Postcard taskPostcard;
		private Address[] taskAddresses;
		private ZAccount taskAccount;

		CreateBundleAsyncTask(Context context, Postcard postcard, Address[] addresses)
		{
			this.taskAppContext = context;
			this.taskPostcard = postcard;
			this.taskAddresses = addresses;
			// Captures `mAccount` on the calling thread. If that is null, `doInBackground` loads
			// an account and returns it so `onPostExecute` can store it.
			this.taskAccount = mAccount;
		}

		@Override
		protected CreateBundleAsyncTask.Result doInBackground(Void... unused)
		{
			Result result = new Result();
			if (taskAccount == null)
			{
				taskAccount = initAccount(taskAppContext);
				result.zAccount = taskAccount;
			}
			// Without the card storage nothing can be recorded, so the request is not sent.
			if (mCardStorage == null)
			{
				result.errorMessage = Globals.res.getString(R.string.postcard_error_cardstorage);
				return result;
			}
			try
			{
				ZaResponseCreateOrUpdatePostcardBundle response = new ZaRequestCreateOrUpdatePostcardBundle(taskAccount.zaName, taskAccount.zaPass, mLanguage, taskPostcard, taskAddresses).execute();
				// An auth failure becomes a `ZException`, so it takes the same error path as a
				// failed request.
				if (response.authError)
					throw new ZException(R.string.za_accauth);
				// On success, any earlier error on the card is cleared before the bundle id is
				// recorded.
				if (taskPostcard.error != null)
					mCardStorage.setError(taskPostcard, null);
				mCardStorage.setBundle(taskPostcard, taskAddresses, ""+response.bundleId);
			}
			catch (ZException e)
			{
				String errorMessage = e.getMessage();
				// The message is saved on the card so the failure is recorded in storage; a
				// failure to save it is ignored, and the message still goes to the listener.
				try { mCardStorage.setError(taskPostcard, errorMessage); }
				catch (ZException ze) { }
				result.errorMessage = errorMessage;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Result result)
		{
			super.onPostExecute(result);
			// `mAccount` is replaced only when this task had to load an account itself.
			if (result.zAccount != null)
				mAccount = result.zAccount;
			mCreateBundleResult = result;
			notifyCreateBundle();
		}

		private class Result
		{
			ZAccount zAccount = null;
			String errorMessage = null;
		}
	}

	private class ConfirmBundleAsyncTask extends AsyncTask<Void, Void, ConfirmBundleAsyncTask.Result>
	{
		private Context taskAppContext;
		private Postcard taskPostcard;
		private ZAccount taskAccount;

		ConfirmBundleAsyncTask(Context context, Postcard postcard)
		{
			this.taskAppContext = context;
			this.taskPostcard = postcard;
			// Same snapshot rule as the create task; on success it records the sent time in epoch
			// milliseconds.
			this.taskAccount = mAccount;
		}

		@Override
		protected ConfirmBundleAsyncTask.Result doInBackground(Void... unused)
		{
			Result result = new Result();
			if (taskAccount == null)
			{
				taskAccount = initAccount(taskAppContext);
				result.zAccount = taskAccount;
			}
			// Without the card storage nothing can be recorded, so the request is not sent.
			if (mCardStorage == null)
			{
				result.errorMessage = Globals.res.getString(R.string.postcard_error_cardstorage);
				return result;
			}
			try
			{
				if (new ZaRequestConfirmPostcardBundle(taskAccount.zaName, taskAccount.zaPass, mLanguage, taskPostcard).execute().authError)
					throw new ZException(R.string.za_accauth);
				if (taskPostcard.error != null)
					mCardStorage.setError(taskPostcard, null);
				mCardStorage.setSentTime(taskPostcard, System.currentTimeMillis());
			}
			catch (ZException e)
			{
				String errorMessage = e.getMessage();
				try { mCardStorage.setError(taskPostcard, errorMessage); }
				catch (ZException ze) { }
				result.errorMessage = errorMessage;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Result result)
		{
			super.onPostExecute(result);
			// `mAccount` is replaced only when this task loaded the account itself.
			if (result.zAccount != null)
				mAccount = result.zAccount;
			mConfirmBundleResult = result;
			notifyConfirmBundle();
		}

		private class Result
		{
			ZAccount zAccount = null;
			String errorMessage = null;
		}
	}

	/**
	 * Account details used for requests; a null `zaName` means no account could be found.
	 */
	private class ZAccount
	{
		boolean zaFree;
		String zaName;
		String zaPass;

		private ZAccount(boolean isFree, String name, String pass)
		{
			this.zaFree = isFree;
			this.zaName = name;
			this.zaPass = pass;
		}
	}
}
