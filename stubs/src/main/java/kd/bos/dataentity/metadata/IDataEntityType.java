package kd.bos.dataentity.metadata;

/**
 * Stand-in for the host platform's data entity type: a type known by its name.
 */
public interface IDataEntityType {

    String getName();
}
