/*
 * Holds a user's Facebook profile in public fields. The fields can be written directly or through
 * the setters, with no checks or conversion, and only some of them have getters. The no-argument
 * constructor leaves every field at its default, and the other constructor sets only the id.
 * Objects and strings start as null, the int as 0 and the boolean as false.
 */
package com.melverex.domain;

import com.melverex.domain.type.GenderEnum;

import java.util.List;

public class FacebookProfile {

    /**
     * These strings share one declaration and stay null until set, including through the
     * no-argument constructor.
     */
    public String facebookId, name, email, firstName, lastName, locale, pageLink, homeLocationName;
    /**
     * Defaults to 0, so an unset timezone can't be told apart from an offset of 0.
     */
    public int timezone;
    public GenderEnum gender;
    /**
     * Date.toString() text.
     */
    public String birthday;
    /**
     * Stays null until setLanguages is called, unlike UTuneMeProfile, which starts with an empty
     * list.
     */
    public List<Language> languages;
    /**
     * Ids of the pages the user likes.
     */
    public List<String> likedPages;
    /**
     * Defaults to false.
     */
    public boolean loggedOn;

    public FacebookProfile() {
    }

    public FacebookProfile(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setPageLink(String pageLink) {
        this.pageLink = pageLink;
    }

    public void setTimezone(int timezone) {
        this.timezone = timezone;
    }

    public GenderEnum getGender() {
        return gender;
    }

    public void setGender(GenderEnum gender) {
        this.gender = gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setLanguages(List<Language> languages) {
        this.languages = languages;
    }

    public void setHomeLocationName(String homeLocationName) {
        this.homeLocationName = homeLocationName;
    }

    public List<String> getLikedPages() {
        return likedPages;
    }

    public void setLikedPages(List<String> likedPages) {
        this.likedPages = likedPages;
    }

    public boolean isLoggedOn() {
        return loggedOn;
    }

    public void setLoggedOn(boolean loggedOn) {
        this.loggedOn = loggedOn;
    }
}
