/*
 * Renders CertificateEntry rows with the display name, an expiry message coloured by
 * ActivationUtil, and a delete button. Row views are reused through a ViewHolder kept in the view
 * tag. showActions and hideActions switch the edit mode and redraw every row, and a delete click
 * hands that row's entry to the CertificateDeleteListener.
 */
package com.assaabloy.stg.cliq.go.android.main.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.main.util.ActivationUtil;

import java.util.Date;
import java.util.List;
import java.util.Locale;

class CertificateListAdapter extends ArrayAdapter<CertificateEntry> {

    public static final String TAG = CertificateListAdapter.class.getSimpleName();

    private final Logger logger = new Logger(this, TAG);

    private final LayoutInflater layoutInflater;
    private final CertificateDeleteListener listener;

    private boolean showActions;

    CertificateListAdapter(Context context, int viewId, CertificateDeleteListener listener, List<CertificateEntry> certificates) {
        super(context, viewId, certificates);
        this.listener = listener;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        logger.verbose(String.format(Locale.ROOT, "getView(position=[%d], convertView=[%s], parent=[%s])", position, convertView, parent));

        View itemView;
        // A recycled view already holds its ViewHolder tag from createItemView, and updateItemView
        // depends on that tag.
        if (convertView == null) {
            itemView = createItemView(parent);
        } else {
            itemView = convertView;
        }
        updateItemView(itemView, getItem(position));
        return itemView;
    }

    private View createItemView(ViewGroup parent) {
        View itemView;
        itemView = layoutInflater.inflate(R.layout.listrow_certificate, parent, false);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.name = (TextView) itemView.findViewById(R.id.listrow_certificate_name_textview);
        viewHolder.expirationInfo = (TextView) itemView.findViewById(R.id.listrow_certificate_expiration_textview);
        viewHolder.deleteButton = (Button) itemView.findViewById(R.id.listrow_certificate_delete_button);
        itemView.setTag(viewHolder);
        return itemView;
    }

    private void updateItemView(View itemView, final CertificateEntry item) {
        ViewHolder viewHolder = (ViewHolder) itemView.getTag();

        viewHolder.name.setText(item.getDisplayName());

        Date lastValidDate = item.getLastValidDate();
        viewHolder.expirationInfo.setText(ActivationUtil.getExpirationMessage(lastValidDate));
        viewHolder.expirationInfo.setTextColor(ActivationUtil.getExpirationMessageTextColor(lastValidDate));

        // INVISIBLE keeps the button's space in the layout, so rows do not shift when edit mode is
        // toggled.
        viewHolder.deleteButton.setVisibility(showActions ? View.VISIBLE : View.INVISIBLE);
        // A listener is attached only in edit mode; a recycled row may keep an older listener, but
        // its button is hidden until the next bind in edit mode replaces it.
        if (showActions) {
            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logger.debug(String.format(Locale.ROOT, "onClick(v=[%s])", v));
                    // The listener captures the entry from this bind, so rebinding a recycled view
                    // to another position also replaces the entry that will be deleted.
                    listener.onDeleteEntry(item);
                }
            });
        }
    }

    void showActions() {
        logger.debug("showActions()");
        showActions = true;
        // notifyDataSetChanged makes getView run again for the visible rows, so the new visibility
        // shows at once.
        notifyDataSetChanged();
    }

    void hideActions() {
        logger.debug("hideActions()");
        showActions = false;
        notifyDataSetChanged();
    }

    /**
     * Caches the row's child views so findViewById runs once, when the row is inflated, and not on
     * every bind.
     */
    static class ViewHolder {
        TextView name;
        TextView expirationInfo;
        Button deleteButton;
    }

    /**
     * Called with the entry whose delete button was pressed; the adapter itself never removes
     * anything.
     */
    interface CertificateDeleteListener {

        void onDeleteEntry(CertificateEntry item);

    }
}
