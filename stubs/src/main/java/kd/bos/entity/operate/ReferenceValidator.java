// Stand-in for the kd.bos host platform: the reference check of a delete operation; an object that rows of other
// entities still refer to is not deleted, except for references from the entities the option names.
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.metadata.MetaFiles;

class ReferenceValidator extends AbstractValidator {

    // Entity numbers, comma separated, whose references do not count.
    static final String IGNORE_OPTION = "ignorerefentityids";

    @Override
    public void validate() {
        MainEntityType deleted = EntityMetadataCache.getDataEntityType(getEntityKey());
        if (deleted == null || deleted.getAlias() == null || dataEntities.length == 0) {
            return;
        }
        Set<String> ignoredEntities = new HashSet<>(Arrays.asList(
                getOption().getVariableValue(IGNORE_OPTION, "").replace(" ", "").split(",")));
        // Each referring column once ("table.column" -> {table, column, pk column, entity number}): entities
        // that share a table see the same rows, so a column is left out when any entity naming it is ignored.
        Map<String, String[]> places = new LinkedHashMap<>();
        Set<String> ignoredPlaces = new HashSet<>();
        for (String number : MetaFiles.numbers("metadata")) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(number);
            if (type != null) {
                collect(number, type, deleted.getAlias(), places, ignoredPlaces, ignoredEntities.contains(number));
            }
        }
        List<Object> pks = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            pks.add(dataEntity.getBillPkId());
        }
        Map<Object, String> referredBy = new HashMap<>();
        for (Map.Entry<String, String[]> place : places.entrySet()) {
            if (!ignoredPlaces.contains(place.getKey())) {
                referred(place.getValue(), deleted.getAlias(), pks, referredBy);
            }
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String number = referredBy.get(String.valueOf(dataEntity.getBillPkId()));
            if (number != null) {
                addErrorMessage(dataEntity, "The data is referenced by " + MetaFiles.read(number).getString("name")
                        + " (" + number + ") and cannot be deleted.");
            }
        }
    }

    // The reference columns of a type and of its entries that point at the table of the deleted entity.
    private static void collect(String number, DynamicObjectType type, String table, Map<String, String[]> places,
            Set<String> ignoredPlaces, boolean ignored) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                collect(number, ((EntryProp) property).getItemType(), table, places, ignoredPlaces, ignored);
            } else if (property instanceof BasedataProp && type.getAlias() != null) {
                MainEntityType refType = EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId());
                if (refType != null && table.equalsIgnoreCase(refType.getAlias())) {
                    String column = ((BasedataProp) property).getAlias();
                    String place = type.getAlias().toLowerCase() + "." + column.toLowerCase();
                    places.putIfAbsent(place,
                            new String[] {type.getAlias(), column, type.getPrimaryKey().getAlias(), number});
                    if (ignored) {
                        ignoredPlaces.add(place);
                    }
                }
            }
        }
    }

    // The pks a column refers to, each with the entity of the column; rows of the deleted objects themselves
    // do not count.
    private static void referred(String[] place, String table, List<Object> pks, Map<Object, String> referredBy) {
        String marks = String.join(",", Collections.nCopies(pks.size(), "?"));
        StringBuilder sql = new StringBuilder("select distinct ").append(place[1]).append(" from ").append(place[0])
                .append(" where ").append(place[1]).append(" in (").append(marks).append(')');
        List<Object> params = new ArrayList<>(pks);
        if (place[0].equalsIgnoreCase(table)) {
            sql.append(" and ").append(place[2]).append(" not in (").append(marks).append(')');
            params.addAll(pks);
        }
        DB.query(DBRoute.basedata, sql.toString(), params.toArray(), resultSet -> {
            while (resultSet.next()) {
                referredBy.putIfAbsent(String.valueOf(resultSet.getObject(1)), place[3]);
            }
            return null;
        });
    }
}
