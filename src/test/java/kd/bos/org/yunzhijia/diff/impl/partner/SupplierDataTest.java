/*
 * Saves one business partner with one linked user on the system side, and on the directory side
 * one partner with a charge person and a contact, then reads both sides through the two data
 * readers. The ERP reader joins partner and user into a contact row. The Yunzhijia reader returns
 * the directory lists as they were put.
 */
package kd.bos.org.yunzhijia.diff.impl.partner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.org.OrgTestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.yzj.service.YzjDirectory;

/**
 * ERP suppliers with their contacts and Yunzhijia partners with their charge and contact persons are read.
 */
class SupplierDataTest {

    @BeforeEach
    void reset() {
        StandInDatabase.reset();
    }

    @Test
    @SuppressWarnings("unchecked")
    void suppliersAndPartnersAreRead() {
        // The yzjid P1 is the partner's directory code, used again by putPartner and by both
        // person lists.
        DynamicObject partner = OrgTestData.insert("bd_bizpartner", "name", "甲供应商", "yzjid", "P1");
        DynamicObject user = OrgTestData.insert("bos_user", "name", "李四", "phone", "13900000002", "useropenid",
                "open-ls", "usertype", "5");
        OrgTestData.insert("bos_bizpartneruser", "bizpartner", partner.getPkValue(), "user", user.getPkValue(),
                "isadmin", true);
        YzjDirectory.putPartner(map("code", "P1"));
        YzjDirectory.addPartnerCharge("P1", map("openId", "open-ls"));
        YzjDirectory.addPartnerContact("P1", map("openId", "open-ww"));

        // supplierId comes back as a string of the partner's primary key, which is why the join
        // below casts each value to String.
        Map<String, Object> erp = new GetErpSupplierDataImpl().getBizData();
        Map<String, Object> supplier = ((List<Map<String, Object>>) erp.get("erp_supplier")).get(0);
        Map<String, Object> contact = ((List<Map<String, Object>>) erp.get("erp_supplier_contact")).get(0);
        assertEquals("甲供应商|P1", supplier.get("name") + "|" + supplier.get("yzjid"));
        assertEquals(partner.getPkValue() + "|P1|李四|13900000002|open-ls|5", String.join("|",
                (String) contact.get("supplierId"), (String) contact.get("yzjid"), (String) contact.get("username"),
                (String) contact.get("phone"), (String) contact.get("useropenid"), (String) contact.get("usertype")));

        Map<String, Object> yzj = new GetYzjSupplierDataImpl().getBizData();
        // open-ww has no system user, yet it still appears in the contact list, since this side
        // only reads the directory.
        assertEquals("[{code=P1}]|[{openId=open-ls}]|[{openId=open-ww}]", yzj.get("yzj_supplier") + "|"
                + yzj.get("yzj_supplier_charge") + "|" + yzj.get("yzj_supplier_contact"));
    }

    /**
     * singletonMap is immutable, so a reader that wrote into these maps would fail here.
     */
    private static Map<String, Object> map(String key, Object value) {
        return Collections.singletonMap(key, value);
    }
}
