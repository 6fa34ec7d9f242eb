/*
 * Stand-in for the host app's conversation list adapter (the host app is not to be had): one item
 * per rconversation row of the host database, newest first, each item giving its talker through
 * f1() and its flags in field_flag.
 */
package iq5;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class a1 extends BaseAdapter {
    /** One conversation. */
    public static final class Conversation {
        public final String talker;
        public final String digest;
        public long field_flag;

        Conversation(String talker, String digest, long flag) {
            this.talker = talker;
            this.digest = digest;
            this.field_flag = flag;
        }

        public String f1() { return talker; }
    }

    private final List<Conversation> items = new ArrayList<>();

    public a1() {
        try (Cursor c = l51.i9.b().s().d.A("select username, digest, flag from rconversation order by conversationTime desc", null)) {
            while (c.moveToNext()) items.add(new Conversation(c.getString(0), c.getString(1), c.getLong(2)));
        }
    }

    @Override public int getCount() { return items.size(); }
    @Override public Object getItem(int position) { return items.get(position); }
    @Override public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
        row.setText(items.get(position).talker + ": " + items.get(position).digest);
        return row;
    }
}
