/*
 * Lists the notifications the local database returns for the current moment, given in seconds
 * since the epoch, and opens NotificationDetailsActivity for a tapped row with that notification's
 * id. The list is loaded once per view creation, so it reflects the database as of onCreateView.
 */
package com.beltanor.peykart.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.beltanor.peykart.R;
import com.beltanor.peykart.activities.NotificationDetailsActivity;
import com.beltanor.peykart.adapters.NotificationsArrayAdapter;
import com.beltanor.peykart.beans.Notification;
import com.beltanor.peykart.database.PeykArtDatabase;

import java.util.Calendar;
import java.util.List;

public class NotificationsFragment extends Fragment {

    ListView listNotificattions;

    PeykArtDatabase peykArtDatabase;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notifications, container, false);

        listNotificattions = (ListView) rootView.findViewById(R.id.listNotifications);

        peykArtDatabase = PeykArtDatabase.getInstance(getActivity());

        Calendar calendar = Calendar.getInstance();

        // Calendar time is in milliseconds and the query takes seconds, so 1700000000123 ms
        // becomes 1700000000. The list is final so the click listener indexes the same list the
        // adapter shows.
        final List<Notification> notifications = peykArtDatabase.getNotificationsByDate(calendar.getTimeInMillis() / 1000);

        NotificationsArrayAdapter notificationsArrayAdapter = new NotificationsArrayAdapter(getActivity(), R.layout.item_list_notification, notifications);
        listNotificattions.setAdapter(notificationsArrayAdapter);

        listNotificattions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Intent intent = new Intent(getActivity(), NotificationDetailsActivity.class);
                // Passes the notification's own id, not the row position or the listener's row id
                // argument.
                intent.putExtra("id", notifications.get(position).getId());
                startActivity(intent);
            }
        });

        return rootView;
    }
}
