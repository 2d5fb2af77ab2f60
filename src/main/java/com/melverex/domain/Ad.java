/*
 * Holds one ad as the server sends it: identity, timing, social links, media URLs, placement
 * rules, a localized title, interactions and targeting lists. Data sits in public fields, and the
 * getters hand back those fields unchanged, with no defaults or copies, so any getter can return
 * null. Only the id and the content types have setters.
 */
package com.melverex.domain;

import com.melverex.domain.type.AdInventoryTypeEnum;
import com.melverex.domain.type.ContentTypeEnum;
import com.melverex.domain.type.FileUrl;
import com.melverex.domain.type.LocalizedText;
import com.melverex.domain.type.ScaledImageUrl;

import java.util.List;

/**
 * Ad data as delivered by the server.
 */
public class Ad {

    public String _id;
    public String facebookPageId, twitter, hashTag;
    /**
     * Boxed, so it stays null when the server omits it. The unit is not fixed by this class.
     */
    public Long length;
    public String start, end, name;
    public AdPlacementRules placementRules;
    public FileUrl audioFileUrl;
    public ScaledImageUrl iconUrl;
    public ScaledImageUrl coverArtUrl;

    public LocalizedText title;
    /**
     * The kind of each entry is worked out later by AdInteraction.getType from that entry's _class
     * string.
     */
    public List<AdInteraction> interactions;

    public List<AdInventoryTypeEnum> adInventoryTypes;
    public List<ContentTypeEnum> contentTypes;
    /**
     * Has no getter, so it is read only through the public field.
     */
    public Long maxImpressions;
    /**
     * Created and updated have no getters and are reached only through the public fields.
     */
    public Long created;
    public Long updated;

    public String getName() {
        return name;
    }

    public Long getLength() {
        return length;
    }

    public String getId() {
        return _id;
    }

    public void setId(String _id) {
        this._id = _id;
    }

    public FileUrl getAudioFileUrl() {
        return audioFileUrl;
    }

    public ScaledImageUrl getIconUrl() {
        return iconUrl;
    }

    public ScaledImageUrl getCoverArtUrl() {
        return coverArtUrl;
    }

    public AdPlacementRules getPlacementRules() {
        return placementRules;
    }

    public List<AdInventoryTypeEnum> getAdInventoryTypes() {
        return adInventoryTypes;
    }

    public LocalizedText getTitle() {
        return title;
    }

    public List<AdInteraction> getInteractions() {
        return interactions;
    }

    public String getFacebookPageId() {
        return facebookPageId;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getHashTag() {
        return hashTag;
    }

    public List<ContentTypeEnum> getContentTypes() {
        return contentTypes;
    }

    public void setContentTypes(List<ContentTypeEnum> contentTypes) {
        this.contentTypes = contentTypes;
    }
}
