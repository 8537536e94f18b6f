package io.toro.martini.tracker;

import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

/**
 * What {@link TrackerRepository#findTypes(DocumentTypeSearchParam, io.toro.common.data.Pageable)} matches:
 * the types whose name contains {@link #name()}, or all types when it is empty.
 */
@AutoValue
public abstract class DocumentTypeSearchParam {

    @Nullable
    public abstract String name();

    public static DocumentTypeSearchParam create(String name) {
        return new AutoValue_DocumentTypeSearchParam(name);
    }

    public static DocumentTypeSearchParam empty() {
        return create(null);
    }
}
