/*
 * Handles a GPT action by reading a role_list text from the incoming map, pulling role names out
 * of it, loading matching standard roles and writing them back as JSON under std_role. The same
 * map is mutated and returned. If role_list is blank or cannot be parsed, qFilter stays null and
 * getStdRole receives null.
 */
package kd.odc.tf.business.application.team;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.odc.tf.business.domain.team.RoleDomainService;
import kd.odc.tf.business.infra.aiplatform.AIPromptService;
import kd.odc.tf.business.infra.util.HRStringUtils;

public class TeamRoleAction implements IGPTAction {

    private static final Log log = LogFactory.getLog(TeamRoleAction.class);

    private final RoleDomainService roleDomainService = new RoleDomainService();

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> map) {
        String roleList = map.get("role_list");
        log.info("TeamRoleAction#invokeAction start by roleList {}", roleList);

        QFilter qFilter = null;
        if (HRStringUtils.isNotBlank(roleList)) {

            try {
                roleList = AIPromptService.formatResult(roleList, false);
                JSONArray roleArray = JSONArray.parseArray(roleList);
                // Each array element is re-parsed as an object and its name read; an element
                // without a name adds null to the list.
                List<String> roleNameList = roleArray.stream()
                        .map(o -> JSONObject.parseObject(o.toString()).getString("name"))
                        .collect(Collectors.toList());

                qFilter = new QFilter("name", "in", roleNameList);
            } catch (Exception e) {
                log.warn("TeamRoleAction#invokeAction error roleList {}", roleList, e);
            }
        }


        DynamicObject[] stdRoleArray = roleDomainService.getStdRole(qFilter);
        log.info("TeamRoleAction#invokeAction stdRoleArray size {}", stdRoleArray == null ? 0 : stdRoleArray.length);
        // A null result returns the map unchanged, without a std_role entry.
        if (null == stdRoleArray) {
            return map;
        }
        // The map keys are localized labels, so the JSON key names depend on the current language.
        String roleName = ResManager.loadKDString("角色名称", "TeamRoleAction_0", "odc-tf-business");
        String roleResponsibility = ResManager.loadKDString("角色职责", "TeamRoleAction_1", "odc-tf-business");
        String roleClassification = ResManager.loadKDString("角色分类", "TeamRoleAction_2", "odc-tf-business");
        String roleIndustry = ResManager.loadKDString("角色所属行业", "TeamRoleAction_3", "odc-tf-business");
        String roleId = ResManager.loadKDString("角色ID", "TeamRoleAction_4", "odc-tf-business");

        List<Map<String, Object>> stdRoleList = new ArrayList<>();
        Arrays.stream(stdRoleArray).forEach(stdRole -> {
            // A HashMap is used, so the key order in the JSON is not fixed. The id is stored as a
            // string.
            Map<String, Object> stdRoleMap = new HashMap<>();
            String name = stdRole.getString("name");
            String responsibility = stdRole.getString("responsibility");
            String classification = stdRole.getString("classification");
            String industry = stdRole.getString("industry");

            stdRoleMap.put(roleName, name);
            stdRoleMap.put(roleResponsibility, responsibility);
            stdRoleMap.put(roleClassification, classification);
            stdRoleMap.put(roleIndustry, industry);
            stdRoleMap.put(roleId, stdRole.getString("id"));

            stdRoleList.add(stdRoleMap);
        });

        // Any std_role value already in the map is overwritten.
        map.put("std_role", JSONObject.toJSONString(stdRoleList));

        return map;
    }
}
