package kd.fi.fa.business.dao.impl;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Sets the business values on a card when a bill copies or restores it.
 */
@FunctionalInterface
public interface IBizSetCardDataHandler {

    void handle(DynamicObject card);
}
