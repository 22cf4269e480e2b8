/*
 * Chooses a Russian plural category from the last one and two digits of the absolute count,
 * returning SINGULAR, FEW or PLURAL.
 */
package com.meldelix.sdk.loc.localization.pluralDeterminer;

public class RussianPluralDeterminer extends PluralDeterminer {
    public RussianPluralDeterminer() {
        super("ru");
    }

    @Override
    public String determinePluralType(int count) {
        final int absCount = Math.abs(count);

        // 21 and 101 are SINGULAR, but 11 is excluded and falls through to PLURAL.
        if (absCount % 10 == 1 && absCount % 100 != 11) {
            return SINGULAR;
        }

        if (absCount % 10 >= 2 && absCount % 10 <= 4 && (absCount % 100 < 12 || absCount % 100 > 14)) {
            return FEW;
        }

        return PLURAL;
    }
}
