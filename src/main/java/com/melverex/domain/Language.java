/*
 * Pairs a language code with a LocalizedText of that language's names. getLocalizedLanguageName
 * looks up one name by passing the requested code to LocalizedText.getValue.
 */
package com.melverex.domain;

import com.melverex.domain.type.LocalizedText;

public class Language {

    private String code;
    private LocalizedText localizedLanguageNames;

    public Language() {
    }

    public Language(String code, LocalizedText localizedLanguageNames) {
        this.code = code;
        this.localizedLanguageNames = localizedLanguageNames;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Throws NullPointerException if no names were set, for example after the no-argument
     * constructor with no call to setLocalizedLanguageNames.
     */
    public String getLocalizedLanguageName(String languageCode) {
        return localizedLanguageNames.getValue(languageCode);
    }

    public LocalizedText getLocalizedLanguageNames() {
        return localizedLanguageNames;
    }

    public void setLocalizedLanguageNames(LocalizedText localizedLanguageNames) {
        this.localizedLanguageNames = localizedLanguageNames;
    }

    @Override
    public String toString() {
        return "Language{" +
                "code='" + code + '\'' +
                ", localizedLanguageNames=" + localizedLanguageNames +
                '}';
    }
}
