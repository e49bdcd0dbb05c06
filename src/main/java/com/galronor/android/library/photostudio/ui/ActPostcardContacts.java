/*
 * Shows the stored postcard addresses in an expandable list, where each group is a run of
 * consecutive addresses sharing the first character of their name. It lets the user check
 * addresses and pass their ids to ActPostcard, or add, edit and delete addresses through dialogs.
 * CardStorage feeds AddressAdapter.setAddresses, which rebuilds the groups. Each data change is
 * followed by expandAllAddresses, because the rebuilt groups are not expanded. The list's checked
 * flat positions drive the new-card button and the delete menu item through checkSelectedCount.
 * The storage is fetched in onCreate and closed in onDestroy.
 */
package com.galronor.android.library.photostudio.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.R;
import com.galronor.android.library.photostudio.cards.Address;
import com.galronor.android.library.photostudio.cards.CardStorage;

import java.util.ArrayList;
import java.util.List;

public class ActPostcardContacts extends Activity
{
	/**
	 * Request code that lets onActivityResult recognise the return from the ActPostcard wizard.
	 */
	private static final int REQ_WIZARD = 1;
	/**
	 * Shared with the adapter; stays null when getInstance threw, which onDestroy checks before
	 * closing.
	 */
	private CardStorage mCardStorage;
	private AddressAdapter mAddressAdapter;
	private ExpandableListView mAddressListView;
	private Button mNewCardView;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.postcard_manager_addresses);

		// If the storage or the first address load fails, the activity shows an error and
		// finishes; the return keeps the rest of onCreate from touching a null adapter.
		try
		{
			mCardStorage = CardStorage.getInstance();
			// The constructor already loads the addresses and calls this listener, so the
			// empty-list view is set before the list is attached.
			mAddressAdapter = new AddressAdapter(this, mCardStorage, new AddressAdapter.OnShowEmptyListener()
			{
				@Override
				public void onShowEmpty(boolean empty)
				{
					findViewById(R.id.manager_address_empty).setVisibility(empty ? View.VISIBLE : View.GONE);
				}
			});
		}
		catch (ZException e)
		{
			Toast.makeText(this, R.string.postcard_error_cardstorage, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		mAddressListView = (ExpandableListView)findViewById(R.id.manager_address_list);
		mAddressListView.setAdapter(mAddressAdapter);
		mAddressAdapter.setOnItemCheckedChangeListener(new AddressAdapter.OnItemCheckedChangeListener()
		{
			@Override
			public void onItemCheckedChange(int position, boolean checked)
			{
				checkSelectedCount();
			}
		});

		// Returning true consumes header clicks, so groups cannot be collapsed and every address
		// row stays visible.
		mAddressListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
		{
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
			{
				return true;
			}
		});

		expandAllAddresses();

		mNewCardView = (Button)findViewById(R.id.manager_address_new_card);
		// Starts disabled because nothing is checked yet; checkSelectedCount turns it on once at
		// least one row is checked.
		mNewCardView.setEnabled(false);
		mNewCardView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Walks every flat position and keeps only checked ones; checks are set only on
				// child rows, so every hit is an Address. Example: headers at 0 and 3 with
				// children at 1, 2 and 4; checking 2 and 4 gives a two-element array of their ids.
				int[] addresses = new int[mAddressListView.getCheckedItemCount()];
				SparseBooleanArray checked = mAddressListView.getCheckedItemPositions();

				for (int pos = 0, addrIndex = 0; pos < mAddressListView.getCount(); pos++)
				{
					if (checked.get(pos)) addresses[addrIndex++] = ((Address)mAddressListView.getItemAtPosition(pos)).id;
				}

				Intent intent = new Intent(getApplicationContext(), ActPostcard.class);
				intent.putExtra("addresses", addresses);

				// Whatever result the wizard returns, onActivityResult reloads the address list.
				startActivityForResult(intent, REQ_WIZARD);
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		if (mCardStorage != null)
			mCardStorage.close();
		super.onDestroy();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			case REQ_WIZARD:
			{
				try
				{
					// Reloading rebuilds the groups, so they must be expanded again; a storage
					// failure leaves the old list and only shows a message.
					mAddressAdapter.setAddresses(mCardStorage.getAddresses(false));
					expandAllAddresses();
				}
				catch (ZException e)
				{
					Toast.makeText(this, R.string.postcard_error_cardstorage, Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.postcard_contacts, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs again whenever checkSelectedCount invalidates the menu, so delete is offered only
		// while something is checked.
		menu.findItem(R.id.postcard_delete_address).setVisible(mAddressListView.getCheckedItemCount() > 0);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == R.id.postcard_new_address)
		{
			// A null address opens the dialog for a new entry; the accepted address is saved and
			// the list reloaded.
			ActPostcard.AddressDlgFrag.create(null, new ActPostcard.AddressDlgFrag.OnAcceptListener()
			{
				@Override
				public void onAccept(Address address)
				{
					mAddressAdapter.saveAddress(address);
					expandAllAddresses();
				}
			}).show(getFragmentManager(), "address_dialog");
			return true;
		}
		else if (itemId == R.id.postcard_delete_address)
		{
			SimpleDlgFrag.create(R.string.postcard_manager_delete_address_title,
			                     R.string.postcard_manager_delete_address_text,
			                     R.string.btn_yes,
			                     new DialogInterface.OnClickListener()
			                     {
				                     @Override
				                     public void onClick(DialogInterface dialog, int which)
				                     {
					                     // Checked rows are gathered and unchecked before
					                     // deleting, because deletion shifts flat positions and
					                     // stale checks would land on other rows.
					                     Address[] addresses = new Address[mAddressListView.getCheckedItemCount()];
					                     SparseBooleanArray checked = mAddressListView.getCheckedItemPositions();

					                     for (int pos = 0, addrIndex = 0; pos < mAddressListView.getCount(); pos++)
					                     {
						                     if (checked.get(pos))
						                     {
							                     addresses[addrIndex++] = (Address)mAddressListView.getItemAtPosition(pos);
							                     mAddressListView.setItemChecked(pos, false);
						                     }
					                     }

					                     // Called after unchecking, so the button is disabled and
					                     // the delete item hidden before the list changes.
					                     checkSelectedCount();
					                     mAddressAdapter.deleteAddresses(addresses);
					                     expandAllAddresses();
				                     }
			                     }, R.string.btn_no, null).show(getFragmentManager(), "simple_dialog_fragment");
			return true;
		}

		// Handles the action bar home button, which simply closes the activity.
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void expandAllAddresses()
	{
		for (int i = 0; i < mAddressAdapter.getGroupCount(); i++)
		{
			mAddressListView.expandGroup(i);
		}
	}

	/**
	 * Keeps the new-card button and the menu in step with the list's checked count.
	 */
	private void checkSelectedCount()
	{
		mNewCardView.setEnabled(mAddressListView.getCheckedItemCount() > 0);

		// Posting defers the menu invalidation until the current check-change event has finished.
		mNewCardView.post(new Runnable()
		{
			@Override
			public void run()
			{
				invalidateOptionsMenu();
			}
		});
	}

	/**
	 * Holds the addresses as one flat array; each group stores only its header and the array index
	 * of its first address, so a group's children are a contiguous slice.
	 */
	private static class AddressAdapter extends BaseExpandableListAdapter
	{
		private Activity mCtx;
		private LayoutInflater mLI;
		private CardStorage mCardStorage;
		private Address[] mAddresses;
		private List<GroupItem> mGroupItems;
		private OnShowEmptyListener mOnShowEmptyListener;
		private OnItemCheckedChangeListener mOnItemCheckedChangeListener;
		/**
		 * One shared listener for all row checkboxes; the checkbox tag carries the row's flat list
		 * position, which is forwarded to the activity.
		 */
		private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (mOnItemCheckedChangeListener != null)
				{
					mOnItemCheckedChangeListener.onItemCheckedChange((Integer)buttonView.getTag(), isChecked);
				}
			}
		};

		public AddressAdapter(Activity ctx, CardStorage cardStorage, OnShowEmptyListener onShowEmptyListener) throws ZException
		{
			mCtx = ctx;
			mLI = mCtx.getLayoutInflater();
			mCardStorage = cardStorage;
			mOnShowEmptyListener = onShowEmptyListener;

			setAddresses(mCardStorage.getAddresses(false));
		}

		/**
		 * The order matters: the groups must be rebuilt before notifying the list, and emptiness
		 * is reported after the new array is in place.
		 */
		public void setAddresses(Address[] addresses)
		{
			mAddresses = addresses;
			initGroups();
			notifyDataSetChanged();

			if (mOnShowEmptyListener != null) mOnShowEmptyListener.onShowEmpty(mAddresses.length == 0);
		}

		/**
		 * On failure of either the save or the reload only a message is shown and the previous
		 * list stays.
		 */
		public void saveAddress(Address address)
		{
			try
			{
				mCardStorage.saveAddress(address);
				setAddresses(mCardStorage.getAddresses(false));
			}
			catch (ZException e)
			{
				Toast.makeText(mCtx, R.string.postcard_error_saveaddress, Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * Each address is deleted on its own, so one failure shows a message and the rest are
		 * still tried; the list is reloaded once at the end.
		 */
		public void deleteAddresses(Address[] addresses)
		{
			for (Address address : addresses)
			{
				try
				{
					mCardStorage.deleteAddress(address);
				}
				catch (ZException e)
				{
					Toast.makeText(mCtx, R.string.postcard_error_deleteaddress, Toast.LENGTH_LONG).show();
				}
			}

			try
			{
				setAddresses(mCardStorage.getAddresses(false));
			}
			catch (ZException e)
			{
				Toast.makeText(mCtx, R.string.postcard_error_cardstorage, Toast.LENGTH_LONG).show();
			}
		}

		public void setOnItemCheckedChangeListener(OnItemCheckedChangeListener listener)
		{
			mOnItemCheckedChangeListener = listener;
		}

		/**
		 * Starts a new group whenever the first character differs from the previous address's.
		 * Example: "Anna", "Alex", "Bob" give groups ("A", 0) and ("B", 2). The comparison is
		 * case-sensitive, non-adjacent names with the same letter form separate groups, and every
		 * name needs at least one character.
		 */
		private void initGroups()
		{
			mGroupItems = new ArrayList<>();
			String currentGroup = "";
			int position = -1;
			for (Address address : mAddresses)
			{
				position++;
				String firstCharacter = address.name.substring(0, 1);
				if (!currentGroup.equals(firstCharacter))
				{
					mGroupItems.add(new GroupItem(firstCharacter, position));
					currentGroup = firstCharacter;
				}
			}
		}

		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			// The child's array index is the group's start index plus the child position, e.g.
			// group start 2, child 0 gives index 2.
			return mAddresses[((GroupItem)getGroup(groupPosition)).index + childPosition];
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			return ((Address)getChild(groupPosition, childPosition)).id;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, final ViewGroup parent)
		{
			if (convertView == null) convertView = mLI.inflate(R.layout.address_item, parent, false);

			final Address address = (Address)getChild(groupPosition, childPosition);
			// The flat list position of this child is the key the list uses for its checked state.
			final int flatPos = ((ExpandableListView)parent).getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));

			// Tapping the checker area toggles the list's checked flag for this row instead of the
			// checkbox directly.
			convertView.findViewById(R.id.address_item_checker).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					boolean isChecked = !((AbsListView)parent).isItemChecked(flatPos);
					((AbsListView)parent).setItemChecked(flatPos, isChecked);
				}
			});

			convertView.findViewById(R.id.address_item_edit).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ActPostcard.AddressDlgFrag.create(address, new ActPostcard.AddressDlgFrag.OnAcceptListener()
					{
						@Override
						public void onAccept(Address address)
						{
							saveAddress(address);
							((ActPostcardContacts)mCtx).expandAllAddresses();
						}
					}).show(mCtx.getFragmentManager(), "address_dialog");
				}
			});

			// The tag is set before the state is bound so the shared listener reports this row's
			// position; the checkbox state is copied from the list's checked state.
			CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.address_item_checkbox);
			checkBox.setTag(flatPos);
			checkBox.setChecked(((AbsListView)parent).isItemChecked(flatPos));
			checkBox.setOnCheckedChangeListener(mOnCheckedChangeListener);

			((TextView)convertView.findViewById(R.id.address_item_address)).setText(address.getSingleLine());
			((TextView)convertView.findViewById(R.id.address_item_eta)).setText(mCtx.getString(R.string.postcard_manager_history_eta) + DateFormat.getMediumDateFormat(mCtx).format(address.getEta(0L)));

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition)
		{
			// Child count is the next group's start index, or the array length for the last group,
			// minus this group's start. Example: starts 0 and 2 with 3 addresses give 2 and 1.
			return (groupPosition == getGroupCount() - 1 ? mAddresses.length : ((GroupItem)getGroup(groupPosition + 1)).index) - ((GroupItem)getGroup(groupPosition)).index;
		}

		@Override
		public Object getGroup(int groupPosition)
		{
			return mGroupItems.get(groupPosition);
		}

		@Override
		public int getGroupCount()
		{
			return mGroupItems.size();
		}

		@Override
		public long getGroupId(int groupPosition)
		{
			// Headers are unique only within consecutive runs, so ids come from the header text's
			// hash.
			return ((GroupItem)getGroup(groupPosition)).header.hashCode();
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			if (convertView == null) convertView = mLI.inflate(R.layout.address_group, parent, false);
			((TextView)convertView.findViewById(R.id.address_group_text)).setText(((GroupItem)getGroup(groupPosition)).header);
			return convertView;
		}

		@Override
		public boolean hasStableIds()
		{
			// Child ids come from Address.id, which lets the list keep its state across reloads.
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			// Rows are not selectable; checking happens through the checker and checkbox views.
			return false;
		}

		/**
		 * A group header and the array index of the first address in its run.
		 */
		private class GroupItem
		{
			String header;
			int index;

			private GroupItem(String header, int index)
			{
				this.header = header;
				this.index = index;
			}
		}

		public interface OnShowEmptyListener
		{
			void onShowEmpty(boolean empty);
		}

		public interface OnItemCheckedChangeListener
		{
			void onItemCheckedChange(int position, boolean isChecked);
		}
	}
}
