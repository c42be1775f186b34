package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Stand-in for the host platform's provider that fills the referenced data of loaded objects.
 */
public interface IRefrencedataProvider {

    void fillReferenceData(Object[] dataEntitys, IDataEntityType dataType);
}
