/*
 * Describes one document entry with a name, id, slug and optional flag, plus a File that can be
 * attached with setDocumentFile.
 */
package com.beldario.captain.models;

import app.core.base.misc.Exclude;

import java.io.File;

public class Document extends BeldarioModel {
    public String name, id;
    public String slug;
    public boolean isOptional;

    @Exclude
    public File documentFile;

    /**
     * Equality and the hash both depend only on id, so two documents with the same id but
     * different names or files count as equal, e.g. inside a Set.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof Document && ((Document) obj).getId().equals(id);
    }

    public File getDocumentFile() {
        return documentFile;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSlug() {
        return slug;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    public boolean isOptional() {
        return isOptional;
    }

    public void setDocumentFile(File documentFile) {
        this.documentFile = documentFile;
    }
}
