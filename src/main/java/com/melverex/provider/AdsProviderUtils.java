package com.melverex.provider;

import android.content.ContentValues;

import com.melverex.domain.Ad;
import com.melverex.domain.AdInteraction;
import com.melverex.domain.type.AdInventoryTypeEnum;
import com.melverex.domain.type.ContentTypeEnum;
import com.melverex.domain.type.ImageSizeEnum;
import com.melverex.util.LogUtils;

import java.util.List;

/**
 * Provides utility methods to convert domain objects for Content Provider operations.
 */
public final class AdsProviderUtils {
	
	private static final String TAG = LogUtils.makeLogTag(AdsProviderUtils.class);
	
    /**
     * Converts an {@link Ad} object to ContentValues which can be processed by 
     * Content Provider operation.
     * 
     * @param ad The advertisement object to be converted.
     * @return ContentValues object.
     */
	private static ContentValues convertForAds(Ad ad) {
		ContentValues values = new ContentValues();
		values.put("ad_id", ad.getId());
		values.put("name", ad.getName());
		// Each nested getter is dereferenced without a null check, so an Ad missing title, images,
		// audio URL or placement rules throws here.
		values.put("title", ad.getTitle().getDefaultLocaleValue());  		
		values.put("length", ad.getLength());		
		values.put("icon_url", ad.getIconUrl().getImageUrl(ImageSizeEnum.ORIGINAL).getUrl());
		values.put("cover_art_url", ad.getCoverArtUrl().getImageUrl(ImageSizeEnum.ORIGINAL).getUrl());
		values.put("audio_string_url", ad.getAudioFileUrl().getUrl());		
		values.put("rate_lim_min_interval", ad.getPlacementRules().getRateLimitMinInterval());
		values.put("rate_lim_max_daily", ad.getPlacementRules().getRateLimitMaxDaily());
		values.put("rate_lim_max_weekly", ad.getPlacementRules().getRateLimitMaxWeekly());
		
		// Now check if ad.interactions list contains a WEB interaction or not
		if (null != ad.getInteractions()) {
			for (AdInteraction interaction : ad.getInteractions()) {
				
				// Only WEB interactions with a non-empty url are taken here
				if (interaction.getType() == AdInteraction.Type.WEB) {

					String url = interaction.getUrl();
					if (null != url && !url.isEmpty()) {
						values.put("inter_web", url);
					}
					
				}
				
			}
		}
		
        List<AdInteraction> interactions = ad.getInteractions();  

        if (null != interactions) {
            for (AdInteraction ai : interactions) {
                String number;
                String smsText;
                String url;

                // Set interaction values whether it exists or not
                switch (ai.getType()) {
                    case CALL:
                        if (null != ai.getNumber()) {
                            number = ai.getNumber().getDefaultLocaleValue();
                        } else {
                            number = null;
                        }
                        
                        // A CALL without a number still writes NULL, clearing any earlier value
                        // for this column.
                        values.put("inter_call", number);
                        break;
                    case SMS:
                        if (null != ai.getNumber()) {
                            number = ai.getNumber().getDefaultLocaleValue();
                        } else {
                            number = null;
                        }

                        smsText = ai.getMessage() != null ? ai.getMessage().getDefaultLocaleValue() : null;

                        values.put("inter_sms", number);
                        values.put("inter_sms_txt", smsText);
                        break;
                    case WEB:
                        url = ai.getUrl();
                        
                        values.put("inter_web", url);
                        break;
                    case UNKNOWN:
                        // Reads the public _class field only to log it.
                        LogUtils.LOGW(TAG, "Unknown interaction type, class " + ai._class);
                        break;
                    default:
                        LogUtils.LOGW(TAG, "Interaction type " + ai.getType() + " was skipped");
                        break;
                } // end switch
            } // end foreach
        } // end if
        
        // Assume support for pre-roll and in-stream ads by default
        values.put("is_pre_roll", true);
        values.put("is_in_stream", true); 
        
        // If specific inventory types provided, override the default
        if (null != ad.getAdInventoryTypes()) {
        	// Reset to false, add back those inventory types we receive
        	values.put("is_pre_roll", false);
        	values.put("is_in_stream", false);
        	
        	for (AdInventoryTypeEnum inventoryType : ad.getAdInventoryTypes()) {
        		if (inventoryType == AdInventoryTypeEnum.PRE_ROLL) {
        			values.put("is_pre_roll", true);
        		}
        		if (inventoryType == AdInventoryTypeEnum.IN_STREAM) {
        			values.put("is_in_stream", true);
        		}
        	}
        }
        
        // Same rule as inventory types: null means both content types, an empty list means
        // neither.
        values.put("play_for_live", true);
        values.put("play_for_od", true);
        
        // If specific content types provided, override the default
        if (null != ad.getContentTypes()) {
        	// Reset to false, add back those content types we receive
        	values.put("play_for_live", false);
        	values.put("play_for_od", false);
        	
        	for (ContentTypeEnum contentType : ad.getContentTypes()) {
        		if (contentType == ContentTypeEnum.LIVE_STREAM) {
        			values.put("play_for_live", true);
        		}
        		if (contentType == ContentTypeEnum.ON_DEMAND) {
        			values.put("play_for_od", true);
        		}
        	}
        }
	
		return values;
	}
	
    /**
     * Converts an {@link Ad} object to ContentValues which can be processed by 
     * Content Provider operation.
     * 
     * @param ad The advertisement object to be converted.
     * @param contractEntity The contract class the values are meant for.
     * @return ContentValues object.
     */	
	public static ContentValues convertToValues(Ad ad, Class contractEntity) {
		
		// Only the Ads contract is supported; any other class throws, and a null class throws on
		// getName.
		if (contractEntity == AdsContract.Ads.class) {
			return convertForAds(ad);
		}
		
		throw new IllegalArgumentException("Invalid target: " + contractEntity.getName());
		
	}

}
