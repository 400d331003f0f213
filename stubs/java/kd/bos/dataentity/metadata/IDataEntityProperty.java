package kd.bos.dataentity.metadata;

/**
 * Stand-in of the platform: one property of an entity.
 */
public interface IDataEntityProperty {

    String getName();
}
