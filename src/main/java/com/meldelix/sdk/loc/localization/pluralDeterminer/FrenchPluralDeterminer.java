/*
 * Chooses the French plural category for an integer count: 0 and 1, of either sign, are SINGULAR,
 * and every other count is PLURAL.
 */
package com.meldelix.sdk.loc.localization.pluralDeterminer;

public class FrenchPluralDeterminer extends PluralDeterminer {
    public FrenchPluralDeterminer() {
        super("fr");
    }

    @Override
    // argument is an integer
    // returns either "singular" or "plural"
    public String determinePluralType(int count) {
        // Taking the absolute value first makes -1 SINGULAR, just like 1.
        int mod_count = Math.abs(count);
        if (mod_count == 0 || mod_count == 1) {
            return SINGULAR;
        } else {
            return PLURAL;
        }
    }
}
