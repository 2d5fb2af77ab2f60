package com.melverex.client.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.util.Log;

import com.melverex.client.UtmApp;
import com.melverex.client.UtmPrefs;
import com.melverex.client.activity.PlayActivity;
import com.melverex.client.adapter.ProgramListArrayAdapter;
import com.melverex.client.listener.StationRefreshListener;
import com.melverex.domain.Station;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The "Schedule" tab of the play screen. It reads the current station's program list from its
 * programListUrl, either plain text with one program per line or an HTML page with one program
 * per paragraph or line break, and shows the first UtmPrefs.MAXIMUM_PROGRAM_LIST_COUNT programs.
 */
public class ProgramListTabFragment extends ListFragment implements StationRefreshListener {

    public static final String TAG = ProgramListTabFragment.class.getName();

    private ProgramListArrayAdapter adapter;
    /**
     * Bound to the main looper, so posted runnables run on the UI thread whichever thread posts
     * them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private volatile int loadGeneration;
    UtmApp utmApp = UtmApp.getInstance();

    public ProgramListTabFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((PlayActivity) getActivity()).tagScreenForLocalytics(TAG);
        adapter = new ProgramListArrayAdapter(getActivity());
        setListAdapter(adapter);
        setEmptyText("No schedule available");
        loadPrograms(utmApp.getCurrentStation());
    }

    @Override
    public void onStationRefresh(Station station) {
        loadPrograms(station);
    }

    /**
     * Fetches the program list on a new thread and shows it on the UI thread. A station without a
     * program list, or a failed fetch, leaves the list empty.
     */
    private void loadPrograms(Station station) {
        // Each load takes a new number. A result carrying an older number is dropped, so a slow
        // fetch for an earlier station cannot overwrite a newer one.
        final int generation = ++loadGeneration;
        final String url = (station != null) ? station.getProgramListUrl() : null;
        if (url == null || url.length() == 0) {
            // Still posted, so the previous station's schedule is cleared.
            showPrograms(new ArrayList<String>(), generation);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> programs = new ArrayList<String>();
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    StringBuilder body = new StringBuilder();
                    // The body is read as UTF-8 whatever charset the server declares.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    try {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            body.append(line).append('\n');
                        }
                    } finally {
                        reader.close();
                    }
                    String text = body.toString();
                    String type = conn.getContentType();
                    // HTML is detected by content type or a leading "<". fromHtml turns paragraphs
                    // and line breaks into newlines, so each program lands on its own line.
                    if ((type != null && type.contains("html")) || text.trim().startsWith("<")) {
                        text = Html.fromHtml(text).toString();
                    }
                    for (String line : text.split("\n")) {
                        // The cap is checked before adding, and blank lines never count. With a
                        // cap of 10, the loop stops once 10 programs are kept.
                        if (programs.size() == UtmPrefs.MAXIMUM_PROGRAM_LIST_COUNT) {
                            break;
                        }
                        if (line.trim().length() > 0) {
                            programs.add(line.trim());
                        }
                    }
                } catch (Exception e) {
                    // A failed read leaves the list empty. It is still shown below, clearing the
                    // old schedule.
                    Log.e(TAG, "Could not load the program list " + url + ": " + e);
                }
                showPrograms(programs, generation);
            }
        }).start();
    }

    /**
     * Shows the list on the UI thread, unless a newer load has started since.
     */
    private void showPrograms(final List<String> programs, final int generation) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Skipped before onActivityCreated has made the adapter, after the fragment is
                // detached, or when a newer load exists.
                if (generation != loadGeneration || adapter == null || getActivity() == null) {
                    return;
                }
                adapter.clear();
                for (String program : programs) {
                    adapter.add(program);
                }
            }
        });
    }
}
