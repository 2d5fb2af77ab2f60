/*
 * Holds the app's own user profile in public fields. Gender, birthday and the home location have
 * getters but no setters, so they can only be written through the fields.
 */
package com.melverex.domain;

import com.melverex.domain.type.GenderEnum;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The app's own profile of the user. Languages are an empty list until set.
 */
public class UTuneMeProfile {

    public String name, email, homeLocationName;
    public GenderEnum gender;
    /**
     * A Date here, whereas FacebookProfile keeps the birthday as text.
     */
    public Date birthday;
    public List<Language> languages = new ArrayList<Language>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public GenderEnum getGender() {
        return gender;
    }

    public Date getBirthday() {
        return birthday;
    }

    public List<Language> getLanguages() {
        return languages;
    }

    public void setLanguages(List<Language> languages) {
        // Replaces the list outright; passing null undoes the empty-list default.
        this.languages = languages;
    }

    public String getHomeLocationName() {
        return homeLocationName;
    }
}
