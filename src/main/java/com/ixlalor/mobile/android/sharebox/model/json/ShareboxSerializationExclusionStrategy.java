package com.ixlalor.mobile.android.sharebox.model.json;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * <p>Defines a {@link ExclusionStrategy} for excluding from serialized target with the {@link ExcludeFromSerialization} annotation.</p>
 */
public class ShareboxSerializationExclusionStrategy implements ExclusionStrategy {

    /** {@inheritDoc} */
    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        // Check for the annotation ExcludeFromSerialization in any field to know if we should skip it or not
        return (f.getAnnotation(ExcludeFromSerialization.class) != null);
    }

    /** {@inheritDoc} */
    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }

}
