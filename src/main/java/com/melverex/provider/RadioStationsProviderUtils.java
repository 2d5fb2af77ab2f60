/*
 * Turns SimpleStation domain objects into ContentValues and ContentProviderOperations for
 * RadioStationsProvider. buildInsertBatch emits, for each station, one insert on the stations URI
 * followed by one insert per genre and one per category on that station's sub-URIs. The resulting
 * list is ready for applyBatch, which runs it in one transaction. getGenres and getCategories
 * collect the distinct names across a list of stations.
 */
package com.melverex.provider;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;

import com.melverex.domain.SimpleStation;
import com.melverex.util.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class RadioStationsProviderUtils {

	/**
	 * Duplicate genres collapse in the set, and stations whose genre list is null are skipped. For
	 * example, stations with [rock, pop] and [rock] give {rock, pop}. Since the result is a
	 * HashSet, insertion order is not kept.
	 */
	public static Set<String> getGenres(List<SimpleStation> stations) {
		Set<String> result = new HashSet<String>();
		for (SimpleStation station : stations) {
			List<String> genres = station.getGenres();
			if (genres != null) {
				for (String genre : genres) {
					result.add(genre);
				}
			}
		}
		return result;
	}

	public static Set<String> getCategories(List<SimpleStation> stations) {
		Set<String> result = new HashSet<String>();
		for (SimpleStation station : stations) {
			List<String> categories = station.getCategories();
			if (categories != null) {
				for (String category : categories) {
					// Categories are lowercased with the default locale before being added, so
					// "Rock" and "rock" count as one entry.
					result.add(category.toLowerCase());
				}
			}
		}
		return result;
	}

	/**
	 * station.getId() must be non-null, because it is turned into a string. The station_id value
	 * is also what the provider's insert uses to build the URI it returns.
	 */
	public static ContentValues convert(final SimpleStation station) {
		final ContentValues values = new ContentValues();

		values.put("station_id",
				station.getId().toString());
		values.put("name",
				station.getName());
		values.put("country",
				station.getCountry());
		values.put("city",
				station.getCity());
		values.put("language",
				station.getLanguage());
		values.put("icon_url",
				station.getIcon());

		return values;
	}

	public static ContentProviderOperation buildStationInsertOperation(
			SimpleStation station) {
		// The stations content URI matches STATIONS in the provider, so this row is written to the
		// stations table.
		final ContentProviderOperation.Builder builder = ContentProviderOperation
				.newInsert(RadioStationsContract.Stations.getContentUri());

		builder.withValues(convert(station));

		return builder.build();
	}

	public static ArrayList<ContentProviderOperation> buildStationGenresInsertOperations(
			SimpleStation station) {
		ContentProviderOperation.Builder builder;
		// Produces one insert per genre, each carrying station_id in its values, because the
		// provider reads the station id from the values rather than the URI. A null genre list
		// gives an empty list.
		ArrayList<ContentProviderOperation> operations = Lists.newArrayList();
		String stationId = station.getId().toString();

		if (station.getGenres() != null) {
			for (String genre : station.getGenres()) {
				builder = ContentProviderOperation
						.newInsert(RadioStationsContract.Stations
								.buildStationGenresUri(stationId));
				builder.withValue("station_id",
						stationId);
				builder.withValue("genre_name", genre);
				operations.add(builder.build());
			}
		}
		return operations;
	}

	public static ArrayList<ContentProviderOperation> buildStationCategoriesInsertOperations(
			SimpleStation station) {
		ContentProviderOperation.Builder builder;
		ArrayList<ContentProviderOperation> operations = Lists.newArrayList();
		String stationId = station.getId().toString();

		if (station.getCategories() != null) {
			for (String category : station.getCategories()) {
				Uri uri = RadioStationsContract.Stations
						.buildStationCategoriesUri(stationId);
				// Each category insert targets the station's categories URI, which the provider
				// writes to the stations_categories table.
				builder = ContentProviderOperation.newInsert(uri);
				builder.withValue("station_id",
						stationId);
				builder.withValue("genre_name",
						category);
				operations.add(builder.build());
			}
		}
		return operations;
	}

	public static ArrayList<ContentProviderOperation> buildInsertBatch(
			List<SimpleStation> stations) {
		ArrayList<ContentProviderOperation> operations = Lists.newArrayList();

		// Within each station, the station insert comes before its genre and category inserts. For
		// example, a station with two genres and one category adds four operations.
		for (SimpleStation station : stations) {
			operations.add(buildStationInsertOperation(station));
			operations.addAll(buildStationGenresInsertOperations(station));
			operations.addAll(buildStationCategoriesInsertOperations(station));
		}
		return operations;
	}
}
