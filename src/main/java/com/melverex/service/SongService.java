/*
 * Resolves a song from an ID3 tag passed in an intent and records it as played on a station. It
 * first asks the REST server for the song; a song found with original-size cover art is stored
 * locally and reported at once. Otherwise it starts a cover-art lookup through the shared
 * CoverArtHandler, whose listener fills in cover art, artist and mbid. The listener then adds or
 * updates the song on the server, stores it and reports it. IntentService handles intents one at a
 * time on a worker thread, and each intent blocks until the lookup ends or times out.
 */
package com.melverex.service;

import static com.melverex.util.LogUtils.LOGE;
import static com.melverex.util.LogUtils.LOGI;
import static com.melverex.util.LogUtils.LOGW;
import static com.melverex.util.LogUtils.makeLogTag;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;

import com.melverex.ReportUtils;
import com.melverex.coverart.CoverArtExecuter;
import com.melverex.coverart.CoverArtHandler;
import com.melverex.coverart.CoverArtListner;
import com.melverex.domain.Song;
import com.melverex.domain.type.FileUrl;
import com.melverex.domain.type.ImageSizeEnum;
import com.melverex.domain.type.ScaledImageUrl;
import com.melverex.provider.SongsContract;
import com.melverex.provider.UserContract;
import com.melverex.rest.RestClient;
import com.melverex.rest.RestFactory;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SongService extends IntentService {
	private static final String MISSING_SONG = "Song missing";
	private static final String TAG = makeLogTag(SongService.class);
	/**
	 * Intent extra keys; the tag extra is required, while the station extra is passed through to
	 * the stored play record.
	 */
	public static String KEY_ID3_TAG = "SONG_ID3_TAG";
	public static String KEY_CURRENT_STATION = "SONG_CURRENT_STATION";
	/**
	 * Upper bound on the wait for the lookup; after it the intent returns whether or not any
	 * listener callback fired.
	 */
	private static final long LOOKUP_TIMEOUT_SECONDS = 30;
	CoverArtHandler coverArtHandler;
	CoverArtExecuter coverArtExecuter;

	/**
	 * Song being resolved for the current intent; it is replaced by server results and changed by
	 * listener callbacks that run on other threads.
	 */
	Song mSong;
	RestClient restClient;

	public SongService() {
		super("SongService");
	}

	@Override
	public void onHandleIntent(Intent intent) {
		final String idTag = intent.getStringExtra(KEY_ID3_TAG);
		final String currentStation = intent.getStringExtra(KEY_CURRENT_STATION);
		// Intents with a missing or empty tag do nothing.
		if (idTag == null || idTag.isEmpty()) 
			return;
		
		restClient = RestFactory.getClientInstance();
		// If RestFactory has no client yet, the intent is dropped and nothing is stored.
		if (restClient == null) {
			LOGW(TAG, "Rest client not initialized");
			return;
		}
		// Title-only song, used as the record to add when the server has none.
		mSong = new Song();
		mSong.setTitle(idTag);
		
		boolean songInServer = false;
		boolean missingInfo = false;
		try {
			Song mySong = null;
			mySong = restClient.getSong(idTag);
			// Converting null to an exception sends both null and failed lookups down the catch
			// path, leaving the title-only mSong and songInServer false.
			if (mySong == null) 
				throw new Exception(MISSING_SONG);
			mSong = mySong;
			songInServer = true;
			LOGI(TAG, "Song " + mSong._id + " exists in server, ID3-tag: " + idTag);
		} catch (java.lang.Exception e) {
			LOGI(TAG, "Song did not exist in server, ID3-tag: " + idTag);
		}
		// A song counts as incomplete without an original-size cover URL. For example, a server
		// song that has only scaled images still goes through the lookup, as an update.
		if (mSong.getCoverArtUrl() == null || mSong.getCoverArtUrl().getImageUrl(ImageSizeEnum.ORIGINAL) == null) {
			missingInfo = true;
			LOGI(TAG, "Song " + mSong._id + " missing information (cover art or mbid). Will reload. ");

		}
		if (!songInServer || missingInfo) {
			// Captured as final for the listener: true sends updateSong for a server song missing
			// cover art, and false sends addSong for a song the server lacked.
			final boolean updateSong = songInServer;
			// The lookup runs on other threads; this intent waits for it, so the next tag cannot
			// take over the shared listener or mSong before this song is stored.
			final CountDownLatch lookupDone = new CountDownLatch(1);
			
			// Get the MBID and the cover art

			coverArtHandler = CoverArtHandler.getInstance(); 
			
			// set listener for cover art and mbid
			coverArtHandler.setCoverArtListner(new CoverArtListner() {

				@Override
				public void onCollectImageUrl(String imageUrl) {
					LOGI(TAG, "onCollectImageUrl(" + imageUrl + ")");
					ScaledImageUrl coverArtUrl = new ScaledImageUrl(
							ImageSizeEnum.ORIGINAL, new FileUrl(imageUrl));
					coverArtUrl.getImageUrl(ImageSizeEnum.ORIGINAL).length = 0L;
					mSong.setCoverArtUrl(coverArtUrl);
				}

				@Override
				public void onCollectTrackAndArtist(String track, String artist, String song_album_mbid, String artist_mbid) {
					LOGI(TAG, "onCollectTrackAndArtist(" + track + ", " + artist + ", " + song_album_mbid + ", " + artist_mbid + ")");
					mSong.setMbId(song_album_mbid);
					mSong.setArtist(artist);
					
					try {
						LOGE(TAG, "BEFORE: song=" + mSong._id + "artist=" + mSong.getArtist() + ", tag: " + mSong.getName() + ", cover:" + mSong.getCoverArtUrl());

						// mSong is replaced by the server's copy, so the stored rows use the
						// server-assigned _id.
						if (updateSong)
							mSong = restClient.updateSong(mSong);
						else
							mSong = restClient.addSong(mSong);
							
						LOGE(TAG, "AFTER: song=" + mSong._id + "artist=" + mSong.getArtist() + ", tag: " + mSong.getName() + ", cover:" + mSong.getCoverArtUrl());
					} catch (IOException e) {
						// On a post failure nothing is stored or reported; the latch is still
						// released so the intent can end.
						LOGW(TAG, "Failed to post song", e);

						e.printStackTrace();
						lookupDone.countDown();
						return;
					}

					ContentResolver mResolver = getContentResolver();
					SongsContract.Songs.insert(mResolver, mSong);
					SongsContract.RecentlyPlayedSongs.insert(mResolver, currentStation, mSong._id, System.currentTimeMillis());
					ReportUtils.reportSongPlayed(getApplicationContext(), 
							currentStation, 
							mSong._id, 
							UserContract.Users.getUid(getContentResolver()));
					
					String im = SongsContract.Songs.getCoverArtUrl(mResolver, mSong._id);	
					LOGI(TAG, "Stored song, id=" + mSong._id + ", url=" + im);
					lookupDone.countDown();
				}
				
				@Override
				public void onCoverArtError(Error error) {
					LOGW(TAG, "onCoverArtError(" + error + ")");
					lookupDone.countDown();
				}

				@Override
				public void onNoCoverArtAvailable() {
					LOGW(TAG, "onNoCoverArtAvailable() for ID3-tag:" + idTag);
					lookupDone.countDown();
				}
			});

			// Starts the lookup for the tag; its results come back through the listener set above.
			coverArtExecuter.setTrack(idTag);
			try {
				// The boolean result is not checked, so a timeout and a finished lookup both
				// simply end the intent.
				lookupDone.await(LOOKUP_TIMEOUT_SECONDS, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that await cleared, so the worker thread can still
				// see it.
				Thread.currentThread().interrupt();
			}
		} else {
			// Complete server song: stored locally and reported without any lookup.
			ContentResolver mResolver = getContentResolver();
			SongsContract.Songs.insert(mResolver, mSong);
			SongsContract.RecentlyPlayedSongs.insert(mResolver, currentStation, mSong._id, System.currentTimeMillis());
			LOGI(TAG, "Song already found in server.");
			ReportUtils.reportSongPlayed(getApplicationContext(), 
					currentStation, 
					mSong._id, 
					UserContract.Users.getUid(getContentResolver()));
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LOGE(TAG, "onCreate()");
		// Created once per service instance and reused for every intent that instance handles.
		coverArtExecuter = new CoverArtExecuter("YOUR_API_KEY");
	}
}
