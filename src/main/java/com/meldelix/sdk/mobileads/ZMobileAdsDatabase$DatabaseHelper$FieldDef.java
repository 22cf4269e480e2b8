package com.meldelix.sdk.mobileads;

/**
 * One column of a table that ZMobileAdsDatabase$DatabaseHelper creates: its name, type and
 * constraints (such as "NOT NULL").
 */
class ZMobileAdsDatabase$DatabaseHelper$FieldDef {
    final String fieldName;
    final ZMobileAdsDatabase$DatabaseHelper$FieldDef$FieldType fieldType;
    /**
     * When no params are given, varargs yield an empty array, not null. The array is kept as
     * passed.
     */
    final String[] fieldParams;

    ZMobileAdsDatabase$DatabaseHelper$FieldDef(String fieldName, ZMobileAdsDatabase$DatabaseHelper$FieldDef$FieldType fieldType, String... fieldParams) {
        this.fieldName = fieldName;
        this.fieldType = fieldType;
        this.fieldParams = fieldParams;
    }
}
