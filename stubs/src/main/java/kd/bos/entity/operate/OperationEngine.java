// Stand-in for the kd.bos host platform: the operation engine; runs the operation an entity's metadata names.
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.MetaFiles;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Runs the operation {@code "operations"} of {@code metadata/<entity>.json} declares under a key:
 * the plugins in order get onPreparePropertys, onAddValidators; the validators run (an entity with an
 * error is left out of the rest); beforeExecuteOperationTransaction; then in one transaction
 * beginOperationTransaction, the write of the operation's type (save, delete, enable, disable, or
 * none for donothing), endOperationTransaction; commit; afterExecuteOperationTransaction.
 * A KDBizException aborts the operation (rolled back) and becomes the result's message; any other
 * exception is rolled back and thrown on. An operation run inside another one's transaction joins it:
 * when it fails inside the transaction, the exception goes on to the outer one, whose work is undone too.
 */
public class OperationEngine {

    // The type of the operation of that key on the entity ("save", "delete", ...); null when it has none.
    public static String getOperationType(String entityNumber, String operateKey) {
        JSONObject operation = findOperation(entityNumber, operateKey);
        return operation == null ? null : operation.getString("type");
    }

    // Runs the operation on the objects; elements that are not DynamicObjects are pks, loaded first.
    public static OperationResult execute(String operateKey, String entityNumber, Object[] dataEntities,
            OperateOption option) {
        JSONObject operation = findOperation(entityNumber, operateKey);
        if (operation == null) {
            throw new IllegalStateException("No operation " + operateKey + " on " + entityNumber + " in its metadata.");
        }
        String type = operation.getString("type");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        OperateOption operateOption = option == null ? OperateOption.create() : option;
        DynamicObject[] objects = toObjects(entityType, dataEntities);

        boolean joined = TXHandle.currentConnection() != null;
        OperationResult result = new OperationResult();
        result.setBillCount(objects.length);
        List<AbstractOperationServicePlugIn> plugins = createPlugins(operation.getJSONArray("plugins"), operateOption,
                result);
        try {
            run(operateKey, entityNumber, type, entityType, objects, operateOption, plugins, result);
        } catch (KDBizException e) {
            if (joined && e instanceof TransactionFailed) {
                throw e;
            }
            result.getSuccessPkIds().clear();
            OperateErrorInfo errorInfo = new OperateErrorInfo(null, ErrorLevel.Error, null);
            errorInfo.setMessage(e.getMessage());
            result.addErrorInfo(errorInfo);
            result.setMessage(e.getMessage());
        }
        for (OperateErrorInfo errorInfo : result.getAllErrorInfo()) {
            if (errorInfo.getLevel() != ErrorLevel.Warning) {
                result.setSuccess(false);
            }
        }
        return result;
    }

    private static void run(String operateKey, String entityNumber, String type, MainEntityType entityType,
            DynamicObject[] objects, OperateOption option, List<AbstractOperationServicePlugIn> plugins,
            OperationResult result) {
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepareArgs));
        for (DynamicObject object : objects) {
            assignIds(object, entityNumber);
            loadReferences(object);
        }
        DynamicObject[] data = validate(operateKey, entityNumber, type, objects, option, plugins, result);
        if (data.length == 0) {
            return;
        }
        List<ExtendedDataEntity> selectedRows = new ArrayList<>(data.length);
        for (int i = 0; i < data.length; i++) {
            selectedRows.add(new ExtendedDataEntity(data[i], i, data[i].getPkValue()));
        }

        BeforeOperationArgs beforeArgs = new BeforeOperationArgs(data);
        plugins.forEach(p -> p.beforeExecuteOperationTransaction(beforeArgs));
        try (TXHandle tx = TX.required()) {
            try {
                if (!transact(operateKey, type, entityType, data, plugins)) {
                    tx.markRollback();
                    result.setSuccess(false);
                    return;
                }
            } catch (RuntimeException | Error e) {
                tx.markRollback();
                if (e instanceof KDBizException && !(e instanceof TransactionFailed)) {
                    throw new TransactionFailed(e.getMessage());
                }
                throw e;
            }
        }
        for (DynamicObject object : data) {
            result.getSuccessPkIds().add(object.getPkValue());
        }
        AfterOperationArgs afterArgs = new AfterOperationArgs(operateKey, data, selectedRows);
        plugins.forEach(p -> p.afterExecuteOperationTransaction(afterArgs));
    }

    // Runs the validators the plugins add, in order, each on every entity; returns the entities without an error.
    private static DynamicObject[] validate(String operateKey, String entityNumber, String type,
            DynamicObject[] objects, OperateOption option, List<AbstractOperationServicePlugIn> plugins,
            OperationResult result) {
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        plugins.forEach(p -> p.onAddValidators(validatorArgs));
        // A delete also checks the references to its objects.
        if ("delete".equals(type)) {
            validatorArgs.addValidator(new ReferenceValidator());
        }
        ExtendedDataEntity[] extended = new ExtendedDataEntity[objects.length];
        for (int i = 0; i < objects.length; i++) {
            extended[i] = new ExtendedDataEntity(objects[i], i, objects[i].getPkValue());
        }
        Set<Integer> failed = new HashSet<>();
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            validator.setDataEntities(extended);
            validator.setOption(option);
            validator.setEntityKey(entityNumber);
            validator.setOperateKey(operateKey);
            validator.initialize();
            validator.validate();
            for (OperateErrorInfo errorInfo : validator.getValidateResult().getAllErrorInfo()) {
                result.addErrorInfo(errorInfo);
                if (errorInfo.getLevel() != ErrorLevel.Warning) {
                    failed.add(errorInfo.getDataEntityIndex());
                }
            }
            if (validator.getValidateResult().getBillCount() > 0) {
                result.setBillCount(validator.getValidateResult().getBillCount());
            }
        }
        List<DynamicObject> passed = new ArrayList<>(extended.length);
        for (ExtendedDataEntity dataEntity : extended) {
            if (!failed.contains(dataEntity.getDataEntityIndex())) {
                passed.add(dataEntity.getDataEntity());
            }
        }
        return passed.toArray(new DynamicObject[0]);
    }

    // The part inside the transaction; false when a plugin cancelled the operation.
    private static boolean transact(String operateKey, String type, MainEntityType entityType, DynamicObject[] data,
            List<AbstractOperationServicePlugIn> plugins) {
        BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(operateKey, data);
        plugins.forEach(p -> p.beginOperationTransaction(beginArgs));
        if (beginArgs.isCancelOperation()) {
            return false;
        }
        // The objects count as new until the end of the transaction, whatever the write does.
        boolean[] fromDatabase = new boolean[data.length];
        for (int i = 0; i < data.length; i++) {
            fromDatabase[i] = data[i].getDataEntityState().getFromDatabase();
        }
        write(type, entityType, data);
        for (int i = 0; i < data.length; i++) {
            data[i].getDataEntityState().setFromDatabase(fromDatabase[i]);
        }
        EndOperationTransactionArgs endArgs = new EndOperationTransactionArgs(data);
        plugins.forEach(p -> p.endOperationTransaction(endArgs));
        if (!"delete".equals(type) && !"donothing".equals(type)) {
            for (DynamicObject object : data) {
                markStored(object);
            }
        }
        return true;
    }

    private static void write(String type, MainEntityType entityType, DynamicObject[] data) {
        switch (type) {
            case "save":
                SaveServiceHelper.save(data);
                break;
            case "enable":
            case "disable":
                for (DynamicObject object : data) {
                    object.set("enable", "enable".equals(type) ? "1" : "0");
                }
                SaveServiceHelper.save(data);
                break;
            case "delete":
                Object[] pks = new Object[data.length];
                for (int i = 0; i < data.length; i++) {
                    pks[i] = data[i].getPkValue();
                }
                DeleteServiceHelper.delete(entityType, pks);
                break;
            case "donothing":
                break;
            default:
                // Only save, enable, disable, delete and donothing are written here; any other
                // operation type, such as submit or audit, which the platform itself runs, throws
                // IllegalStateException instead.
                throw new IllegalStateException("Operation type " + type + " is not run by the stand-in.");
        }
    }

    private static JSONObject findOperation(String entityNumber, String operateKey) {
        JSONObject meta = MetaFiles.read(entityNumber);
        JSONArray operations = meta == null ? null : meta.getJSONArray("operations");
        if (operations == null) {
            return null;
        }
        for (int i = 0; i < operations.size(); i++) {
            JSONObject operation = operations.getJSONObject(i);
            if (operation.getString("key").equals(operateKey)) {
                return operation;
            }
        }
        return null;
    }

    private static List<AbstractOperationServicePlugIn> createPlugins(JSONArray classNames, OperateOption option,
            OperationResult result) {
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        if (classNames == null) {
            return plugins;
        }
        for (int i = 0; i < classNames.size(); i++) {
            String className = classNames.getString(i);
            AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) TypesContainer
                    .createInstance(className);
            plugin.setOption(option);
            plugin.setOperationResult(result);
            plugins.add(plugin);
        }
        return plugins;
    }

    // The objects as given, pks replaced by the stored objects (in the order given; unknown pks are left out).
    private static DynamicObject[] toObjects(MainEntityType entityType, Object[] dataEntities) {
        if (dataEntities == null) {
            return new DynamicObject[0];
        }
        List<Object> pks = new ArrayList<>();
        for (Object dataEntity : dataEntities) {
            if (!(dataEntity instanceof DynamicObject)) {
                pks.add(dataEntity);
            }
        }
        Map<String, DynamicObject> loaded = new LinkedHashMap<>();
        if (!pks.isEmpty()) {
            for (DynamicObject object : BusinessDataServiceHelper.load(pks.toArray(), entityType)) {
                loaded.put(String.valueOf(object.getPkValue()), object);
            }
        }
        List<DynamicObject> objects = new ArrayList<>(dataEntities.length);
        for (Object dataEntity : dataEntities) {
            DynamicObject object = dataEntity instanceof DynamicObject ? (DynamicObject) dataEntity
                    : loaded.remove(String.valueOf(dataEntity));
            if (object != null) {
                objects.add(object);
            }
        }
        return objects.toArray(new DynamicObject[0]);
    }

    // Gives the object, and each of its entry rows, a new id when it has none.
    private static void assignIds(DynamicObject object, String entityNumber) {
        DynamicObjectType type = object.getDataEntityType();
        DynamicProperty pk = type.getPrimaryKey();
        if (pk != null) {
            Object pkValue = object.get(pk);
            if (pkValue == null || "0".equals(pkValue.toString().trim()) || pkValue.toString().trim().isEmpty()) {
                object.set(pk, ORM.create().genLongId(entityNumber));
            }
        }
        for (DynamicObjectCollection rows : entries(object)) {
            for (DynamicObject row : rows) {
                assignIds(row, entityNumber);
            }
        }
    }

    // References set by their id alone (not loaded) get the stored object with its fields, as the host loads them
    // before the validators; an id with no stored object stays as it is.
    private static void loadReferences(DynamicObject object) {
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            Object value = object.get(property);
            if (property instanceof DynamicCollectionProperty) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    loadReferences(row);
                }
            } else if (property instanceof DynamicComplexProperty && value instanceof DynamicObject
                    && !((DynamicObject) value).getDataEntityState().getFromDatabase()
                    && ((DynamicComplexProperty) property).getComplexType() != null) {
                DynamicObject stored = BusinessDataServiceHelper.loadSingleFromCache(((DynamicObject) value).getPkValue(),
                        ((DynamicComplexProperty) property).getComplexType());
                List<IDataEntityProperty> changed = object.getDataEntityState().getBizChangedProperties();
                boolean wasChanged = changed.contains(property);
                if (stored != null) {
                    object.set(property, stored);
                }
                if (!wasChanged) {
                    changed.remove(property);
                }
            }
        }
    }

    // Marks the object and its entry rows as stored.
    private static void markStored(DynamicObject object) {
        object.getDataEntityState().setFromDatabase(true);
        for (DynamicObjectCollection rows : entries(object)) {
            for (DynamicObject row : rows) {
                markStored(row);
            }
        }
    }

    private static List<DynamicObjectCollection> entries(DynamicObject object) {
        List<DynamicObjectCollection> entries = new ArrayList<>();
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                entries.add(object.getDynamicObjectCollection(property));
            }
        }
        return entries;
    }

    // A business error inside the transaction: the transaction (and any it joined) is rolled back.
    private static final class TransactionFailed extends KDBizException {

        private static final long serialVersionUID = 1L;

        private TransactionFailed(String message) {
            super(message);
        }
    }
}
