package com.selnelia.huayumessenger.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnelia.huayumessenger.R;
import com.selnelia.huayumessenger.domain.InboxItem;

import java.util.List;

/**
 * Inbox rows: the item's drawable, who the message is from and its text.
 */
public class InboxListViewAdapter extends ArrayAdapter<InboxItem> {

    public InboxListViewAdapter(Context context, List<InboxItem> inboxItems) {
        super(context, R.layout.message_list_item, inboxItems);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InboxItem inboxItem = getItem(position);
        return bindRow(convertView, parent, inboxItem.icon, inboxItem.getFromUser(), inboxItem.getMessageText());
    }

    static View bindRow(View convertView, ViewGroup parent, Drawable drawable, String fromUser, String messageText) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.message_list_item, parent, false);
        ((ImageView) row.findViewById(R.id.message_image)).setImageDrawable(drawable);
        ((TextView) row.findViewById(R.id.message_from)).setText(fromUser);
        ((TextView) row.findViewById(R.id.message_text)).setText(messageText);
        return row;
    }
}
