/*
 * Backs a ListView of forum topic rows, each kept as a six-string array in insertion order. Rows
 * added through addSeparatorItem also have their index recorded in a sorted set. getItemViewType
 * turns that set into a second view type, and getView uses the type to pick the row's background.
 * The accessors read the title, topic id, pin flag and reply count by position. getView itself
 * fills in only the title, date and poster.
 */
package tow.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.TreeSet;

import lnw.lnwshoplib.R;

/**
 * Board topic list. Pinned topics are added with addSeparatorItem and shown as a second row type
 * on a grey background; other topics use addItem. getItem gives a row's title.
 */
public class MultipleItemList extends BaseAdapter {
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;

	/** Each row: title, date text, poster text, topic id, pin flag, reply count. */
	private ArrayList<String[]> rows = new ArrayList<String[]>();
	/**
	 * Indices into rows that are separator rows. They stay correct only because rows are appended
	 * and never removed one by one.
	 */
	private TreeSet<Integer> separators = new TreeSet<Integer>();
	private Context context;
	private LayoutInflater inflater;

	public MultipleItemList(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public void addItem(String title, String date, String by, String topicId, String isPin, String replies) {
		rows.add(new String[]{title, date, by, topicId, isPin, replies});
		notifyDataSetChanged();
	}

	public void addSeparatorItem(String title, String date, String by, String topicId, String isPin, String replies) {
		// Records the index the row is about to take before addItem appends it: with two rows
		// present, 2 goes into the set and the new row lands at index 2.
		separators.add(rows.size());
		addItem(title, date, by, topicId, isPin, replies);
	}

	public void clearAllItems() {
		rows.clear();
		// Clearing both together keeps old separator indices from marking new rows that later take
		// the same positions.
		separators.clear();
		notifyDataSetChanged();
	}

	public String getPin(int position) {
		return rows.get(position)[4];
	}

	public String getTopicId(int position) {
		return rows.get(position)[3];
	}

	public String getReplyID(int position) {
		return rows.get(position)[5];
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public String getItem(int position) {
		return rows.get(position)[0];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return separators.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types make ListView hand getView only a convertView from a row of the same
		// type.
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.forum_topic_row, parent, false);
			// Setting the background only when inflating is enough because recycled views never
			// cross between the two view types.
			convertView.setBackgroundColor(ContextCompat.getColor(context,
					getItemViewType(position) == TYPE_SEPARATOR ? R.color.lowGray : R.color.white));
		}
		String[] row = rows.get(position);
		((TextView) convertView.findViewById(R.id.forum_title)).setText(row[0]);
		((TextView) convertView.findViewById(R.id.forum_postdate)).setText(row[1]);
		((TextView) convertView.findViewById(R.id.forum_postperson)).setText(row[2]);
		return convertView;
	}
}
