/*
 * Application service for teams, roles and role members. Every write method opens a transaction
 * with TX.required() and delegates to TeamDomainService or RoleDomainService. On any exception it
 * marks the transaction for rollback and rethrows. The paged query builds a QFilter from request
 * parameters and fetches one page of team ids. It then left-joins team fields with per-team role
 * and member counts before mapping rows into TeamStatisticDto objects. getAiInfo fills a result
 * map with assistant and process ids, resolved through OrchestrationApp from configured numbers.
 */
package kd.odc.tf.business.application.team;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.odc.tf.business.application.chat.OrchestrationApp;
import kd.odc.tf.business.domain.team.RoleDomainService;
import kd.odc.tf.business.domain.team.TeamDomainService;
import kd.odc.tf.business.infra.util.CommonUtils;
import kd.odc.tf.common.dto.PageDto;
import kd.odc.tf.common.dto.Pagination;
import kd.odc.tf.common.dto.TeamRoleDto;
import kd.odc.tf.common.dto.TeamRoleMemberDto;
import kd.odc.tf.common.dto.TeamStatisticDto;

public class TeamApp {

    private static final Log logger = LogFactory.getLog(TeamApp.class);

    private TeamDomainService teamDomainService = new TeamDomainService();

    private RoleDomainService roleDomainService = new RoleDomainService();


    /**
     * Creates or rebuilds a team with its roles and members in one transaction. When an id is
     * present, the team is updated and all its existing roles and members are deleted, so they are
     * replaced rather than merged. Without an id, a new team is added. The result of addTeamRole
     * serves as a map from role name to new role id. A member whose roleName has no entry gets a
     * null teamRoleId.
     */
    public Map<String, Object> composeTeam(Map<String, Object> teamParams, List<Map> roleParams, List<Map> memberParams) {
        Map<String, Object> data = new HashMap<>(10);
        Object teamId = teamParams.get("id");
        try ( TXHandle txHandle = TX.required()) {
            try {
                if (teamId != null) {
                    // The id is removed from teamParams before the update and must be a String
                    // because of the cast. teamId keeps the original value for the later steps.
                    teamDomainService.updateTeamById(teamParams, (String) teamParams.remove("id"));
                    roleDomainService.deleteAllTeamRoleAndMember(Long.parseLong(teamId.toString()));
                } else {
                    //添加团队信息
                    teamId = teamDomainService.addTeam(teamParams);
                }
                //添加角色信息
                Map<String, Object> teamRoleResult = roleDomainService.addTeamRole(roleParams, teamId.toString());
                //添加成员信息,根据角色名称映射角色id
                for (Map<String, Object> member : memberParams) {
                    // roleName is removed so it is not stored as a member field. Members are
                    // changed in place, and this same list is then passed to saveTeamRoleMember.
                    String roleName = (String) member.remove("roleName");
                    member.put("teamId", teamId);
                    member.put("teamRoleId", teamRoleResult.get(roleName));
                }
                roleDomainService.saveTeamRoleMember(memberParams);
                data.put("id", teamId.toString());
            } catch (Exception e) {
                // Marking rollback before rethrowing undoes the team update, the deletions and the
                // inserts together.
                txHandle.markRollback();
                logger.warn("teamApp composeTeam error", e);
                throw e;
            }
        }
        return data;

    }

    /**
     * 添加团队
     *
     * @return 团队id
     */
    public Map<String, Object> addTeam(Map<String, Object> teamParams) {
        Map<String, Object> data = new HashMap<>(10);
        try ( TXHandle txHandle = TX.required()) {
            try {
                //添加团队信息
                Long id = teamDomainService.addTeam(teamParams);
                // The generated Long id is returned as a string under the key id.
                data.put("id", id.toString());
            } catch (Exception e) {
                txHandle.markRollback();
                logger.warn("teamApp addTeam error", e);
                throw e;
            }
        }
        return data;
    }

    /**
     * 删除团队，包含团队下面所有的角色和成员
     */
    public Map<String, Object> deleteTeam(String teamId) {
        Map<String, Object> data = new HashMap<>(10);
        try ( TXHandle txHandle = TX.required()) {
            try {
                // A non-numeric teamId makes Long.valueOf throw NumberFormatException, which goes
                // through the rollback branch and is rethrown.
                Long teamIdLong = Long.valueOf(teamId);
                // The team row and its roles and members are deleted in the same transaction, so a
                // failure in the second call also rolls back the first.
                teamDomainService.delete(new Object[] {teamIdLong});
                roleDomainService.deleteTeamAllRoleAndMember(teamIdLong);
                data.put("id", teamId);
            } catch (Exception e) {
                txHandle.markRollback();
                logger.warn("teamApp deleteTeam error", e);
                throw e;
            }
        }
        return data;
    }


    /**
     * 更新团队
     */
    public Map<String, Object> updateTeam(Map<String, Object> teamParams) {
        Map<String, Object> data = new HashMap<>(10);
        try ( TXHandle txHandle = TX.required()) {
            try {
                // Unlike composeTeam, the id is read rather than removed, so it stays in the map
                // passed to updateTeamById. It must be a String.
                teamDomainService.updateTeamById(teamParams, (String) teamParams.get("id"));
                data.put("id", teamParams.get("id"));
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
        return data;
    }


    /**
     * 分页查询当前用户创建的团队
     */
    public PageDto queryTeamByPage(Map<String, Object> params) {
        logger.info("queryTeamByPage params:{}", JSON.toJSONString(params));
        // Restricts results to status C and to teams created by the current user. Known keys are
        // removed from params as they are consumed, so any key still left becomes an extra
        // equality condition.
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and("creator", "=", RequestContext.get().getCurrUserId());
        //查询条件
        if (params.containsKey("teamStatus")) {
            // The teamStatus value is used as-is as the operand of an in condition.
            qFilter.and("team_status", "in", params.remove("teamStatus"));
        }
        if (params.containsKey("id")) {
            // The id arrives as a String and is parsed to Long.
            qFilter.and("id", "=", Long.parseLong((String)params.remove("id")));
        }
        // pageNo and pageSize must be present as Integers, because they are unboxed into the int
        // overload below.
        Integer pageNo = (Integer) params.remove("pageNo");
        Integer pageSize = (Integer) params.remove("pageSize");
        // This must run after pageNo and pageSize are removed. Otherwise they would be added as
        // equality filters on fields with those names.
        params.forEach((k, v) -> qFilter.and(k, "=", v));

        PageDto pageDto = queryTeamByPage(pageNo, pageSize, qFilter);

        //统计总数
        int total = teamDomainService.count(teamDomainService.getEntityName(), new QFilter[] {qFilter});
        pageDto.getPagination().setTotal(total);
        return pageDto;

    }

    /**
     * Fetches one page of team ids ordered by createtime desc, then re-queries tf_team for just
     * those ids. It left-joins role and member counts per team, so a team with no roles or members
     * still appears.
     */
    public PageDto queryTeamByPage(int pageNo, int pageSize, QFilter qFilter) {

        //查询团队信息
        DynamicObject[] teams = teamDomainService.queryByPage("id, name", qFilter.toArray(), "createtime desc", pageNo,
            pageSize);

        // Collects the ids of the current page; an empty page gives an empty in-list for the
        // queries below.
        List<Long> teamIds = Arrays.stream(teams).map(team -> (Long) team.get("id")).collect(Collectors.toList());
        QFilter teamIdFilter = new QFilter("team", "in", teamIds);

        //查询团队
        String teamFields = "id,name,target,min_size,max_size, start_date, createtime";
        DataSet teamData =
            QueryServiceHelper.queryDataSet(this.getClass().getSimpleName() + "getTeam", "tf_team", teamFields,
                new QFilter("id", "in", teamIds).toArray(), "createtime desc", pageSize);

        //统计角色数量
        String roleFields = "id as role_id,team";
        // Groups role rows by team and counts them into role_count, giving one row per team that
        // has at least one role.
        DataSet roleCount = QueryServiceHelper
            .queryDataSet(this.getClass().getSimpleName() + "statisticRole", "tf_team_role", roleFields,
                teamIdFilter.toArray(), "id").groupBy(new String[] {"team"}).count("role_count").finish();

        //统计成员数量
        String memberFields = "id as member_id,team";
        DataSet memberCount = QueryServiceHelper
            .queryDataSet(this.getClass().getSimpleName() + "statisticMember", "tf_role_member", memberFields,
                teamIdFilter.toArray(), "id").groupBy(new String[] {"team"}).count("member_count").finish();

        //左连接
        DataSet finalDataSet = teamData.leftJoin(roleCount)
            .on("id", "team").select(teamFields.split(","), new String[] {"role_count"}).finish()
            .leftJoin(memberCount).on("id", "team").select((teamFields + ",role_count").split(","),new String[] {"member_count"}).finish();

        List<TeamStatisticDto> teamStatisticDtoList = composeParam(finalDataSet);
        // 用完后关闭查询结果
        finalDataSet.close();
        teamData.close();
        roleCount.close();
        memberCount.close();
        return new PageDto(new Pagination(pageNo, pageSize), teamStatisticDtoList);

    }

    /**
     * Maps each joined row into a TeamStatisticDto, consuming the DataSet. Role and member counts
     * stay unset when the left join found no group for that team. The leader is queried separately
     * for each row.
     */
    private List<TeamStatisticDto> composeParam(DataSet finalDataSet) {
        List<TeamStatisticDto> teamStatisticDtoList = new ArrayList<>(10);
        while (finalDataSet.hasNext()) {
            Row next = finalDataSet.next();
            TeamStatisticDto teamStatisticDto = new TeamStatisticDto();
            teamStatisticDto.setId(next.getLong("id").toString());
            teamStatisticDto.setName(next.getString("name"));
            teamStatisticDto.setTarget(next.getString("target"));
            teamStatisticDto.setStartDate(next.getDate("start_date"));
            teamStatisticDto.setMinSize(next.getInteger("min_size"));
            teamStatisticDto.setMaxSize(next.getInteger("max_size"));
            teamStatisticDto.setCreateTime(next.getDate("createtime"));
            if (next.get("role_count") != null) {
                teamStatisticDto.setRoleCount(next.getInteger("role_count"));
            }
            if (next.get("member_count") != null) {
                teamStatisticDto.setMemberCount(next.getInteger("member_count"));
            }
            teamStatisticDto.setLeader(roleDomainService.queryTeamLeader(next.getLong("id")));
            teamStatisticDtoList.add(teamStatisticDto);
        }
        return teamStatisticDtoList;
    }


    /**
     * 删除team role
     */
    public Map<String, Object> deleteTeamRole(Long teamRoleId) {
        Map<String, Object> data = new HashMap<>(10);
        try ( TXHandle txHandle = TX.required()) {
            try {
                // Removes the role and its members together inside the transaction.
                roleDomainService.deleteTeamRoleAndMember(teamRoleId);
                data.put("id", teamRoleId);
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
        return data;
    }

    /**
     * 添加team role
     */
    public List<Map<String, Object>> addTeamRole(List<TeamRoleDto> teamRoleDtoList) {
        List<Map<String, Object>> dataList = new ArrayList<>(20);
        try ( TXHandle txHandle = TX.required()) {
            try {
                // Converts the DTOs into plain maps through a JSON round trip, the shape
                // addTeamRole takes. All roles are added under the first DTO's team id, so the
                // list must be non-empty and hold roles of one team.
                List<Map> paramList = JSON.parseArray(JSON.toJSONString(teamRoleDtoList), Map.class);
                Map<String, Object> result = roleDomainService.addTeamRole(paramList, teamRoleDtoList.get(0).getTeamId());
                // The returned list holds a single map: the addTeamRole result for the whole
                // batch.
                dataList.add(result);
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;

            }
        }
        return dataList;
    }


    /**
     * 更新team role
     */
    public Map<String, Object> updateTeamRole(TeamRoleDto teamRoleDto) {
        Map<String, Object> data = new HashMap<>(10);
        try ( TXHandle txHandle = TX.required()) {
            try {
                roleDomainService.updateTeamRole(teamRoleDto);
                data.put("id", teamRoleDto.getId());
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
        return data;
    }


    /**
     * 更新team role
     */
    public Map<String, Object> batchUpdateTeamRole(List<TeamRoleDto> teamRoleDtoList) {
        Map<String, Object> data = new HashMap<>(10);
        try ( TXHandle txHandle = TX.required()) {
            try {
                roleDomainService.batchUpdateTeamRole(teamRoleDtoList);
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
        // Returns an empty map, so batch updates give callers no ids back.
        return data;
    }

    /**
     * 更新team member
     */
    public Map<String, Object> batchUpdateTeamMember(List<TeamRoleMemberDto> teamRoleMemberDtoList) {
        Map<String, Object> data = new HashMap<>(10);
        try ( TXHandle txHandle = TX.required()) {
            try {
                roleDomainService.batchUpdateTeamMember(teamRoleMemberDtoList);
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
        // Like batchUpdateTeamRole, this returns an empty map whether or not anything was updated.
        return data;
    }


    /**
     * Acts only for agentId team_create and otherwise leaves result unchanged. Four configured
     * numbers are resolved through OrchestrationApp, so a blank or unmatched number yields
     * assistantId 0 or skillId "0" instead of an error.
     */
    public void getAiInfo(Map<String, Object> result, String agentId) {
        if (!"team_create".equals(agentId)) {
            return;
        }
        Map<String, Object> teamAssistantMap = new HashMap<>();
        String teamAssistantNumber = CommonUtils.getValueByConfigNum("team_assistant");
        String teamFlowNumber = CommonUtils.getValueByConfigNum("team_flow");
        Long assistantId = OrchestrationApp.getAssistantByNumber(teamAssistantNumber);
        String teamFlowId = OrchestrationApp.getFlowIdByNumber(teamFlowNumber);
        teamAssistantMap.put("assistantId", assistantId);
        teamAssistantMap.put("skillId", teamFlowId);
        // skillType is fixed to process for both entries, matching the ids resolved from the
        // process entity by getFlowIdByNumber.
        teamAssistantMap.put("skillType", "process");
        Map<String, Object> responsibilityMap = new HashMap<>();
        String responsibilityAssistantNumber = CommonUtils.getValueByConfigNum("responsibility_assistant");
        String responsibilityFlowNumber = CommonUtils.getValueByConfigNum("responsibility_flow");
        responsibilityMap.put("skillId", OrchestrationApp.getFlowIdByNumber(responsibilityFlowNumber));
        responsibilityMap.put("skillType", "process");
        responsibilityMap.put("assistantId", OrchestrationApp.getAssistantByNumber(responsibilityAssistantNumber));
        // Each assistant entry is stored as a nested map under its own key, overwriting any
        // earlier value there.
        result.put("teamAssistant", teamAssistantMap);
        result.put("responsibilityAssistant", responsibilityMap);
    }
}
