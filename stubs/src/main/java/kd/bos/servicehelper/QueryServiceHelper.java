package kd.bos.servicehelper;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's query service, over {@link DataStore}.
 */
public class QueryServiceHelper {

    public static boolean exists(String entity, QFilter[] filters) {
        return !DataStore.find(entity, filters).isEmpty();
    }
}
