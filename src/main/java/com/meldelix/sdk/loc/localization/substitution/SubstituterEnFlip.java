/*
 * Adds nothing and behaves exactly like SubstituterSimple.
 */
package com.meldelix.sdk.loc.localization.substitution;

public class SubstituterEnFlip extends SubstituterSimple {
}
