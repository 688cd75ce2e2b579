/*
 * Wraps a plugin content identifier string in a record whose text form is just that string.
 */
package com.valdador.plugin.framework;

import lombok.NonNull;

/**
 * Content identifier.
 */
public record ContentId(@NonNull String contentId) {

    /**
     * Overrides the record default, which would print "ContentId[contentId=...]", so callers get
     * only the raw identifier.
     */
    @Override
    public String toString() {
        return contentId;
    }

    public static ContentId wrap(String contentId) {
        return new ContentId(contentId);
    }

}
