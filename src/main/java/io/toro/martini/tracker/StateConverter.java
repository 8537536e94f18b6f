/*
 * Maps document states between StateEntity and Document.State. Going out, it flattens the separate
 * content row into a file name and an indexed flag; coming back, it rebuilds that row. The content
 * bytes are never copied in either direction.
 */
package io.toro.martini.tracker;

import com.google.common.base.Converter;

final class StateConverter extends Converter<StateEntity, Document.State> {

    @Override
    protected Document.State doForward(StateEntity stateEntity) {

        StateContentEntity contentEntity = stateEntity.getContent();

        String fileName = null;
        boolean indexed = false;

        // A state without a content row converts with a null file name and indexed set to false.
        if (contentEntity != null) {
            fileName = contentEntity.getFilename();
            indexed = contentEntity.isIndexed();
        }

        return Document.State.builder()
                .uid(stateEntity.getUid())
                .name(stateEntity.getName())
                .canBeResubmitted(false)
                .timeReceived(stateEntity.getTimeReceived())
                .contentFileName(fileName)
                .contentSize(stateEntity.getContentSize())
                .indexed(indexed)
                .build();
    }

    @Override
    protected StateEntity doBackward(Document.State state) {
        StateEntity entity = new StateEntity();

        entity.setUid(state.uid());
        entity.setName(state.name());
        entity.setTimeReceived(state.timeReceived());
        entity.setContentSize(state.contentSize());

        // A content entity is always created, keyed by the state's uid and linked back to it. The
        // owning document is not set, so callers must attach one before saving, since internal_id
        // is non-nullable.
        StateContentEntity contentEntity = new StateContentEntity();
        contentEntity.setUid(entity.getUid());
        contentEntity.setDocumentState(entity);
        contentEntity.setFilename(state.contentFileName());
        contentEntity.setIndexed(state.indexed());

        entity.setContent(contentEntity);

        return entity;
    }
}
