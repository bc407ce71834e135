package com.ixlalor.mobile.android.sharebox.model.bean;

/**
 * NULL is a real constant meaning undefined and is not a Java null; keep it first if ordinals are
 * stored.
 */
public enum Industry {
    // Undefined value
    NULL,
    // Other values
    OTHER,
    /** Food, restaurant */
    FOOD,
    /** Arts & Crafts, Framing */
    CRAFTS,
    /** Architecture, Art, Fashion, Design */
    ARTS,
    /** Sale, insurance */
    SALES,
    /** Communication, marketing, media, advertising */
    COMMUNICATION,
    /** Recruitment, training */
    JOB_TRAINING,
    /** Energy, utilities */
    ENERGY,
    /** Industry, manufacturing */
    INDUSTRY,
    /** Cure, drugs, medical equipment */
    HEALTHCARE,
    /** Hairdressing, clean, photography, events organisation */
    SERVICES_PERSONNAL,
    /** Security, surveillance, legal services */
    SERVICES_COMPANY,
    /** Travel, tourism, gastronomy */
    TOURISM;
}
