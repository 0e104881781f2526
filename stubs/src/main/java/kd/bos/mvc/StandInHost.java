// Stand-in for the kd.bos host platform: the host's entry for tests and the example (opens forms, finds open pages).
package kd.bos.mvc;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.MetaFiles;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;

/**
 * Opens a form as the host does and keeps the open pages. The page returned is a {@link BaseView} (a
 * {@link BillView} for an entity with a table, a {@link ListView} for a {@link ListShowParameter}); the
 * user's actions are its methods (click, itemClick, treeNodeClick, entryRowClick, searchEnter,
 * answerConfirm, close...), and values are set through its model.
 */
public final class StandInHost {
    private static final Map<String, BaseView> VIEWS = new ConcurrentHashMap<>();

    static {
        // New data: the open pages are forgotten.
        StandInDatabase.addResetListener(VIEWS::clear);
    }

    private StandInHost() {
    }

    // Opens a top-level form; null when a plugin cancelled preOpenForm.
    public static BaseView openForm(FormShowParameter parameter) {
        return open(parameter, null);
    }

    // Builds the page from the metadata (the form of formId, or the list of the bill form for a list),
    // runs its open events and keeps it until it closes; null when a plugin cancelled preOpenForm.
    public static BaseView open(FormShowParameter parameter, BaseView parent) {
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        BaseView view;
        DynamicObjectType type;
        JSONArray properties;
        if (parameter instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) parameter;
            // A lookup opens the F7 list form that the entity's metadata names, if any.
            if (list.isLookUp() && parameter.getFormId() == null && list.getBillFormId() != null) {
                parameter.setFormId(metadata(list.getBillFormId()).getString("f7ListFormId"));
            }
            JSONObject own = parameter.getFormId() == null ? null : MetaFiles.read(parameter.getFormId());
            String entity = list.getBillFormId() != null ? list.getBillFormId() : parameter.getFormId();
            JSONObject listMeta = own != null && own.getJSONObject("list") != null ? own.getJSONObject("list")
                    : metadata(entity).getJSONObject("list");
            list.setBillFormId(entity);
            view = new ListView(list, entity, listMeta, parent);
            properties = listMeta == null ? null : listMeta.getJSONArray("properties");
            type = EntityMetadataCache.getFormModelType(
                    parameter.getFormId() == null ? entity + "_list" : parameter.getFormId(), properties);
        } else {
            JSONObject file = metadata(parameter.getFormId());
            view = "dynamic".equals(file.getString("entityType"))
                    ? new BaseView(parameter, parameter.getFormId(), file.getJSONObject("form"), parent)
                    : new BillView(parameter, parameter.getFormId(), file.getJSONObject("form"), parent);
            properties = file.getJSONArray("properties");
            type = EntityMetadataCache.getDataEntityType(parameter.getFormId());
        }
        view.build(new FormDataModel(view, type, () -> new DynamicObject(type)), properties);
        VIEWS.put(parameter.getPageId(), view);
        if (!view.open()) {
            VIEWS.remove(parameter.getPageId());
            return null;
        }
        return view;
    }

    private static JSONObject metadata(String number) {
        JSONObject file = number == null ? null : MetaFiles.read(number);
        if (file == null) {
            throw new IllegalArgumentException("No metadata for form " + number);
        }
        return file;
    }

    // The open page of that id, or null.
    public static BaseView getView(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    // Hook of BaseView.close.
    public static void closed(BaseView view) {
        VIEWS.remove(view.getPageId());
    }
}
