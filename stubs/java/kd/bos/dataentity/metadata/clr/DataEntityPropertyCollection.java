package kd.bos.dataentity.metadata.clr;

import java.util.LinkedHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in of the platform: the properties of an entity by name, in schema order.
 */
public class DataEntityPropertyCollection extends LinkedHashMap<String, IDataEntityProperty> {
    private static final long serialVersionUID = 1L;
}
