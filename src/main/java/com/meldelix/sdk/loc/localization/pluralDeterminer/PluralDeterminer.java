/*
 * Holds a language code and maps counts to shared category strings; integer counts are SINGULAR
 * only at absolute value 1 unless a language subclass overrides that rule.
 */
package com.meldelix.sdk.loc.localization.pluralDeterminer;

public class PluralDeterminer {
    protected String _lang;
    public PluralDeterminer(String lang) {
        // A null code is stored as "", so the equals calls in the double overload do not throw.
        _lang = (lang == null) ? "": lang;
    }

    public static final String PLURAL = "plural";
    public static final String SINGULAR = "singular";
    public static final String OTHER = "other";
    public static final String TWO = "two";
    public static final String FEW = "few";
    public static final String SOME = "some";
    public static final String ZERO = "zero";
    // fractional counts: always singular for Arabic, singular below 2 for French, plural otherwise
    public String determinePluralType(double count) {
	// The shown subclasses don't override this overload, so a RussianPluralDeterminer returns
	// PLURAL for 1.5.
	if (_lang.equals("ar")) {
            return SINGULAR;
        } else if (_lang.equals("fr") && count < 2) {
            return SINGULAR;
        } else {
            return PLURAL;
        }
    }
    
    public String determinePluralType(int count) {
        int modcount = Math.abs(count);
        if (modcount == 1) {
            return SINGULAR;
        }
        return PLURAL;
    }
    
    public String getLanguage() {
        return _lang;
    }
}
