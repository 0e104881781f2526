package kd.bos.mvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.base.BaseView;

/** The rules of the form engine that the form jobs rest on, through a recording plugin. */
public class FormEngineTest {
    static final List<String> EVENTS = new ArrayList<>();

    /** Records the events it gets; opens a child on btnok, asks on tblnew. */
    public static class Recorder extends AbstractFormPlugin {
        @Override
        public void initialize() {
            EVENTS.add("initialize");
        }

        @Override
        public void registerListener(EventObject e) {
            EVENTS.add("registerListener");
            addClickListeners("btnok");
            addItemClickListeners("toolbarap");
        }

        @Override
        public void preOpenForm(PreOpenFormEventArgs e) {
            EVENTS.add("preOpenForm");
            e.setCancel("cancel".equals(e.getFormShowParameter().getCustomParam("open")));
            e.setCancelMessage("refused");
        }

        @Override
        public void afterCreateNewData(EventObject e) {
            EVENTS.add("afterCreateNewData");
            getModel().setValue("text", "initial");
        }

        @Override
        public void beforeBindData(EventObject e) {
            EVENTS.add("beforeBindData");
        }

        @Override
        public void afterBindData(EventObject e) {
            EVENTS.add("afterBindData");
        }

        @Override
        public void propertyChanged(PropertyChangedArgs e) {
            ChangeData change = e.getChangeSet()[0];
            EVENTS.add("propertyChanged " + e.getProperty().getName() + " " + change.getRowIndex() + " "
                    + change.getOldValue() + "->" + change.getNewValue());
        }

        @Override
        public void click(EventObject evt) {
            FormShowParameter child = new FormShowParameter();
            child.setFormId("test_formengine");
            child.setCustomParam("child", Boolean.TRUE);
            child.setCloseCallBack(new CloseCallBack(this, "child"));
            getView().showForm(child);
        }

        @Override
        public void beforeItemClick(BeforeItemClickEvent evt) {
            EVENTS.add("beforeItemClick " + evt.getItemKey());
        }

        @Override
        public void itemClick(ItemClickEvent evt) {
            EVENTS.add("itemClick " + evt.getItemKey());
            if ("tblnew".equals(evt.getItemKey())) {
                getView().showConfirm("sure?", MessageBoxOptions.OKCancel, new ConfirmCallBackListener("ask"));
            }
        }

        @Override
        public void beforeDoOperation(BeforeDoOperationEventArgs args) {
            EVENTS.add("beforeDoOperation");
        }

        @Override
        public void afterDoOperation(AfterDoOperationEventArgs args) {
            EVENTS.add("afterDoOperation " + args.getOperateKey() + " " + args.getOperationResult().isSuccess());
        }

        @Override
        public void confirmCallBack(MessageBoxClosedEvent evt) {
            EVENTS.add("confirmCallBack " + evt.getCallBackId() + " " + evt.getResult());
        }

        @Override
        public void closedCallBack(ClosedCallBackEvent evt) {
            EVENTS.add("closedCallBack " + evt.getActionId() + " " + evt.getReturnData());
        }
    }

    /** A second plugin: events reach the plugins in the order of the metadata. */
    public static class Second extends AbstractFormPlugin {
        @Override
        public void afterBindData(EventObject e) {
            EVENTS.add("second afterBindData");
        }

        @Override
        public void confirmCallBack(MessageBoxClosedEvent evt) {
            EVENTS.add("second confirmCallBack");
        }
    }

    private static BaseView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("test_formengine");
        return StandInHost.openForm(parameter);
    }

    @BeforeEach
    void clear() {
        EVENTS.clear();
    }

    @Test
    void openFiresTheEventsInThePlatformOrder() {
        BaseView view = open();
        assertEquals(Arrays.asList("initialize", "registerListener", "preOpenForm", "afterCreateNewData",
                "propertyChanged text 0 ->initial", "beforeBindData", "afterBindData", "second afterBindData"),
                EVENTS);
        assertEquals("initial", view.getModel().getValue("text"));
        assertTrue(view.getModel().getDataChanged());
        assertTrue(StandInHost.getView(view.getPageId()) == view);
    }

    @Test
    void aCancelledPreOpenFormOpensNothing() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("test_formengine");
        parameter.setCustomParam("open", "cancel");
        assertNull(StandInHost.openForm(parameter));
        assertFalse(EVENTS.contains("afterCreateNewData"));
    }

    @Test
    void setValueFiresPropertyChangedOutsideInitOnly() {
        BaseView view = open();
        EVENTS.clear();
        view.getModel().setValue("flag", "1");
        view.getModel().setValue("flag", Boolean.TRUE);
        view.getModel().beginInit();
        view.getModel().setValue("text", "quiet");
        view.getModel().endInit();
        int row = view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("fieldid", "a", row);
        assertEquals(Arrays.asList("propertyChanged flag 0 false->true", "propertyChanged fieldid 0 ->a"), EVENTS);
        assertEquals("quiet", view.getModel().getValue("text"));
        assertEquals("a", view.getModel().getValue("fieldid"));
        view.getModel().deleteEntryRow("entryentity", 0);
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void itemClickThenItsOperationAndTheConfirmRoundTrip() {
        BaseView view = open();
        EVENTS.clear();
        view.itemClick("tblrefresh");
        assertEquals(Arrays.asList("beforeItemClick tblrefresh", "itemClick tblrefresh", "beforeDoOperation",
                "afterDoOperation refresh true"), EVENTS);
        EVENTS.clear();
        view.itemClick("tblnew");
        assertEquals("sure?", view.getConfirms().get(0).getMessage());
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(Arrays.asList("beforeItemClick tblnew", "itemClick tblnew", "confirmCallBack ask Yes",
                "second confirmCallBack"), EVENTS);
        assertTrue(view.getConfirms().isEmpty());
    }

    @Test
    void aChildReturnsItsDataToTheParentsClosedCallBack() {
        BaseView view = open();
        view.click("btnok");
        BaseView child = (BaseView) view.getShownForms().get(0);
        assertEquals(Boolean.TRUE, child.getFormShowParameter().getCustomParam("child"));
        assertTrue(child.getParentView() == view);
        EVENTS.clear();
        child.returnDataToParent("chosen");
        child.close();
        assertEquals(Arrays.asList("closedCallBack child chosen"), EVENTS);
        assertNull(StandInHost.getView(child.getPageId()));
    }
}
