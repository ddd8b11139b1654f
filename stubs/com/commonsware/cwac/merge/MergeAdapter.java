// Stand-in for the CWAC MergeAdapter (com.commonsware.cwac.merge); not the real library.
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter made of pieces, in the order added: single views (one row each) and whole
 * adapters (their rows). Positions, view types and enabled states are passed to the piece that
 * holds the row. Single views are never recycled; an added adapter's view types are kept apart from
 * the other adapters'. Changes in an added adapter are passed on as changes of this one.
 */
public class MergeAdapter extends BaseAdapter {

	/** A single view row. */
	private static final class ViewPiece {
		final View view;
		final boolean enabled;

		ViewPiece(View view, boolean enabled) {
			this.view = view;
			this.enabled = enabled;
		}
	}

	/** Where a position lands: the piece, the row inside it and the piece's first view type. */
	private static final class Slot {
		Object piece;
		int local;
		int typeOffset;
	}

	private final List<Object> pieces = new ArrayList<Object>();

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public MergeAdapter() {
	}

	/** Adds a single row, not enabled (not clickable in the list). */
	public void addView(View view) {
		addView(view, false);
	}

	/** Adds a single row; enabled rows can be selected and clicked in the list. */
	public void addView(View view, boolean enabled) {
		pieces.add(new ViewPiece(view, enabled));
		notifyDataSetChanged();
	}

	/** Adds all rows of the adapter, and follows its changes. */
	public void addAdapter(ListAdapter adapter) {
		pieces.add(adapter);
		adapter.registerDataSetObserver(observer);
		notifyDataSetChanged();
	}

	/** The first view with this id inside the added single views (not the adapters' rows), or null. */
	public View findViewById(int id) {
		for (Object piece : pieces) {
			if (piece instanceof ViewPiece) {
				View found = ((ViewPiece) piece).view.findViewById(id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Override
	public int getCount() {
		int count = 0;
		for (Object piece : pieces) {
			count += pieceCount(piece);
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		Slot slot = slot(position);
		if (slot.piece instanceof ViewPiece) {
			return ((ViewPiece) slot.piece).view;
		}
		return ((ListAdapter) slot.piece).getItem(slot.local);
	}

	@Override
	public long getItemId(int position) {
		Slot slot = slot(position);
		if (slot.piece instanceof ViewPiece) {
			return position;
		}
		return ((ListAdapter) slot.piece).getItemId(slot.local);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Slot slot = slot(position);
		if (slot.piece instanceof ViewPiece) {
			return ((ViewPiece) slot.piece).view;
		}
		return ((ListAdapter) slot.piece).getView(slot.local, convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		int count = 0;
		for (Object piece : pieces) {
			if (piece instanceof ListAdapter) {
				count += ((ListAdapter) piece).getViewTypeCount();
			}
		}
		return Math.max(1, count);
	}

	@Override
	public int getItemViewType(int position) {
		Slot slot = slot(position);
		if (slot.piece instanceof ViewPiece) {
			return AdapterView.ITEM_VIEW_TYPE_IGNORE;
		}
		int type = ((ListAdapter) slot.piece).getItemViewType(slot.local);
		return type < 0 ? type : slot.typeOffset + type;
	}

	@Override
	public boolean areAllItemsEnabled() {
		for (Object piece : pieces) {
			if (piece instanceof ViewPiece) {
				if (!((ViewPiece) piece).enabled) {
					return false;
				}
			} else if (!((ListAdapter) piece).areAllItemsEnabled()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		Slot slot = slot(position);
		if (slot.piece instanceof ViewPiece) {
			return ((ViewPiece) slot.piece).enabled;
		}
		return ((ListAdapter) slot.piece).isEnabled(slot.local);
	}

	private static int pieceCount(Object piece) {
		return piece instanceof ViewPiece ? 1 : ((ListAdapter) piece).getCount();
	}

	private Slot slot(int position) {
		if (position >= 0) {
			int start = 0;
			int typeOffset = 0;
			for (Object piece : pieces) {
				int count = pieceCount(piece);
				if (position < start + count) {
					Slot slot = new Slot();
					slot.piece = piece;
					slot.local = position - start;
					slot.typeOffset = typeOffset;
					return slot;
				}
				start += count;
				if (piece instanceof ListAdapter) {
					typeOffset += ((ListAdapter) piece).getViewTypeCount();
				}
			}
		}
		throw new IndexOutOfBoundsException("position " + position + ", count " + getCount());
	}
}
