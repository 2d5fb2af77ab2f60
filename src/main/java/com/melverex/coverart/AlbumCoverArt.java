package com.melverex.coverart;

import android.util.Log;

import com.melverex.util.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a Last.fm JSON reply into image URLs and track/artist metadata. Kind 0 reads a
 * track.getInfo reply, and any other kind reads a track.search reply. isCoverArtAvailable()
 * reports the outcome, and getAlbumCoverArt() may run one more search pass on the stored results
 * when the chosen size is empty.
 */
public class AlbumCoverArt {

	private static String TAG = LogUtils.makeLogTag(AlbumCoverArt.class);
	/**
	 * The search kind constants are also used as image size indexes in getAlbumCoverArt(int): 0 is
	 * small, 1 medium, 2 large and 3 extra large.
	 */
	private static final int EXACT_SEARCH = 0;
	private static final int LIBERAL_SEARCH = 1;
	private static final int VERY_LIBERAL_SEARCH = 2;
	private static final int CUSTOM_SEARCH = 3;
	/**
	 * Static, so it is shared by every instance, and it is set once any lookup returns a non-empty
	 * URL.
	 */
	public static boolean IS_COVER_ART_CHANGED_ONCE = false;
	/**
	 * Equals CUSTOM_SEARCH (3), so the default size is the extra large image.
	 */
	private static final int DEFAULT_IMAGE_SIZE = CUSTOM_SEARCH;

	// variable to hold overall albums cover results status
	private boolean is_result_ok = false;

	private String totalResults;

	// variables to hold result
	private String small_image;
	private String medium_image;
	private String large_image;
	private String extra_large_image;

	private String album_cover_artist, album_cover_track, album_mbid;

	private String track_mb_id, track_id, artist_mbid, track_artist_name;
	private boolean isAlbumFound = false;
	private boolean isImageFound = false;
	private JSONObject results = null;
	private String song_artist = null;
	/**
	 * Selects the branch in searchTrackMatches. The constructor tries 0, then 1, then 2, and
	 * getAlbumCoverArt sets 3 for a retry.
	 */
	private int SERACH_INDEX = 0;
	/**
	 * Holds the track count minus one, so a reply with 5 matches stores 4. It is compared against
	 * CURRENT_SEARCHED_INDEX before a CUSTOM_SEARCH retry.
	 */
	private int TOTAL_ALBUM_COUNT = 0;
	/**
	 * Counts the entries visited by the last loop. CUSTOM_SEARCH uses it directly as an index, so
	 * after a break at entry 0 it points at entry 1.
	 */
	private int CURRENT_SEARCHED_INDEX = 0;
	private int KIND_OF_SEARCH = EXACT_SEARCH;

	// =====================================Public Constructor as an starting point for this
	// project

	/*
	 * To use this 'AlbumCoverArt' class user need to pass LastFm results data in first argument, second argument will be
	 * a Song's Artist info and third is a type of search user needs. Typse of search are EXACT_SEARCH = 0
	 * LIBERAL_SEARCH = 1 VERY_LIBERAL_SEARCH = 2
	 * 
	 * If user only give a object data from
	 * LastFm and Songs Artist info the default search method will be a EXACT_SEARCH
	 */

	public AlbumCoverArt(String data, String artist, int kind_of_search) {

		LogUtils.LOGD(TAG, "AlbumCoverArt(..., " + artist + ", " + kind_of_search + ")");

		// Remove multiple space from song info
		artist = rtrim(ltrim(artist));
		artist = artist.replaceAll(" +", " ");
		try {

			KIND_OF_SEARCH = kind_of_search;
			// The getInfo path. It only reads images when the reply has track.album.image.
			if (KIND_OF_SEARCH == EXACT_SEARCH) {

				JSONObject coverArtResultMainObject = new JSONObject(data);

				// ----------------------------Start getting image for album cover--------------------------------------------------------------------------//
				if (coverArtResultMainObject.has("track")) {

					JSONObject track = coverArtResultMainObject.getJSONObject("track");

					// ---------------------get Track name---------------------
					if (track.has("name")) {
						album_cover_track = track.getString("name");
					}

					// ----------------------get Track MBID--------------------------------//
					if (track.has("mbid")) {
						track_mb_id = track.get("mbid").toString();
					}

					// ----------------get Artist MBID------------------------//
					if (track.has("artist")) {
						try {
							artist_mbid = track.getJSONObject("artist").getString("mbid");
						} catch (Exception e) {
							Log.e(TAG, "Artist exception " + e);
						}
					}

					// ---------------------Fetch Image url only if
					// image jsonarray is not null-----------------------//
					if (track.has("album")) {

						JSONObject album = track.getJSONObject("album");

						if (album.has("artist")) {
							album_cover_artist = album.getString("artist");
						}

						// -------------------Get Album MBID------------------------------//
						if (album.has("mbid")) {
							album_mbid = album.getString("mbid");
						}

						// Runs inside the album branch. A track without an "artist" object throws
						// here, and the outer catch leaves is_result_ok unchanged.
						JSONObject artistObject = track.getJSONObject("artist");

						if (artistObject.has("name")) {
							track_artist_name = artistObject.getString("name");
						}

						if (album.has("image")) {
							JSONArray imageJsonArray = album.getJSONArray("image");

							// An empty image array leaves is_result_ok false, which sends control
							// to search_in_result below.
							if (imageJsonArray.length() > 0) {
								// assume result is ok and set image
								// parameters
								is_result_ok = true;
							} // end if (imageJsonArray.length() > 0)

							setUpImages(imageJsonArray);

							// If the image array lacked any of small, medium or large, the
							// matching field is still null and this line throws a
							// NullPointerException. The outer catch then keeps the earlier
							// is_result_ok value.
							if (large_image.contains("default_album_medium") || medium_image.contains("default_album_medium")
									|| small_image.contains("default_album_medium")) {
								is_result_ok = false;
							}

							// -----------------------Here if we didn't find cover
							// art from just the result of getInfo for song meta data we will search in result of
							// getInfo where song is not , is multiple tracks--------------//

							if (!is_result_ok) {
								is_result_ok = search_in_result(coverArtResultMainObject);
							}

						}

					} // end if (track.has("album"))
				}
			} else {

				// Reset search state before searching the track matches
				isAlbumFound = false;
				isImageFound = false;
				song_artist = artist;
				// Throws if the reply has no "results" object, for example a getInfo reply passed
				// with a non-zero kind, and the result stays false.
				results = new JSONObject(data).getJSONObject("results");

				// Tries progressively looser matching, stopping at the first pass that yields both
				// a match and an image.
				is_result_ok = false;
				SERACH_INDEX = EXACT_SEARCH;
				is_result_ok = searchTrackMatches(results, artist);

				if (!is_result_ok) {
					SERACH_INDEX = LIBERAL_SEARCH;
					is_result_ok = searchTrackMatches(results, artist);
					if (!is_result_ok) {
						SERACH_INDEX = VERY_LIBERAL_SEARCH;
						is_result_ok = searchTrackMatches(results, artist);
					}
				}

			}

		} catch (Exception e) {
			Log.e(TAG, "Second part search exception " + e);
		}

	}

	// Method to handle if we didn't find cover art from just the result of getInfo for song meta data we will
	// search in result of getInfo where song is not , is multiple tracks
	boolean search_in_result(JSONObject reply) throws JSONException {

		// The reply is expected to hold "track" as an array here. If "track" is an object,
		// getJSONArray throws and the exception propagates to the constructor's catch.
		boolean found = false;
		LogUtils.LOGD(TAG, "search_in_result()");
		if (reply.has("track")) {
			JSONArray track = reply.getJSONArray("track");
			JSONObject track_element = track.getJSONObject(0);
			JSONArray imageJsonArray = track_element.getJSONArray("image");
			// Reports success even if the image array is empty, because found is set without
			// checking any URL.
			setUpImages(imageJsonArray);
			found = true;
		}

		return found;
	}

	// ==============Method to handle Images for the available sizes
	private void setUpImages(JSONArray imageJsonArray) {

		// A bad entry aborts the remaining entries, but sizes already read stay set. Unknown sizes
		// are ignored, and a repeated size overwrites the earlier one.
		try {

			for (int i = 0; i < imageJsonArray.length(); i++) {

				JSONObject image_element = imageJsonArray.getJSONObject(i);

				String image_size = image_element.getString("size");
				image_size = rtrim(ltrim(image_size));
				Log.e(TAG, "Image size " + image_size);
				Log.e(TAG, "Image url is " + image_element.getString("#text").toString());

				if (image_size.equals("small")) {
					setSmallImage(image_element.getString("#text").toString());
				}
				if (image_size.equals("medium")) {
					setMediumImage(image_element.getString("#text").toString());
				}
				if (image_size.equals("large")) {
					setLargeImage(image_element.getString("#text").toString());
				}
				if (image_size.equals("extralarge")) {
					setExtraLargeImage(image_element.getString("#text").toString());
				}

			}

		} catch (Exception e) {
			Log.e(TAG, "setUpImages e " + e);
		}

	}

	// ===============================================A Constructor with no search defination means-- by default we will
	// search for exact result
	public AlbumCoverArt(String data, String artists) {
		this(data, artists, EXACT_SEARCH);
	}

	// ----------------------------------------------------------------------searches the track matches of lastfm's
	// search api, using only artist name and track name------------------------------------------------------------

	private boolean searchTrackMatches(JSONObject results, String artist) throws Exception {
		LogUtils.LOGD(TAG, "searchTrackMatches()");

		boolean status = false;
		JSONObject track_maches = results.getJSONObject("trackmatches");

		// Only a track array is searched; a missing key or a single track object gives no match.
		if (track_maches.has("track") && track_maches.get("track") instanceof JSONArray) {
			JSONArray tracks = track_maches.getJSONArray("track");

			// An empty array gives -1.
			TOTAL_ALBUM_COUNT = tracks.length() - 1;
			switch (SERACH_INDEX) {

			case EXACT_SEARCH:
				Log.e(TAG, "EXACT_SEARCH");
				CURRENT_SEARCHED_INDEX = 0;
				for (int i = 0; i < tracks.length(); i++) {
					CURRENT_SEARCHED_INDEX++;

					JSONObject track_element = tracks.getJSONObject(i);

					String track_name = track_element.getString("name");
					track_name = ltrim(track_name);
					track_name = rtrim(track_name);

					String track_artist_name = track_element.getString("artist");
					track_artist_name = ltrim(track_artist_name);
					track_artist_name = rtrim(track_artist_name);

					artist = ltrim(artist);
					artist = rtrim(artist);
					LogUtils.LOGE(TAG, "song_artist == " + song_artist);

					// The pass takes the first entry whose artist matches the requested artist and
					// that has an "image" key.
					if (track_artist_name.equalsIgnoreCase(artist)) {
						isAlbumFound = true;
						if (track_element.has("image")) {
							isImageFound = true;
							JSONArray imageJsonArray = track_element.getJSONArray("image");

							setUpImages(imageJsonArray);

							if (track_element.has("mbid")) {
								track_mb_id = track_element.getString("mbid");
							}
							album_cover_track = track_name;
							album_cover_artist = track_artist_name;

							try {
								// In a search reply "artist" is a plain string, so this normally
								// throws. The fallback then stores the untrimmed artist string.
								JSONObject artistObject = track_element.getJSONObject("artist");

								if (artistObject.has("name")) {
									this.track_artist_name = artistObject.getString("name");
								}

							} catch (JSONException e1) {
								this.track_artist_name = track_element.getString("artist");
							}

							break;
						}
					}
				} // end for loop
				break;

			case LIBERAL_SEARCH:
				Log.e(TAG, "LIBERAL_SEARCH");
				CURRENT_SEARCHED_INDEX = 0;
				for (int i = 0; i < tracks.length(); i++) {
					CURRENT_SEARCHED_INDEX++;
					JSONObject track_element = tracks.getJSONObject(i);

					String track_name = track_element.getString("name");
					track_name = ltrim(track_name);
					track_name = rtrim(track_name);

					String track_artist_name = track_element.getString("artist");
					track_artist_name = ltrim(track_artist_name);
					track_artist_name = rtrim(track_artist_name);

					artist = ltrim(artist);
					artist = rtrim(artist);

					isAlbumFound = true;
					if (track_element.has("image")) {
						isImageFound = true;
						JSONArray imageJsonArray = track_element.getJSONArray("image");

						setUpImages(imageJsonArray);

						if (track_element.has("mbid")) {
							track_mb_id = track_element.getString("mbid");
						}
						album_cover_track = track_name;
						album_cover_artist = track_artist_name;

						// Unlike EXACT_SEARCH, there is no catch here. A string "artist" throws
						// JSONException out of the pass and ends the constructor's chain of
						// passes.
						JSONObject artistObject = track_element.getJSONObject("artist");

						if (artistObject.has("name")) {
							// Assigns the local variable, not the field, so getCoverArtArtist() is
							// unaffected by this pass.
							track_artist_name = artistObject.getString("name");
						}

						break;
					}
				} // end for loop

				break;

			case VERY_LIBERAL_SEARCH:

				Log.e(TAG, "VERY_LIBERAL_SEARCH");

				// Looks only at the first match. An empty array throws here.
				JSONObject track_element = tracks.getJSONObject(0);

				String track_name = track_element.getString("name");
				track_name = ltrim(track_name);
				track_name = rtrim(track_name);

				String track_artist_name = track_element.getString("artist");
				track_artist_name = ltrim(track_artist_name);
				track_artist_name = rtrim(track_artist_name);

				artist = ltrim(artist);
				artist = rtrim(artist);

				isAlbumFound = true;
				if (track_element.has("image")) {
					isImageFound = true;
					JSONArray imageJsonArray = track_element.getJSONArray("image");

					setUpImages(imageJsonArray);

					if (track_element.has("mbid")) {
						track_mb_id = track_element.getString("mbid");
					}
					album_cover_track = track_name;
					album_cover_artist = track_artist_name;

					JSONObject artistObject = track_element.getJSONObject("artist");

					if (artistObject.has("name")) {
						track_artist_name = artistObject.getString("name");
					}
					// Set only when the first match has an image. Otherwise the value from the
					// previous loop remains.
					CURRENT_SEARCHED_INDEX = 1;
				}
				break;

			case CUSTOM_SEARCH:

				Log.e(TAG, "CUSTOM_SEARCH");

				// Throws if the index equals the array length. The caller swallows the exception.
				JSONObject track_element_custom = tracks.getJSONObject(CURRENT_SEARCHED_INDEX);

				String track_name_custom = track_element_custom.getString("name");
				track_name_custom = ltrim(track_name_custom);
				track_name_custom = rtrim(track_name_custom);

				String track_artist_name_custom = track_element_custom.getString("artist");
				// Only left-trimmed, unlike the other branches.
				track_artist_name_custom = ltrim(track_artist_name_custom);

				artist = ltrim(artist);
				artist = rtrim(artist);

				isAlbumFound = true;
				if (track_element_custom.has("image")) {
					isImageFound = true;
					JSONArray imageJsonArray_custom = track_element_custom.getJSONArray("image");

					setUpImages(imageJsonArray_custom);

					if (track_element_custom.has("mbid")) {
						track_mb_id = track_element_custom.getString("mbid");
					}
					album_cover_track = track_name_custom;
					album_cover_artist = track_artist_name_custom;

					JSONObject artistObject_custom = track_element_custom.getJSONObject("artist");

					if (artistObject_custom.has("name")) {
						track_artist_name_custom = artistObject_custom.getString("name");
					}
				}

				break;
			default:
				break;
			}
			// isAlbumFound and isImageFound are reset only in the constructor, so a CUSTOM_SEARCH
			// retry on an entry without an image still reports true.
			status = isAlbumFound && isImageFound;
		} // end if track key is valid
		return status;
	}

	public String getAlbumCoverArt() {
		String image_url = getAlbumCoverArt(DEFAULT_IMAGE_SIZE);
		return image_url;
	}

	/**
	 * Takes a size index from 0 to 3. Any other value uses the fallback branch below.
	 */
	public String getAlbumCoverArt(int size) {
		String image_url = null;
		switch (size) {
		case EXACT_SEARCH:
			image_url = small_image;
			break;
		case LIBERAL_SEARCH:
			image_url = medium_image;
			break;
		case VERY_LIBERAL_SEARCH:
			image_url = large_image;
			break;
		case CUSTOM_SEARCH:
			image_url = extra_large_image;
			break;
		// Reached only for out-of-range sizes. A null field throws NullPointerException here, and
		// if none of these fields is empty the result stays null.
		default:
			// fall back to the next smaller size when one is empty
			if (extra_large_image.isEmpty()) {
				image_url = large_image;
			} else if (large_image.isEmpty()) {
				image_url = medium_image;
			} else if (medium_image.isEmpty()) {
				image_url = small_image;
			}
			break;
		}

		// The retry only refills the image fields. This call still returns the empty URL, so a
		// later call is needed to read the new value.
		if (image_url == null || image_url.isEmpty() || image_url.length() == 0) {

			if (KIND_OF_SEARCH != EXACT_SEARCH) {

				// The retry runs while the counter has not passed the last index. For example,
				// with 5 matches (count 4), an index of 5 or less allows a retry.
				if (TOTAL_ALBUM_COUNT > CURRENT_SEARCHED_INDEX - 1) {
					SERACH_INDEX = CUSTOM_SEARCH;
					// Because of the ||, a null song_artist throws here even when results is null.
					// Likewise, a null results with a non-empty song_artist still calls
					// searchTrackMatches, and its exception is swallowed.
					if ((results != null && song_artist != null) || song_artist.length() != 0) {
						try {
							searchTrackMatches(results, song_artist);
						} catch (Exception e) {
						}
					}
				}

			}

		} // end if image_url is null
		else {

			IS_COVER_ART_CHANGED_ONCE = true;
		}
		Log.e(TAG, "getAlbumCoverArt " + image_url);
		return image_url;
	}

	// ============private setters

	private void setSmallImage(String small_image) {
		Log.d(TAG, "small_image : " + small_image);
		this.small_image = small_image;
	}

	private void setMediumImage(String medium_image) {
		Log.d(TAG, "medium_image : " + medium_image);
		this.medium_image = medium_image;
	}

	private void setLargeImage(String large_image) {
		Log.d(TAG, "large_image : " + large_image);
		this.large_image = large_image;
	}

	private void setExtraLargeImage(String extra_large_image) {
		Log.d(TAG, "extra_large_image : " + extra_large_image);
		this.extra_large_image = extra_large_image;
	}

	private void setTotalResults(String totalResults) {
		this.totalResults = totalResults;
	}

	private void setSearchTerm(String searchTerms) {
		searchTerms = rtrim(ltrim(searchTerms));
	}

	public boolean isCoverArtAvailable() {
		return is_result_ok;
	}

	// ========getters
	private String getTrack_mbid() {
		// Values shorter than 5 characters are treated as absent and returned as "". This holds
		// for every mbid getter below.
		return track_mb_id != null && track_mb_id.length() >= 5 ? track_mb_id : "";
	}

	private String getAlbum_mbid() {
		return album_mbid != null && album_mbid.length() >= 5 ? album_mbid : "";
	}

	public String getTrackAlbum_mbid() {

		// Falls back to the album mbid when the track has none.
		return getTrack_mbid().length() > 0 ? getTrack_mbid() : getAlbum_mbid();
	}

	public String getArtist_mbid() {
		return artist_mbid != null && artist_mbid.length() >= 5 ? artist_mbid : "";
	}

	public String getTrackId() {
		return track_id != null && track_id.length() >= 3 ? track_id : "";
	}

	public String getCoverArtTrack() {
		return album_cover_track;
	}

	public String getCoverArtArtist() {
		return track_artist_name;
	}

	// =======================================================================helper functions

	private String ltrim(String s) {
		int i = 0;
		// An all-whitespace string becomes "".
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
		return s.substring(i);
	}

	private String rtrim(String s) {
		int i = s.length() - 1;
		// Stops at index 0, so a leading character is never removed, and a single space stays " ".
		// On "" it returns "" because substring(0, 0) is empty.
		while (i > 0 && Character.isWhitespace(s.charAt(i))) {
			i--;
		}
		return s.substring(0, i + 1);
	}

	// =======================================================================
}
