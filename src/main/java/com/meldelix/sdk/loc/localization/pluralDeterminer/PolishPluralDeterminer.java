/*
 * Chooses a Polish plural category: 1 is SINGULAR, a last digit of 2 to 4 outside 12 to 14 is FEW,
 * and the rest are PLURAL.
 */
package com.meldelix.sdk.loc.localization.pluralDeterminer;

public class PolishPluralDeterminer extends PluralDeterminer {
	public PolishPluralDeterminer() {
		super("pl");
	}

	@Override
	public String determinePluralType(int count) {
		final int absCount = Math.abs(count);

		if (absCount == 1) {
			return SINGULAR;
		}

		// 22 and 104 give FEW, while 12 gives PLURAL.
		if (absCount % 10 >= 2 && absCount % 10 <= 4
				&& (absCount % 100 < 12 || absCount % 100 > 14)) {
			return FEW;
		}

		return PLURAL;
	}
}
