/*
 * Copies the four log fields (uid, time received, type, message) one to one between LogEntity and
 * Document.Log in both directions, without transforming or validating them.
 */
package io.toro.martini.tracker;

import com.google.common.base.Converter;

final class LogConverter extends Converter<LogEntity, Document.Log> {

    @Override
    protected Document.Log doForward(LogEntity logEntity) {
        return Document.Log.create(
                logEntity.getUid(),
                logEntity.getTimeReceived(),
                logEntity.getType(),
                logEntity.getMessage()
        );
    }

    @Override
    protected LogEntity doBackward(Document.Log log) {
        LogEntity entity = new LogEntity();

        entity.setUid(log.uid());
        entity.setType(log.type());
        entity.setTimeReceived(log.timeReceived());
        entity.setMessage(log.message());

        return entity;
    }
}
