/*
 * Reads business partner rows and their partner-user links from the ERP entities bd_bizpartner and
 * bos_bizpartneruser, and flattens each record into a plain map of selected fields. getBizData
 * calls the two private readers one after the other and files their lists under the erp_supplier
 * and erp_supplier_contact keys. The two queries are independent and share no state. A null or
 * empty query result yields an empty list rather than null, so both keys are always present with a
 * list value.
 */
package kd.bos.org.yunzhijia.diff.impl.partner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.org.yunzhijia.diff.IGetErpData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class GetErpSupplierDataImpl implements IGetErpData {

    /**
     * 获取业务对象的数据
     *
     * @return {"erp_supplier":[{"XXX":...},...], "erp_supplier_contact":[{"XXX":...},...]}
     */
    @Override
    public Map<String, Object> getBizData() {
        Map<String, Object> data = new HashMap<>();
        List<Map<String, Object>> supplierList = getErpSuppliers();
        data.put("erp_supplier", supplierList);

        List<Map<String, Object>> supplierContactList = getErpSupplierContacts();
        data.put("erp_supplier_contact", supplierContactList);
        return data;
    }

    /**
     * 获取所有的ERP供应商
     *
     * @return [{XXX:xxx},...]
     */
    private List<Map<String, Object>> getErpSuppliers() {
        List<Map<String, Object>> supplierList = new ArrayList<>();
        String selectFields = "id,name,yzjid";
        // No filter is passed, so no bd_bizpartner row is excluded from the result.
        DynamicObjectCollection bizPartnerCol = QueryServiceHelper.query("bd_bizpartner", selectFields,
                null);
        // Returning the fresh empty list here means callers get a list, never null, when the
        // entity has no rows.
        if (bizPartnerCol == null || bizPartnerCol.size() == 0) {
            return supplierList;
        }
        for (DynamicObject partner : bizPartnerCol) {
            Map<String, Object> partnerMap = new HashMap<>();
            partnerMap.put("id", partner.getLong("id"));
            partnerMap.put("name", partner.getString("name"));
            partnerMap.put("yzjid", partner.getString("yzjid"));
            supplierList.add(partnerMap);
        }
        return supplierList;
    }

    /**
     * 获取所有的ERP供应商联系人
     *
     * @return [{XXX:xxx},...]
     */
    private List<Map<String, Object>> getErpSupplierContacts() {
        List<Map<String, Object>> supplierContactList = new ArrayList<>();
        // Dotted paths pull fields from the referenced bizpartner and user records in the same
        // query, and the word after each path is the alias that the row is read back by in the
        // loop below.
        String selectFields = "id,isadmin,bizpartner.id supplierId, bizpartner.yzjid yzjid," +
                "user.id userid,user.name userName,user.useropenid useropenid,user.phone phone,user.usertype usertype";
        // Left null so that every partner-user link is returned.
        QFilter[] filters = null;
        DynamicObjectCollection supplierUserCol = QueryServiceHelper.query("bos_bizpartneruser", selectFields,
                filters);
        if (supplierUserCol == null || supplierUserCol.size() == 0) {
            return supplierContactList;
        }
        for (DynamicObject contact : supplierUserCol) {
            Map<String, Object> contactMap = new HashMap<>();
            contactMap.put("id", contact.getLong("id"));
            // isadmin and the referenced ids are stored as strings, while the link's own id stays
            // a long.
            contactMap.put("isadmin", contact.getString("isadmin"));

            contactMap.put("supplierId", contact.getString("supplierId"));
            contactMap.put("yzjid", contact.getString("yzjid"));
            contactMap.put("userid", contact.getString("userid"));
            contactMap.put("useropenid", contact.getString("useropenid"));
            contactMap.put("username", contact.getString("username"));
            contactMap.put("phone", contact.getString("phone"));
            contactMap.put("usertype", contact.getString("usertype"));

            // One map is added per link row, so a partner with three linked users yields three
            // maps, each carrying that partner's supplierId and yzjid.
            supplierContactList.add(contactMap);
        }
        return supplierContactList;
    }
}
