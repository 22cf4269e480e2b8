/*
 * Maps an integer count to an Arabic plural category from its absolute value and its last two
 * digits.
 */
package com.meldelix.sdk.loc.localization.pluralDeterminer;

public class ArabicPluralDeterminer extends PluralDeterminer {

    public ArabicPluralDeterminer() {
        super("ar");
    }

    @Override
    // argument is an integer
    // returns: "singular", "two" or "plural"
    public String determinePluralType(int count) {
        int modifiedCount = Math.abs(count);
        if (modifiedCount == 2) {
            return TWO;
        }
        else if (modifiedCount % 100 >= 3 && modifiedCount % 100 <= 10) {
            return PLURAL;
        }
        else {
            return SINGULAR;
        }
        
    }
}
