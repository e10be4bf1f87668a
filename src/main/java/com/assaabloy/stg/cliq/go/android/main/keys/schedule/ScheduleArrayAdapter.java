/*
 * Lists a key's schedule as time-interval rows under sticky day-of-week headers. Each row shows
 * the interval's start and end in the device's 12- or 24-hour style. Taps on the time text go to
 * onEditTimeInterval and taps on the remove button go to onRemoveTimeInterval of the
 * ScheduleActionListener. A row's header id is its interval's day of week, which getHeaderView
 * turns into a weekday name in the locale read at construction.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.schedule;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.domain.schedule.Schedule;
import com.assaabloy.stg.cliq.go.android.domain.schedule.TimeInterval;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

class ScheduleArrayAdapter extends ArrayAdapter<TimeInterval> implements StickyListHeadersAdapter {

    private final ScheduleActionListener actionListener;
    private final Locale locale;

    ScheduleArrayAdapter(Context context, ScheduleActionListener actionListener, List<TimeInterval> desiredTimeIntervals) {
        // The intervals are copied into a new ArrayList, so changes to the adapter's list and to
        // the caller's list stay separate.
        super(context, R.layout.listrow_schedule, new ArrayList<>(desiredTimeIntervals));
        this.locale = getLocale(context.getResources().getConfiguration());
        this.actionListener = actionListener;
    }

    @SuppressWarnings("deprecation")
    private static Locale getLocale(Configuration configuration) {
        // API 24 added a locale list, whose first entry is the primary locale; older releases
        // expose a single locale field.
        if (Build.VERSION.SDK_INT >= 24) {
            return configuration.getLocales().get(0);
        } else {
            return configuration.locale;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView;

        // A null convertView means there is nothing to recycle, so a new row with a ViewHolder tag
        // is created; a recycled row already carries its tag.
        if (convertView == null) {
            rowView = createRowView(inflater, parent);
        } else {
            rowView = convertView;
        }

        TimeInterval timeInterval = getItem(position);
        updateRowView(rowView, timeInterval);

        return rowView;
    }

    private View createRowView(LayoutInflater inflater, ViewGroup parent) {
        View rowView;
        // decrease number of lookups (only if it was not possible to recycle the row a couple of lines above)
        rowView = inflater.inflate(R.layout.listrow_schedule, parent, false);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.fromTo = (TextView) rowView.findViewById(R.id.textview_key_row_schedule);
        viewHolder.removeButton = (Button) rowView.findViewById(R.id.imageview_key_row_schedule_remove);
        rowView.setTag(viewHolder);
        return rowView;
    }

    private void updateRowView(View rowView, final TimeInterval timeInterval) {
        ViewHolder viewHolder = (ViewHolder) rowView.getTag();

        // Listeners are set on every bind, because a recycled row would otherwise still report the
        // interval it showed before.
        viewHolder.fromTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onEditTimeInterval(timeInterval);
            }
        });

        viewHolder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onRemoveTimeInterval(timeInterval);
            }
        });

        // Locale.ROOT only affects the joining pattern; each time is formatted by
        // timeToReadableFormat.
        String fromTo = String.format(
                Locale.ROOT,
                "%s - %s",
                timeToReadableFormat(timeInterval.getStartTime()),
                timeToReadableFormat(timeInterval.getEndTime())
        );

        viewHolder.fromTo.setText(fromTo);
    }

    /**
     * Takes a minute of the day and checks the user's 24-hour setting on each call, so a change to
     * that setting shows on the next bind.
     */
    private String timeToReadableFormat(int time) {
        return DateFormat.is24HourFormat(getContext()) ?
                TimeInterval.minuteOfDayTo24HourFormat(time) :
                TimeInterval.minuteOfDayToAmPmFormat(time);
    }

    @Override
    public View getHeaderView(int position, View view, ViewGroup parent) {

        View convertView;
        HeaderViewHolder holder;

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.schedule_header, parent, false);

            holder.header = (TextView) convertView.findViewById(R.id.textview_key_row_header_label);
            holder.divider = convertView.findViewById(R.id.divider);

            convertView.setTag(holder);
        } else {
            convertView = view;
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // The first header has no divider above it; every later header shows one.
        if (position == 0) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        String headerText = parseDay(getHeaderId(position));
        holder.header.setText(headerText);

        return convertView;
    }

    /**
     * DateFormatSymbols.getWeekdays is indexed by Calendar day constants, so the schedule's own
     * day number is converted with Schedule.scheduleWeekDayToCalendarWeekDay before indexing.
     */
    private String parseDay(long day) {
        DateFormatSymbols dateFormatSymbols = new DateFormatSymbols(locale);
        String[] weekdays = dateFormatSymbols.getWeekdays();

        return weekdays[Schedule.scheduleWeekDayToCalendarWeekDay((int) day)];
    }

    @Override
    public long getHeaderId(int i) {
        TimeInterval timeInterval = getItem(i);
        return timeInterval.getDayOfWeek();
    }

    private static class ViewHolder {
        TextView fromTo;
        Button removeButton;
    }

    /**
     * Holds the header label and divider so recycled header views skip findViewById.
     */
    private static class HeaderViewHolder {
        TextView header;
        View divider;
    }

}
