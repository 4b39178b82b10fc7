package com.welnemex.framework.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.welnemex.application.motion.R;
import com.welnemex.framework.node.NodeDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Drawer list of named groups. A group may hold nodes as children, shown with their connection
 * state; groups without children act as plain menu items.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter
{
	private final Context mContext;
	private final List<String> mGroups = new ArrayList<String>();
	private final Map<String, List<NodeDevice>> mChildren = new HashMap<String, List<NodeDevice>>();

	/**
	 * @param context
	 *            used to inflate the rows
	 * @param groups
	 *            the group names in display order
	 */
	public ExpandableListAdapter(Context context, List<String> groups)
	{
		this.mContext = context;
		this.mGroups.addAll(groups);
	}

	/**
	 * Inserts a group at the given position.
	 * 
	 * @param index
	 *            position of the new group
	 * @param groupName
	 *            the text of the group
	 */
	public void addGroupItem(int index, String groupName)
	{
		this.mGroups.add(index, groupName);
		notifyDataSetChanged();
	}

	/**
	 * Removes the first group equal to the given name; nothing happens when there is none.
	 * 
	 * @param groupName
	 *            the text of the group
	 */
	public void removeGroupItem(String groupName)
	{
		this.mGroups.remove(groupName);
		this.mChildren.remove(groupName);
		notifyDataSetChanged();
	}

	/**
	 * Sets the children of a group, replacing any it had. The list is kept, not copied.
	 * 
	 * @param groupName
	 *            the text of the group
	 * @param children
	 *            the nodes shown under the group
	 */
	public void setChildren(String groupName, List<NodeDevice> children)
	{
		this.mChildren.put(groupName, children);
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount()
	{
		return this.mGroups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		List<NodeDevice> children = this.mChildren.get(this.mGroups.get(groupPosition));
		return children == null ? 0 : children.size();
	}

	@Override
	public String getGroup(int groupPosition)
	{
		return this.mGroups.get(groupPosition);
	}

	@Override
	public NodeDevice getChild(int groupPosition, int childPosition)
	{
		return this.mChildren.get(this.mGroups.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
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
			convertView = LayoutInflater.from(this.mContext).inflate(R.layout.group_row, parent, false);
		((TextView) convertView.findViewById(R.id.group_row_text)).setText(getGroup(groupPosition));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		if (convertView == null)
			convertView = LayoutInflater.from(this.mContext).inflate(R.layout.child_row, parent, false);
		NodeDevice node = getChild(groupPosition, childPosition);
		TextView text = (TextView) convertView.findViewById(R.id.childText);
		text.setText(node.getName());
		text.setTextColor(this.mContext.getResources().getColor(node.isConnected() ? R.color.connected : R.color.disconnected));
		convertView.findViewById(R.id.imgExtra).setVisibility(node.isConnected() ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}
}
