package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * Stand-in of the platform: the rows of an entry or of a multi-select reference.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
}
