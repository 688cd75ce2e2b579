/*
 * Stand-in of the host platform's archive event types (the event names of archive_class_actions).
 */
package com.talrarex.util.documents;

public enum DocumentEventTypes {
    NEW_DOCUMENT_IN_ARCHIVE
}
