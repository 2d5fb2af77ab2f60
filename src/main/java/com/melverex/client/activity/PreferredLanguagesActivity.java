/*
 * Lets the user pick preferred languages from every known language, shown as a sorted list of
 * English names with multiple choice. The user's current profile languages are pre-checked by
 * matching their English names to list positions. OK maps the checked names back to Language
 * objects, stores them on the user's UTuneMe profile, logs a profile-update event and finishes;
 * Cancel and Back only finish. onDestroy asks the app to update the current user and detaches the
 * drawables of the layout tree.
 */
package com.melverex.client.activity;

import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.melverex.client.R;
import com.melverex.client.UtmApp;
import com.melverex.client.event.Events;
import com.melverex.domain.Language;
import com.melverex.domain.LanguageList;
import com.melverex.domain.User;
import com.melverex.domain.type.EventTypeEnum;
import com.melverex.domain.type.ProfileFieldEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PreferredLanguagesActivity
    extends BaseActivity {

    public static final String TAG = PreferredLanguagesActivity.class.getName();
    /**
     * The single source of languages, used both for the displayed names and for the lookup in
     * findLanguageForString.
     */
    LanguageList   languageList = new LanguageList();
    Button         backButton;
    ListView       languageListView;
    String         homeLocation = "";
    User           user;
    UtmApp application = UtmApp.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.languages);

        backButton = (Button) findViewById(R.id.back_button_from_home_location);

        languageListView = (ListView) findViewById(R.id.language_listview);

        // Each button is optional in the layout; a missing view just gets no listener.
        View v = findViewById(R.id.back_button_from_preferred_languages);
        if (v != null) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    backPressed();
                }
            });
        }

        v = findViewById(R.id.languageButtonCancel);

        if (v != null) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancel();
                }
            });
        }

        v = findViewById(R.id.languageButtonOk);

        if (v != null) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ok();
                }
            });
        }

        Map<String, Language> languageMap = languageList.getLanguages();
        // English names of all languages, sorted for display
        List<String> englishLanguageNames = new ArrayList<String>();

        for (Language language : languageMap.values()) {
            // Each language appears under its English name; this same text is later matched to
            // turn a selection back into a Language.
            String languageNameInEnglish = language.getLocalizedLanguageName("en");
            englishLanguageNames.add(languageNameInEnglish);
        }
        englishLanguageNames.size();
        // The sorted order sets the list positions; both the pre-check indexes below and the
        // lookup in ok() depend on this order.
        Collections.sort(englishLanguageNames);

        // Set the checked items
        int[]   position  = null;
        // position[i] holds the list index of the user's i-th language, e.g. with
        // ["English","French","German"] and a user language French, position[0] = 1.
        int     count     = 0;
        user = application.getCurrentUser();

        // getUTuneMeProfile() is dereferenced without a check, so a current user is expected to
        // have a profile.
        if (application.getCurrentUser() != null && user.getUTuneMeProfile().getLanguages() != null) {
            List<Language> userLanguages = user.getUTuneMeProfile().getLanguages();

            count = userLanguages.size();
            position = new int[count];
            String[] languageString = new String[count];

            for (int i = 0; i < count; i++) {
                Language userLanguage = userLanguages.get(i);

                languageString[i] = userLanguage.getLocalizedLanguageName("en");
                Log.d("Lang from user : ", "" + languageString[i]);
            }
            // The match is an exact, case-sensitive string compare against the sorted names.
            for (int i = 0; i < count; i++) {
                for (int j = 0; j < englishLanguageNames.size(); j++) {
                    if (languageString[i].equals(englishLanguageNames.get(j).toString())) {
                        Log.d("lang matched with user", languageString[i]);
                        position[i] = j;
                    }
                }
            }
        }

        // A cache colour hint of 0 keeps the list background showing through while scrolling.
        languageListView.setCacheColorHint(0);

        // choose appropriate layout
        int theme = utmApp.getAppTheme();
        // Only two named themes get their own checked-row layout; any other theme, including the
        // fallback, uses the _eb layout.
        if (theme == R.style.NightTimeNeonTheme){
            languageListView.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.simple_list_item_checked_ntn, englishLanguageNames));
        }else if(theme == R.style.LemonZestTheme){
            languageListView.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.simple_list_item_checked_lz, englishLanguageNames));
        }else {
            languageListView.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.simple_list_item_checked_eb, englishLanguageNames));
        }
        languageListView.setItemsCanFocus(true);
        languageListView.setClickable(true);
        // Multiple choice is what lets getCheckedItemPositions() in ok() report the selections.
        languageListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                languageListView.setItemChecked(position[i], true);
            }
        }

        // Checking is handled by the choice mode, so the click handler has nothing to do.
        languageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int i, long l) {
            }
        });


    }

    public void ok() {
        // The array can hold positions that were checked and then unchecked, with the value false,
        // so each value is tested.
        SparseBooleanArray checkedItems = languageListView.getCheckedItemPositions();

        List<Language> homeLocations = new ArrayList<Language>();

        int itemCount = checkedItems.size();

        Log.d("checked count", "" + itemCount);
        for (int i = 0; i < itemCount; i++) {
            int     keyPosition = checkedItems.keyAt(i);
            boolean checkedBool = checkedItems.valueAt(i);

            if (checkedBool) {
                Log.d("language for saving : ", languageListView.getItemAtPosition(keyPosition).toString());
                // The displayed name is mapped back to a Language; if none matches, null is added
                // as it is.
                Language home = findLanguageForString(languageListView.getItemAtPosition(keyPosition).toString());

                homeLocations.add(home);
            }
        }
        // Both branches do the same thing. When the current user is null, user may also be null,
        // so the else branch checks it first.
        if(application.getCurrentUser()!=null){
            user.getUTuneMeProfile().setLanguages(homeLocations); // setting to the utm profile of the user
            Log.d("Language ", "updated the backend user");
        }else if (user != null){
            user.getUTuneMeProfile().setLanguages(homeLocations);
            Log.d("Language ", "user null : updated the backend user");
        }
        // The event is logged and the activity finishes whether or not a profile was updated.
        Events.addEvent(this, EventTypeEnum.PROFILE_UPDATED_INTERACTION, ProfileFieldEnum.LANGUAGE);
        finish();
    }

    public void cancel() {
        finish();
    }

    public void backPressed() {
        finish();
    }

    /**
     * Linear scan that returns the first language whose English name matches without regard to
     * case, or null.
     */
    private Language findLanguageForString(String languageString) {
        for (Language language : languageList.getLanguages().values()) {
            if (languageString.equalsIgnoreCase(language.getLocalizedLanguageName("en"))) {
                return language;
            }
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        // Runs on every destroy, including after Cancel or Back, and before super.onDestroy().
        utmApp.updateCurrentUser();
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Drawables are released only when the root view with R.id.languages_id is present.
        if (findViewById(R.id.languages_id) != null) {
            unbindDrawables(findViewById(R.id.languages_id));
        }
    }

    /**
     * Recursively clears background callbacks so drawables stop referencing their views, then
     * empties each container.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        // AdapterView is skipped because it does not support removeAllViews(); it throws
        // UnsupportedOperationException.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }

            ((ViewGroup) view).removeAllViews();
        }
    }


}
