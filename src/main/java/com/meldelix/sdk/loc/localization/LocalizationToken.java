/*
 * Base for tokens that carry a set of grammatical attribute words and render themselves as text.
 * Subclasses add attributes while they are built. filterIndexes picks the rows whose attributes
 * the token fully covers. Subclasses supply the rendering and the map form.
 */
package com.meldelix.sdk.loc.localization;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class LocalizationToken {

    /**
     * Because this is a set, adding the same attribute twice keeps one copy. It is created empty
     * before any subclass constructor runs.
     */
    protected Set<String> _attributes;

    public LocalizationToken () {
        _attributes = new HashSet<String>();
    }

    /**
     * A null iterator is skipped, but null elements are added as they are, unlike addAttribute,
     * which drops null.
     */
    private void addAttributes(Iterator<String> attributes) {
        if (attributes != null) {


            while (attributes.hasNext()) {
                String attribute = attributes.next();
                _attributes.add(attribute);
            }
        }
    }

    public void addAttribute(String attribute) {
        if (attribute != null) {
            this._attributes.add(attribute);
        }
    }

    /**
     * The list must not be null, since iterator() is called on it directly.
     */
    public void addAttributes(ArrayList<String> attributes) {
        this.addAttributes(attributes.iterator());
    }

    public void addAttributes(Set<String> attributes) {
        this.addAttributes(attributes.iterator());
    }

    // Filter rows into a table of matches
    public ArrayList<Integer> filterIndexes(ArrayList<ArrayList<String>> rows, boolean plural) {

        ArrayList<Integer> filtered = new ArrayList<Integer>();

        // An empty attribute set or null rows gives no matches, and the plural flag is not used
        // here. For example, {plural, definite} matches rows [plural] and [], but not [plural,
        // genitive].
        if (this._attributes != null && this._attributes.size() > 0 && rows != null) {
            for (int idx = 0; idx < rows.size(); idx++) {

                ArrayList<String> attributes = rows.get(idx);

                // If our local attributes contains *all* of our row
                if (this._attributes.containsAll(attributes)) {

                    filtered.add(idx);
                }
            }
        }

        return filtered;
    }

    public Set<String> getAttributes() {
        // Returns the live set, so changes made through it change this token.
        return this._attributes;
    }

    public abstract String string();
    public abstract String string(ArrayList<String> attributes);
    public abstract Map<String, Object> toStandardObjects();
}
