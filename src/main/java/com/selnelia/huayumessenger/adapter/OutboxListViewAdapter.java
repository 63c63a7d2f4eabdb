package com.selnelia.huayumessenger.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selnelia.huayumessenger.R;
import com.selnelia.huayumessenger.domain.OutboxItem;

import java.util.List;

/**
 * Outbox rows: the send icon, or a sent message's thumbnail with who sent it and its text.
 */
public class OutboxListViewAdapter extends ArrayAdapter<OutboxItem> {

    public OutboxListViewAdapter(Context context, List<OutboxItem> outboxItems) {
        super(context, R.layout.message_list_item, outboxItems);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OutboxItem outboxItem = getItem(position);
        return InboxListViewAdapter.bindRow(convertView, parent, outboxItem.getSentImageAndIcon(),
                outboxItem.getFromUser(), outboxItem.getMessageText());
    }
}
