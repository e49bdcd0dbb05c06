/*
 * Shows one stored postcard's details and drives its sending as three steps: creating a bundle,
 * paying, then confirming. onCreate reads the postcard from the intent and fills the preview and
 * recipient list. When no order exists yet, it asks the FragSendModel fragment to set up
 * purchasing, and the listener callbacks report back here. sendPostcard chooses the next step from
 * the card's bundleId and orderId, and each success callback chains into the following step, so
 * one tap can run the whole sequence. mCard is the state every step reads, and updateUI redraws
 * buttons, status and payment details from it after each result.
 */
package com.galronor.android.library.photostudio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.R;
import com.galronor.android.library.photostudio.cards.Address;
import com.galronor.android.library.photostudio.cards.CardFonts;
import com.galronor.android.library.photostudio.cards.Postcard;
import com.galronor.android.library.photostudio.cards.Purchase;
import com.galronor.android.library.photostudio.cards.PurchasePayPal;
import com.galronor.android.library.photostudio.cards.PurchasePlay;

import java.util.Date;

/**
 * Implements the three FragSendModel listener interfaces so the model can report purchase setup,
 * bundle creation and bundle confirmation results to this screen.
 */
public class ActPostcardDetail extends Activity
        implements FragSendModel.OnInitPurchaseListener, FragSendModel.OnCreateBundleListener,
                   FragSendModel.OnConfirmBundleListener {

  /**
   * ARG_CARD must carry a Postcard parcelable, otherwise the screen closes at once. ARG_SEND_NOW
   * is a boolean that starts sending as soon as purchase setup succeeds.
   */
  public static final String ARG_CARD = "detail_card";
  public static final String ARG_SEND_NOW = "detail_send_now";
  /**
   * Request code for the ActPostcard wizard; any result carrying it closes this screen in
   * onActivityResult.
   */
  private static final int REQ_WIZARD = 0;

  private FragSendModel mSendModel;
  private Postcard mCard;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    /* Create send model fragment to retain send related information across various actions */
    FragmentManager fm = getFragmentManager();
    // The model is looked up by tag first, so a recreated activity reuses an existing instance
    // instead of adding a second one.
    mSendModel = (FragSendModel)fm.findFragmentByTag("frag_send_model");
    if(mSendModel == null) {
      mSendModel = new FragSendModel();
      fm.beginTransaction().add(mSendModel, "frag_send_model").commit();
    }
    // A payment dialog kept from before a configuration change still calls the old screen and its
    // destroyed model, so it is closed; Buy opens a new one once purchase is set up again.
    DialogFragment payment = (DialogFragment)fm.findFragmentByTag(PaymentDlgFrag.TAG);
    if(payment != null)
      payment.dismiss();

    setContentView(R.layout.postcard_detail);
    getActionBar().setDisplayHomeAsUpEnabled(true);
    getActionBar().setHomeButtonEnabled(true);

    // The early return matters because everything after this line dereferences mCard.
    mCard = getIntent().getParcelableExtra(ARG_CARD);
    if(mCard == null) {
      Toast.makeText(this, R.string.postcard_detail_error, Toast.LENGTH_LONG).show();
      finish();
      return;
    }

    final ImageView preview = (ImageView)findViewById(R.id.postcard_send_frontimage);
    // If the image file cannot be decoded, createFromPath yields no drawable and the front image
    // stays empty.
    preview.setImageDrawable(Drawable.createFromPath(mCard.imagePath));

    final ViewFlipper previewView = (ViewFlipper)findViewById(R.id.postcard_send_flipper);
    // Each tap shows the flipper's next child, wrapping back to the first after the last.
    previewView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        previewView.showNext();
      }
    });

    LayoutInflater inflater = getLayoutInflater();
    final ViewGroup addresses = (ViewGroup)findViewById(R.id.postcard_detail_recipients);
    // Adds one inflated row for every recipient, in array order.
    for(Address address : mCard.addresses)
      addresses.addView(inflateRecipient(address, inflater));

    // The font chosen for the card supplies both the message typeface asset and the layout
    // listener that fits the preview text.
    final CardFonts.CardFont cardFont = CardFonts.get(mCard.font);

    TextView text = (TextView)findViewById(R.id.postcard_preview_text);
    text.setText(mCard.text);
    text.setTypeface(Typeface.createFromAsset(getAssets(), cardFont.fileName));
    text.addOnLayoutChangeListener(new ActPostcard.PreviewTextLayoutChangeListener(cardFont));

    TextView address = (TextView)findViewById(R.id.postcard_preview_address);
    // Only the first recipient appears on the card back, so the card needs at least one address.
    address.setText(mCard.addresses[0].getMultiLine());
    address.setTypeface(Typeface.createFromAsset(getAssets(), CardFonts.FONT_OPENSANS.fileName));
    address.addOnLayoutChangeListener(new ActPostcard.PreviewAddressLayoutChangeListener());

    // The screen is drawn from the stored state first. A card without an order then needs the
    // purchase services set up before Buy can work. The progress dialog is closed in
    // onPurchaseInitialized or onInitPurchaseError.
    updateUI();
    if(mCard.orderId == null) {
      showProgressDialog(R.string.postcard_send_init);
      mSendModel.initPurchase(getApplicationContext());
    }
  }

  /**
   * Picks one of three button states, checking sent first and then orderId. A sent card offers
   * creating a new card from it, an unsent card with an order offers resend, and a card with
   * neither shows Buy with a price. Each call resets visibility and listeners, so it can run again
   * after every step.
   */
  private void updateUI() {
    // Adjust buy button
    Button create = (Button)findViewById(R.id.postcard_detail_create);
    View buy = findViewById(R.id.postcard_detail_buy);
    if(mCard.sent != 0) {
      // Create another postcard using this one like a template
      create.setVisibility(View.VISIBLE);
      create.setText(R.string.postcard_detail_create);
      create.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(getApplicationContext(), ActPostcard.class);
          intent.putExtra("postcard", mCard);
          // The wizard's result returns with REQ_WIZARD, and onActivityResult then closes this
          // screen.
          startActivityForResult(intent, REQ_WIZARD);
        }
      });
      buy.setVisibility(View.GONE);

    } else if(mCard.orderId != null) {
      // Send order failed
      create.setVisibility(View.VISIBLE);
      create.setText(R.string.postcard_detail_resend);
      create.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          sendPostcard();
        }
      });
      buy.setVisibility(View.GONE);

    } else {
      // Initial state - no order exists, user wants to send postcard
      create.setVisibility(View.GONE);
      buy.setVisibility(View.VISIBLE);
      // The model fills the buy view with a price for this recipient list.
      mSendModel.adjustPriceOnBuyView(buy, mCard.addresses);
      buy.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          sendPostcard();
        }
      });
    }

    // Update runtime state information
    TextView state = (TextView)findViewById(R.id.postcard_detail_status);
    TextView error = (TextView)findViewById(R.id.postcard_detail_error);
    // The error line is hidden first, so a later call clears an error shown by an earlier one.
    error.setVisibility(View.GONE);

    if(mCard.error != null) {
      state.setCompoundDrawablesWithIntrinsicBounds(R.drawable.send_error, 0, 0, 0);
      state.setText(mCard.error);
      error.setVisibility(View.VISIBLE);
      error.setText(R.string.postcard_detail_error_support);
      error.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The mailto template is formatted with orderId and the error text; a null orderId
          // prints as "null".
          startActivity(new Intent(Intent.ACTION_SENDTO,
              Uri.parse(String.format(getString(R.string.postcard_detail_error_mailto),
                                      mCard.orderId, mCard.error))));
        }
      });

    } else if(mCard.sent == 0) {
      // Pending state
      state.setCompoundDrawablesWithIntrinsicBounds(R.drawable.send_sending, 0, 0, 0);
      // Distinguishes a card that was never paid from one paid but not yet delivered.
      state.setText(getString(mCard.orderId == null ?
          R.string.postcard_manager_history_notpaid :
          R.string.postcard_manager_history_paid));
      // The button was hidden above when orderId is null, so this text and listener only take
      // effect for an unsent card that already has an order.
      create.setText(R.string.postcard_detail_resend);
      create.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          sendPostcard();
        }
      });

    } else {
      // Sent ok
      state.setCompoundDrawablesWithIntrinsicBounds(R.drawable.send_ok, 0, 0, 0);
      // sent is used as a millisecond timestamp, and a value of 0 means not sent.
      state.setText(getString(R.string.postcard_manager_history_sent) +
          DateFormat.getMediumDateFormat(ActPostcardDetail.this).format(new Date(mCard.sent)));
    }

    // Purchase information
    TextView paid = (TextView)findViewById(R.id.postcard_detail_paid);
    TextView id = (TextView)findViewById(R.id.postcard_detail_id);

    // There are three cases: no order, the "Free" marker that buy stores for free purchases, and a
    // real paid order.
    if(mCard.orderId == null) {
      paid.setVisibility(View.GONE);
      id.setVisibility(View.GONE);

    } else if(mCard.orderId != null && mCard.orderId.equals("Free")) {
      paid.setVisibility(View.VISIBLE);
      paid.setText(R.string.postcard_detail_paid_free);
      id.setVisibility(View.GONE);

    } else {
      paid.setVisibility(View.VISIBLE);
      // A missing paid value gives an empty price prefix, so the text starts with the "paid"
      // label.
      String price = mCard.paid == null ? "" : mCard.paid;
      // paymentSuccess stores a null token for PayPal and a Play token otherwise, so the token
      // tells the two payment methods apart.
      if(mCard.purchaseToken == null) {
        // PayPal payment
        paid.setText(price + getString(R.string.postcard_detail_paid) +
                     getString(R.string.postcard_detail_method_paypal));
        paid.setCompoundDrawablesWithIntrinsicBounds(
            getResources().getDrawable(R.drawable.order_paypal), null, null, null);
      } else {
        // Google wallet payment
        paid.setText(price + getString(R.string.postcard_detail_paid) +
                     getString(R.string.postcard_detail_method_wallet));
        paid.setCompoundDrawablesWithIntrinsicBounds(
            getResources().getDrawable(R.drawable.order_wallet), null, null, null);
      }

      id.setText(getString(R.string.postcard_manager_history_id) + mCard.orderId);
      id.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onPurchaseInitialized() {
    // The model now has prices and services, so the screen is redrawn before an optional automatic
    // send.
    hideProgressDialog();
    updateUI();
    if(getIntent().getBooleanExtra(ARG_SEND_NOW, false))
      sendPostcard();
  }

  @Override
  public void onInitPurchaseError(int msg) {
    hideProgressDialog();
    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    // Without purchase setup the screen cannot buy, so it closes after the message.
    finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Try to let send model handle the event first
    if(mSendModel.propagateOnActivityResult(requestCode, resultCode, data))
      return;

    // Model didn't handle the event (not purchase callback, passing event to activity)
    super.onActivityResult(requestCode, resultCode, data);
    // Any result from the wizard closes this screen, whatever the resultCode.
    if(requestCode == REQ_WIZARD) {
      // Just finish this activity
      finish();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch(item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Builds one recipient row: a single-line address, a tap that shows the full address, and an ETA
   * line.
   */
  private View inflateRecipient(final Address address, LayoutInflater inflater) {
    View item = inflater.inflate(R.layout.postcard_item, null);

    item.findViewById(R.id.postcard_item_image).setVisibility(View.GONE);
    ((TextView)item.findViewById(R.id.postcard_item_address)).setText(address.getSingleLine());

    item.findViewById(R.id.postcard_item_layout).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Turns each ", " separator into a line break, so "A, B" becomes "A" and "B" on two lines.
        SimpleDlgFrag.create(R.string.postcard_detail_address_title,
                             address.getSingleLine().replace(", ", "\n"),
                             R.string.btn_ok, null)
            .show(getFragmentManager(), "simple_dialog_fragment");
      }
    });

    ImageView state = (ImageView)item.findViewById(R.id.postcard_item_state);
    state.setImageResource(R.drawable.order_delivery);
    TextView status = (TextView)item.findViewById(R.id.postcard_item_status);
    // A concrete ETA date exists only for a card sent without error. Otherwise the row shows the
    // expected number of days.
    if(mCard.error == null && mCard.sent != 0) {
      // Order sent
      status.setText(getString(R.string.postcard_manager_history_eta) +
          DateFormat.getMediumDateFormat(this).format(address.getEta(mCard.sent)));
    } else {
      // Order invalid / pending (no eta date available)
      int days = address.getEtaDays();
      // days is passed both to choose the plural form and as its format argument, so 1 and 3 can
      // use different wordings.
      status.setText(getString(R.string.postcard_manager_history_eta) +
          Globals.res.getQuantityString(R.plurals.postcard_manager_history_eta_days, days, days));
    }

    return item;
  }

  /**
   * Shares its fragment tag with hideProgressDialog, which finds the dialog again by that tag.
   */
  private void showProgressDialog(int labelResId) {
    ProgressDlgFrag.create(labelResId).
        show(getFragmentManager(), "progress_dialog_fragment");
  }

  /**
   * Does nothing if no progress dialog is showing, so callbacks can call it unconditionally.
   */
  private void hideProgressDialog() {
    ProgressDlgFrag frag = (ProgressDlgFrag)getFragmentManager().findFragmentByTag("progress_dialog_fragment");
    if(frag != null)
      frag.dismiss();
  }

  /**
   * Picks the first unfinished step. A bundleId that is null, empty or "0" counts as no bundle, a
   * missing orderId means unpaid, and otherwise only confirmation remains.
   */
  private void sendPostcard() {
    if(mCard.sent != 0)
      return; // Card has been already sent

    if(mCard.bundleId == null || mCard.bundleId.isEmpty() || mCard.bundleId.equals("0")) {
      // Deliver postcard bundle
      createPostcardBundle();

    } else if(mCard.orderId == null) {
      // Initiate payment
      payForPostcard();

    } else {
      // Let payment to confirm
      confirmPostcardBundle();
    }
  }

  private void createPostcardBundle() {
    showProgressDialog(R.string.postcard_send_bundle);
    mSendModel.createPostcardBundle(getApplicationContext(), mCard, mCard.addresses);
  }

  /**
   * Continues the chain: an unpaid card goes to payment, while a card that already has an order
   * skips straight to confirmation.
   */
  @Override
  public void onBundleCreated() {
    hideProgressDialog();
    if(mCard.orderId == null)
      payForPostcard();
    else
      confirmPostcardBundle();
  }

  /**
   * The card state is left as it was and the screen is redrawn, so the user can retry from the
   * same button.
   */
  @Override
  public void onCreateBundleError(String message) {
    hideProgressDialog();
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    updateUI();
  }

  private void payForPostcard() {
    selectPayMethodAndBuy();
  }

  /**
   * Every successful purchase path ends here, which moves the card to confirmation.
   */
  public void onPaid() {
    confirmPostcardBundle();
  }

  public void onPaymentError(String error) {
    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    updateUI();
  }

  /**
   * Payment went through but the purchase record could not be stored. The screen is redrawn, and a
   * dialog offers to mail support with the order id, which exists only in this call.
   */
  public void onPaidButFailedToSavePurchaseInfo(final String orderId) {
    updateUI();
    SimpleDlgFrag dlg = SimpleDlgFrag.create(
        R.string.postcard_error_purchase_info_title,
        R.string.postcard_error_purchase_info_text,
        R.string.postcard_error_purchase_info_btn,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            startActivity(new Intent(Intent.ACTION_SENDTO,
                Uri.parse(String.format(getString(R.string.postcard_detail_error_mailto), orderId, mCard.error))));
          }
        });
    // Cancelling this dialog does nothing further.
    dlg.setOnCancelListener(new SimpleDlgFrag.OnCancelListener() {
      @Override
      public void onCancelled() {}
    });
    dlg.show(getFragmentManager(), "simple_dialog_fragment");
  }

  /**
   * The result arrives in onBundleConfirmed or onConfirmBundleError, and each one closes this
   * progress dialog.
   */
  private void confirmPostcardBundle() {
    showProgressDialog(R.string.postcard_send_confirm);
    mSendModel.confirmPostcardBundle(getApplicationContext(), mCard);
  }

  @Override
  public void onBundleConfirmed() {
    hideProgressDialog();
    updateUI();
    // Change the only possible action to finish
    Button create = (Button)findViewById(R.id.postcard_detail_create);
    create.setText(R.string.btn_done);
    create.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
  }

  @Override
  public void onConfirmBundleError(String message) {
    hideProgressDialog();
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    updateUI();
  }

  /**
   * Shows "select payment method" dialog if user has no free account, hasn't chosen his
   * preferred payment method and there is non-zero amount to pay. If a preferred method is set
   * it buys with it directly; otherwise it buys for free.
   */
  private void selectPayMethodAndBuy() {
    // These addresses are what gets priced and bought. An empty result sends the card down the
    // free path.
    final Address[] addressesWithoutZoner = mSendModel.getAddressesWithoutZoner(mCard.addresses);

    // Payment is skipped when the account is free or no address needs charging.
    if(!mSendModel.isFreeAccount() && addressesWithoutZoner.length != 0) {
      // A value of -1 means no preferred method has been stored yet.
      if(mSendModel.getPayMethod() == -1) {
        // Select payment method (Google wallet / PayPal) and buy the order
        PurchasePlay purchasePlay = mSendModel.getPurchasePlay();
        final PurchasePayPal purchasePayPal = mSendModel.getPurchasePayPal();

        if(purchasePlay == null || purchasePayPal == null) {
          // Both services are needed to offer the choice
          onPaymentError(getString(R.string.postcard_error_play));
          return;
        }

        // Ask user about his preferred payment method
        PaymentDlgFrag dlg = PaymentDlgFrag.create(
            addressesWithoutZoner, purchasePlay, purchasePayPal,
            new PaymentDlgFrag.OnPaymentMethodSelectedListener() {
              @Override
              public void onPaymentMethodSelected(int method, boolean asPreferred) {
                // The choice is stored only when the remember checkbox was ticked, so later
                // purchases skip the dialog.
                if(asPreferred)
                  mSendModel.setPayMethod(method);
                buy(method, addressesWithoutZoner);
              }

              @Override
              public void onPaymentMethodSelectionCancelled() {
                onPaymentError(getString(R.string.postcard_error_paypal_cancel));
              }
            });
        // Shown under PaymentDlgFrag.TAG, the tag onCreate uses to find and dismiss a leftover
        // dialog.
        dlg.show(getFragmentManager(), PaymentDlgFrag.TAG);

      } else {
        // Buy it with chosen payment method
        buy(mSendModel.getPayMethod(), addressesWithoutZoner);
      }

    } else {
      // Free
      buy(FragSendModel.PAY_METHOD_FREE, addressesWithoutZoner);
    }
  }

  /**
   * Performs purchase using provided payment service
   */
  private void buy(final int method, final Address[] addressesWithoutZoner) {
    // Every path that succeeds ends in onPaid, and every failure ends in paymentError or a dialog,
    // so the caller sees exactly one outcome.
    if(method == FragSendModel.PAY_METHOD_FREE) {
      // Buy it for free
      try {
        // "Free" fills all four purchase fields. updateUI recognises the orderId "Free" and shows
        // the free-purchase text.
        mSendModel.getCardStorage().setPurchaseInfo(mCard, "Free", "Free", "Free", "Free");
      } catch(ZException e) {
        SimpleDlgFrag.create(R.string.postcard_error_purchase_info_title,
                             R.string.postcard_error_purchase_info_free_text,
                             R.string.btn_ok, null)
            .show(getFragmentManager(), "simple_dialog_fragment");
        // Returning here skips onPaid, so nothing is confirmed without a stored purchase record.
        return;
      }
      ActPostcardDetail.this.onPaid();

    } else if(method == FragSendModel.PAY_METHOD_PLAY) {
      // Buy it with google play
      final PurchasePlay purchasePlay = mSendModel.getPurchasePlay();
      if(purchasePlay == null) {
        paymentError(getString(R.string.postcard_error_play));
        return;
      }

      purchasePlay.purchase(
          addressesWithoutZoner, ActPostcardDetail.this, new PurchasePlay.OnPurchaseDoneListener() {
        public void onSuccess(Purchase purchase) {
          String orderId = purchase.getOrderId();
          String sku = purchase.getSku();
          String token = purchase.getToken();
          // The Play service's price text for these addresses becomes the paid value that updateUI
          // shows later.
          String order = purchasePlay.getPrice(addressesWithoutZoner);
          paymentSuccess(orderId, sku, token, order);
        }

        public void onException(ZException e) {
          paymentError(getString(R.string.postcard_error_play));
        }
      });

    } else if(method == FragSendModel.PAY_METHOD_PAYPAL) {
      // Buy it with PayPal
      final String sku = PurchasePlay.getSKU(addressesWithoutZoner);
      final PurchasePayPal purchasePayPal = mSendModel.getPurchasePayPal();
      if(purchasePayPal == null) {
        paymentError(getString(R.string.postcard_error_paypal));
        return;
      }

      purchasePayPal.purchase(
          addressesWithoutZoner, ActPostcardDetail.this, new PurchasePayPal.OnPurchaseDoneListener() {
        @Override
        public void onSuccess(String orderId) {
          String order = purchasePayPal.getPrice(addressesWithoutZoner);
          // A null token is what marks this order as PayPal in updateUI.
          paymentSuccess(orderId, sku, null, order);
        }

        @Override
        public void onException(ZException e) {
          paymentError(getString(R.string.postcard_error_paypal) + "\n" + e.getMessage());
        }

        @Override
        public void onCancel() {
          paymentError(getString(R.string.postcard_error_paypal_cancel));
        }
      });
    }
  }

  /**
   * Stores the purchase on the card. If that fails, it tries to record the error on the card as
   * well, ignoring a second failure, and then shows the paid-but-unsaved dialog instead of
   * confirming.
   */
  private void paymentSuccess(String orderId, String sku, String token, String price) {
    try {
      mSendModel.getCardStorage().setPurchaseInfo(
          mCard, orderId, sku, token, price);
    } catch(ZException e) {
      try {
        mSendModel.getCardStorage().setError(mCard, e.getMessage());
      } catch(ZException ee) {
        // Not so important
      }
      onPaidButFailedToSavePurchaseInfo(orderId);
      return;
    }
    onPaid();
  }

  /**
   * Routes the payment-method error paths to onPaymentError, which shows a toast and redraws the
   * screen.
   */
  private void paymentError(String error) {
    onPaymentError(error);
  }

  /**
   * Dialog offering Play and PayPal for the given addresses, with a checkbox to remember the
   * choice. It reports the pick or a cancel through the listener.
   */
  static public class PaymentDlgFrag extends ThemeDialogFragment {
    public interface OnPaymentMethodSelectedListener {
      void onPaymentMethodSelected(int method, boolean asPreferred);
      void onPaymentMethodSelectionCancelled();
    }

    static public final String TAG = "payment_dialog";
    /**
     * These fields are set only by create and are not stored in arguments, so setRetainInstance
     * keeps them when the activity is recreated.
     */
    private Address[] mAddresses;
    private PurchasePlay mPurchasePlay;
    private PurchasePayPal mPurchasePayPal;
    private OnPaymentMethodSelectedListener mOnPaymentMethodSelectedListener;

    static public PaymentDlgFrag create(Address[] addresses,
                                        PurchasePlay purchasePlay, PurchasePayPal purchasePayPal,
                                        OnPaymentMethodSelectedListener listener) {
      PaymentDlgFrag frag = new PaymentDlgFrag();
      frag.mAddresses = addresses;
      frag.mPurchasePlay = purchasePlay;
      frag.mPurchasePayPal = purchasePayPal;
      frag.mOnPaymentMethodSelectedListener = listener;
      return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      setRetainInstance(true);

      // The recipient count feeds the plural text on both options.
      final int totalRecipients = mAddresses.length;

      // Build dialog's view
      LayoutInflater inflater = LayoutInflater.from(mThemeCtx);
      final View layout = inflater.inflate(R.layout.payment_dialog, null);

      View googleView = layout.findViewById(R.id.payment_google);
      ((TextView)googleView.findViewById(R.id.postcard_send_count)).
          setText(Globals.res.getQuantityString(
              R.plurals.postcard_send_count, totalRecipients, totalRecipients));
      ((ImageView)googleView.findViewById(R.id.postcard_send_powered)).
          setImageResource(R.drawable.gwallet_powered);
      // A missing Play service or price shows the unavailable text and disables that option.
      String gwlPrice = mPurchasePlay != null ? mPurchasePlay.getPrice(mAddresses) : null;
      if(gwlPrice == null) {
        // Price not available right now
        ((TextView)googleView.findViewById(R.id.postcard_send_price)).
            setText(R.string.postcard_pay_unavailable);
        googleView.setEnabled(false);

      } else {
        ((TextView)googleView.findViewById(R.id.postcard_send_price)).setText(gwlPrice);
        googleView.setEnabled(true);
      }
      googleView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The checkbox is read at click time, so its final state is what gets reported.
          CheckBox rem = (CheckBox)layout.findViewById(R.id.payment_remember);
          mOnPaymentMethodSelectedListener.onPaymentMethodSelected(FragSendModel.PAY_METHOD_PLAY, rem.isChecked());
          // dismiss does not trigger onCancel, so a completed pick never also reports
          // cancellation.
          dismiss();
        }
      });

      View paypalView = layout.findViewById(R.id.payment_paypal);
      ((TextView)paypalView.findViewById(R.id.postcard_send_count)).
          setText(Globals.res.getQuantityString(
              R.plurals.postcard_send_count, totalRecipients, totalRecipients));
      ((ImageView)paypalView.findViewById(R.id.postcard_send_powered)).
          setImageResource(R.drawable.paypal_powered);
      ((TextView)paypalView.findViewById(R.id.postcard_send_price)).
          setText(mPurchasePayPal.getPrice(mAddresses));
      paypalView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          CheckBox rem = (CheckBox)layout.findViewById(R.id.payment_remember);
          mOnPaymentMethodSelectedListener.onPaymentMethodSelected(FragSendModel.PAY_METHOD_PAYPAL, rem.isChecked());
          dismiss();
        }
      });

      // Finally create the dialog
      return new AlertDialog.Builder(mThemeCtx).
          setTitle(R.string.postcard_pay_title).
          setView(layout).
          create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
      super.onCancel(dialog);
      // Back or outside taps land here, and the activity turns this into a PayPal-cancel error
      // message.
      mOnPaymentMethodSelectedListener.onPaymentMethodSelectionCancelled();
    }

    @Override
    public void onDestroyView() {
      /* Keep the retained dialog from being dismissed when its view is destroyed */
      if((getDialog() != null) && getRetainInstance())
        getDialog().setDismissMessage(null);
      // Clearing the dismiss message stops the retained dialog from closing itself while its view
      // is torn down during recreation.
      super.onDestroyView();
    }
  }
}
