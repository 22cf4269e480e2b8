/*
 * Grammatical gender choices that Localization passes into name and silent tokens.
 */
package com.meldelix.sdk.loc.localization;

public enum LocalizationGender
{
    Masculine,
    Feminine,
    Neutral
}
