/*
 * Gathers ERP user records and their department positions from bos_user and bos_userposition.
 * getBizData runs two independent queries. getErpUsers copies selected fields of users that match
 * the user-type filter into one map per user. getErpUsersDept builds UserDeptPos objects for
 * enabled users' positions and, through analysisJobTypeMap, groups them by open id into separate
 * main-job and part-job maps. Each DataSet is opened in try-with-resources, so it is closed when
 * its loop ends or throws.
 */
package kd.bos.org.yunzhijia.diff.impl.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.user.UserUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.org.yunzhijia.diff.IGetErpData;
import kd.bos.org.yunzhijia.model.UserDeptPos;
import kd.bos.org.yunzhijia.model.UserJobPropertyEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class GetErpUserDataImpl implements IGetErpData {

    /**
     * Column read by both queries; in getErpUsers its value is also copied under the openId key.
     */
    private static final String PROP_USER_OPEN_ID = "useropenid";

    /**
     * 获取erp用户业务对象及关联对象数据
     *
     * @return {"erp_user":[{"XXX":...},...], "erp_user_org":{主岗/兼职key:{openId:[{"XXX":...},...]}}}
     */
    @Override
    public Map<String, Object> getBizData() {
        Map<String, Object> data = new HashMap<>();

        // 获取所有用户数据
        List<Map<String, Object>> lstUsers = getErpUsers();
        data.put("erp_user", lstUsers);
        // 获取用户组织数据
        Map<String, Map<String, List<UserDeptPos>>> userDeptMap = getErpUsersDept();
        data.put("erp_user_org", userDeptMap);
        return data;
    }

    /**
     * 从ERP中获取人员类型的用户
     *
     * @return [{xxx:...},...]
     */
    private List<Map<String, Object>> getErpUsers() {
        String selectFields = "id,eid,tid,number,name,phone,email,gender,birthday,fuid,useropenid,enable,picturefield,createtime";
        // ERP中，获取的用户类型是人员的
        QFilter usertypeFilter = UserUtils.getUserTypeLikeFilter("1");
        // UserUtils builds a like-style condition on user type for the value 1; getErpUsersDept
        // uses the ref variant of this helper for the same value on bos_userposition.
        QFilter[] filters = {usertypeFilter};
        List<Map<String, Object>> lstUser = new ArrayList<>();

        try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.bos.org.yunzhijia.diff.impl.user.GetErpUserDataImpl.getErpUsers", "bos_user", selectFields, filters, "")) {
            for (Row user : dataSet) {
                Map<String, Object> map = new HashMap<>();
                // Row values are copied as raw objects with no conversion; enable is copied too,
                // so disabled users are included here.
                map.put("id", user.get("id"));
                map.put("eid", user.get("eid"));
                map.put("tid", user.get("tid"));
                // openId与useropenid取相同值
                Object openId = user.get(PROP_USER_OPEN_ID);
                map.put("openId", openId);
                map.put(PROP_USER_OPEN_ID, openId);

                map.put("number", user.get("number"));
                map.put("name", user.get("name"));
                map.put("phone", user.get("phone"));
                map.put("email", user.get("email"));
                map.put("gender", user.get("gender"));
                map.put("birthday", user.get("birthday"));
                map.put("fuid", user.get("fuid"));
                map.put("enable", user.get("enable"));
                map.put("picturefield", user.get("picturefield"));
                map.put("createtime", user.get("createtime"));
                lstUser.add(map);
            }
        }

        return lstUser;
    }

    /**
     * 获取启用状态的ERP用户的岗位信息，按主岗/兼职分组
     *
     * @return {主岗/兼职key:{openId:[UserDeptPos,...]}}
     */
    private Map<String, Map<String, List<UserDeptPos>>> getErpUsersDept() {
        // Both maps are registered in udpMap before the loop and filled in place, so the returned
        // structure always holds both job keys, even when the query finds no rows.
        Map<String, List<UserDeptPos>> mainJobMap = new HashMap<>();
        Map<String, List<UserDeptPos>> partJobMap = new HashMap<>();
        // key是UserJobPropertyEnum的key,value是mainJobMap/partJobMap
        Map<String, Map<String, List<UserDeptPos>>> udpMap = new HashMap<>();
        udpMap.put(UserJobPropertyEnum.MAIN_JOB.getKey(), mainJobMap);
        udpMap.put(UserJobPropertyEnum.PART_JOB.getKey(), partJobMap);

        String selectFields = "user.id id," +
                "user.name name," +
                "user.useropenid useropenid," +
                "org.id orgId," +
                "org.name orgName," +
                "org.fyzjorgid fyzjorgid," +
                "position,isincharge,ispartjob," +
                "superior.useropenid leaderopenid,superior.name leaderopenname";
        QFilter usertypeFilter = UserUtils.getUserTypeRefLikeFilter("1");
        // Only positions of enabled users are grouped, unlike getErpUsers, which applies no enable
        // condition.
        QFilter enableFilter = new QFilter("user.enable", "=", Boolean.TRUE);
        QFilter[] filters = {usertypeFilter, enableFilter};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.bos.org.yunzhijia.diff.impl.user.GetErpUserDataImpl.getErpUsersDept", "bos_userposition", selectFields, filters, "");) {
            for (Row udp : dataSet) {
                // Rows whose user has a blank open id are dropped, because the open id is the
                // grouping key.
                String openId = udp.getString(PROP_USER_OPEN_ID);
                if (StringUtils.isBlank(openId)) {
                    continue;
                }
                boolean isPartJob = udp.getBoolean("ispartjob");
                UserDeptPos erpDeptPos = new UserDeptPos(udp.getLong("id"), udp.getString("name"),
                        openId, // 用户OPEN_ID
                        udp.getString("fyzjorgid"), // 组织映射ID
                        udp.getLong("orgId"), udp.getString("orgName"), udp.getBoolean("isincharge"),
                        isPartJob, // 是否兼职
                        udp.getString("position"));
                // 设置上级管理ID和名称
                String leaderopenid = udp.getString("leaderopenid");
                // A superior is attached only when its open id is non-blank; the single-entry map
                // pairs that open id with the superior's name, wrapped in a one-element list.
                if (StringUtils.isNotBlank(leaderopenid)) {
                    Map<String, String> superiorMap = new HashMap<>(1);
                    superiorMap.put(leaderopenid, udp.getString("leaderopenname"));
                    List<Map<String, String>> superiorList = new ArrayList<>(1);
                    superiorList.add(superiorMap);
                    erpDeptPos.setSuperiorList(superiorList);
                }
                // ispartjob picks the target map: a user with one main post and two part-time
                // posts ends up with one entry under their open id in mainJobMap and two in
                // partJobMap.
                if (isPartJob) {
                    analysisJobTypeMap(partJobMap, openId, erpDeptPos);
                } else {
                    analysisJobTypeMap(mainJobMap, openId, erpDeptPos);
                }
            }
        }

        return udpMap;
    }

    /**
     * 将处理后的用户岗位信息按openId添加到Map中
     */
    private void analysisJobTypeMap(Map<String, List<UserDeptPos>> jobMap, String openId, UserDeptPos erpDeptPos) {
        // Creates the list the first time an open id is seen and appends on later rows, keeping
        // query order; repeated positions are not merged.
        List<UserDeptPos> jobList = jobMap.get(openId);
        if (jobList == null) {
            jobList = new ArrayList<>();
            jobList.add(erpDeptPos);
            jobMap.put(openId, jobList);
        } else {
            jobList.add(erpDeptPos);
        }
    }
}
