// Stand-in for the persistence framework's QueryConstructor: builds a select over tables joined by their foreign keys.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import java.util.List;

public class QueryConstructor
{
    /**
     * All columns of the tables; each table after the first is joined to an earlier one through a
     * foreign key between them, as a left join where isLeftJoins[i - 1] is set.
     */
    public static SelectQuery get(List<String> tableNames, boolean[] isLeftJoins, Criteria criteria) throws DataAccessException
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableNames.get(0)));
        query.addSelectColumn(Column.getColumn(tableNames.get(0), "*"));
        for (int i = 1; i < tableNames.size(); i++) {
            String table = tableNames.get(i);
            int type = isLeftJoins != null && isLeftJoins[i - 1] ? Join.LEFT_JOIN : Join.INNER_JOIN;
            query.addJoin(joinTo(tableNames.subList(0, i), table, type));
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        query.setCriteria(criteria);
        return query;
    }

    private static Join joinTo(List<String> earlier, String table, int type) throws DataAccessException
    {
        for (String base : earlier) {
            for (boolean tableRefers : new boolean[]{true, false}) {
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableRefers ? table : base);
                for (ForeignKeyDefinition fk : td == null ? List.<ForeignKeyDefinition>of() : td.getForeignKeyList()) {
                    if (fk.getMasterTableName().equalsIgnoreCase(tableRefers ? base : table)) {
                        String[] slave = fk.getFkColumns().toArray(new String[0]);
                        String[] master = fk.getFkRefColumns().toArray(new String[0]);
                        return tableRefers ? new Join(base, table, master, slave, type) : new Join(base, table, slave, master, type);
                    }
                }
            }
        }
        throw new DataAccessException("No foreign key joins " + table + " to " + earlier);
    }
}
