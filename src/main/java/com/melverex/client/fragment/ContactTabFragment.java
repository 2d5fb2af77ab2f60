/*
 * Shows a station's phone, SMS and email contacts as button groups and starts the matching system
 * intent when one is tapped. onCreateView inflates the layout, caches the views and wires each
 * button. onViewCreated then takes the current station, context and REST client from the UtmApp
 * singleton and renders through onStationRefresh, which is also this class's
 * StationRefreshListener callback. Each channel's button, label and spacer are shown or hidden
 * together, and white-label clients lose only the labels. Click handlers log a station-interaction
 * event first and read the station field, so a station must have been rendered before any tap.
 */
package com.melverex.client.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melverex.client.ClientProperties;
import com.melverex.client.R;
import com.melverex.client.UtmApp;
import com.melverex.client.activity.PlayActivity;
import com.melverex.client.event.Events;
import com.melverex.client.listener.StationRefreshListener;
import com.melverex.domain.Station;
import com.melverex.domain.type.EventTypeEnum;
import com.melverex.rest.RestClient;

/**
 * Every view field stays null until onCreateView runs. The render and visibility methods below
 * dereference those fields, so they require the view to have been created; a new station can be
 * pushed in afterwards through the listener callback.
 */
public class ContactTabFragment extends Fragment implements StationRefreshListener{

    //==============================================================================================
    // Public Static Fields
    //==============================================================================================

    public static final String TAG = ContactTabFragment.class.getName();

    //==============================================================================================
    // Private Fields
    //==============================================================================================

    private Station station;
    /**
     * Context and the REST client are assigned in onViewCreated from the app singleton rather than
     * being passed in.
     */
    private Context context;
    private RestClient melverexServerService;

    // Views
    Button contactCallButton;
    /**
     * The layout gives each channel a button, a label and a spacer view. The set*Visibility
     * methods always toggle all three together, so the gap left by a hidden channel collapses with
     * it.
     */
    TextView contactCallText;
    View contactCallSpace;
    Button contactSmsButton;
    TextView contactSmsText;
    View contactSmsSpace;
    Button contactEmailButton;
    TextView contactEmailText;
    View contactEmailSpace;

    // Application
    UtmApp utmApp = UtmApp.getInstance();

    //==============================================================================================
    //==============================================================================================
    //                                        Public Methods
    //==============================================================================================
    //==============================================================================================

    //==============================================================================================
    //  Fragment Overrides
    //==============================================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = null;
        // Without a parent container no view is built. A null return also means the framework
        // skips onViewCreated, so no station is rendered.
        if (container == null)
            return null;
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.contact_fragment, container, false);

        // Declare the Views
        contactEmailButton = (Button) rootView.findViewById(R.id.contact_email_button);
        contactSmsSpace = rootView.findViewById(R.id.contact_sms_space);
        contactCallText = (TextView) rootView.findViewById(R.id.contact_call_textview);
        contactEmailText = (TextView) rootView.findViewById(R.id.contact_email_textview);
        contactCallButton = (Button) rootView.findViewById(R.id.contact_call_button);
        contactSmsButton = (Button) rootView.findViewById(R.id.contact_sms_button);
        contactCallSpace = rootView.findViewById(R.id.contact_call_space);
        contactEmailSpace = rootView.findViewById(R.id.contact_email_space);
        contactSmsText = (TextView) rootView.findViewById(R.id.contact_sms_textview);

        // Setup the click listeners
        if (contactCallButton != null) {
            contactCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickedCall();
                }
            });
        }
        if (contactSmsButton != null) {
            contactSmsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickedSms();
                }
            });
        }
        if (contactEmailButton != null) {
            contactEmailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickedEmail();
                }
            });
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((PlayActivity)getActivity()).tagScreenForLocalytics(TAG);

        // Dependencies are read here, after the views exist. When the app has no current station
        // yet, the groups keep the visibility the layout declares until onStationRefresh is
        // called.
        this.context = utmApp.getApplicationContext();
        station = utmApp.getCurrentStation();
        melverexServerService = utmApp.getMelverexRestService();

        if (station != null)
            onStationRefresh(station);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Adds one constant string entry to the outgoing bundle before the superclass saves its
        // own state; nothing in this class reads that key back.
        savedInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(savedInstanceState);
    }

    //==============================================================================================
    //  Interface Overrides
    //==============================================================================================

    @Override
    public void onStationRefresh(Station station) {
        Log.d(TAG, "ContactTabFragmentStation refreshed");
        // Keeps the rendered station so the click handlers build their URIs from the same values
        // that are shown.
        this.station = station;

        // White Label Client Adjustments
        ClientProperties clientProperties = ClientProperties.getInstance(this.getActivity());

        // A channel is shown only when its value is non-null and non-empty. For example, phone
        // "123" gives the label "call us at 123" and a visible call group, while null or "" clears
        // the label and sets the whole group to GONE.
        if (station.getPhone() != null && !station.getPhone().equals("")) {
            contactCallText.setText(String.format("call us at %s", station.getPhone()));
            setCallButtonVisibility(View.VISIBLE);
        }
        else {
            contactCallText.setText("");
            setCallButtonVisibility(View.GONE);
        }
        if (station.getSms() != null && !station.getSms().equals("")) {
            contactSmsText.setText(String.format("send an sms at %s", station.getSms()));
            setSmsButtonVisibility(View.VISIBLE);
        }
        else {
            contactSmsText.setText("");
            setSmsButtonVisibility(View.GONE);
        }
        if (station.getEmail() != null && !station.getEmail().equals("")) {
            contactEmailText.setText(String.format("send an email to %s", station.getEmail()));
            setEmailButtonVisibility(View.VISIBLE);
        }
        else {
            contactEmailText.setText("");
            setEmailButtonVisibility(View.GONE);
        }

        // White Label Client Adjustments
        if (clientProperties.isWhileLabelClient()) {
            contactCallText.setVisibility(View.GONE);
            contactSmsText.setVisibility(View.GONE);
            contactEmailText.setVisibility(View.GONE);
        }
    }

    //==============================================================================================
    //  Non-Final Methods (can be overridden)
    //==============================================================================================

    public void setCallButtonVisibility(int vis) {
        // Label, button and spacer move together; called before onCreateView, these fields are
        // still null.
        contactCallButton.setVisibility(vis);
        contactCallText.setVisibility(vis);
        contactCallSpace.setVisibility(vis);
    }

    public void setSmsButtonVisibility(int vis) {
        contactSmsButton.setVisibility(vis);
        contactSmsText.setVisibility(vis);
        contactSmsSpace.setVisibility(vis);
    }

    public void setEmailButtonVisibility(int vis) {
        contactEmailButton.setVisibility(vis);
        contactEmailText.setVisibility(vis);
        contactEmailSpace.setVisibility(vis);
    }

    public void clickedCall() {
        Log.d(TAG, "ContactTabFragmentClicked call");
        // The event records the app's current station, whereas the dialed number comes from the
        // station field last rendered.
        Events.addEvent(this.getActivity(), EventTypeEnum.STATION_INTERACTION, "CALL", utmApp.getCurrentStation());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // ACTION_VIEW with a tel: URI opens the dialer with the number filled in, e.g. phone 123
        // becomes tel:123; the user still has to place the call.
        intent.setData(Uri.parse(String.format("tel:%s", station.getPhone())));
        this.getActivity().startActivity(intent);
    }

    public void clickedSms() {
        Log.d(TAG, "ContactTabFragmentClicked sms");
        Events.addEvent(this.getActivity(), EventTypeEnum.STATION_INTERACTION, "SMS", utmApp.getCurrentStation());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(String.format("sms:%s", station.getSms())));
        // The sms_body extra pre-fills the message text and is added only for a non-empty station
        // message; otherwise the composer opens blank.
        if (station.getSmsMessage() != null && station.getSmsMessage().length() > 0) {
            intent.putExtra("sms_body", station.getSmsMessage());
        }
        this.getActivity().startActivity(intent);
    }

    public void clickedEmail() {
        Log.d(TAG, "ContactTabFragmentClicked email");
        Events.addEvent(this.getActivity(), EventTypeEnum.STATION_INTERACTION, "EMAIL", utmApp.getCurrentStation());
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // Spaces are replaced with %20 after formatting, so a stored value "a b" yields
        // mailto:a%20b. No other characters are encoded.
        String uriText = String.format("mailto:%s", station.getEmail()).replace(" ", "%20");
        Uri uri = Uri.parse(uriText);
        intent.setData(uri);
        // ACTION_SENDTO with a mailto: URI is aimed at email apps. Wrapping it in a chooser titled
        // "Send mail..." shows the picker on every tap instead of using a remembered default.
        this.getActivity().startActivity(Intent.createChooser(intent, "Send mail..."));
    }

    //==============================================================================================
    //==============================================================================================
    //                                         Lifecycle Logging
    //==============================================================================================
    //==============================================================================================

    @Override
    public void onPause() {
        // The lifecycle overrides below only log the callback name and then delegate to the
        // superclass.
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        super.onDetach();
    }

}
