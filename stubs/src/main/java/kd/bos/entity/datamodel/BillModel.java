package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Stand-in for the host platform's form data model, over one bill: header values by name, and the
 * values of the rows of one entry by name and row index.
 */
public class BillModel implements IDataModel {
    private final DynamicObject bill;
    private final String entryKey;

    public BillModel(DynamicObject bill, String entryKey) {
        this.bill = bill;
        this.entryKey = entryKey;
    }

    @Override
    public Object getValue(String name) {
        return bill.get(name);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        return getEntryEntity(entryKey).get(rowIndex).get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        bill.set(name, value);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        getEntryEntity(entryKey).get(rowIndex).set(name, value);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String key) {
        return bill.getDynamicObjectCollection(key);
    }

    @Override
    public IDataEntityType getDataEntityType() {
        return bill.getDataEntityType();
    }
}
