/*
 * Runs a three-step wizard that builds a postcard: choose and crop a picture on a frame (or take a
 * fixed picture or template), write the message in a chosen font, then tick recipient addresses
 * and buy. Each step is a layout that setStep slides in and out, and applyStep saves the current
 * step into CardStorage before Next moves on. The picture step is composed on the zoom worker, and
 * its reply comes back through handleMessage. FragSendModel handles purchase setup and bundle
 * creation and reports back through the listener methods. The state the steps share is mPostcard,
 * mCurStep and the current frame, template and font.
 */
package com.galronor.android.library.photostudio.ui;

import android.animation.Animator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.R;
import com.galronor.android.library.photostudio.cards.Address;
import com.galronor.android.library.photostudio.cards.AddressHinter;
import com.galronor.android.library.photostudio.cards.CardFonts;
import com.galronor.android.library.photostudio.cards.CardFrames;
import com.galronor.android.library.photostudio.cards.CardStorage;
import com.galronor.android.library.photostudio.cards.Countries;
import com.galronor.android.library.photostudio.cards.Notifier;
import com.galronor.android.library.photostudio.cards.Postcard;
import com.galronor.android.library.photostudio.cards.Templates;
import com.galronor.android.library.photostudio.img.FilterCrop;
import com.galronor.android.library.photostudio.io.FileData;
import com.galronor.android.library.photostudio.io.ImageCache;
import com.galronor.android.library.photostudio.io.ImageDrawable;
import com.galronor.android.library.photostudio.io.LoadQueue;
import com.galronor.android.library.photostudio.io.ZoomWorker;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The activity is its own Handler callback, so replies from the image load queue and the zoom
 * worker arrive on the main thread in handleMessage.
 */
public class ActPostcard extends Activity implements
  Handler.Callback,
  FragSendModel.OnInitPurchaseListener,
  FragSendModel.OnCreateBundleListener {

  /**
   * Intent extra holding the Postcard to seed the wizard with, or to edit when ARG_EDIT is true.
   */
  public static final String ARG_CARD = "postcard";
  /**
   * Intent extra with an int array of address ids, which are ticked in the address list when the
   * activity is created.
   */
  public static final String ARG_ADDRESSES = "addresses";
  /**
   * Boolean extra. When true, the card passed in ARG_CARD is edited in place instead of being used
   * as the source for a new card.
   */
  public static final String ARG_EDIT = "edit_postcard";
  /**
   * Int extra giving an index into Templates.getArray. A negative value or no extra means frames
   * are offered instead of templates.
   */
  public static final String ARG_TEMPLATE = "template";
  
  /**
   * STEP_FIRST and STEP_LAST equal the first and last real steps, and the Prev and Next handlers
   * use them as bounds.
   */
  private static final int STEP_FIRST = 0;
  private static final int STEP_PICTURE = 0;
  private static final int STEP_TEXT = 1;
  private static final int STEP_SEND = 2;
  private static final int STEP_LAST = 2;
  
  private static final int REQUEST_PICTURE = 1;
  
  /**
   * Supplies the picture picker. It gives the intent to launch and turns the picker's result back
   * into a FileData.
   */
  public interface IPictureSelect {
    Intent getPictureSelectIntent();
    FileData getSelectedPictureFile(Intent data);
  }
  /**
   * Static and shared by every instance; setPictureSelectInterface must be called before the user
   * taps the picture, because the tap handlers and onActivityResult call it without a null check.
   */
  private static IPictureSelect mIPictureSelect;
  
  public static void setPictureSelectInterface(IPictureSelect iface) {
    mIPictureSelect = iface;
  }
  
  /**
   * Lists the stored addresses as checkable rows. The check state lives in the ListView, keyed by
   * list position (adapter position plus header count), and the row checkboxes only mirror it.
   */
  private static class AddressAdapter extends BaseAdapter {
  
    private LayoutInflater mLI;
    private Activity mCtx;
    private CardStorage mCardStorage;
    private Address[] mAddresses;
  
    /**
     * The listener below reads the list position stored in the checkbox tag, so callers get a
     * ListView position, not an adapter position.
     */
    private OnItemCheckedChangeListener mOnItemCheckedChangeListener;
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (mOnItemCheckedChangeListener != null) {
          mOnItemCheckedChangeListener.onItemCheckedChange((Integer)buttonView.getTag(), isChecked);
        }
      }
    };
  
    public interface OnItemCheckedChangeListener {
      public void onItemCheckedChange(int position, boolean isChecked);
    }
  
    /**
     * Loads the address list once up front; a storage failure is thrown to the caller, which ends
     * the activity.
     */
    public AddressAdapter(Activity ctx, CardStorage cardStorage) throws ZException {
      mCtx = ctx;
      mLI = mCtx.getLayoutInflater();
      mCardStorage = cardStorage;
      mAddresses = mCardStorage.getAddresses(true);
    }
  
    /**
     * Replaces the backing array and redraws the list. Checked positions in the ListView are not
     * remapped, so the checks stay on the same positions.
     */
    public void setAddresses(Address[] addresses) {
      mAddresses = addresses;
      notifyDataSetChanged();
    }
    
    /**
     * Saves a new or edited address, then reloads the whole list from storage so that order and
     * ids match what was stored. On failure only a toast is shown.
     */
    public void saveAddress(Address address) {
      try {
        mCardStorage.saveAddress(address);
        setAddresses(mCardStorage.getAddresses(true));
      } catch (ZException e) {
        Toast.makeText(mCtx, R.string.postcard_error_saveaddress, Toast.LENGTH_LONG).show();
      }
    }
  
    public void setOnItemCheckedChangeListener(OnItemCheckedChangeListener listener) {
      mOnItemCheckedChangeListener = listener;
    }
  
    /**
     * Ids come from Address.id, which lets the ListView track check state by id across data
     * changes.
     */
    @Override
    public boolean hasStableIds() {
      return true;
    }
  
    /**
     * Rows are never enabled, so tapping a row does nothing by itself; checking happens only
     * through the checker view's click handler in getView.
     */
    @Override
    public boolean isEnabled(int position) {
      return false;
    }
  
    @Override
    public int getCount() {
      return mAddresses.length;
    }
  
    @Override
    public Object getItem(int position) {
      return mAddresses[position];
    }
  
    @Override
    public long getItemId(int position) {
      return ((Address)getItem(position)).id;
    }
  
    /**
     * Binds a recycled or new row. The click listeners are attached again on every bind, so they
     * always capture the current address and position.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
      if (convertView == null) {
        convertView = mLI.inflate(R.layout.address_item, parent, false);
      }
      
      final Address address = (Address)getItem(position);
      // With one header view, adapter position 0 is list position 1; every call into the ListView
      // below uses this shifted value.
      final int listViewPos = ((ListView)parent).getHeaderViewsCount() + position;
      
      convertView.findViewById(R.id.address_item_checker).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Toggles the ListView's own check state, which the checkbox then shows on the next bind
          // or through its listener.
          boolean ischecked = !((AbsListView)parent).isItemChecked(listViewPos);
          ((AbsListView)parent).setItemChecked(listViewPos, ischecked);
        }
      });
  
      // Opens the edit dialog for this row's address. On accept the address is saved and the list
      // reloaded.
      convertView.findViewById(R.id.address_item_edit).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          AddressDlgFrag dlgFrag = AddressDlgFrag.create(address, new AddressDlgFrag.OnAcceptListener() {
            @Override
            public void onAccept(Address address) {
              saveAddress(address);
            }
          });
          dlgFrag.show(mCtx.getFragmentManager(), AddressDlgFrag.TAG);
        }
      });
  
      CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.address_item_checkbox);
      // The tag must be set before setChecked, because the shared change listener reads it to
      // report which position changed.
      checkBox.setTag(listViewPos);
      checkBox.setChecked(((AbsListView)parent).isItemChecked(listViewPos));
      // Attached after setChecked, so restoring the state of a recycled row does not fire the
      // item-checked callback.
      checkBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
      ((TextView)convertView.findViewById(R.id.address_item_address)).setText(address.getSingleLine());
      ((TextView)convertView.findViewById(R.id.address_item_eta)).setText(mCtx.getString(R.string.postcard_manager_history_eta) + 
          DateFormat.getMediumDateFormat(mCtx).format(address.getEta(0L)));
      // Shows the address on one line plus an ETA taken from address.getEta(0L), formatted in the
      // device's medium date style.
      return convertView;
    }
  
  }
  
  /**
   * Keeps a message TextView's padding, text size and line spacing in proportion to its laid-out
   * height, so the text wraps the same way at every preview size.
   */
  public static class PreviewTextLayoutChangeListener implements View.OnLayoutChangeListener {
  
    /**
     * May be null; while it is, only padding and line spacing are scaled and the text size is left
     * alone.
     */
    private CardFonts.CardFont mFont;
  
    public PreviewTextLayoutChangeListener(CardFonts.CardFont font) {
      mFont = font;
    }
  
    /**
     * Only stores the font. The new size is applied on the next layout pass of the view.
     */
    public void setFont(CardFonts.CardFont font) {
      mFont = font;
    }
  
    @Override
    public void onLayoutChange(View view, int l, int t, int r, int b, int oldl, int oldt, int oldr, int oldb) {
      // Scale relative to a card 105 units high
      float scale = (float)(b - t) / CardFrames.CARD_HEIGHT_MM;
      // The left and top padding share the same scaled left-padding constant.
      int pad;
      pad = (int)(CardFrames.CARD_TEXT_PADDING_LEFT_MM * scale);
      TextView tv = (TextView)view;
      // The right padding is the full width less a scaled fixed offset, so the text area ends at
      // that scaled distance from the left edge whatever the view's width.
      tv.setPadding(
          pad,
          pad,
          r - l - (int)(68.0f * scale),
          (int)(CardFrames.CARD_TEXT_PADDING_BOTTOM_MM * scale)
      );
      // Sizes are applied in raw pixels; for example, a font size of 4 at a scale of 10 px per
      // unit gives 40 px text.
      if (mFont != null) {
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont.size * scale);
      }
      tv.setLineSpacing(6.35f * scale, 0);
    }
  }
  
  /**
   * Does the same job for the preview's address block, with fixed text size and line spacing
   * scaled from the card height and padding taken from the CardFrames address constants.
   */
  public static class PreviewAddressLayoutChangeListener implements View.OnLayoutChangeListener {
    @Override
    public void onLayoutChange(View view, int l, int t, int r, int b, int oldl, int oldt, int oldr, int oldb) {
      // Scale relative to a card 105 units high
      float scale = (float)(b - t) / CardFrames.CARD_HEIGHT_MM;
      TextView tv = (TextView) view;
      // The right padding is again the width minus a scaled distance, so the address box sits at a
      // fixed proportional offset from the left edge.
      tv.setPadding(
          (int) (CardFrames.CARD_ADDR_PADDING_LEFT_MM * scale),
          (int) (CardFrames.CARD_ADDR_PADDING_TOP_MM * scale),
          r - l - (int) (CardFrames.CARD_ADDR_PADDING_RIGHT_MM_INVERSE * scale),
          (int) (CardFrames.CARD_ADDR_PADDING_BOTTOM_MM * scale)
      );
      tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 3.5278f * scale);
      tv.setLineSpacing(4.5861f * scale, 0);
    }
  }
  
  /**
   * Dialog to create or edit an address. The street field autocompletes through AddressHinter, and
   * picking a suggestion fills in city, state, zip and country. The result is written into an
   * Address and handed to the accept listener.
   */
  public static class AddressDlgFrag extends ThemeDialogFragment
    implements Handler.Callback {
  
    public static final String TAG = "address_dialog";
  
    public interface OnAcceptListener {
      public void onAccept(Address address);
    }
  
    /**
     * A null address means a new address. The listener is stored on the fragment instance, not in
     * arguments, so it is kept only while the same instance lives.
     */
    public static AddressDlgFrag create(Address address, OnAcceptListener onAcceptListener) {
      AddressDlgFrag dialog = new AddressDlgFrag();
  
      dialog.mAddress = address;
      dialog.mOnAcceptListener = onAcceptListener;
      return dialog;
    }
  
    private Address mAddress;
    private OnAcceptListener mOnAcceptListener;
    private View mAddDetailView;
    private EditText mNameView, mDetailView, mCityView, mStateView, mCodeView;
    private AutoCompleteTextView mAddressView;
    private Spinner mCountryView;
    private AutoCompleteAdapter mAddressAdapter;
  
    /**
     * The handler is created with this fragment as its callback, so hinter replies are delivered
     * to handleMessage on the main thread.
     */
    private Handler mHandler = new Handler(this);
    private AddressHinter mHinter = new AddressHinter(mHandler);
  
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // The fragment is kept across configuration changes, so the fields, the hinter and the
      // listener survive a rotation; onDestroyView pairs with this.
      setRetainInstance(true);
  
      // The hinter is started for each dialog creation and stopped in onDismiss.
      mHinter.start();
      LayoutInflater li = LayoutInflater.from(mThemeCtx);
      View view = li.inflate(R.layout.address_dialog, null);
  
      mNameView = (EditText)view.findViewById(R.id.address_name);
      mDetailView = (EditText)view.findViewById(R.id.address_detail);
      mAddressView = (AutoCompleteTextView)view.findViewById(R.id.address_address);
      mAddressAdapter = new AutoCompleteAdapter();
      mAddressView.setAdapter(mAddressAdapter);
      // Choosing a suggestion shows a progress dialog and asks for that place's details; the
      // HINT_DETAILS reply fills the form and closes the progress dialog.
      mAddressView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          mProgressDlg = ProgressDlgFrag.create(R.string.postcard_address_hinting);
          mProgressDlg.show(getFragmentManager(), "progress_dialog_fragment");
          mHinter.requestDetails(mAddressAdapter.getItem(position).reference);
        }
      });
      mCityView = (EditText)view.findViewById(R.id.address_city);
      mStateView = (EditText)view.findViewById(R.id.address_state);
      mCodeView = (EditText)view.findViewById(R.id.address_code);
      mCountryView = (Spinner)view.findViewById(R.id.address_country);
      // Country choices come from Countries.array, and the selected position is turned back into a
      // country code on accept.
      ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(
              mThemeCtx, android.R.layout.simple_spinner_item, Countries.array);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      mCountryView.setAdapter(adapter);
      mAddDetailView = view.findViewById(R.id.address_add_detail);
      // Toggles between the add-detail link and the detail field; showDetail keeps exactly one of
      // the two visible.
      mAddDetailView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showDetail(mDetailView.getVisibility() != View.VISIBLE);
        }
      });
      // When editing, the form is filled from the address. An unknown country code falls back to
      // the first country.
      if (mAddress != null) {
        mNameView.setText(mAddress.name);
        mDetailView.setText(mAddress.name2);
        // The detail field starts open only when the address already has a second name line.
        showDetail(!(mAddress.name2 == null || mAddress.name2.isEmpty()));
        mAddressView.setText(mAddress.street);
        mCityView.setText(mAddress.city);
        mStateView.setText(mAddress.state);
        mCodeView.setText(mAddress.zip);
        int countryPos = Countries.getIdx(mAddress.cc);
        if (countryPos < 0) {
          countryPos = 0;
        }
        mCountryView.setSelection(countryPos);
      } else {
        // A new address preselects the country of the device locale, or the first entry when that
        // country is not listed.
        Locale loc = Globals.res.getConfiguration().locale;
        int countryPos = Countries.getIdx(loc.getCountry().toUpperCase(loc));
        if (countryPos < 0) {
          countryPos = 0;
        }
        mCountryView.setSelection(countryPos);
      }
      // One watcher is shared by the four required fields. It enables Save or Add only when all of
      // them are non-empty; state and detail are optional.
      TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  
        }
  
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
  
        }
  
        @Override
        public void afterTextChanged(Editable s) {
          // s is the field just edited and is one of the four checked below, so testing it here
          // repeats one of those checks.
          boolean enabled = (s.length() != 0) &&
                  (mNameView.getText().length() > 0) &&
                  (mAddressView.getText().length() > 0) &&
                  (mCityView.getText().length() > 0) &&
                  (mCodeView.getText().length() > 0);
          ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
        }
      };
      mNameView.addTextChangedListener(watcher);
      mAddressView.addTextChangedListener(watcher);
      mCityView.addTextChangedListener(watcher);
      mCodeView.addTextChangedListener(watcher);
  
      AlertDialog dialog = new AlertDialog.Builder(mThemeCtx)
        .setTitle(mAddress == null ? R.string.postcard_address_title_new : R.string.postcard_address_title_edit)
        .setView(view)
        .setNegativeButton(R.string.btn_cancel, null)
        .setPositiveButton(mAddress == null ? R.string.postcard_address_add : R.string.postcard_address_save,
                    new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            // A new address object is created only on accept, so cancelling a new-address dialog
            // leaves nothing behind.
            if (mAddress == null) {
              mAddress = new Address();
            }
            String tmp;
            tmp = mNameView.getText().toString();
            mAddress.name = tmp;
            Editable text = mDetailView.getText();
            // A hidden detail field is stored as an empty string even if it still holds text, so
            // collapsing the field removes the second line.
            tmp = ((mDetailView.getVisibility() == View.VISIBLE) && (text.length() > 0)) ?
                    mDetailView.getText().toString() : "";
            mAddress.name2 = tmp;
            tmp = mAddressView.getText().toString();
            mAddress.street = tmp;
            tmp = mCityView.getText().toString();
            mAddress.city = tmp;
            tmp = mStateView.getText().toString();
            mAddress.state = tmp;
            // The code is read by spinner position, so the order of Countries.array must match the
            // adapter built above.
            mAddress.cc = Countries.array[mCountryView.getSelectedItemPosition()].cc;
            tmp = mCodeView.getText().toString();
            mAddress.zip = tmp;
            if (mOnAcceptListener != null) {
              mOnAcceptListener.onAccept(mAddress);
            }
          }
        }).create();
  
      // The button can only be reached once the dialog is shown, so its initial enabled state is
      // set here instead of after create().
      dialog.setOnShowListener(new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
          boolean enabled = (mNameView.getText().length() > 0) &&
                            (mAddressView.getText().length() > 0) &&
                            (mCityView.getText().length() > 0) &&
                            (mCodeView.getText().length() > 0);
          ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
        }
      });
  
      return dialog;
    }
  
  
    @Override
    public void onDismiss(DialogInterface dialog) {
      // Stops the hinter so no more replies arrive once the dialog is gone.
      mHinter.stop();
      super.onDismiss(dialog);
    }
  
    @Override
    public void onDestroyView() {
      // With a retained instance, clearing the dismiss message keeps the dialog from being
      // dismissed when the view is torn down for a configuration change.
      if (getDialog() != null && getRetainInstance()) {
        getDialog().setDismissMessage(null);
      }
  
      super.onDestroyView();
    }
  
    private ProgressDlgFrag mProgressDlg;
    /**
     * true shows the detail field and hides the add-detail link; false does the reverse.
     */
    private void showDetail(boolean show) {
      mAddDetailView.setVisibility(show ? View.GONE : View.VISIBLE);
      mDetailView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
  
    /**
     * Holds the latest hint reply as raw JSON and shows the entries whose description contains the
     * typed text once accents are stripped.
     */
    private class AutoCompleteAdapter extends ArrayAdapter<AutoCompleteAdapter.HinterResult> implements Filterable {
  
      /**
       * Last JSONArray delivered by the hinter; null until the first HINT_LIST reply arrives.
       */
      private JSONArray mHinterResults;
      private ArrayList<HinterResult> mFilteredResults = new ArrayList<>();
      /**
       * Last typed text, reused in setHintResult to filter a reply that arrives after filtering
       * has already run.
       */
      private CharSequence mConstraint;
  
      public AutoCompleteAdapter() {
        super(mThemeCtx, android.R.layout.simple_list_item_1);
      }
  
      @Override
      public int getCount() {
        return mFilteredResults.size();
      }
      @Override
      public HinterResult getItem(int position) {
        return mFilteredResults.get(position);
      }
  
      /**
       * Each call returns a new Filter. Filtering asks the hinter for a fresh list and, for now,
       * filters the results already held.
       */
      @Override
      public Filter getFilter() {
        return new Filter() {
          @Override
          protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            // A null constraint leaves the result empty with a count of 0, and publishResults then
            // leaves the shown list unchanged.
            if (constraint != null) {
              mConstraint = constraint;
              // The request only starts a lookup. Its reply comes later as HINT_LIST and goes
              // through setHintResult, which filters again with mConstraint.
              mHinter.requestList(constraint.toString());
              ArrayList<HinterResult> filteredResults = filterHinterResults(mHinterResults, constraint);
              filterResults.values = filteredResults;
              filterResults.count = filteredResults.size();
            }
            return filterResults;
          }
  
          @Override
          protected void publishResults(CharSequence constraint, FilterResults results) {
            // Swaps in the new filtered list and refreshes the dropdown.
            if (constraint != null) {
              ArrayList<HinterResult> filterList = (ArrayList<HinterResult>)results.values;
              mFilteredResults = filterList;
              notifyDataSetChanged();
            }
          }
        };
      }
  
      /**
       * Called from handleMessage on a HINT_LIST reply. It stores the reply and filters it against
       * the last typed text.
       */
      public void setHintResult(JSONArray results) {
        mHinterResults = results;
        mFilteredResults = filterHinterResults(results, mConstraint);
        notifyDataSetChanged();
      }
  
      /**
       * One suggestion: the text shown in the dropdown and the place reference passed to
       * requestDetails.
       */
      public class HinterResult {
        HinterResult(String hint, String ref) {
          this.hint = hint;
          this.reference = ref;
        }
        String hint;
        String reference;
        @Override
        public String toString() {
          return hint;
        }
      }
  
      /**
       * Returns the entries whose description contains the constraint after both are
       * NFD-normalized and stripped of combining marks, so typing "Mun" matches "Münster". The
       * match is case-sensitive, and entries without a description or place_id are skipped.
       */
      private ArrayList<HinterResult> filterHinterResults(JSONArray results, CharSequence constraint) {
        ArrayList<HinterResult> filterList = new ArrayList<HinterResult>();
        // No reply yet gives an empty list.
        if (results == null) {
          return filterList;
        } else {
          // NFD splits a letter like "é" into "e" plus a combining mark, and removing \p{M} leaves
          // "e".
          String cnstr = Normalizer.normalize(constraint, Normalizer.Form.NFD);
          cnstr = cnstr.replaceAll("\\p{M}", "");
          for (int i = 0; i < results.length(); i++) {
            try {
              String hint = results.getJSONObject(i).getString("description");
              String filterHint = Normalizer.normalize(hint, Normalizer.Form.NFD);
              filterHint = filterHint.replaceAll("\\p{M}", "");
              if (filterHint.contains(cnstr)) {
                String ref = results.getJSONObject(i).getString("place_id");
                filterList.add(new HinterResult(hint, ref));
              }
            } catch (JSONException ignore) {
            }
          }
        }
        return filterList;
      }
    }
  
    /**
     * Handles hinter replies. Any message with a non-zero arg1 is consumed without changing the
     * form.
     */
    @Override
    public boolean handleMessage(Message msg) {
      if (msg.arg1 != 0) {
        return true;
      }
      switch (msg.what) {
        case AddressHinter.HINT_LIST: {
          mAddressAdapter.setHintResult((JSONArray) msg.obj);
          return true;
        }
        case AddressHinter.HINT_DETAILS: {
          // Fills street, city, state and zip from the details, moves the cursor to the end of the
          // street and closes the suggestion dropdown.
          final Address address = (Address)msg.obj;
          mAddressView.setText(address.street);
          mAddressView.setSelection(mAddressView.getText().length());
          mAddressView.dismissDropDown();
          mCityView.setText(address.city);
          mStateView.setText(address.state);
          mCodeView.setText(address.zip);
          int countryPos = Countries.getIdx(address.cc);
          if (countryPos < 0) {
            countryPos = 0;
          }
          mCountryView.setSelection(countryPos);
          //hide keyboard
          Activity act = getActivity();
          // Hides the keyboard, since the form is now filled.
          InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(mAddressView.getWindowToken(), 0);
          // Closes the progress dialog opened when the suggestion was chosen.
          if (mProgressDlg != null) {
            mProgressDlg.dismiss();
            mProgressDlg = null;
          }

          return true;
        }
      }
      return false;
    }
  }
  
  private ViewGroup mPictureLayout;
  private ViewGroup mTextLayout;
  private ViewGroup mSendLayout;
  
  private Handler mHandler = new Handler(this);

  private TextView mDiscardView;

  private TextView mNextView;
  private TextView mPrevView;
  private int mCurStep;

  private ZoomImageView mPictureView;
  private ViewGroup mFramesView;
  private ImageView mFixedPictureView;
  private boolean mFixedPictureShown;
  private TextView mTapView;

  private FilterCrop mCropFilter = new FilterCrop();
  private FileData mFile;
  private Postcard mPostcard;
  private Postcard mInitCard;
  private CardFrames.CardFrame mCurFrame;
  private Templates.Template mCurTemplate;
  private CardStorage mCardStorage;
  private ProgressDlgFrag mProgressDlg;

  private EditText mMessageView;
  private PreviewTextLayoutChangeListener mMessageViewLayoutChangeListener;
  private Toast mMessageToast;
  private ViewGroup mFontListView;
  private CardFonts.CardFont mCurFont;

  private ImageView mPreviewView;
  private TextView mPreviewTextView;
  private PreviewTextLayoutChangeListener mPreviewTextViewLayoutChangeListener;
  private TextView mPreviewAddressView;
  private FragSendModel mSendModel;
  private ListView mAddressListView;
  private AddressAdapter mAddressAdapter;
  
  /**
   * Integer ratio of full card height to preview height, used as the decode sample size; for
   * example 1200 px over 300 px gives 4. A ratio below 2 truncates to 1 or 0, and BitmapFactory
   * treats both as no downsampling.
   */
  private final int PREVIEW_SAMPLE_SIZE = CardFrames.CARD_HEIGHT / Globals.res.getDimensionPixelSize(R.dimen.postcard_preview_height);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The send model is looked up by tag first, so a recreated activity reuses the fragment
    // already added instead of adding a second one.
    FragmentManager fragMgr = getFragmentManager();
    mSendModel = (FragSendModel)fragMgr.findFragmentByTag("frag_send_model");
    if (mSendModel == null) {
      mSendModel = new FragSendModel();
      fragMgr.beginTransaction().add(mSendModel, "frag_send_model").commit();
    }

    // Without card storage nothing in the wizard can be saved, so the activity ends here.
    mCardStorage = mSendModel.getCardStorage();
    if (mCardStorage == null) {
      Toast.makeText(this, R.string.postcard_error_cardstorage, Toast.LENGTH_LONG).show();
      finish();
      return;
    }
    
    LayoutInflater li = getLayoutInflater();
    ActionBar bar = getActionBar();
    bar.setDisplayShowHomeEnabled(false);
    bar.setDisplayShowTitleEnabled(false);
    bar.setDisplayShowCustomEnabled(true);
    View actionBarCustomView = li.inflate(R.layout.postcard_actionbar, null);
    bar.setCustomView(actionBarCustomView);
    
    setContentView(R.layout.postcard);
    ViewGroup content = (ViewGroup)findViewById(R.id.postcard_content);

    // Inflating with content as root attaches each step layout to it and returns content, so each
    // layout is then found by id.
    View picture = li.inflate(R.layout.postcard_picture, content);
    mPictureLayout = (ViewGroup)picture.findViewById(R.id.postcard_picture);

    View text = li.inflate(R.layout.postcard_text, content);
    mTextLayout = (ViewGroup)text.findViewById(R.id.postcard_text);
    // Only the picture step starts visible; setStep makes the others visible when it slides them
    // in.
    mTextLayout.setVisibility(View.GONE);

    View send = li.inflate(R.layout.postcard_send, content);
    mSendLayout = (ViewGroup)send.findViewById(R.id.postcard_send);
    mSendLayout.setVisibility(View.GONE);

    mDiscardView = (TextView)findViewById(R.id.postcard_discard);
    mDiscardView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Once a card exists in storage, leaving goes through the save-or-discard dialog; before
        // that it simply finishes.
        if (mPostcard != null)
          discard();
        else
          finish();
      }
    });

    mPrevView = (TextView)findViewById(R.id.postcard_prev);
    mPrevView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Prev does nothing on the first step.
        if (mCurStep <= STEP_FIRST)
          return;
        setStep(mCurStep - 1);
      }
    });

    mNextView = (TextView)findViewById(R.id.postcard_next);
    mNextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (mCurStep >= STEP_LAST)
          return;
        // Next advances only when applyStep has saved the step synchronously. The free-crop
        // picture step returns false and advances later from the ZOOM_CARD reply.
        if (applyStep(mCurStep))
          setStep(mCurStep + 1);
      }
    });

    AspectRatioRelativeLayout imageLayout = (AspectRatioRelativeLayout)
            findViewById(R.id.postcard_picture_image_layout);
    imageLayout.setAspectRatio(1.4096774f);

    // Tapping either picture view opens the external picker; the result comes back in
    // onActivityResult as REQUEST_PICTURE.
    View.OnClickListener showPictureSelect = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        startActivityForResult(mIPictureSelect.getPictureSelectIntent(), REQUEST_PICTURE);
      }
    };
    mFixedPictureView = (ImageView)findViewById(R.id.postcard_picture_fixed_image);
    mFixedPictureView.setOnClickListener(showPictureSelect);
    mPictureView = (ZoomImageView)findViewById(R.id.postcard_picture_image);
    mPictureView.setOnClickListener(showPictureSelect);
    // When the full-size bitmap is ready, the crop filter is installed on the zoom worker and Next
    // is enabled, so a card can only be composed from a loaded image.
    mPictureView.setOnFullBitmapLoadedListener(new ZoomImageView.OnFullBitmapLoadedListener() {
      @Override
      public void onFullBitmapLoaded(boolean loaded) {
        try {
          // A failure to install the filter ends the activity, since the crop step could not
          // produce a card.
          Globals.mZoomWorker.setFilter(mCropFilter);
        } catch (ZException e) {
          Toast.makeText(ActPostcard.this, e.getMessage(), Toast.LENGTH_LONG).show();
          finish();
          return;
        }
        mNextView.setEnabled(true);
      }
    });
    
    mTapView = (TextView)findViewById(R.id.postcard_picture_tap);
    
    mCurFrame = CardFrames.array[0];
    mFramesView = (ViewGroup)findViewById(R.id.postcard_picture_frames);
    
    // One toast is made once and shown again on every trim in checkMessageLength.
    mMessageToast = Toast.makeText(this, R.string.postcard_text_toolong, Toast.LENGTH_SHORT);
    mFontListView = (ViewGroup)findViewById(R.id.postcard_text_font);
    mMessageView = (EditText)findViewById(R.id.postcard_text_message);
    // mCurFont is still null here, so this listener scales only padding and spacing until a font
    // click calls setFont.
    mMessageViewLayoutChangeListener = new PreviewTextLayoutChangeListener(mCurFont);
    mMessageView.addOnLayoutChangeListener(mMessageViewLayoutChangeListener);
    // The watcher enables Next while the message is non-empty and trims text that overflows the
    // line limit.
    mTextWatcher = new TextWatcher() {
      private int cursorPos = 0;
      @Override
      public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        // Records where the cursor will be after the edit; typing one character at offset 10 gives
        // start 10 and after 1, so 11.
        cursorPos = start + after;
      }

      @Override
      public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        
      }

      @Override
      public void afterTextChanged(Editable editable) {
        mNextView.setEnabled(editable.length() > 0);
        checkMessageLength(editable, cursorPos);
      }
    };
    mMessageView.addTextChangedListener(mTextWatcher);
    // The default font is the first entry; initFonts builds one tagged view per font so selectFont
    // can find them.
    mCurFont = CardFonts.array[0];
    initFonts();
    
    mAddressListView = (ListView)findViewById(R.id.postcard_send_list);
    // The header shows the card preview, with the picture and the back side flipped by a tap; the
    // footer is the add-address row.
    View headerView = getLayoutInflater().inflate(R.layout.address_preview_item, mAddressListView, false);
    final ViewFlipper flipper = (ViewFlipper)headerView.findViewById(R.id.postcard_send_flipper);
    flipper.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        flipper.showNext();
      }
    });
    mPreviewView = (ImageView)headerView.findViewById(R.id.postcard_send_frontimage);
    mPreviewTextView = (TextView)headerView.findViewById(R.id.postcard_preview_text);
    mPreviewTextViewLayoutChangeListener = new PreviewTextLayoutChangeListener(mCurFont);
    mPreviewTextView.addOnLayoutChangeListener(mPreviewTextViewLayoutChangeListener);
    mPreviewAddressView = (TextView)headerView.findViewById(R.id.postcard_preview_address);
    // The address preview always uses the fixed OpenSans font, whatever message font is chosen.
    mPreviewAddressView.setTypeface(Typeface.createFromAsset(getAssets(), CardFonts.FONT_OPENSANS.fileName));
    mPreviewAddressView.addOnLayoutChangeListener(new PreviewAddressLayoutChangeListener());

    View footerView = getLayoutInflater().inflate(R.layout.address_add_item, mAddressListView, false);
    // Adding an address goes through the same dialog with no address; on accept it is saved and
    // the list reloaded.
    footerView.findViewById(R.id.address_add_layout).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        AddressDlgFrag dlgFrag = AddressDlgFrag.create(null, new AddressDlgFrag.OnAcceptListener() {
          @Override
          public void onAccept(Address address) {
            mAddressAdapter.saveAddress(address);
          }
        });
        dlgFrag.show(getFragmentManager(), AddressDlgFrag.TAG);
      }
    });
    
    // Headers and footers are added before setAdapter, so list positions are shifted by the header
    // count used throughout.
    mAddressListView.addHeaderView(headerView);
    mAddressListView.addFooterView(footerView);
    try {
      mAddressAdapter = new AddressAdapter(this, mCardStorage);
    } catch (ZException e) {
      Toast.makeText(this, R.string.postcard_error_cardstorage, Toast.LENGTH_LONG).show();
      finish();
      return;
    }
    mAddressListView.setAdapter(mAddressAdapter);
    mAddressAdapter.setOnItemCheckedChangeListener(new AddressAdapter.OnItemCheckedChangeListener() {
      @Override
      public void onItemCheckedChange(int position, boolean isChecked) {
        // position is already a ListView position. Checking a row shows that address on the
        // preview; unchecking clears the preview only when no row is left checked.
        if (isChecked) {
          Address address = (Address)mAddressListView.getItemAtPosition(position);
          mPreviewAddressView.setText(address.getMultiLine());
        } else if (mAddressListView.getCheckedItemCount() == 0) {
          mPreviewAddressView.setText("");
        }
        checkCount();
      }
    });
    // Buying shows progress and starts building the bundle for the current card and the checked
    // addresses; the result arrives in onBundleCreated or onCreateBundleError.
    View buyView = findViewById(R.id.postcard_send_buy);
    buyView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showProgressDialog(R.string.postcard_send_bundle);
        mSendModel.createPostcardBundle(getApplicationContext(), mPostcard, getAddresses());
      }
    });

    Intent intent = getIntent();
    // When editing, mPostcard is the passed card itself, so later steps update it. Otherwise
    // mInitCard only seeds picture, text and font, and applyStep creates a new card from it.
    boolean editCard = intent.getBooleanExtra(ARG_EDIT, false);
    mInitCard = intent.getParcelableExtra(ARG_CARD);
    if (editCard)
      mPostcard = mInitCard;
    // A passed card shows its saved image as a fixed picture instead of the crop view; a tap on it
    // still opens the picker to replace it.
    if (mInitCard != null) {
      mFixedPictureShown = true;
      mPictureView.setVisibility(View.INVISIBLE);
      mFramesView.setVisibility(View.GONE);
      mFixedPictureView.setVisibility(View.VISIBLE);
      mFixedPictureView.setImageBitmap(BitmapFactory.decodeFile(mInitCard.imagePath));
      mMessageView.setText(mInitCard.text);
      CardFonts.CardFont font = CardFonts.get(mInitCard.font);
      if (font != null) {
        mCurFont = font;
        selectFont(mCurFont);
      }
    }
    // A template replaces the frame strip with template thumbnails and uses the template's own
    // picture and font; the fixed picture loses its click, so no other picture can be picked.
    int templatePos = intent.getIntExtra(ARG_TEMPLATE, -1);
    if (templatePos < 0) {
      initFrames();
    } else {
      // templatePos must be a valid index into the template array.
      mCurTemplate = Templates.getArray(this)[templatePos];
      initTemplates();
      mPictureView.setVisibility(View.INVISIBLE);
      mFixedPictureView.setVisibility(View.VISIBLE);
      mFixedPictureView.setOnClickListener(null);
      selectTemplate(mCurTemplate);
      mFixedPictureShown = true;
      mCurFont = mCurTemplate.font;
      selectFont(mCurFont);
    }
    
    // Preselects the requested addresses by id, scanning only the rows between the header and the
    // footer; an id with no match is skipped.
    int headerViews = mAddressListView.getHeaderViewsCount();
    int[] addressIds = intent.getIntArrayExtra(ARG_ADDRESSES);
    if (addressIds != null) {
      for (int i : addressIds) {
        for (int pos = headerViews; pos < mAddressListView.getCount() - mAddressListView.getFooterViewsCount(); ++pos) {
          Address item = (Address)mAddressListView.getItemAtPosition(pos);
          if (item.id == i) {
            mAddressListView.setItemChecked(pos, true);
            break;
          }
        }
      }
    }

    String action = intent.getAction();
    if (action == Intent.ACTION_SEND || action == Intent.ACTION_VIEW) {
      Uri intentUri;
      if (action == Intent.ACTION_SEND) {
        intentUri = intent.getExtras().getParcelable(Intent.EXTRA_STREAM);
      } else {
        intentUri = intent.getData();
      }
      // A picture shared from or opened by another app replaces any fixed picture and goes
      // straight into the crop view.
      mFile = FileData.fromUri(intentUri);
      if (mFile == null) {
        Toast.makeText(this, R.string.de_load, Toast.LENGTH_SHORT).show();
        finish();
        return;
      }
      // Posted so the reload runs on a later pass of the main loop, after the views set up here
      // are attached.
      mPictureView.post(new Runnable() {
        @Override
        public void run() {
          reloadPicture();
          initStep(mCurStep);
        }
      });
      
    }
    
    // An edited card resumes where it left off: picture and text present goes to Send, no picture
    // goes to Picture, picture without text goes to Text. A new card always starts at Picture.
    int startStep = STEP_PICTURE;
    if (mPostcard != null) {
      if ((mPostcard.imagePath != null && !mPostcard.imagePath.isEmpty()) &&
          (mPostcard.text != null && !mPostcard.text.isEmpty()))
        startStep = STEP_SEND;
      else if (mPostcard.imagePath == null || mPostcard.imagePath.isEmpty())
        startStep = STEP_PICTURE;
      else
        startStep = STEP_TEXT;
    }
    // No animation on entry. When startStep is Picture it equals mCurStep, so only initStep runs.
    setStep(startStep, false);
  }

  @Override
  public void onBackPressed() {
    // Back follows the same rule as the discard button.
    if (mPostcard != null)
      discard();
    else
      super.onBackPressed();
  }

  private void setStep(int step) {
    setStep(step, true);
  }

  /**
   * Slides the current step out and the new one in, from the right when moving forward and from
   * the left when moving back, then updates the nav buttons and initializes the new step.
   */
  private void setStep(int step, boolean animate) {
    // Choosing the current step again only refreshes it, for example when the activity starts.
    if (step == mCurStep) {
      initStep(mCurStep);
      return;
    }

    // Hides the keyboard so it does not stay open over the picture or send step.
    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(mMessageView.getWindowToken(), 0);

    final ViewGroup oldStepLayout = getStepLayout(mCurStep);
    float width = (float)oldStepLayout.getWidth();
    // Moving from step 0 to 1, the old layout slides to -width and is set GONE when the slide
    // ends; the new one starts at +width and slides to 0.
    oldStepLayout.animate()
            .setDuration(animate ? Globals.shortAnimDuration : 0)
            .x(step > mCurStep ? -width : width)
            .setListener(new Animator.AnimatorListener() {
              @Override
              public void onAnimationStart(Animator animator) {}
              @Override
              public void onAnimationRepeat(Animator animator) {}
              @Override
              public void onAnimationCancel(Animator animator) {}
              @Override
              public void onAnimationEnd(Animator animator) {
                oldStepLayout.setVisibility(View.GONE);
              }
            });

    ViewGroup stepLayout = getStepLayout(step);
    stepLayout.setX(step > mCurStep ? width : -width);
    stepLayout.setVisibility(View.VISIBLE);
    stepLayout.animate()
            .setDuration(animate ? Globals.shortAnimDuration : 0)
            .x(0)
            .setListener(null);

    // Next is hidden on the last step and Prev on the first.
    mNextView.setVisibility(step == STEP_LAST ? View.GONE : View.VISIBLE);
    mPrevView.setVisibility(step == STEP_FIRST ? View.GONE : View.VISIBLE);

    // initStep runs with the new step before mCurStep is updated; handleMessage later relies on
    // mCurStep being the new value.
    initStep(step);
    mCurStep = step;
  }

  /**
   * Maps a step to its layout; a value outside the three steps gives null.
   */
  private ViewGroup getStepLayout(int step) {
    ViewGroup stepLayout = null;
    switch (step) {
      case STEP_PICTURE: stepLayout = mPictureLayout; break;
      case STEP_SEND: stepLayout = mSendLayout; break;
      case STEP_TEXT: stepLayout = mTextLayout; break;
    }
    return stepLayout;
  }

  /**
   * Refreshes a step's controls each time it is shown.
   */
  private void initStep(int step) {
    switch (step) {
      case STEP_PICTURE: {
        // Next is allowed with a fixed picture, or with a picked file whose image has loaded.
        mNextView.setEnabled(mFixedPictureShown || (mFile != null && mPictureView.isLoaded()));
        // The "tap to choose" hint shows only until a file has been picked.
        mTapView.setVisibility(mFile != null ? View.GONE : View.VISIBLE);
        selectFrame(mCurFrame);
        break;
      }
      case STEP_TEXT: {
        mNextView.setEnabled(mMessageView.getText().length() > 0);
        selectFont(mCurFont);
        break;
      }
      case STEP_SEND: {
        // The send step needs mPostcard to exist, which applyStep on the earlier steps ensures.
        // The card image is decoded downsampled for the small preview.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = PREVIEW_SAMPLE_SIZE;
        mPreviewView.setImageBitmap(BitmapFactory.decodeFile(mPostcard.imagePath, options));
        mPreviewTextView.setText(mPostcard.text);
        mPreviewTextView.setTypeface(Typeface.createFromAsset(getAssets(), mCurFont.fileName));
        mPreviewTextViewLayoutChangeListener.setFont(mCurFont);
        // Every time the send step is shown, purchase setup runs again; onPurchaseInitialized or
        // onInitPurchaseError closes the progress dialog.
        showProgressDialog(R.string.postcard_send_init);
        mSendModel.initPurchase(getApplicationContext());
      }
    }
  }

  /**
   * Saves the given step to storage. It returns true only when Next may advance right away.
   */
  private boolean applyStep(int step) {
    switch (step) {
      case STEP_PICTURE: {
        // The crop parameters are copied into the shared crop filter before the zoom worker
        // composes the card with the current frame.
        if (!mFixedPictureShown) {
          mProgressDlg = ProgressDlgFrag.create(R.string.editor_applying);
          mProgressDlg.show(getFragmentManager(), "progress_dialog_fragment");
          ZoomImageView.CropParams params = mPictureView.getCropParams();
          mCropFilter.setParams(params.x, params.y, params.w, params.h, params.a, params.s);
          Globals.mZoomWorker.requestCard(mCardStorage, mCurFrame, mPostcard, mHandler);

          // The picture is composed on the zoom worker. Returning false keeps Next from advancing
          // here; the ZOOM_CARD reply in handleMessage moves on to the next step if it succeeds.
          return false;
        } else {
          // A template always makes a new card from the template; otherwise a card is made from
          // the passed card only if none exists yet.
          if (mCurTemplate != null) {
            try {
              mPostcard = mCardStorage.createCard(mCurTemplate);
            } catch (ZException e) {
              Toast.makeText(this, R.string.postcard_error_cardpicture, Toast.LENGTH_LONG).show();
              return false;
            }
          } else if (mPostcard == null) {
            // With no template and no card yet, the fixed picture came from mInitCard, so the new
            // card is copied from it.
            try {
              mPostcard = mCardStorage.createCard(mInitCard);
            } catch (ZException e) {
              Toast.makeText(this, R.string.postcard_error_cardpicture, Toast.LENGTH_LONG).show();
              return false;
            }
          }
          // A reminder is scheduled for the next day once the card exists; the free-crop path does
          // the same in handleMessage.
          Notifier.scheduleNextDay();
        }
        break;
      }
      case STEP_TEXT: {
        try {
          // Stores the message text and the current font's file name on the card; a failure keeps
          // the user on the text step.
          mCardStorage.setCardText(mPostcard, mMessageView.getText().toString(), mCurFont.fileName);
        } catch (ZException e) {
          Toast.makeText(this, R.string.postcard_error_cardtext, Toast.LENGTH_LONG).show();
          return false;
        }
        break;
      }
    }
    return true;
  }

  /**
   * Handles the picker result. A cancel does nothing, and an unreadable selection only shows a
   * toast.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_PICTURE: {
        if (resultCode != RESULT_OK)
          return;
        // The new file switches the step to the crop view and reloads the picture; Next is
        // disabled until the image has loaded.
        mFile = mIPictureSelect.getSelectedPictureFile(data);
        if (mFile == null) {
          Toast.makeText(this, R.string.de_load, Toast.LENGTH_SHORT).show();
          return;
        }

        reloadPicture();
        initStep(mCurStep);

        break;
      }
      default: {
        super.onActivityResult(requestCode, resultCode, data);
      }
    }
  }

  /**
   * Offers three choices: keep the card and leave, delete it and leave, or cancel. Deleting still
   * finishes the activity even if the delete fails.
   */
  private void discard() {
    SimpleDlgFrag.create(
      R.string.postcard_discard_title,
      R.string.postcard_discard_text,
      R.string.postcard_discard_save, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          finish();
        }
      },
      R.string.postcard_discard_discard, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          try {
            mCardStorage.deleteCard(mPostcard);
          } catch (ZException e) {
            Toast.makeText(ActPostcard.this, R.string.postcard_error_deletecard, Toast.LENGTH_LONG).show();
          }
          finish();
        }
      },
      R.string.btn_cancel, null)
    .show(getFragmentManager(), "simple_dialog_fragment");
  }

  /**
   * Switches the picture step to the crop view for mFile and loads it. Next stays disabled until
   * the full bitmap arrives in onFullBitmapLoaded.
   */
  private void reloadPicture() {
    mNextView.setEnabled(false);

    // Leaving fixed-picture mode means applyStep will compose a new image instead of reusing a
    // card's picture.
    mFixedPictureShown = false;
    mFixedPictureView.setVisibility(View.GONE);
    mFramesView.setVisibility(View.VISIBLE);
    mPictureView.setVisibility(View.VISIBLE);
    mPictureView.setAllowInitRotate(false);
    mPictureView.setThumbLoaded(false);
    mPictureView.setAllowRotate(false);
    mPictureView.showFrameReticule(mCurFrame);

    // A cached thumbnail is used at once and its image info copied to the file; otherwise a
    // loading placeholder is shown while the load queue fetches the thumbnail.
    BitmapDrawable drawable = Globals.imageCache.get(mFile);
    if (drawable != null) {
      mFile.info = ((ImageDrawable) drawable).mInfo;
      prepareImageView(drawable);
      mPictureView.requestFullBitmap();
    } else {
      mPictureView.setImageDrawable(ImageCache.thumbLoading);
      mPictureView.init(mFile);
      
      // The full bitmap is requested only for a file that exists; a missing file gets just the
      // thumbnail request, whose error reply shows the error image.
      if (!mFile.isMissing())
        mPictureView.requestFullBitmap();
      
      // The reply arrives as REQ_INITIAL in handleMessage and is ignored if mFile has changed by
      // then.
      Globals.loadQueue.sendRequest(LoadQueue.REQ_INITIAL, mFile, mHandler, null);
    }
  }

  /**
   * Rotation is allowed again once a real thumbnail is present; the view is bound to mFile after
   * the drawable is set.
   */
  private void prepareImageView(BitmapDrawable drawable) {
    mPictureView.setAllowInitRotate(true);
    mPictureView.setAllowRotate(true);
    mPictureView.setImageDrawable(drawable);
    mPictureView.init(mFile);
    mPictureView.setThumbLoaded(true);
  }

  /**
   * One thumbnail per frame, added to the strip in array order.
   */
  private void initFrames() {
    LayoutInflater li = getLayoutInflater();

    for (CardFrames.CardFrame frame : CardFrames.array) {
      mFramesView.addView(createFrameView(li, frame));
    }
  }

  private View createFrameView(LayoutInflater li, CardFrames.CardFrame frame) {
    ImageView view = (ImageView)li.inflate(R.layout.frame_item, mFramesView, false);
    view.setImageResource(frame.thumbId);
    view.setOnClickListener(mOnFrameClickListener);
    // The frame is stored as the tag so selectFrame can find its view with findViewWithTag.
    view.setTag(frame);

    return view;
  }
  
  /**
   * One thumbnail per template, added to the same strip the frames use.
   */
  private void initTemplates() {
    LayoutInflater li = getLayoutInflater();
  
    for (Templates.Template template : Templates.getArray(this)) {
      mFramesView.addView(createTemplateView(li, template));
    }
  }
  
  private View createTemplateView(LayoutInflater li, Templates.Template template) {
    View view = li.inflate(R.layout.template_item, mFramesView, false);
    ((ImageView)view.findViewById(R.id.template_item_image)).setImageDrawable(template.getThumbnail(Globals.res));
    view.setOnClickListener(mOnTemplateClickListener);
    view.setTag(template);
    
    return view;
  }
  
  /**
   * Marks only the tapped frame as selected, makes its frame current and, in crop mode, shows that
   * frame's outline over the picture.
   */
  private View.OnClickListener mOnFrameClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      for (int i = 0; i < mFramesView.getChildCount(); ++i) {
        View child = mFramesView.getChildAt(i);
        child.setSelected(false);
        if (child == v)
          mCurFrame = (CardFrames.CardFrame)child.getTag();
      }
      v.setSelected(true);
      if (!mFixedPictureShown)
        mPictureView.showFrameReticule(mCurFrame);
    }
  };

  /**
   * Marks only the tapped template as selected, makes it current and shows its picture in the
   * fixed image view.
   */
  private View.OnClickListener mOnTemplateClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      for (int i = 0; i < mFramesView.getChildCount(); ++i) {
        View child = mFramesView.getChildAt(i);
        child.setSelected(false);
        if (child == v)
          mCurTemplate = (Templates.Template)child.getTag();
      }
      v.setSelected(true);
      mFixedPictureView.setImageDrawable(mCurTemplate.getImageDrawable(Globals.res));
    }
  };

  /**
   * Posted so the click runs after the strip's views exist; performClick goes through
   * mOnFrameClickListener, so selection and outline stay in step.
   */
  private void selectFrame(final CardFrames.CardFrame frame) {
    mFramesView.post(new Runnable() {
      @Override
      public void run() {
        View v = mFramesView.findViewWithTag(frame);
        if (v != null)
          v.performClick();
      }
    });
  }
  
  /**
   * Selects the template through its click listener, then scrolls the strip to center its view.
   */
  private void selectTemplate(final Templates.Template template) {
    mFramesView.post(new Runnable() {
      @Override
      public void run() {
        View v = mFramesView.findViewWithTag(template);
        if (v != null) {
          v.performClick();
        }
        // Centering example: view at x 600, 100 wide, strip 400 wide and a margin of 5 px gives a
        // scroll of 600 - (400 - 95) / 2 = 447.
        HorizontalScrollView parent = (HorizontalScrollView)mFramesView.getParent();
        float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, Globals.res.getDisplayMetrics());
        parent.scrollTo((int)(v.getX() - (parent.getWidth() - (v.getWidth() - margin)) / 2f), 0);
      }
    });
  }

  /**
   * One preview view per card font.
   */
  private void initFonts() {
    LayoutInflater li = getLayoutInflater();

    for (CardFonts.CardFont font : CardFonts.array)
      mFontListView.addView(createFontView(li, font));
  }

  private View createFontView(LayoutInflater li, CardFonts.CardFont font) {
    View view = li.inflate(R.layout.font_item, mFontListView, false);
    view.setOnClickListener(mOnFontClickListener);
    // Each row shows its name in its own typeface; the font click later reuses this typeface for
    // the message field.
    Typeface typeface = Typeface.createFromAsset(getAssets(), font.fileName);
    TextView preview = (TextView)view.findViewById(R.id.font_item_preview);
    preview.setTypeface(typeface);
    view.setTag(font);
    view.requestLayout();

    return view;
  }

  /**
   * Makes the tapped font current, applies it to the message field and its scaling listener, then
   * rechecks the line limit.
   */
  private View.OnClickListener mOnFontClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      for (int i = 0; i < mFontListView.getChildCount(); ++i) {
        View child = mFontListView.getChildAt(i);
        child.setSelected(false);
        if (child == v)
          mCurFont = (CardFonts.CardFont)child.getTag();
      }
      v.setSelected(true);
      TextView tv = (TextView)v.findViewById(R.id.font_item_preview);
      mMessageView.setTypeface(tv.getTypeface());
      mMessageViewLayoutChangeListener.setFont(mCurFont);
      // Posted because a new typeface can change wrapping, and the line count is only right after
      // the next layout.
      mMessageView.post(new Runnable() {
        @Override
        public void run() {
          checkMessageLength(mMessageView.getText(), mMessageView.getSelectionEnd());
        }
      });
    }
  };

  /**
   * Kept as a field so checkMessageLength can remove and add it again around its own edits.
   */
  private TextWatcher mTextWatcher;
  private void selectFont(final CardFonts.CardFont font) {
    // The preview's font is updated at once; the message field follows when the posted click runs.
    mPreviewTextViewLayoutChangeListener.setFont(font);
    mFontListView.post(new Runnable() {
      @Override
      public void run() {
        View v = mFontListView.findViewWithTag(font);
        // The font must be one of CardFonts.array, since the view is used without a null check.
        v.performClick();
        HorizontalScrollView parent = (HorizontalScrollView)mFontListView.getParent();
        // Scrolls the font strip so the chosen font is centered.
        parent.scrollTo((int)(v.getX() - (parent.getWidth() - (v.getWidth())) / 2), 0);
      }
    });
  }

  /**
   * Keeps the message within 12 lines by cutting characters from the end and showing the too-long
   * toast.
   */
  private void checkMessageLength(Editable editable, int cursorPos) {
    int charsRemoved = 0;
    // The watcher is removed during trimming because each setText would otherwise call this method
    // again from afterTextChanged.
    mMessageView.removeTextChangedListener(mTextWatcher);
    // Trim trailing characters until the message fits in 12 lines
    while (mMessageView.getLineCount() > 12) {
      ++charsRemoved;
      mMessageView.setText(editable.subSequence(0, editable.length() - charsRemoved));
      mMessageToast.show();
    }
    // The cursor goes back to where the edit left it, clamped to the new end; a saved position of
    // 50 in a text trimmed to 48 becomes 48.
    if (charsRemoved > 0) {
      mMessageView.setSelection(cursorPos > mMessageView.length() ? mMessageView.length() : cursorPos);
    }
    mMessageView.addTextChangedListener(mTextWatcher);
  }
  
  /**
   * Handles load-queue and zoom-worker replies.
   */
  @Override
  public boolean handleMessage(Message msg) {
    switch (msg.what) {
      case LoadQueue.REQ_INITIAL: {
        LoadQueue.LoadResponse resp = (LoadQueue.LoadResponse)msg.obj;
        // The thumbnail for a file that is no longer current is dropped; the check compares
        // references, not paths.
        if (mFile != resp.file)
          break;
        // A failed load shows the error image and leaves Next disabled.
        if (resp.drawable == null) {
          mPictureView.setImageDrawable(ImageCache.thumbError);
          break;
        }
        prepareImageView(resp.drawable);

        break;
      }
      case ZoomWorker.ZOOM_CARD: {
        // A non-zero arg1 carries a ZException; the user stays on the picture step.
        if (msg.arg1 != 0) {
          Toast.makeText(this, ((ZException)msg.obj).getMessage(), Toast.LENGTH_LONG).show();
        } else {
          mPostcard = (Postcard)msg.obj;
          Notifier.scheduleNextDay();
          // Success stores the composed card and advances, which is the deferred half of Next in
          // applyStep.
          setStep(mCurStep + 1);
        }
        if (mProgressDlg != null)
          mProgressDlg.dismiss();
        mProgressDlg = null;

        break;
      }
      default:
        return false;
    }
    return false;
  }

  /**
   * Purchase setup finished; the price is refreshed for the addresses already checked.
   */
  @Override
  public void onPurchaseInitialized() {
    hideProgressDialog();
    checkCount();
  }

  /**
   * If purchase setup fails, the user is sent back to the text step.
   */
  @Override
  public void onInitPurchaseError(int msgId) {
    hideProgressDialog();
    Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
    setStep(STEP_TEXT);
  }

  /**
   * After the bundle is built, the detail screen opens with the card and a flag to send it right
   * away, and the wizard closes.
   */
  @Override
  public void onBundleCreated() {
    hideProgressDialog();
    Intent detailInt = new Intent(getApplicationContext(), ActPostcardDetail.class);
    detailInt.putExtra("detail_card", mPostcard);
    detailInt.putExtra("detail_send_now", true);
    startActivity(detailInt);
    finish();
  }

  @Override
  public void onCreateBundleError(String errMsg) {
    hideProgressDialog();
    Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
  }

  /**
   * Every progress dialog uses the same tag, so hideProgressDialog closes whichever one was shown.
   */
  private void showProgressDialog(int msgId) {
    ProgressDlgFrag dialog = ProgressDlgFrag.create(msgId);
    dialog.show(getFragmentManager(), "progress_dialog_fragment");
  }

  private void hideProgressDialog() {
    // Finds the progress dialog by its shared tag; if none is showing, nothing happens.
    ProgressDlgFrag dialog = (ProgressDlgFrag)getFragmentManager().findFragmentByTag("progress_dialog_fragment");
    if (dialog != null)
      dialog.dismiss();
  }

  /**
   * Updates the buy button's price for the currently checked addresses.
   */
  private void checkCount() {
    View buyView = findViewById(R.id.postcard_send_buy);
    mSendModel.adjustPriceOnBuyView(buyView, getAddresses());
  }
  
  /**
   * Collects the checked addresses in list order. With a header at position 0 and checks at 2 and
   * 4, it returns those two items.
   */
  private Address[] getAddresses() {
    Address[] addresses = new Address[mAddressListView.getCheckedItemCount()];
    SparseBooleanArray checked = mAddressListView.getCheckedItemPositions();
    // Every list position is visited, including header and footer; only checked positions are
    // copied.
    for (int i = 0, j = 0; i < mAddressListView.getCount(); ++i) {
      if (checked.get(i))
        addresses[j++] = (Address)mAddressListView.getItemAtPosition(i);
    }
    return addresses;
  }

}
