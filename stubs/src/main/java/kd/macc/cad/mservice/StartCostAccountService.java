package kd.macc.cad.mservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

/**
 * Stand-in for the cost-accounting app's start cost-account service: the start cost-account books
 * stored in {@link DataStore} as {@code cad_startcostaccount} rows, one map of fields per book.
 */
public class StartCostAccountService {

    /** One map per stored book of those orgs, a reference given by its id; every book is of the one view. */
    public List<Map<String, Object>> queryStartCostAccountInfoList(List<Long> orgIds, String orgViewType) {
        List<Map<String, Object>> books = new ArrayList<>();
        for (DynamicObject book : DataStore.find("cad_startcostaccount", new QFilter("org", "in", orgIds))) {
            Map<String, Object> fields = new LinkedHashMap<>();
            for (Map.Entry<String, Object> field : book.values().entrySet()) {
                Object value = field.getValue();
                if (!(value instanceof DynamicObjectCollection)) {
                    fields.put(field.getKey(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
            }
            books.add(fields);
        }
        return books;
    }
}
