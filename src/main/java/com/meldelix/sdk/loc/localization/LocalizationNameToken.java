/*
 * Represents a person's name as a token. It stores the name and adds one gender attribute taken
 * from the given gender. It renders as that name whatever cases are asked for, and serializes to a
 * map with name and attributes keys.
 */
package com.meldelix.sdk.loc.localization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LocalizationNameToken extends LocalizationToken {

    private String _name;

    private static final String MASCULINE = "masc";
    private static final String FEMININE = "fem";

    /**
     * A null gender adds no attribute, so the token then has an empty attribute set.
     */
    public LocalizationNameToken (String name, LocalizationGender gender) {


        this._name = name;

        // Add the gender attribute; anything other than feminine is treated as masculine
        if (gender != null) {
            switch (gender) {

                case Feminine:
                    addAttribute(FEMININE);
                    break;

                default:
                    addAttribute(MASCULINE);
                    break;
            }
        }
    }

    public String getName(){
        return _name;
    }


    @Override
    public String string() {
        // A null name renders as an empty string, not null.
        return this._name != null ? this._name : "";
    }

    @Override
    public String string(ArrayList<String> cases) {

        // The requested cases are ignored, because a name has only one form.
        return this.string();
    }

    @Override
    public Map<String, Object> toStandardObjects() {

        Map<String, Object> obj = new HashMap<String, Object>();

        if (this._name != null) {
            obj.put("name", this._name);
        }

        if (this._attributes != null && this._attributes.size() > 0) {
            // The map holds the token's own attribute set, not a copy.
            obj.put("attributes", this._attributes);
        }

        return obj;
    }
}
