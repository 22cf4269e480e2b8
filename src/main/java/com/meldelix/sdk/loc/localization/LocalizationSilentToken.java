/*
 * Represents a token that prints nothing but still carries grammatical attributes. It holds one
 * gender attribute and a fixed silent marker, so attribute matching can still see its gender.
 */
package com.meldelix.sdk.loc.localization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LocalizationSilentToken extends LocalizationToken {

    private static final String MASCULINE = "masc";
    private static final String FEMININE = "fem";
    private static final String NEUTER = "neuter";
    private static final String SILENT = "silent";

    public LocalizationSilentToken(LocalizationGender gender) {

        // A null gender falls back to neuter, so the set always holds exactly two attributes: one
        // gender and silent.
        if (gender != null) {
            switch (gender) {

                case Feminine:
                    addAttribute(FEMININE);
                    break;

                case Neutral:
                    addAttribute(NEUTER);
                    break;

                // Any other gender value, masculine included, maps to masc.
                default:
                    addAttribute(MASCULINE);
                    break;
            }

        } else {
            // Add neutral if no gender is given to us
            addAttribute(NEUTER);
        }

        addAttribute(SILENT);
    }

    @Override
    public String string() {
        return "";
    }

    @Override
    public String string(ArrayList<String> cases) {
        return "";
    }

    @Override
    public Map<String, Object> toStandardObjects() {

        // Only attributes are written, and for this token that set is never empty.
        Map<String, Object> obj = new HashMap<String, Object>();

        if (this._attributes != null && this._attributes.size() > 0) {
            obj.put("attributes", this._attributes);
        }

        return obj;
    }
}
