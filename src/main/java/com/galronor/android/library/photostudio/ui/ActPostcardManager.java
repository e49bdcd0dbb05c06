/*
 * Shows the user's postcards in an expandable list with three groups (unfinished, unsent and
 * sent), headed by a promo panel and a row of template thumbnails that open the postcard wizard.
 * onCreate builds both headers, then asks for external-storage write permission. Only once it is
 * granted, either at once or later in onRequestPermissionsResult, does initCards open CardStorage
 * and attach the inner CardAdapter. The adapter holds snapshots of the three card arrays and
 * reloads them through changeData whenever a started activity returns or a card is deleted.
 * Thumbnails load through LoadQueue, come back to the adapter's Handler callback and are kept in
 * an ImageCache, which onActivityResult clears for a card that was just edited.
 */
package com.galronor.android.library.photostudio.ui;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.R;
import com.galronor.android.library.photostudio.cards.Address;
import com.galronor.android.library.photostudio.cards.CardFonts;
import com.galronor.android.library.photostudio.cards.CardStorage;
import com.galronor.android.library.photostudio.cards.Postcard;
import com.galronor.android.library.photostudio.cards.Templates;
import com.galronor.android.library.photostudio.io.FileData;
import com.galronor.android.library.photostudio.io.ImageCache;
import com.galronor.android.library.photostudio.io.ImageDrawable;
import com.galronor.android.library.photostudio.io.LoadQueue;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ActPostcardManager extends Activity
{
    /**
     * Hook supplied by the hosting app through setActionBarInterface. It must be set before this
     * activity is created, since onCreate calls setUpActionBar on it directly, and the settings
     * menu item calls startPreferences.
     */
    public interface IActionBar
    {
        void setUpActionBar(ActionBar actionBar);

        void startPreferences(Activity activity);
    }

    /**
     * Static, so one hook is shared by every instance of this activity and stays set across
     * activity recreation.
     */
    private static IActionBar mIActionBar;
    /**
     * Permission request code; it is matched only in onRequestPermissionsResult, separately from
     * the REQ_* activity result codes below.
     */
    private static final int PERMREQ_INIT_CARDS = 1;

    private CardStorage mCardStorage;
    private ImageCache mLoadCache;
    private LoadQueue mLoadQueue;
    private CardAdapter mCardAdapter;
    private ExpandableListView mCardListView;
    private TextView mPromoTextView, mPromoAddressView;
    private ViewFlipper mPromoFlipperView;
    private Timer mPromoFlipperTimer;
    /**
     * Card handed to the wizard for editing, kept until the wizard returns so that its cached
     * thumbnail can be dropped then.
     */
    private Postcard mEditCard;
    private BroadcastReceiver mOrdersSentReceiver;

    private final static int REQ_DETAIL = 1;
    private final static int REQ_WIZARD = 2;
    private final static int REQ_CONTACTS = 3;

    public static void setActionBarInterface(IActionBar actionBar)
    {
        mIActionBar = actionBar;
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.postcard_manager);
        mIActionBar.setUpActionBar(getActionBar());

        // Thumbnail cache sized at 1024*1024 = 1,048,576, shared by every row of the card list.
        mLoadCache = new ImageCache(true, 1024*1024);
        mLoadQueue = new LoadQueue();
        // Started before any adapter exists, because getChildView sends load requests to the queue
        // as soon as rows are drawn.
        mLoadQueue.startProcessing();

        mCardListView = (ExpandableListView) findViewById(R.id.manager_card_list);

        LayoutInflater li = getLayoutInflater();

        View promoView = li.inflate(R.layout.postcard_manager_promo_item, mCardListView, false);
        mPromoTextView = (TextView) promoView.findViewById(R.id.postcard_manager_promo_text);
        mPromoTextView.setText(R.string.postcard_promo_text);
        mPromoTextView.setTypeface(Typeface.createFromAsset(getAssets(), CardFonts.PROMO_FONT.fileName));
        mPromoTextView.addOnLayoutChangeListener(new ActPostcard.PreviewTextLayoutChangeListener(CardFonts.PROMO_FONT));
        mPromoAddressView = (TextView) promoView.findViewById(R.id.postcard_manager_promo_address);
        mPromoAddressView.setText(Address.PREVIEW.getMultiLine());
        mPromoAddressView.setTypeface(Typeface.createFromAsset(getAssets(), CardFonts.FONT_OPENSANS.fileName));
        mPromoAddressView.addOnLayoutChangeListener(new ActPostcard.PreviewAddressLayoutChangeListener());
        mPromoFlipperView = (ViewFlipper) promoView.findViewById(R.id.postcard_promo_flipper);
        // A tap flips the promo at once and cancels the timer, so the automatic flip scheduled
        // below no longer happens.
        mPromoFlipperView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mPromoFlipperView.showNext();
                mPromoFlipperTimer.cancel();
            }
        });
        // One-shot task that flips the promo once after 5000 ms. TimerTask runs on the timer's own
        // thread, so the flip is posted to the UI thread.
        mPromoFlipperTimer = new Timer();
        mPromoFlipperTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mPromoFlipperView.showNext();
                    }
                });
            }
        }, 5000);
        // Starts the wizard with no extras, i.e. a blank new card rather than a template or an
        // edit.
        promoView.findViewById(R.id.postcard_promo_new).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getApplicationContext(), ActPostcard.class);
                startActivityForResult(intent, REQ_WIZARD);
            }
        });
        // Headers are added here, before initCards calls setAdapter, as ListView requires on older
        // platform releases.
        mCardListView.addHeaderView(promoView);

        View templateView = li.inflate(R.layout.postcard_manager_template_item, mCardListView, false);
        View.OnClickListener templateClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The tag is the template's index in Templates.getArray, set in the loop below,
                // and goes to the wizard as the "template" extra.
                int tmplId = (Integer) v.getTag();
                Intent intent = new Intent(getApplicationContext(), ActPostcard.class);
                intent.putExtra("template", tmplId);
                startActivityForResult(intent, REQ_WIZARD);
            }
        };
        // One item per template, tagged with its index, below the promo header.
        ViewGroup templates = (ViewGroup) templateView.findViewById(R.id.postcard_templates);
        Templates.Template[] templateArray = Templates.getArray(this);
        for (int i = 0; i < templateArray.length; i++)
        {
            View item = li.inflate(R.layout.template_item, templates, false);
            ((ImageView) item.findViewById(R.id.template_item_image)).setImageDrawable(templateArray[i].getThumbnail(Globals.res));
            item.setTag(i);
            item.setOnClickListener(templateClickListener);
            templates.addView(item);
        }
        mCardListView.addHeaderView(templateView);

        // Card storage is opened only once write permission is held; otherwise the list stays
        // without an adapter until the user answers the request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMREQ_INIT_CARDS);
        else
            initCards();

        mCardListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
            {
                Postcard selectedCard = (Postcard) mCardAdapter.getChild(groupPosition, childPosition);
                // Cards in the sent and unsent groups open read-only in the detail screen.
                // Unfinished cards reopen in the wizard with edit_postcard set, and mEditCard
                // remembers them for onActivityResult.
                if (groupPosition == CardAdapter.GROUP_SENT || groupPosition == CardAdapter.GROUP_UNSENT)
                {
                    Intent intent = new Intent(getApplicationContext(), ActPostcardDetail.class);
                    intent.putExtra("detail_card", selectedCard);
                    startActivityForResult(intent, REQ_DETAIL);
                }
                else
                {
                    mEditCard = selectedCard;
                    Intent intent = new Intent(getApplicationContext(), ActPostcard.class);
                    intent.putExtra("postcard", selectedCard);
                    intent.putExtra("edit_postcard", true);
                    startActivityForResult(intent, REQ_WIZARD);
                }

                // Returning true marks the click as handled by this listener.
                return true;
            }
        });
        mCardListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
            {
                // Consuming every group click stops the user from collapsing the groups that
                // initCards expanded.
                return true;
            }
        });
        // The long-press menu built in onCreateContextMenu applies to the whole list; rows that
        // are not cards get no items.
        registerForContextMenu(mCardListView);
    }

    @Override
    protected void onDestroy()
    {
        // Each release is guarded because onCreate may have ended before initCards ran (permission
        // still pending or denied) or initCards may have failed.
        if (mOrdersSentReceiver != null)
            Globals.ctx.unregisterReceiver(mOrdersSentReceiver);
        if (mCardStorage != null)
            mCardStorage.close();
        if (mLoadQueue != null)
            mLoadQueue.stopProcessing();
        if (mPromoFlipperTimer != null)
            mPromoFlipperTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code is ignored. resultCode is not checked, so the list reloads even
        // when the started screen was cancelled.
        if (requestCode != REQ_DETAIL && requestCode != REQ_WIZARD && requestCode != REQ_CONTACTS)
            return;

        // The wizard may have rewritten the edited card's image under the same imagePath, so its
        // cached thumbnail is removed before the reload redraws the row.
        if (requestCode == REQ_WIZARD && mEditCard != null)
        {
            mLoadCache.invalidate(mEditCard.imagePath);
            mEditCard = null;
        }

        try
        {
            // Reloads all three groups from storage; a read failure leaves the old arrays in place
            // and only shows a toast.
            mCardAdapter.changeData(mCardStorage);
        }
        catch (ZException e)
        {
            Toast.makeText(this, R.string.postcard_error_cardstorage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.postcard_manager, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The contacts screen also returns through onActivityResult, using REQ_CONTACTS, which
        // refreshes the card list.
        if (id == R.id.postcard_contacts)
        {
            Intent intent = new Intent(getApplicationContext(), ActPostcardContacts.class);
            startActivityForResult(intent, REQ_CONTACTS);
            return true;
        }
        if (id == R.id.postcard_settings)
        {
            mIActionBar.startPreferences(this);
            return true;
        }
        // The action bar's home button simply closes this screen.
        if (id == android.R.id.home)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        // Only child rows (cards) get the menu; group headers and the promo and template headers
        // return with no items.
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        if (type != ExpandableListView.PACKED_POSITION_TYPE_CHILD)
            return;

        getMenuInflater().inflate(R.menu.postcard_manager_ctx, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.postcard_delete_card)
        {
            ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
            // Group and child positions are taken from the long-pressed row now, and the card is
            // looked up again only when the user confirms with Yes.
            final int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            final int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
            SimpleDlgFrag.create(R.string.postcard_manager_delete_card, R.string.postcard_manager_delete_card_text, R.string.btn_yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // deleteCard removes the card from storage and then reloads every group, so
                    // the list shows the new contents at once.
                    mCardAdapter.deleteCard((Postcard) mCardAdapter.getChild(groupPosition, childPosition));
                }
            }, R.string.btn_no, null).show(getFragmentManager(), "simple_dialog_fragment");
            return true;
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case PERMREQ_INIT_CARDS:
                // An empty grantResults array (an interrupted request) counts as a denial, and the
                // activity closes because it cannot show cards without storage.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    initCards();
                else
                    finish();
        }
    }

    private void initCards()
    {
        try
        {
            // Any failure in opening storage or in the adapter's first changeData shows a toast
            // and closes the activity, leaving mCardAdapter unset.
            mCardStorage = CardStorage.getInstance();
            mCardAdapter = new CardAdapter(mCardStorage);
        }
        catch (Exception e)
        {
            Toast.makeText(ActPostcardManager.this, R.string.postcard_error_cardstorage, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        mCardListView.setAdapter(mCardAdapter);

        // Expands all three groups, matching CardAdapter.GROUP_COUNT; group clicks are consumed,
        // so they stay expanded.
        for (int i = 0; i < 3; i++)
            mCardListView.expandGroup(i);
    }

    /**
     * Adapter over three fixed groups whose positions are the GROUP_* constants. Its rows start
     * thumbnail loads, and it is the Handler.Callback that receives their results.
     */
    private class CardAdapter extends BaseExpandableListAdapter implements Handler.Callback
    {
        private LayoutInflater mLI;
        private Handler mHandler;
        /**
         * Snapshots taken by changeData; they are replaced as whole arrays on every reload, never
         * edited in place.
         */
        private Postcard[] mUnfinishedCards, mUnsentCards, mSentCards;

        private static final int GROUP_COUNT = 3;
        private static final int GROUP_UNFINISHED = 0;
        private static final int GROUP_UNSENT = 1;
        private static final int GROUP_SENT = 2;

        public CardAdapter(CardStorage storage) throws ZException
        {
            mLI = getLayoutInflater();
            // The Handler is created on the UI thread during initCards, so LoadQueue responses
            // reach handleMessage on that thread, where views may be touched.
            mHandler = new Handler(this);
            changeData(storage);
        }

        /**
         * Replaces all three arrays before notifyDataSetChanged redraws the list.
         * invalidateOptionsMenu rebuilds the action bar menu after each reload.
         */
        public void changeData(CardStorage storage) throws ZException
        {
            mUnfinishedCards = storage.getUnfinishedCards();
            mUnsentCards = storage.getUnsentCards();
            mSentCards = storage.getSentCards();
            notifyDataSetChanged();
            invalidateOptionsMenu();
        }

        /**
         * Works on the activity's mCardStorage rather than a passed-in storage. A failure in
         * either the delete or the reload shows the delete-error toast.
         */
        public void deleteCard(Postcard card)
        {
            try
            {
                mCardStorage.deleteCard(card);
                changeData(mCardStorage);
            }
            catch (ZException e)
            {
                Toast.makeText(ActPostcardManager.this, R.string.postcard_error_deletecard, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public int getGroupCount()
        {
            return GROUP_COUNT;
        }

        @Override
        public Object getGroup(int groupPosition)
        {
            if (groupPosition == GROUP_UNFINISHED)
                return getString(R.string.postcard_manager_unfinished);
            if (groupPosition == GROUP_UNSENT)
                return getString(R.string.postcard_manager_unsent);
            // Any position other than 0 or 1 is treated as the sent group; the same fallback is
            // used in getChildrenCount and getChild.
            return getString(R.string.postcard_manager_sent);
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            if (groupPosition == GROUP_UNFINISHED)
                return mUnfinishedCards.length;
            if (groupPosition == GROUP_UNSENT)
                return mUnsentCards.length;
            return mSentCards.length;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            if (groupPosition == GROUP_UNFINISHED)
                return mUnfinishedCards[childPosition];
            if (groupPosition == GROUP_UNSENT)
                return mUnsentCards[childPosition];
            return mSentCards[childPosition];
        }

        @Override
        public long getGroupId(int groupPosition)
        {
            // Every id is 0 and hasStableIds is false, so the list tracks rows only by position;
            // positions shift after each reload.
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            return 0;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            if (convertView == null)
                convertView = mLI.inflate(R.layout.postcard_group, parent, false);
            TextView textView = (TextView) convertView.findViewById(R.id.postcard_group_text);
            textView.setText((String) getGroup(groupPosition));
            // An empty group shows no header label, so only groups that hold cards are titled.
            textView.setVisibility(getChildrenCount(groupPosition) > 0 ? View.VISIBLE : View.GONE);
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            if (convertView == null)
                convertView = mLI.inflate(R.layout.postcard_item, parent, false);

            // Recycled row views keep their ViewHolder in the view tag. The image view is looked
            // up once, and the holder keeps a pending load across rebinds.
            ViewHolder holder = (ViewHolder) convertView.getTag();
            if (holder == null)
            {
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.imageView = (ImageView) convertView.findViewById(R.id.postcard_item_image);
            }

            Postcard card = (Postcard) getChild(groupPosition, childPosition);
            FileData.SimpleFileData imageFile = FileData.fromPath(card.imagePath);
            // Records which file this row now shows. handleMessage compares against it to drop
            // results meant for the card the row held before recycling.
            holder.file = imageFile;

            if (imageFile == null)
            {
                holder.imageView.setImageDrawable(ImageCache.thumbError);
            }
            else
            {
                ImageDrawable cdr = mLoadCache.get(imageFile);

                if (cdr != null)
                {
                    holder.imageView.setImageDrawable(cdr);
                }
                else
                {
                    holder.imageView.setImageDrawable(ImageCache.thumbLoading);
                    // A recycled row that still has a load pending gets that request retargeted to
                    // the new file instead of queuing a second one.
                    if (holder.request != null)
                        holder.request = mLoadQueue.updateRequest(holder.request, imageFile, mHandler, holder);
                    else
                        // 771 is the load request type, answered in handleMessage
                        holder.request = mLoadQueue.sendRequest(LoadQueue.REQ_POSTCARD, imageFile, mHandler, holder);
                }
            }

            TextView textInfo = (TextView) convertView.findViewById(R.id.postcard_item_address);
            // Unfinished cards show their text. Others show the single address, or, for any other
            // count including zero, a plural such as the count 3 passed as both quantity and
            // format argument.
            if (groupPosition == GROUP_UNFINISHED)
                textInfo.setText(card.text);
            else if (card.addresses.length == 1)
                textInfo.setText(card.addresses[0].getSingleLine());
            else
                textInfo.setText(Globals.res.getQuantityString(R.plurals.postcard_manager_recipients, card.addresses.length, card.addresses.length));

            TextView textStatus = (TextView) convertView.findViewById(R.id.postcard_item_status);
            ImageView imageStatus = (ImageView) convertView.findViewById(R.id.postcard_item_state);
            if (groupPosition == GROUP_UNFINISHED)
            {
                textStatus.setText(getString(R.string.postcard_manager_history_saved));
                imageStatus.setImageResource(R.drawable.send_saved);
            }
            else if (groupPosition == GROUP_UNSENT)
            {
                // A card in the unsent group counts as paid when it carries an orderId.
                textStatus.setText(getString(card.orderId != null ? R.string.postcard_manager_history_paid : R.string.postcard_manager_history_notpaid));
                imageStatus.setImageResource(R.drawable.send_sending);
            }
            else
            {
                // Sent-group status order: a stored error message wins; otherwise sent == 0 means
                // still sending; otherwise sent is a millisecond timestamp, shown as a
                // medium-format date after the sent label.
                if (card.error != null)
                {
                    textStatus.setText(card.error);
                    imageStatus.setImageResource(R.drawable.send_error);
                }
                else if (card.sent == 0)
                {
                    textStatus.setText(getString(R.string.postcard_manager_history_sending));
                    imageStatus.setImageResource(R.drawable.send_sending);
                }
                else
                {
                    textStatus.setText(getString(R.string.postcard_manager_history_sent) + DateFormat.getMediumDateFormat(ActPostcardManager.this).format(new Date(card.sent)));
                    imageStatus.setImageResource(R.drawable.send_ok);
                }
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return true;
        }

        @Override
        public boolean handleMessage(Message m)
        {
            // The adapter only ever sends REQ_POSTCARD, so any other message is treated as a
            // programming error.
            if (m.what != LoadQueue.REQ_POSTCARD)
                throw new RuntimeException("Unknown message type");
            LoadQueue.LoadResponse response = (LoadQueue.LoadResponse) m.obj;
            ViewHolder holder = (ViewHolder) response.data;
            // The request is finished whatever happens next, so a later rebind of this row starts
            // a fresh request rather than updating this one.
            holder.request = null;
            // A response for a file the row no longer shows is ignored and is not cached, and
            // false is returned.
            if (holder.file != null && holder.file.equals(response.file))
            {
                if (response.drawable == null)
                {
                    holder.imageView.setImageDrawable(ImageCache.thumbError);
                }
                else
                {
                    // Only successful loads are cached; a null drawable shows the error thumbnail,
                    // and a later rebind of the row loads the image again.
                    mLoadCache.put(response.file, response.drawable);
                    holder.imageView.setImageDrawable(response.drawable);
                }

                return true;
            }
            return false;
        }

        /**
         * Per-row state: the file the row wants, its image view, and the load request still
         * pending for it, if any.
         */
        private class ViewHolder
        {
            private FileData file;
            private ImageView imageView;
            private LoadQueue.LoadRequest request;
        }
    }
}
