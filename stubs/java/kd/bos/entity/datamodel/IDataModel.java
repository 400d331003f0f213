package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in of the platform: the data behind a page.
 */
public interface IDataModel {

    DynamicObject getDataEntity();
}
