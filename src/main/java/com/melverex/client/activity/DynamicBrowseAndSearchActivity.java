/*
 * Runs a radio-station browser that loads all stations, either through a REST loader or from the
 * app's cache, and builds a sorted list of browse categories from them. The user drills down from
 * categories (state 1) to a category's countries, languages or genres (state 2) and then to a
 * station list (state 3). Each level pushes a fragment onto the back stack, and onBackPressed
 * walks state back down. The level, category and genre are mirrored into utmApp, so the handler
 * can rebuild the last view after a reload. Filtered station lists are kept in fields, and the
 * keyword search reuses them to limit results to the current level. Picking a station or toggling
 * a favourite fetches full details on a worker thread, records events and then either starts
 * PlayActivity or updates the user's favourites.
 */
package com.melverex.client.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melverex.client.ClientProperties;
import com.melverex.client.R;
import com.melverex.client.event.Events;
import com.melverex.client.fragment.CategoryFragment;
import com.melverex.client.fragment.GenreFragment;
import com.melverex.client.fragment.SearchedStationListFragment;
import com.melverex.client.fragment.SlidingMenuFragment;
import com.melverex.client.fragment.StationListFragment;
import com.melverex.client.receiver.StationChangeCallback;
import com.melverex.client.rest.SimpleStationListRestLoader;
import com.melverex.domain.SimpleStation;
import com.melverex.domain.Station;
import com.melverex.domain.User;
import com.melverex.domain.UserFavourites;
import com.melverex.domain.type.ContextEnum;
import com.melverex.domain.type.EventTypeEnum;
import com.melverex.domain.type.StationCategoryEnum;
import com.melverex.provider.RadioStationsContract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Acts as the loader callback for the station list and as the click listener for the search, back
 * and menu buttons.
 */
public class DynamicBrowseAndSearchActivity extends MenuBaseActivity implements LoaderManager.LoaderCallbacks<List<SimpleStation>>, View.OnClickListener {

    public static final String TAG = DynamicBrowseAndSearchActivity.class.getName();

    /**
     * The fragment most recently pushed; callFragmentMethod checks its type before updating
     * favourite icons.
     */
    Fragment newFragment;
    FragmentTransaction ft;
    Button searchButton, backButton, favStationAddDone;
    View menuButton;
    EditText searchEditText;
    ListView list;
    TextView selectionDisplayTextView;
    ProgressBar loadingBar;

    /**
     * These are static, so their values are shared by every instance of this activity.
     * findGenresForCategory1 and findRadiosForGenreAndCategory1 set them, and findStation1 reads
     * them to decide which list a search covers.
     */
    static int categorynumber, genreNumber;
    /**
     * searchEnabled becomes true once stations are loaded. The country, allStations, favourite,
     * iFeelLucky and language flags each ensure their fixed category is added to categoryList at
     * most once.
     */
    Boolean searchEnabled = false, searchComplete = true, countryFlag = false, allStationsFlag = false, favouriteFlag = false,
            iFeelLuckyFlag = false, languageFlag = false, searchFlag = false;
    Date d1,d2;

    /**
     * mStackLevel grows by one for each pushed fragment, is passed to each fragment's newInstance
     * and is saved under "level". state is the browse depth, from 1 to 3. A non-zero previousState
     * overrides state when the header text is chosen.
     */
    int mStackLevel = 1, state = 1, previousState = 0 ;
    Bundle savedInstanceState;
    /**
     * Holds every loaded station. The lists below are filtered views rebuilt when a category or
     * genre is chosen, and the search methods scan them afterwards.
     */
    List<SimpleStation> stationList = new ArrayList<SimpleStation>();
    List<SimpleStation> countryStationList = new ArrayList<SimpleStation>();
    List<SimpleStation> starredStationList = new ArrayList<SimpleStation>();
    List<SimpleStation> languageStationList = new ArrayList<SimpleStation>();
    List<SimpleStation> localStationList = new ArrayList<SimpleStation>();
    List<SimpleStation> recentStationList = new ArrayList<SimpleStation>();
    List<SimpleStation> newsStationList = new ArrayList<SimpleStation>();
    List<SimpleStation> talksNMusicStationList = new ArrayList<SimpleStation>();
    List<SimpleStation> featuredStationList = new ArrayList<SimpleStation>();
    /**
     * The current user's stored favourites. The Favorites view lists a station if its id appears
     * here, even when its isFavourite flag is off.
     */
    List<Station> favDataBaseStation = new ArrayList<Station>();
    User user;
    /**
     * alreadySearched is true while a search-result fragment is on top. flagForCategoryOnly is
     * true when a category shows stations directly with no genre level, so Back returns straight
     * to the category list.
     */
    Boolean recentlyPlayedFlag = false, localFlag = false, alreadySearched = false,flagForCategoryOnly = false;
    /**
     * searchGenrelist is a scratch buffer that is cleared and refilled with one station's genres
     * at a time.
     */
    List<String> searchGenrelist, genreList, categoryList;
    public Boolean fromFavouriteStationList = false;
    String selectedCategory = "", selectedGenre = "", searchString = "", countryName = "", previousSearchString = "", userId;
    /**
     * searchStationList receives the matches of the current search; the search methods only append
     * to it, so findStation1 clears it first.
     */
    List<SimpleStation> searchStationList, finalStationList;

    /**
     * Category labels. categoryNumber matches against them with contains, in a fixed order, so a
     * label that contains several of them resolves to the first one checked.
     */
    private final String CATEGORY_ALL = "All Stations";
    private final String CATEGORY_COUNTRY = "Country";
    private final String CATEGORY_STARRED = "Favorites";
    private final String CATEGORY_RECENT = "Recent";
    private final String CATEGORY_LANGUAGE = "Language";
    private final String CATEGORY_LOCAL = "Local";
    private final String CATEGORY_LUCKY = "I Feel Lucky";
    private final String CATEGORY_FEATURED = "Featured";
    private final String CATEGORY_NEWS = "News";
    /**
     * Bound to the main looper so background threads can post UI work; createToast and
     * clearSearchText rely on it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    LocationManager mlocManager;
    LocationListener mlocListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browse_n_search_mainview);

        menuButton = (View) findViewById(R.id.menu_button);
        favStationAddDone = (Button) findViewById(R.id.favAddDone);
        backButton = (Button) findViewById(R.id.back_button_from_search);
        searchButton = (Button) findViewById(R.id.searchButton);
        loadingBar = (ProgressBar) findViewById(R.id.loading_progress);
        list = (ListView) findViewById(R.id.station_list);
        selectionDisplayTextView = (TextView) findViewById(R.id.browseTextView);
        searchEditText = (EditText) findViewById(R.id.searchEditText);

        favStationAddDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doneAddingStations();
            }
        });

        checkNsetMenu();

        // The "Favourite" extra opens the screen to pick favourites. The back button and the Done
        // button replace the menu button, and Done saves the user and closes the screen.
        fromFavouriteStationList = getIntent().getBooleanExtra("Favourite", false);
        if (fromFavouriteStationList){
            showBackButton();
            favStationAddDone.setVisibility(View.VISIBLE);
        }
        // Kept so showCategoryForRadios adds the root category fragment only on a fresh start;
        // after recreation the fragment manager restores the fragments itself.
        this.savedInstanceState = savedInstanceState;

        user = utmApp.getCurrentUser();
        Log.d(TAG, "browse and search on create : ");

        countryName = utmApp.getCountryName();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        searchButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);

        searchGenrelist = new ArrayList<String>();
        categoryList = new ArrayList<String>();
        genreList = new ArrayList<String>();
        searchStationList = new ArrayList<SimpleStation>();
        finalStationList = new ArrayList<SimpleStation>();

        selectionDisplayTextView.setText("LOADING STATIONS..");

        if (savedInstanceState != null) {
            // Restore value of members from saved state
            mStackLevel = savedInstanceState.getInt("level");
        }

        // Without a cache, loader id 1 runs onCreateLoader and then onLoadFinished. With a cache,
        // the stations are read for the current user's id and processed synchronously, so user
        // must be non-null on this path.
        if(!utmApp.getRadioCachedStatus()){
            getSupportLoaderManager().initLoader(1, null, this);
        }
        else {
            userId = user.getId().toString();
            stationList = utmApp.getAllStations(userId);
            callAfterLoadEvents(stationList);
            Log.d(TAG, "Stations already loaded..!!");
        }

        searchEditText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Marks a search as in progress; hideBackButton sets searchComplete back to true.
                searchComplete = false;
            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The keyboard's search action behaves exactly like the search button. Before
                // stations are loaded, the typed text is discarded and a loading toast appears
                // instead.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchString = searchEditText.getText().toString();
                    if (searchEnabled) {
                        Log.d(TAG, "Enter button clicked..!!");
                        findStation1(searchString);
                    } else {
                        searchEditText.setText("");
                        createToast("Station loading .. ");
                        if (backButton.isShown()) {
                            hideBackButton();
                        }
                    }
                    hideAndroidKeyBoard();
                    handled = true;
                }
                return handled;
            }
        });
        hideAndroidKeyBoard();
        // Keeps the soft keyboard closed when the window first appears, so it only opens when the
        // user taps the search field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onOpened() {
        hideAndroidKeyBoard();
        super.onOpened();
    }

    @Override
    public void onClosed() {
        hideAndroidKeyBoard();
        super.onClosed();
    }

    /**
     * Set menu always for this Activity.
     */
    public void checkNsetMenu() {
        if (findViewById(R.id.menu_frame) == null) {
            setBehindContentView(R.layout.menu_frame);
            getSlidingMenu().setSlidingEnabled(true);
            // touch mode: fullscreen
            getSlidingMenu().setTouchModeAbove(1);
        } else {
            // remove the left view
            View v = new View(this);
            setBehindContentView(v);
            getSlidingMenu().setSlidingEnabled(false);
            // touch mode: none
            getSlidingMenu().setTouchModeAbove(2);
        }
        // set the menu fragment
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new SlidingMenuFragment()).commit();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        // Location updates are registered only when both a manager and a listener exist. onPause
        // removes them, so GPS is not polled while the activity is in the background.
        if (mlocManager != null && mlocListener != null) {
            Log.d(TAG, "onResume(): Registering for the location updates !!!");
            mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mlocListener);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");
        if (mlocManager != null && mlocListener != null) {
            Log.d(TAG, "onPause(): Removing the location updates !!!");
            mlocManager.removeUpdates(mlocListener);
        }
        super.onPause();
    }

    /**
     * Records the exception's toString as an ERROR_INTERACTION event; the string overload below
     * records a message the same way.
     */
    private void addErrorEvent(Exception e) {
        Events.addEvent(this, EventTypeEnum.ERROR_INTERACTION, e.toString());
    }
    private void addErrorEvent(String e){
        Events.addEvent(this, EventTypeEnum.ERROR_INTERACTION, e);
    }
    /**
     * To find a station from list of stations avaiable.
     *
     * @param searchString -search
     **/
    public void findStation1(String searchString) {
        try {
            if (searchString.isEmpty()) {
                createToast("Enter a station name!");
                // At the top level the back button exists only to leave a search, so it is hidden;
                // deeper down it stays visible so the user can go up a level.
                if(state == 1){
                    hideBackButton();
                }else{
                    showBackButton();
                }
            } else if (stationList.size() > 0) {

                showBackButton();
                // previousSearchString is reset by onBackPressed and clearPreviousState, so the
                // same term can be searched again after navigating.
                if (searchString.equals(previousSearchString)) {
                    createToast("Content already searched");
                } else {
                    Log.d(TAG, " stationlist not empty; preparing to search for the radio.. ");
                    previousSearchString = searchString;
                    searchStationList.clear();
                    Log.d(TAG, "state : "+state);
                    // The state chooses the scope. State 1 searches all stations, state 2 uses the
                    // list built for the category, and state 3 uses the list built for the genre.
                    // For example, in state 2 after choosing "News", categorynumber is 6 and only
                    // newsStationList is searched.
                    switch (state) {
                        case 1:
                            searchRadioInEntireList(searchString);
                            break;
                        case 2:
                            Log.d(TAG, "category number : "+ categorynumber);
                            switch (categorynumber) {
                                case 1:
                                    // An empty argument makes the country and language searches
                                    // scan all stations that have that field set, rather than one
                                    // country's or language's list.
                                    searchRadioAmongCountryList(""); break;
                                case 2:
                                    searchRadioAmongStarredList(); break;
                                case 3:
                                    searchRadioAmongLanguageList("");break;
                                case 4:
                                    searchRadioAmongLocalList(); break;
                                case 5:
                                    searchRadioAmongRecentList(); break;
                                case 6:
                                    searchRadioAmongNewsList();break;
                                case 8:
                                    searchRadioAmongTalksAndMusicList("");break;
                                case 9:
                                    searchRadioAmongFeaturedList(); break;
                                case 10:
                                    searchRadioInEntireList(searchString);
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            Log.d(TAG, "genrenumber : "+genreNumber);
                            // In state 3, genreNumber 1 to 3 selects the country, language or
                            // genre list that findRadiosForGenreAndCategory1 built for
                            // selectedGenre.
                            switch (genreNumber) {
                                case 1:
                                    searchRadioAmongCountryList(selectedGenre);
                                    break;
                                case 2:searchRadioAmongLanguageList(selectedGenre);
                                    break;
                                case 3:searchRadioAmongTalksAndMusicList(selectedGenre);
                                    break;
                                default:
                                    break;
                            }
                            break;
                    }
                    // Both outcomes are recorded as SEARCH_INTERACTION events carrying the
                    // searched term.
                    if (searchStationList.size() > 0) {
                        commitSearchFragmentForStationList(searchStationList);
                        addEvent(EventTypeEnum.SEARCH_INTERACTION, "SUCCESS", searchString);
                    } else {
                        createToast("No stations available with that name");
                        addEvent(EventTypeEnum.SEARCH_INTERACTION, "FAILED", searchString);
                        searchEditText.setText("");
                        // At the top level, a failed search returns to the plain category view.
                        if(state == 1){
                            hideBackButton();
                        }
                    }
                    hideAndroidKeyBoard();
                }
            }else {
                createToast("Station Loading...!!!");
                searchEditText.setText("");
            }

        } catch (Exception e) {
            // Any exception during the search only becomes an error event; the user sees nothing.
            addErrorEvent(e);
        }
    }

    /**
     * Appends every station that matches the searchString field; the parameter itself is not read.
     */
    public void searchRadioInEntireList(String searchString) {
        for (SimpleStation station : stationList) {
            if (isKeyWordExistsForStation(station) ) {
                searchStationList.add(station);
            }
        }
    }

    /**
     * With a country name given, only stations from countryStationList whose country equals that
     * name, ignoring case, can match. This is stricter than the contains test used to build that
     * list.
     */
    public void searchRadioAmongCountryList(String searchGenre) {
        if(searchGenre.equals("")){
            for (SimpleStation station : stationList) {
                if (station.getCountry() != null && isKeyWordExistsForStation(station) ) {
                    searchStationList.add(station);
                }
            }
        }else{
            for (SimpleStation station : countryStationList) {
                if(station.getCountry().equalsIgnoreCase(searchGenre) && isKeyWordExistsForStation(station) ){
                    searchStationList.add(station);
                }
            }
        }
    }

    /**
     * Works like the country search: an empty argument scans all stations that have a language,
     * and a language name restricts the search to languageStationList with a case-insensitive
     * equality test.
     */
    public void searchRadioAmongLanguageList(String searchGenre) {
        if(searchGenre.equalsIgnoreCase("")){
            for (SimpleStation station : stationList) {
                if (station.getLanguage() != null && isKeyWordExistsForStation(station) ) {
                    searchStationList.add(station);
                }
            }
        }else{
            for (SimpleStation station : languageStationList) {
                if(station.getLanguage().toString().equalsIgnoreCase(searchGenre) && isKeyWordExistsForStation(station) ){
                    searchStationList.add(station);
                }
            }
        }
    }

    /**
     * A station must have its isFavourite flag set to match, even if it was listed because its id
     * is among the stored favourites.
     */
    public void searchRadioAmongStarredList() {
        for (SimpleStation station : starredStationList) {
            if (station.isFavourite() && isKeyWordExistsForStation(station)) {
                searchStationList.add(station);
            }
        }
    }

    /**
     * Requires the station's country to equal countryName ignoring case, and getCountry must be
     * non-null for every listed station. The Local list itself was built with contains as well.
     */
    public void searchRadioAmongLocalList() {
        for (SimpleStation station : localStationList) {
            if (station.getCountry().toString().equalsIgnoreCase(countryName) && isKeyWordExistsForStation(station)) {
                searchStationList.add(station);
            }
        }
    }

    /**
     * Scans the stations collected for the News category.
     */
    public void searchRadioAmongNewsList() {
        for (SimpleStation station : newsStationList) {
            if (isKeyWordExistsForStation(station)) {
                searchStationList.add(station);
            }
        }
    }

    /**
     * Scans featuredStationList, which holds whichever category last filled it: Featured (9) or a
     * generic category (8).
     */
    public void searchRadioAmongFeaturedList() {
        for (SimpleStation station : featuredStationList) {
            if (isKeyWordExistsForStation(station)) {
                searchStationList.add(station);
            }
        }
    }

    /**
     * Handles generic categories (categorynumber 8) and their genres (genreNumber 3). An empty
     * argument matches any station listed in selectedCategory. Otherwise a station matches when
     * one of its genres equals or contains selectedGenre, and it is appended once per matching
     * genre and category pair. For example, genres "Rock" and "Soft Rock" with "Rock" selected add
     * the station twice.
     */
    public void searchRadioAmongTalksAndMusicList(String searchGenre) {
        if(searchGenre.equalsIgnoreCase("")){
            for (SimpleStation station : stationList) {
                searchGenrelist.clear();
                if (station.getGenres() != null) {
                    for (String g : station.getGenres()) {
                        searchGenrelist.add(g);
                    }
                }
                if (station.getCategories() != null) {
                    for (String category : station.getCategories()) {
                        if (category.equalsIgnoreCase(selectedCategory) && isKeyWordExistsForStation(station)) {
                            searchStationList.add(station);
                        }
                    }
                }
            }
        }else{
            for (SimpleStation station : talksNMusicStationList) {
                searchGenrelist.clear();
                // Stations reach talksNMusicStationList only when their genre list contains
                // selectedGenre, so getGenres is non-null for them.
                for (String g : station.getGenres()) {
                    searchGenrelist.add(g);
                }
                if (station.getCategories() != null) {
                    for (String category : station.getCategories()) {
                        for(String genre : searchGenrelist){
                            if ((genre.equalsIgnoreCase(selectedGenre) || genre.contains(selectedGenre)) && category.equalsIgnoreCase(selectedCategory) && isKeyWordExistsForStation(station)) {
                                searchStationList.add(station);
                            }
                        }
                    }
                }
            }
        }
    }
    public void searchRadioAmongRecentList() {
        for (SimpleStation station : recentStationList) {
            if (isKeyWordExistsForStation(station)) {
                searchStationList.add(station);
            }
        }
    }

    /**
     * Compares the lower-cased searchString field as a substring against the name, then the
     * language, the country, the categories and the genres, and stops at the first hit. For
     * example, "jazz" matches the name "Smooth Jazz FM" or the genre "Jazz". A null searchString
     * never matches, and getName must be non-null.
     */
    private boolean isKeyWordExistsForStation(SimpleStation station) {
        boolean flag_for_faund_match = false;
        if (searchString != null) {
            String keyword = searchString.toLowerCase();
            if (station.getName().toLowerCase().contains(keyword)) {
                flag_for_faund_match = true;
            } else if (station.getLanguage() != null && station.getLanguage().toLowerCase().contains(keyword)) {
                flag_for_faund_match = true;
            }else if (station.getCountry() != null && station.getCountry().toLowerCase().contains(keyword)) {
                flag_for_faund_match = true;
            }else {
                if(station.getCategories() != null){
                    for(String cat : station.getCategories()){
                        if (cat.toLowerCase().contains(keyword)) {
                            flag_for_faund_match = true;
                            break;
                        }
                    }
                }
                if(!flag_for_faund_match && station.getGenres() != null){
                    for(String genre : station.getGenres()){
                        if (genre.toLowerCase().contains(keyword)) {
                            flag_for_faund_match = true;
                            break;
                        }
                    }
                }
            }
        }

        return flag_for_faund_match;
    }

    /**
     * Enters state 1. On a fresh start it adds CategoryFragment with add and no back-stack entry,
     * so it becomes the root that Back cannot pop. Once a saved state exists, it only restores
     * mStackLevel.
     */
    public void showCategoryForRadios() {
        setState(1);
        if (savedInstanceState == null) {
            newFragment = CategoryFragment.newInstance(mStackLevel, categoryList);
            ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.simple_fragment, newFragment).commit();
            setTextViewForSelection();
            clearPreviousState();
            hideAndroidKeyBoard();

        } else {
            mStackLevel = savedInstanceState.getInt("level");
        }

    }

    /**
     * To find a genres for the selected category
     *
     * @param selectedCategory -search
     **/
    public void findGenresForCategory1(String selectedCategory) {
        try{
            setState(2);
            showBackButton();
            this.selectedCategory = selectedCategory;
            setCategory(selectedCategory);
            // Collects distinct countries, languages or genres for the genre list;
            // commitFragmentForGenreList sorts them.
            Set<String> s = new HashSet<String>();
            categorynumber = categoryNumber(selectedCategory);
            finalStationList.clear();

            switch (categorynumber) {
                case 1:
                    flagForCategoryOnly = false;
                    for (SimpleStation station : stationList) {
                        if (station.getCountry() != null) {
                            s.add(station.getCountry());
                        }
                    }
                    genreList = new ArrayList<String>(s);
                    commitFragmentForGenreList(genreList);
                    break;
                case 2:
                    flagForCategoryOnly = true;
                    starredStationList.clear();
                    // Favorites are the union of stations flagged isFavourite and stations whose
                    // id is in the stored favourites.
                    List<String> favDataBaseStationListId = new ArrayList<String>();
                    for (Station station : favDataBaseStation) {
                        favDataBaseStationListId.add(station.getId());
                    }
                    for (SimpleStation station : stationList) {
                        String stationId = station.getId();
                        if (station.isFavourite() || favDataBaseStationListId
                                .contains(stationId)) {
                            starredStationList.add(station);
                            Log.d(TAG, "adding station to list " + station.getName());
                        }
                    }
                    Collections.sort(starredStationList, new CustomComparator());
                    commitFragmentForStationList(starredStationList, selectedCategory);
                    break;
                case 3:
                    flagForCategoryOnly = false;
                    for (SimpleStation station : stationList) {
                        if (station.getLanguage() != null) {
                            s.add(station.getLanguage());
                        }
                    }
                    genreList = new ArrayList<String>(s);
                    commitFragmentForGenreList(genreList);
                    break;
                case 4:
                    flagForCategoryOnly = true;
                    localStationList.clear();
                    // contains is case-sensitive, so the equalsIgnoreCase test also admits
                    // countries that differ from countryName only in case.
                    if (utmApp.getCurrentUser() != null) {
                        for (SimpleStation station : stationList) {
                            if (station.getCountry() != null) {
                                if (station.getCountry().contains(countryName)
                                        || station.getCountry()
                                        .equalsIgnoreCase(countryName)) {
                                    localStationList.add(station);
                                }
                            }
                        }
                    }
                    Collections.sort(localStationList, new CustomComparator());
                    commitFragmentForStationList(localStationList, selectedCategory);
                    break;
                case 5:
                    flagForCategoryOnly = true;

                    // updateRecentList appends without clearing, so it runs only when the list is
                    // empty. callAfterLoadEvents has usually filled it already.
                    if (recentStationList.size() == 0) {
                        updateRecentList();
                    }
                    Collections.sort(recentStationList, new CustomComparator());
                    commitFragmentForStationList(recentStationList, selectedCategory);
                    break;
                case 6:
                    flagForCategoryOnly = true;
                    newsStationList.clear();
                    for (SimpleStation station : stationList) {
                        if (station.getCategories() != null) {
                            for (String category : station.getCategories()) {
                                if (category.equalsIgnoreCase(selectedCategory)) {
                                    newsStationList.add(station);
                                }
                            }
                        }
                    }
                    Collections.sort(newsStationList, new CustomComparator());
                    commitFragmentForStationList(newsStationList, selectedCategory);
                    break;
                case 9:
                    flagForCategoryOnly = true;
                    featuredStationList.clear();
                    for (SimpleStation station : stationList) {
                        if (station.getCategories() != null) {
                            for (String category : station.getCategories()) {
                                if(category.equalsIgnoreCase(selectedCategory)){
                                    featuredStationList.add(station);
                                }
                            }
                        }
                    }
                    Collections.sort(featuredStationList, new CustomComparator());
                    commitFragmentForStationList(featuredStationList, selectedCategory);
                    break;
                case 7:
                    hideBackButton();
                    // Shuffles the shared stationList in place and plays its first station; the
                    // list must be non-empty. The order of stationList changes for later views as
                    // well.
                    Collections.shuffle(stationList);
                    SimpleStation sn = stationList.get(0);
                    changeStation(sn);
                    break;
                // Any label that is not a fixed category. The stations in this category are
                // gathered into featuredStationList and their genres into s.
                case 8:
                    flagForCategoryOnly = false;
                    featuredStationList.clear();
                    for (SimpleStation station : stationList) {

                        if (station.getCategories() != null) {
                            for (String category : station.getCategories()) {
                                if(category.equalsIgnoreCase(selectedCategory)){
                                    featuredStationList.add(station);
                                    if (station.getGenres() != null) {
                                        for(String g : station.getGenres()){
                                            s.add(g);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // When no station in the category has genres, the stations are shown directly.
                    // categorynumber stays 8 so that a later search is limited to this category's
                    // stations.
                    if(!(s.size() > 0)){
                        flagForCategoryOnly = true;
                        categorynumber = 8;
                        Collections.sort(featuredStationList, new CustomComparator());
                        commitFragmentForStationList(featuredStationList, selectedCategory);
                    }else {
                        genreList = new ArrayList<String>(s);
                        commitFragmentForGenreList(genreList);
                    }
                    break;
                case 10:
                    flagForCategoryOnly = true;
                    // Sorts the shared stationList in place by name and shows all stations.
                    Collections.sort(stationList, new CustomComparator());
                    commitFragmentForStationList(stationList, selectedCategory);
                    break;
            }
            // Refreshes the header after state, category and genre have changed.
            setTextViewForSelection();
        }catch (Exception e){
            addErrorEvent(e);
        }
    }

    /**
     * Maps a label to a category number with contains, checked in this order, and sends anything
     * unmatched to 8. For example, "Local News" contains "Local" before "News" is tested, so it
     * maps to 4, and a station category such as "Talk" maps to 8.
     */
    public int categoryNumber(String selectedCategory) {
        int categorynumberstate = 0;
        if (selectedCategory.contains(CATEGORY_COUNTRY)) {
            categorynumberstate = 1;
        } else if (selectedCategory.contains(CATEGORY_STARRED)) {
            categorynumberstate = 2;
        } else if (selectedCategory.contains(CATEGORY_LANGUAGE)) {
            categorynumberstate = 3;
        } else if (selectedCategory.contains(CATEGORY_LOCAL)) {
            categorynumberstate = 4;
        } else if (selectedCategory.contains(CATEGORY_RECENT)) {
            categorynumberstate = 5;
        } else if (selectedCategory.contains(CATEGORY_NEWS)) {
            categorynumberstate = 6;
        } else if (selectedCategory.contains(CATEGORY_LUCKY)) {
            categorynumberstate = 7;
        } else if (selectedCategory.contains(CATEGORY_FEATURED)) {
            categorynumberstate = 9;
        } else if (selectedCategory.contains(CATEGORY_ALL)) {
            categorynumberstate = 10;
        } else {
            categorynumberstate = 8;
        }
        return categorynumberstate;
    }

    /**
     * Maps the category number to a genre kind: country (1) becomes 1, language (3) becomes 2 and
     * a generic category (8) becomes 3. Any other category gives 0, which no branch of
     * findRadiosForGenreAndCategory1 handles.
     */
    public int genreNumber() {
        int numberstate = 0;
        switch (categorynumber) {
            case 1:
                numberstate = 1;
                break;
            case 3:
                numberstate = 2;
                break;
            case 8:
                numberstate = 3;
                break;
        }
        return numberstate;
    }

    /**
     * To find a radios for the genre and it's category selected
     *
     * @param selectedGenre -search
     **/
    public void findRadiosForGenreAndCategory1(String selectedGenre) {

        flagForCategoryOnly = false;
        setState(3);
        showBackButton();
        this.selectedGenre = selectedGenre;
        setGenre(selectedGenre);
        genreNumber = genreNumber();
        finalStationList.clear();
        Log.d(TAG, "display list count after clearing :"+finalStationList.size());
        Log.d(TAG, "Finding stations for category "+selectedCategory+" and genre "+selectedGenre);

        switch (genreNumber) {
            case 1:
                countryStationList.clear();
                for (SimpleStation station : stationList) {
                    if (station.getCountry() != null) {
                        // contains is case-sensitive, and a name that merely contains
                        // selectedGenre is also accepted.
                        if (station.getCountry().contains(selectedGenre)) {
                            countryStationList.add(station);
                        }
                    }
                }
                Collections.sort(countryStationList, new CustomComparator());
                commitFragmentForStationList(countryStationList, selectedGenre);
                break;
            case 2:
                languageStationList.clear();
                for (SimpleStation station : stationList) {
                    if (station.getLanguage() != null) {
                        if (station.getLanguage().contains(selectedGenre)) {
                            languageStationList.add(station);
                        }
                    }
                }

                Collections.sort(languageStationList, new CustomComparator());
                commitFragmentForStationList(languageStationList, selectedGenre);
                break;

            case 3:
                talksNMusicStationList.clear();
                for (SimpleStation station : stationList) {
                    searchGenrelist.clear();
                    if (station.getGenres() != null) {
                        for (String g : station.getGenres()) {
                            searchGenrelist.add(g);
                        }
                    }
                    if (station.getCategories() != null) {
                        for (String category : station.getCategories()) {
                            // The category is compared ignoring case, but the genre needs an exact
                            // list entry. For example, with category "Music" and genre "Rock", a
                            // station with categories ["music"] and genres ["Rock"] matches, while
                            // one whose genres are ["rock"] does not.
                            if (category.equalsIgnoreCase(selectedCategory) && searchGenrelist.contains(selectedGenre)) {
                                talksNMusicStationList.add(station);
                            }

                        }
                    }
                }

                Collections.sort(talksNMusicStationList, new CustomComparator());
                commitFragmentForStationList(talksNMusicStationList, selectedGenre);
                break;
        }
        setTextViewForSelection();
    }

    /**
     * To list the genre for category selected
     *
     * @param genreList -search
     **/
    public void commitFragmentForGenreList(List<String> genreList) {

        hideAndroidKeyBoard();
        Collections.sort(genreList);
        mStackLevel += 1;
        newFragment = GenreFragment.newInstance(mStackLevel, genreList);
        pushFragmentTransaction(newFragment);
        Events.addEvent(this, EventTypeEnum.BROWSE_STATIONS_INTERACTION, selectedCategory, ContextEnum.BROWSE);
    }

    /**
     * To list the stations for selected genre under selected Category
     *
     * @param finalStationList -List
     **/
    public void commitFragmentForStationList(List<SimpleStation> finalStationList, String selectionType) {
        mStackLevel += 1;
        hideAndroidKeyBoard();
        Log.d(TAG, " commitFragmentForStationList stationlist = " + finalStationList.size());
        newFragment = StationListFragment.newInstance(mStackLevel, finalStationList);
        this.pushFragmentTransaction(newFragment);
        Events.addEvent(this, EventTypeEnum.BROWSE_STATIONS_INTERACTION, selectionType, ContextEnum.BROWSE);
    }

    /**
     * To list stations for searched name
     *
     * @param searchList -list of stations matching searched name
     **/
    public void commitSearchFragmentForStationList(List<SimpleStation> searchList) {
        searchFlag = true;
        Log.d(TAG, "going to search list fragment");
        hideAndroidKeyBoard();
        if (!alreadySearched) {
            Log.d(TAG, "loading search fragment for the first time");
            searchComplete = true;
            mStackLevel += 1;
            newFragment = SearchedStationListFragment.newInstance(mStackLevel, searchList);
            pushFragmentTransaction(newFragment);
            alreadySearched = true;
        } else {
            Log.d(TAG, "Modifying the search list");
            super.onBackPressed();
            alreadySearched = false;
            commitSearchFragmentForStationList(searchList);
        }
    }


    /**
     * Pushes with the slide animations.
     */
    public void pushFragmentTransaction(Fragment newFragment) {
        pushFragmentTransaction(newFragment, true);
    }

    /**
     * Replaces the content fragment and adds the transaction to the back stack, so Back pops to
     * the previous level. Pushes slide in from the right and pops reverse the direction. Any
     * exception is logged and the push is skipped.
     */
    public void pushFragmentTransaction(Fragment newFragment, boolean animate) {
        try {
            ft = getSupportFragmentManager().beginTransaction();
            if (animate) {
                int enter = R.anim.slide_in_right;
                int exit = R.anim.slide_out_left;
                int popEnter = R.anim.slide_in_left;
                int popExit = R.anim.slide_out_right;
                ft.setCustomAnimations(enter, exit, popEnter, popExit);
            }
            ft.replace(R.id.simple_fragment, newFragment);
            ft.addToBackStack(null);
            ft.commit();
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        Log.e(TAG, "OnBackPressed");
        searchString = "";
        searchEditText.setText("");
        previousSearchString = "";
        if (state == 1 && utmApp.getCurrentStation() == null && !(fromFavouriteStationList || searchFlag)) {

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.exit_title);
            alert.setMessage(R.string.exit_alert_message);
            alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.dismiss();
                    moveTaskToBack(true);

                }
            });
            alert.setNegativeButton(R.string.no, null);
            alert.show();
            searchFlag = false;

        } else {
            // Popping a search result leaves the browse state unchanged.
            if (alreadySearched) {
                if (state == 1) {
                    hideBackButton();
                }
                alreadySearched = false;
            } else {
                // From state 3, or from state 2 showing a genre list, the state steps down by one.
                // For example, Back from the stations of the country "India" (state 3) keeps the
                // back button, returns to state 2 and clears the genre, so the header shows just
                // the category. Direct-station categories go straight to state 1.
                if (!(state == 1 || flagForCategoryOnly == true)) {
                    if (state == 3) {
                        showBackButton();
                    } else {
                        hideBackButton();
                    }
                    state--;
                    setState(state);
                    selectedGenre = "";
                }
                else{
                    setState(1);
                    clearStationLists();
                    hideBackButton();
                    selectedCategory = "";

                }
                setTextViewForSelection();
            }
            searchFlag = false;
            super.onBackPressed();
        }
    }


    /**
     * Clears only the four lists that findGenresForCategory1 rebuilds from scratch on each visit.
     */
    public void clearStationLists() {
        starredStationList.clear();
        localStationList.clear();
        newsStationList.clear();
        featuredStationList.clear();
    }

    /**
     * Sets the header from previousState when it is non-zero, otherwise from state: "ALL
     * CATEGORIES", the category, or "CATEGORY - GENRE" in upper case. Any other value empties the
     * header.
     */
    public void setTextViewForSelection() {
        int stateLevel;
        if(previousState != 0) {
            stateLevel = previousState;
        }
        else {
            stateLevel = state;
        }
        switch (stateLevel) {
            case 1:
                Log.d(TAG, "set tag : all categories " + mStackLevel);
                selectionDisplayTextView.setText("ALL CATEGORIES");
                break;
            case 2:
                Log.d(TAG, "set tag : " + selectedCategory + " " + mStackLevel);
                selectionDisplayTextView.setText(selectedCategory.toUpperCase());
                break;
            case 3:
                Log.d(TAG, "set tag : " + selectedCategory.toUpperCase() + " - " + selectedGenre.toUpperCase() + " " + mStackLevel);
                if(!selectedGenre.equals("")){
                    selectionDisplayTextView.setText(selectedCategory.toUpperCase() + " - " + selectedGenre.toUpperCase());
                }else{
                    selectionDisplayTextView.setText(selectedCategory.toUpperCase());
                }
                break;
            default:
                Log.d(TAG, "set tag : message empty " + mStackLevel);
                selectionDisplayTextView.setText("");

        }

    }

    @Override
    public void onClick(View v) {
        // The search button behaves like the keyboard's search action.
        if (v.getId() == R.id.searchButton) {

            if (searchEnabled) {
                Log.d(TAG, "Search button clicked..!!");
                searchString = searchEditText.getText().toString();
                findStation1(searchString);
            } else {
                searchEditText.setText("");
                createToast("Station loading .. ");
                if (backButton.isShown()) {
                    hideBackButton();
                }
            }
            hideAndroidKeyBoard();
        } else if (v.getId() == R.id.searchEditText) {
            Log.d(TAG, "Search edit text clicked..!!");
            menuButton.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);

        } else if (v.getId() == R.id.back_button_from_search) {
            Log.d(TAG, "back button clicked..!!");

            // At the top level with no search showing, favourites mode leaves through the
            // framework's back handling, which finishes the activity when the back stack is empty.
            // In normal mode it only closes the search bar. Deeper levels use this class's
            // onBackPressed.
            if (state == 1 && !alreadySearched) {
                if (fromFavouriteStationList) {
                    super.onBackPressed();
                } else {
                    hideBackButton();
                }

            } else {
                onBackPressed();
            }


        } else if (v.getId() == R.id.menu_button) {
            toggle();
        }

    }


    /**
     * Lets the last term be searched again.
     */
    public void clearPreviousState() {
        previousSearchString = "";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save current level
        outState.putInt("level", mStackLevel);
        Log.d(TAG, "on save instae called : level = "+mStackLevel);
        savedInstanceState = outState;
    }

    public void hideAndroidKeyBoard() {

        try {
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    public void hideBackButton() {
        // In favourites mode the back button stays, because it is the way out. The search text is
        // always cleared and the search is marked complete.
        if(!fromFavouriteStationList){
            menuButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
        }
        searchEditText.setText("");
        searchComplete = true;
        hideAndroidKeyBoard();
    }

    public void showBackButton() {
        menuButton.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);
    }

    /**
     * Posts to the main looper so background threads, such as the favourite toggle, can show a
     * toast. It inflates the custom toast layout, centred vertically with an offset.
     */
    public void createToast(final String s) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // custom toast
                LayoutInflater inflater = getLayoutInflater();
                View v = inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.toast));
                TextView tv = (TextView) v.findViewById(R.id.toastText);
                tv.setText(s);
                Toast t = new Toast(getApplicationContext());
                t.setGravity(Gravity.CENTER_VERTICAL, 0, 75);
                t.setView(v);
                t.setDuration(Toast.LENGTH_SHORT);
                t.show();
            }
        });
    }

    @Override
    public Loader<List<SimpleStation>> onCreateLoader(int arg0, Bundle arg1) {
        Log.e(TAG, "Loader : 1391");
        if (utmApp.getCurrentUser() != null) {
            userId = utmApp.getCurrentUser().getId();
        }
        Log.d(TAG, "onCreateLoader UTM : " + utmApp);
        loadingBar.setVisibility(View.VISIBLE);
        Log.d(TAG, "Browse and search . oncreate loader.. ");
        Loader<List<SimpleStation>> loader = new SimpleStationListRestLoader(this, melverexServerService, userId);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<SimpleStation>> arg0, List<SimpleStation> stations) {
        Log.e(TAG, "onLoadFinished : 1406");
        hideAndroidKeyBoard();
        Log.d(TAG, "onLoadFinished()");

        if (stations != null && stations.size() > 0) {

            Log.d(TAG, "onLoadFinished Stations loaded size : " + stations.size());
            Log.d(TAG, "onLoadFinished UTM : " + utmApp);
            utmApp.cacheAllStations(stations);
            callAfterLoadEvents(stations);
        }

    }


    /**
     * Enables search, adopts the stations and builds categoryList. Fixed categories are added at
     * most once through their flags. Each station category is added in capitalised form unless it
     * is one of the excluded labels. Favorites and Recent are added when they have entries. The
     * whole list is then sorted and message 2 tells the handler to show it. The progress bar is
     * hidden only here.
     */
    public void callAfterLoadEvents(List<SimpleStation> stations) {
        searchEnabled = true;
        Log.d(TAG, "callAfterLoadEvents - Loaded stations");
        if (stations != null) {
            stationList = stations;
            Log.d(TAG, " stationlist size for setting views " + stationList.size());
            Context ctx = getApplicationContext();

            String clientName = ClientProperties.getInstance(ctx).clientName();
            boolean isWhiteLabel = ClientProperties.getInstance(ctx).isWhileLabelClient();
            // For a client where isWhileLabelClient() is true and the client name equals this one,
            // "All Stations" is offered up front, and the Country and Language categories are
            // never added.
            if (isWhiteLabel && "ReachRadio".equals(clientName)) {
                allStationsFlag = true;
                categoryList.add(CATEGORY_ALL);
            }
            // Each station is wrapped in its own try, so an exception on one station only skips
            // the rest of that station's categories.
            for (SimpleStation currentStation : stations) {
                try {
                    List<String> currentStationCategories = currentStation.getCategories();
                    if (currentStationCategories != null && currentStationCategories.size() > 0) {
                        for (String e : currentStationCategories) {
                            if (ClientProperties.getInstance(getApplicationContext()).isWhileLabelClient() && !allStationsFlag) {
                                allStationsFlag = true;
                                categoryList.add(CATEGORY_ALL);

                            }
                            if (currentStation.getCountry() != null && !countryFlag && !"ReachRadio".equals(clientName)) {
                                countryFlag = true;
                                categoryList.add(CATEGORY_COUNTRY);

                            }
                            // Local is offered once any station's country contains or equals
                            // countryName, but only when countryName is not empty.
                            if (!countryName.equals("") && !localFlag && (currentStation.getCountry().contains(countryName) || currentStation.getCountry().equalsIgnoreCase(countryName))) {
                                localFlag = true;
                                categoryList.add(CATEGORY_LOCAL);
                            }
                            // "I Feel Lucky" is offered only outside favourites mode.
                            if (!iFeelLuckyFlag && !fromFavouriteStationList) {
                                iFeelLuckyFlag = true;
                                categoryList.add(CATEGORY_LUCKY);
                            }
                            if (!languageFlag && currentStation.getLanguage() != null && !"ReachRadio".equals(clientName)) {
                                languageFlag = true;
                                categoryList.add(CATEGORY_LANGUAGE);
                            }
                            // Category names are normalised, for example "TALK SHOW" becomes "Talk
                            // Show", and duplicates are checked on that form. The exclusions
                            // compare the raw name with the enum labels.
                            if (!categoryList.contains(WordUtils.capitalize(e.toLowerCase())) && !e.equals(StationCategoryEnum.LANGUAGE.getLabel()) &&
                                    !e.equals(StationCategoryEnum.FRIENDS.getLabel()) && !e.equals(StationCategoryEnum.SPORT.getLabel()) &&
                                    !e.equals(StationCategoryEnum.TOP_50.getLabel()) && !e.equals(StationCategoryEnum.RECENT.getLabel()) && !e.equals(StationCategoryEnum.LOCAL.getLabel())) {
                                categoryList.add(WordUtils.capitalize(e.toLowerCase()));
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "exception perparing list " + e);
                }
            }
            // Requires a current user with a favourites object.
            favDataBaseStation = utmApp.getCurrentUser().getFavourites().getStationFavourites();
            if (favDataBaseStation != null && favDataBaseStation.size() > 0) {
                favouriteFlag = true;
                categoryList.add(CATEGORY_STARRED);
            }
            // Recent is offered whenever the recently-played table has rows, even if none of their
            // ids match a loaded station.
            if (updateRecentList()) {
                recentlyPlayedFlag = true;
                categoryList.add(CATEGORY_RECENT);
            }
            Collections.sort(categoryList);
            // Message 2 makes the handler show the categories and restore the last view recorded
            // in utmApp.
            handler.sendEmptyMessage(2);
            loadingBar.setVisibility(View.GONE);
        }
    }
    /**
     * For each recently played station id, it appends the first station in stationList with that
     * id, and ids with no match are skipped. It returns whether the table had any rows. The list
     * is not cleared first, and the cursor is closed after the scan.
     */
    private boolean updateRecentList() {
        String id;
        Cursor cursor = RadioStationsContract.RecentlyPlayedStations.query(getContentResolver(), new String[]{"station_id"}, null, null );
        int num = cursor.getCount();
        while (cursor.moveToNext()) {
            id = cursor.getString(0);
            for (SimpleStation station : stationList) {
                if(id.equals(station.getId().toString())){
                    recentStationList.add(station);
                    break;
                }
            }
        }
        cursor.close();
        return (num > 0);
    }
    @Override
    public void onLoaderReset(Loader<List<SimpleStation>> arg0) {
        Log.d(TAG, "Station Loader reset. 1554");
    }


    /*Adding Station to Favourites*/

    public void addStationToFavourites(final SimpleStation station, final View v) {
        new Thread(new Runnable() {
            public void run() {
                addStationToFavourites_(station, v);
            }
        }).start();
    }

    /**
     * Toggles the station in the current user's favourites. If fetching the full Station fails, it
     * returns without any UI change. Adding or removing updates the list icon, shows a toast,
     * updates the cached station info and records an event. The server copy of the user is updated
     * later by updateUser.
     */
    public void addStationToFavourites_(final SimpleStation station, final View v) {

        /* fetch the station from the server before accessing the station info */
        Station s;
        try {
            s = melverexServerService.getStation(station.getId().toString());
        } catch (Exception e1) {
            e1.printStackTrace();
            return;
        }

        UserFavourites currentUserFavourites = utmApp.getCurrentUser().getFavourites();
        boolean alreadyFavorite = false;
        for (Station s1 : currentUserFavourites.getStationFavourites()) {
            Log.d(TAG, "checking : " + s1.getName() + " & " + s.getName());
            if (s1.getId().toString().equals(s.getId().toString())) {
                alreadyFavorite = true;
                Log.e(TAG, "Station already favorite!");
                try {
                    Log.d(TAG, " selected station already favorite, removing from favorites");
                    callFragmentMethod(v, false);
                    // Removing while iterating the same list is followed immediately by break, so
                    // the loop never advances over the modified list.
                    currentUserFavourites.getStationFavourites().remove(s1);
                    utmApp.getCurrentUser().setFavourites(currentUserFavourites);
                    createToast(station.getName() + " removed from favourite list");
                    // update the station which has been changed in favourites
                    utmApp.updateStationInfo(station.getId().toString(), false);
                    Events.addEvent(this, EventTypeEnum.STATION_INTERACTION, "FAV_REMOVED", ContextEnum.STATION, null, null, utmApp.getCurrentStation(), s);
                    Log.d(TAG, "creating client event to remove a station ");


                } catch (Exception e1) {
                    Log.e(TAG, e1.toString());
                    e1.printStackTrace();
                }
                break;
            }
        }

        if (!alreadyFavorite) {
            try {
                Log.d(TAG, " selected station not favorite, Adding station to favorites");
                callFragmentMethod(v, true);
                currentUserFavourites.getStationFavourites().add(s);
                utmApp.getCurrentUser().setFavourites(currentUserFavourites);
                createToast(station.getName() + " added to favourite list");
                // update the station which has been changed in favourites
                utmApp.updateStationInfo(station.getId().toString(), true);
                Events.addEvent(this, EventTypeEnum.STATION_INTERACTION, "FAV_ADDED", ContextEnum.STATION, null, null, utmApp.getCurrentStation(), s);
                Log.d(TAG, "creating client event to add a station ");


            } catch (Exception e) {
                Log.e(TAG, e.toString());
                e.printStackTrace();
            }

        }

        // Clears the search field through the main-thread handler.
        clearSearchText();

    }

    public void clearSearchText() {
        // Posts to the main looper so it can be called from the favourite-toggle thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                searchEditText.setText("");
            }
        });
    }

    public void callFragmentMethod(final View v, final boolean status) {
        // Runs on the thread that created handler, and updates the icon only when the top fragment
        // is a StationListFragment.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (newFragment instanceof StationListFragment) {
                    ((StationListFragment)newFragment).setViewsForAdapter(v, status);
                }
            }
        });
    }
    /**
     * On message 2 it always shows the category list first, then re-navigates to the view that
     * utmApp recorded. Exceptions become error events.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                if (msg.what == 2) {
                    Log.d(TAG, "onload finished : handler called. setting category fragment.");
                    switch (utmApp.getState()) {
                        case 1:
                            showCategoryForRadios();
                            Log.w(TAG, "Previous view is category list");
                            break;
                        case 2:
                            showCategoryForRadios();
                            Log.w(TAG, "Previous view is genre list");
                            if(utmApp.getCategory() != null){
                                String mCategory = utmApp.getCategory();
                                // Recent, Favorites and Local are reopened only if they are
                                // offered now. "I Feel Lucky" is never reopened, and "All
                                // Stations" only if it is offered. Any other category is reopened.
                                // For example, a saved category "Recent" with recentlyPlayedFlag
                                // false stays on the category list.
                                if(mCategory.equals(CATEGORY_RECENT) ? recentlyPlayedFlag : mCategory.equals(CATEGORY_STARRED) ? favouriteFlag : mCategory.equals(CATEGORY_LOCAL) ? localFlag : (!mCategory.equals(CATEGORY_LUCKY)) && (!mCategory.equals(CATEGORY_ALL) || allStationsFlag)){
                                    selectedCategory = mCategory;
                                    Log.w(TAG, "selected category "+selectedCategory);
                                    findGenresForCategory1(selectedCategory);
                                }
                            }
                            break;
                        case 3:
                            showCategoryForRadios();
                            Log.w(TAG, "Previous view is stations list");
                            if(utmApp.getCategory() != null){
                                selectedCategory = utmApp.getCategory();
                                Log.w(TAG, "selected category "+selectedCategory);
                                // Restoring a genre replays both levels in order, so both
                                // fragments are pushed and state ends at 3.
                                findGenresForCategory1(selectedCategory);
                                if(utmApp.getGenre() != null){
                                    selectedGenre = utmApp.getGenre();
                                    Log.w(TAG, "selected genre "+selectedGenre);
                                    findRadiosForGenreAndCategory1(selectedGenre);

                                }
                            }
                            break;
                        default:
                    }
                }
            } catch (Exception e) {
               DynamicBrowseAndSearchActivity.this.addErrorEvent(e);
            }
        }
    };
    /**
     * Sends the user, with any favourite changes, on a worker thread and closes the screen.
     */
    public void doneAddingStations(){
        Log.d(TAG, "Done adding stations");
        updateUser();
        finish();
    }

    /**
     * Sends the current user to the server on a new thread; an IOException is only printed.
     */
    void updateUser(){
        new Thread(new Runnable() {
            public void run() {
                try {
                    melverexServerService.updateUser(utmApp.getCurrentUser());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Mirrors the level into utmApp so the handler can restore it after the activity is recreated.
     * setCategory and setGenre below do the same for the category and genre.
     */
    private void setState(int state) {
        this.state = state;
        utmApp.setState(state);
    }

    private void setCategory(String category) {
        selectedCategory = category;
        utmApp.setCategory(category);
    }

    private void setGenre(String genre) {
        selectedGenre = genre;
        utmApp.setGenre(genre);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy() ");
        hideAndroidKeyBoard();
        if (mlocManager != null && mlocListener != null) {
            Log.d(TAG, "Removing the location updates !!!");
            mlocManager.removeUpdates(mlocListener);
        }
        updateUser();
        super.onDestroy();
        if (findViewById(R.id.browse_n_search_id) != null)
            unbindDrawables(findViewById(R.id.browse_n_search_id));
        System.gc();
    }

    /**
     * Clears the background drawable's callback, and recurses into children before removing them.
     * AdapterView is excluded, because it does not support removeAllViews.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }


    public void changeStation(final SimpleStation station) {
        // Fetches and switches the station on a new thread, because changeStation_ makes a network
        // call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                changeStation_(station);
            }
        }).start();
    }

    /**
     * Fetches the full Station. Missing categories, ad trigger type, language or genres are
     * recorded as error events, but the station is still played. A fetch exception records an
     * error event and stops before playback. On success it records the change, stores the station
     * and its play time, broadcasts the change, and replaces this screen with PlayActivity.
     */
    public void changeStation_(final SimpleStation station) {

	/* radio details not available or error in internet connection. So not proceeding for player */
        Station s;
        try {
            Log.e(TAG, "onChangeStation ");
            s = melverexServerService.getStation(station.getId());
            if(s.getCategories() == null){
                addErrorEvent(s.getName()+" has no categories");
            }
            if(s.getAdTriggerTypeEnum() == null){
                addErrorEvent(s.getName()+" has no Ad Trigger type");
            }
            if(s.getLanguage() == null){
                addErrorEvent(s.getName()+" has no Language");
            }
            if(s.getGenres() == null){
                    addErrorEvent(s.getName()+" has no Genres");
            }
            if (s == null)
                return;


        } catch (Exception e) {
            addErrorEvent(e);
            return;
        }
        // The event label is the genre when one is selected, otherwise the category. "I Feel
        // Lucky" always wins; for example, a leftover genre "Rock" still gives the label "I Feel
        // Lucky" when that category is selected.
        String label = selectedGenre.equals("") ? selectedCategory : selectedGenre;
        label = selectedCategory.equals(CATEGORY_LUCKY) ? CATEGORY_LUCKY : label;
        Events.addEvent(this, EventTypeEnum.CHANGING_STATIONS_INTERACTION,
                ContextEnum.BROWSE, label, utmApp.getCurrentStation(), s);

        utmApp.setCurrentStation(s);
        utmApp.updateStationInfo(station.getId().toString(), new Date().getTime());
        Log.d(TAG, "broadcasting station change event: stationId: " + station.getId());
        utmApp.setMenuOpenStatus(true);
        // Notify listeners that the station has been changed

        StationChangeCallback.broadcast(this, station.getId().toString());
        Intent intent = new Intent(getApplicationContext(), PlayActivity.class);
        // NEW_TASK is used because an application context starts the activity. CLEAR_TOP brings an
        // existing PlayActivity forward rather than stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();

    }

    /**
     * Orders stations by name ignoring case, and names must be non-null. Every station list in
     * this activity is sorted with it before display.
     */
    public class CustomComparator implements Comparator<SimpleStation> {
        @Override
        public int compare(SimpleStation s1, SimpleStation s2) {
            return s1.getName().compareToIgnoreCase(s2.getName());
        }
    }
}
