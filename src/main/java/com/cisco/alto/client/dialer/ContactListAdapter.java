package com.cisco.alto.client.dialer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cisco.proximity.client.R;
import com.cisco.proximity.client.protocol2.response.ContactSearchHit;
import com.cisco.proximity.client.protocol2.response.ContactType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows for the dialer's list: one per call address of each search hit or recent, with the name,
 * the address and, for recents, an icon for the kind of call. Each item is a map with the keys
 * "name", "uri" and "type" (the ContactType name).
 */
public class ContactListAdapter extends ArrayAdapter<Map<String, String>> {
    private static final String KEY_NAME = "name";
    private static final String KEY_URI = "uri";
    private static final String KEY_TYPE = "type";

    private final int resource;
    private final LayoutInflater inflater;

    public ContactListAdapter(Context context, int resource) {
        super(context, resource);
        this.resource = resource;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces all rows, keeping the order of the list given.
     */
    public void populateContactList(List<ContactSearchHit> contacts) {
        setNotifyOnChange(false);
        clear();
        for (ContactSearchHit contact : contacts) {
            if (contact.getCallAddresses() == null) {
                continue;
            }
            for (String address : contact.getCallAddresses()) {
                Map<String, String> row = new HashMap<String, String>();
                row.put(KEY_NAME, contact.getName());
                row.put(KEY_URI, address);
                row.put(KEY_TYPE, String.valueOf(contact.getType()));
                add(row);
            }
        }
        notifyDataSetChanged();
    }

    public void clearContactList() {
        clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(resource, parent, false);
        Map<String, String> row = getItem(position);

        ((TextView)view.findViewById(R.id.list_name)).setText(row.get(KEY_NAME));
        ((TextView)view.findViewById(R.id.list_details)).setText(row.get(KEY_URI));

        ImageView indicator = (ImageView)view.findViewById(R.id.recents_indicator);
        int icon = indicatorIcon(row.get(KEY_TYPE));
        if (icon != 0) {
            indicator.setImageResource(icon);
            indicator.setVisibility(View.VISIBLE);
        } else {
            indicator.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * @return the icon for a kind of recent, or 0 for a directory hit
     */
    private static int indicatorIcon(String type) {
        if (ContactType.recentsPlaced.name().equals(type)) {
            return R.drawable.outgoing_call_icon;
        } else if (ContactType.recentsReceived.name().equals(type)) {
            return R.drawable.incoming_call_icon;
        } else if (ContactType.recentsMissed.name().equals(type)) {
            return R.drawable.missed_call_icon;
        }
        return 0;
    }
}
