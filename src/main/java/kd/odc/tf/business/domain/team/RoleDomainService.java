/*
 * Manages team roles, their members and standard roles through three HRBaseServiceHelper
 * instances, bound to the tf_std_role, tf_team_role and tf_role_member entities. Saving a batch of
 * roles follows a fixed order. When the batch names one responsible role, the team's stored
 * responsible roles are cleared first. That role is then saved on its own and removed from the
 * batch. Each remaining role is saved with the responsible role's id as its parent. Updates copy
 * non-null DTO properties onto loaded records, member batches are replaced by delete-then-insert,
 * and deletes remove members before roles.
 */
package kd.odc.tf.business.domain.team;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.odc.tf.business.infra.util.CommonUtils;
import kd.odc.tf.business.infra.util.HRBaseServiceHelper;
import kd.odc.tf.business.infra.util.HRStringUtils;
import kd.odc.tf.business.infra.util.UniqueIdUtil;
import kd.odc.tf.common.dto.TeamLeaderDto;
import kd.odc.tf.common.dto.TeamRoleDto;
import kd.odc.tf.common.dto.TeamRoleMemberDto;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 团队角色数据层
 */
@SuppressWarnings("all")
public class RoleDomainService {

	private static final Log log = LogFactory.getLog(RoleDomainService.class);

	private HRBaseServiceHelper stdRoleService = new HRBaseServiceHelper("tf_std_role");

	private HRBaseServiceHelper teamRoleService = new HRBaseServiceHelper("tf_team_role");

	private HRBaseServiceHelper teamRoleMemberService = new HRBaseServiceHelper("tf_role_member");

	/**
	 * 团队角色保存
	 *
	 * @param params 团队角色参数
	 */

	public Map<String, Object> addTeamRole(List<Map> params, String teamId) {
		// The result maps each role name to its new id; names are keys, so two roles with the same
		// name leave only the later id. params is changed in place by the steps below.
		Map<String, Object> resultMap = new HashMap<>(params.size() * 2);
		// 保存角色的同时回显角色与ID的映射关系
		handleResponsibleRole(params, teamId);

		List<DynamicObject> dynamicObjects = new ArrayList<>();
		// Saves the responsible role at once and removes it from params, so the loop below builds
		// only the other roles; the map has at most one entry because handleResponsibleRole has
		// already rejected more than one.
		Map<String, Object> responsibleRoleMap = saveResponsibleRole(teamId, params);
		Optional<Object> first = responsibleRoleMap.values().stream().findFirst();
		resultMap.putAll(responsibleRoleMap);
		Object responsibleRoleId = null;
		if (first.isPresent()) {
			responsibleRoleId = first.get();
		} else {
			// With no responsible role in this batch, the team's stored responsible role becomes
			// the parent of the new roles; if there is none, they are saved without a parent.
			QFilter qFilter = new QFilter("team", "=", Long.valueOf(teamId));
			qFilter.and(new QFilter("responsible", "=", true));
			DynamicObject dynamicObject = teamRoleService.queryOne(qFilter.toArray());
			if (ObjectUtils.isNotEmpty(dynamicObject)) {
				responsibleRoleId = dynamicObject.get("id");
				responsibleRoleMap.put(dynamicObject.getString("name"), dynamicObject.get("id"));
			}
		}
		Object finalResponsibleRoleId = responsibleRoleId;
		params.forEach(map -> {
			DynamicObject emptyTeamRole = genRoleDynamicObject(teamId, map, finalResponsibleRoleId);
			dynamicObjects.add(emptyTeamRole);
			resultMap.put((String) map.get("name"), emptyTeamRole.get("id"));
		});

		// Example: params [A responsible, B, C] saves A alone first, then saves B and C in this
		// one call with parent set to A's id, returning {A: idA, B: idB, C: idC}.
		teamRoleService.save(dynamicObjects.toArray(new DynamicObject[0]));
		return resultMap;
	}


	/**
	 * 负责人处理
	 * @param params 将要保存的所有角色信息
	 * @param teamId 团队ID
	 */
	public void handleResponsibleRole(List<Map> params,String teamId){
		// 参数中有一个负责人角色时，将库内原负责人角色改为非负责人；多于一个则报错
		List<Map> responsible = params.stream()
				.filter(map -> (Boolean)map.get("responsible"))
				.collect(Collectors.toList());
		// Every map must hold a non-null Boolean under responsible, since the filter unboxes it.
		// Stored responsible roles are cleared only when exactly one new one arrives; with none,
		// the stored one stays and addTeamRole reuses it as parent.
		if(responsible.size() == 1){
			QFilter qFilter = new QFilter("team", "=", Long.parseLong(teamId));
			qFilter.and("responsible", "=", true);
			// The filter overload adds enable=1 and status=C, so only roles in that state are
			// cleared.
			DynamicObject[] responsibleRoles = queryTeamRole(qFilter);
			if(ObjectUtils.isNotEmpty(responsibleRoles)){
				for(DynamicObject responsibleRole:responsibleRoles){
					responsibleRole.set("responsible", false);
					teamRoleService.save(responsibleRoles);
				}
			}

		}else if(responsible.size() > 1){
			throw new KDBizException(ResManager.loadKDString("新增的团队角色只能存在一个负责人角色。", "RoleDomainService_8", "odc-tf-business", new Object[0]));
		}

	}


	/**
	 * Collectors.toMap throws IllegalStateException when two DTOs share an id; the map lets each
	 * loaded record find its own DTO.
	 */
	public void batchUpdateTeamRole(List<TeamRoleDto> teamRoleDtoList) {
		Map<String, TeamRoleDto> teamRoleDtoMap = teamRoleDtoList.stream()
				.collect(Collectors.toMap(TeamRoleDto::getId, Function.identity()));

		for (TeamRoleDto teamRoleDto : teamRoleDtoList) {
			validate(teamRoleDto);
		}
		List<Long> roleIds = teamRoleDtoList.stream().map(teamRoleDto -> Long.parseLong(teamRoleDto.getId())).collect(Collectors.toList());
		// Ids must be numeric strings or Long.parseLong throws; ids with no stored row are
		// skipped, since only found records are looped over.
		DynamicObject[] roles = teamRoleService.query(
				"id,estimated_size,responsibility,responsible,name,matchTaskResult,parent,modifytime,modifier,send_recruit",
				new QFilter("id","in",roleIds).toArray());
		for(DynamicObject teamRole : roles){
			// The JSON round trip turns the DTO into a map of its properties; null values are
			// skipped, so fields left null keep their stored value, while keys copied after the
			// modifier stamps can overwrite them.
			JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(teamRoleDtoMap.get(teamRole.getString("id"))));
			teamRole.set("modifytime", new Date());
			teamRole.set("modifier", RequestContext.get().getCurrUserId());
			jsonObject.forEach((key, value) -> {
				if (key != null && value != null) {
					teamRole.set(HRStringUtils.camelToUnderline(key), value);
				}
			});
		}
		try {
			teamRoleService.update(roles);
		} catch (Exception e) {
			log.warn("RoleDomainService#updateTeamById error ", e);
			throw new KDBizException(ResManager.loadKDString("团队角色信息修改失败。",
					"RoleDomainService_5", "odc-tf-business", new Object[0]));
		}
	}

	/**
	 * Same copy as the batch version for one role loaded by the DTO id; a missing role raises its
	 * own error before any write.
	 */
	public void updateTeamRole(TeamRoleDto teamRoleDto) {
		validate(teamRoleDto);
		DynamicObject teamRole = teamRoleService.queryOne(teamRoleDto.getId());
		if (teamRole == null) {
			log.warn("id is empty, id {} ", teamRoleDto.getId());
			throw new KDBizException(ResManager.loadKDString("团队角色信息修改失败，团队角色不存在。",
					"RoleDomainService_6", "odc-tf-business", new Object[0]));
		}

		JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(teamRoleDto));
		teamRole.set("modifytime", new Date());
		teamRole.set("modifier", RequestContext.get().getCurrUserId());
		jsonObject.forEach((key, value) -> {
			if (key != null && value != null) {
				teamRole.set(HRStringUtils.camelToUnderline(key), value);
			}
		});
		try {
			teamRoleService.update(new DynamicObject[]{teamRole});
		} catch (Exception e) {
			log.warn("RoleDomainService#updateTeamById error ", e);
			throw new KDBizException(ResManager.loadKDString("团队角色信息修改失败。",
					"RoleDomainService_5", "odc-tf-business", new Object[0]));
		}
	}

	/**
	 * Only a null DTO and an empty name are rejected.
	 */
	public void validate(TeamRoleDto teamRoleDto) {
		if (teamRoleDto == null) {
			log.warn("params is empty");
			throw new KDBizException(ResManager.loadKDString("团队角色信息修改失败, 请确认参数是否正常。",
					"RoleDomainService_7", "odc-tf-business", new Object[0]));
		}
		if (StringUtils.isEmpty(teamRoleDto.getName())) {
			throw new KDBizException(ResManager.loadKDString("请检查必填字段。","RoleDomainService_9", "odc-tf-business", new Object[0]));
		}

	}

	/**
	 * 保存团队角色过程中生成@see{@link DynamicObject}
	 *
	 * @param teamId 团队ID
	 * @param param  参数
	 * @return 团队角色对象
	 */
	private DynamicObject genRoleDynamicObject(String teamId, Map<String, Object> param, Object responsibleRoleId) {
		// Defaults are set first and every non-null param entry is copied afterwards under its
		// camelToUnderline key, so params can override defaults such as status or enable. The id
		// is generated here, not by the save, which lets addTeamRole report ids before its batch
		// save; number and longnumber share one unique value.
		Date now = new Date();
		long currUserId = RequestContext.get().getCurrUserId();
		DynamicObject emptyTeamRole = teamRoleService.generateEmptyDynamicObject();
		Object nameObject = param.get("name");
		if (HRStringUtils.isBlank(nameObject)) {
			log.warn("RoleDomainService#teamRoleSave name is null");
			throw new KDBizException(ResManager.loadKDString("保存失败。",
					"RoleDomainService_0", "odc-tf-business", new Object[0]));
		}
		long id = ID.genLongId();
		emptyTeamRole.set("id", id);
		emptyTeamRole.set("name", nameObject);
		String number = UniqueIdUtil.generateGlobalUniqueId();
		emptyTeamRole.set("number", number);
		// Removes parentName from the caller's map so it is not copied as a field; the parent
		// comes only from responsibleRoleId.
		param.remove("parentName");
		if (responsibleRoleId != null) {
			emptyTeamRole.set("parent", responsibleRoleId);
		}
		emptyTeamRole.set("isleaf", "0");
		emptyTeamRole.set("longnumber", number);
		emptyTeamRole.set("team", teamId);
		emptyTeamRole.set("responsibility", param.get("responsibility"));
		emptyTeamRole.set("enable", "1");
		emptyTeamRole.set("status", "C");
		emptyTeamRole.set("createtime", now);
		emptyTeamRole.set("creator", currUserId);
		emptyTeamRole.set("modifytime", now);
		emptyTeamRole.set("modifier", currUserId);
		param.forEach((key, value) -> {
			if (key != null && value != null) {
				emptyTeamRole.set(HRStringUtils.camelToUnderline(key), value);
			}
		});
		return emptyTeamRole;
	}


	/**
	 * 按条件查询已启用的团队角色
	 *
	 * @param filter 查询参数
	 * @return 团队角色集合
	 */

	public DynamicObject[] queryTeamRole(QFilter filter) {
		// enable=1 and status=C match the defaults genRoleDynamicObject writes, so new roles are
		// found unless params overrode those fields.
		QFilter qFilter = new QFilter("enable", "=", "1");
		qFilter.and(new QFilter("status", "=", "C"));
		qFilter.and(filter);
		return teamRoleService.query(
				"id,name,responsibility,estimated_size,responsible, match_task, parent,match_list,match_list_tag,send_recruit", qFilter.toArray());
	}

	/**
	 * 根据团队ID查询团队角色
	 *
	 * @param teamId 团队ID
	 * @return 团队角色集合
	 */

	public DynamicObject[] queryTeamRole(Long teamId) {
		// Unlike the filter overload, there is no enable or status restriction here, and team.name
		// is read through the team reference.
		QFilter qFilter = new QFilter("team", "=", teamId);
		return teamRoleService.query(
				"id,name,team.name,responsibility,requirement,estimated_size,responsible,parent", qFilter.toArray());
	}

	/**
	 * 删除团队角色相关的数据
	 * @param teamRoleId 团队角色ID
	 */
	public void deleteTeamRoleAndMember(Long teamRoleId){
		// 1.先删除团队角色成员
		QFilter qFilter = new QFilter("team_role","=", teamRoleId);
		teamRoleMemberService.deleteByFilter(qFilter.toArray());
		// 2.删除团队角色
		teamRoleService.delete(new Object[]{teamRoleId});
	}

	/**
	 * 删除团队角色相关的数据
	 * @param teamId 团队ID
	 */
	public void deleteTeamAllRoleAndMember(Long teamId){
		// 1.先删除团队角色成员
		QFilter qFilter = new QFilter("team","=", teamId);
		// One filter on team serves both entities, since member and role rows each carry a team
		// field.
		teamRoleMemberService.deleteByFilter(qFilter.toArray());
		// 2.删除团队角色
		teamRoleService.deleteByFilter(qFilter.toArray());
	}

	/**
	 * 批量保存团队成员
	 * @param memberList 团队成员信息
	 */
	public void batchUpdateTeamMember(List<TeamRoleMemberDto> memberList){
		// An empty list returns without deleting anything, so this cannot be used to clear a team.
		if(CollectionUtils.isEmpty(memberList)){
			return;
		}
		// The team comes from the first member only; members of any other team in the list are
		// added without clearing that team's existing members.
		String teamId = memberList.get(0).getTeamId();
		// 删除团队下的所有成员
		QFilter qFilter = new QFilter("team", "=", Long.parseLong(teamId));
		teamRoleMemberService.deleteByFilter(qFilter.toArray());
		// The JSON round trip yields maps keyed by DTO property names, which saveTeamRoleMember
		// reads as teamId, teamRoleId and personId.
		List<Map> maps = JSONObject.parseArray(JSONObject.toJSONString(memberList), Map.class);
		saveTeamRoleMember(maps);


	}

	/**
	 * 批量保存团队成员(根据角色)
	 * @param memberList 团队成员信息
	 */
	public void batchUpdateTeamMemberByRole(List<TeamRoleMemberDto> memberList){
		// 删除相关角色下的所有成员
		List<Long> roleId = memberList.stream().map(memberDto -> Long.parseLong(memberDto.getTeamRoleId())).collect(Collectors.toList());
		// Replaces members per role: each role named in the list loses its current members, while
		// members of roles not in the list stay.
		QFilter qFilter = new QFilter("team_role", "in", roleId);
		teamRoleMemberService.deleteByFilter(qFilter.toArray());
		List<Map> maps = JSONObject.parseArray(JSONObject.toJSONString(memberList), Map.class);
		saveTeamRoleMember(maps);


	}

	/**
	 * 删除团队的角色和成员
	 * @param teamId 团队ID
	 */
	public void deleteAllTeamRoleAndMember(Long teamId){
		QFilter qFilter = new QFilter("team", "=", teamId);
		teamRoleMemberService.deleteByFilter(qFilter.toArray());
		teamRoleService.deleteByFilter(qFilter.toArray());
	}


	/**
	 * 查询标准角色集合
	 *
	 */

	public DynamicObject[] getStdRole(QFilter filter) {
		// A null filter returns every standard role with enable=1 and status C, loading only
		// responsibility, classification and industry.
		QFilter qFilter = new QFilter("enable", "=", "1");
		qFilter.and(new QFilter("status", "=", "C"));
		if (null != filter) {
			qFilter.and(filter);
		}
		return stdRoleService.query("responsibility,classification,industry", qFilter.toArray());
	}

	/**
	 * 保存角色成员
	 *
	 * @param params 参数
	 */

	public Object[] saveTeamRoleMember(List<Map> params) {
		// Null or empty input returns null rather than an empty array.
		if (params == null || params.isEmpty()) {
			return null;
		}
		List<DynamicObject> teamRoleMembers = new ArrayList<>(params.size() * 2);
		long currUserId = RequestContext.get().getCurrUserId();
		// Each member gets billstatus A and its own unique billno.
		for (Map<String, Object> param : params) {
			DynamicObject teamRoleMember = teamRoleMemberService.generateEmptyDynamicObject();
			teamRoleMember.set("team", param.get("teamId"));
			teamRoleMember.set("team_role", param.get("teamRoleId"));
			teamRoleMember.set("person", param.get("personId"));
			teamRoleMember.set("billstatus", "A");
			teamRoleMember.set("billno", UniqueIdUtil.generateGlobalUniqueId());
			teamRoleMember.set("createtime", new Date());
			teamRoleMember.set("creator", currUserId);
			teamRoleMember.set("modifytime", new Date());
			teamRoleMember.set("modifier", currUserId);
			teamRoleMembers.add(teamRoleMember);
		}
		return teamRoleMemberService.save(teamRoleMembers.toArray(new DynamicObject[0]));
	}

	/**
	 * 保存负责人角色
	 *
	 * @param teamId 团队ID
	 * @param params 参数
	 */

	private Map<String, Object> saveResponsibleRole(String teamId, List<Map> params) {
		// Iterating from the end lets params.remove(i) run without shifting entries not yet
		// visited: with [A, B responsible, C], C is skipped, B is saved and removed, leaving [A,
		// C], then A is checked. Each responsible role is saved alone with no parent, and the id
		// from saveOne goes into the result.
		Map<String, Object> resultMap = new HashMap<>(10);
		for (int i = params.size() - 1; i >= 0; i--) {
			Map<String, Object> param = params.get(i);
			if ((boolean) param.get("responsible")) {
				// 生成并保存负责人角色，同时从待保存参数中移除
				DynamicObject roleDynamicObject = genRoleDynamicObject(teamId, param, null);
				param.forEach((key, value) -> {
					if (key != null && value != null) {
						roleDynamicObject.set(HRStringUtils.camelToUnderline(key), value);
					}
				});
				params.remove(i);
				DynamicObject role = (DynamicObject) teamRoleService.saveOne(roleDynamicObject);
				resultMap.put((String) param.get("name"), role.get("id"));
			}
		}
		return resultMap;
	}

	/**
	 * 查询团队负责人
	 *
	 * @param teamId 团队ID
	 */

	public TeamLeaderDto queryTeamLeader(Long teamId) {

		// An empty DTO, not null, comes back when the team has no enabled responsible role, when
		// that role has no member, or when the member has no person. Only the first responsible
		// role and one of its members are used.
		TeamLeaderDto teamLeaderDto = new TeamLeaderDto();
		QFilter qFilter = new QFilter("team", "=", teamId);
		qFilter.and(new QFilter("responsible", "=", true));
		DynamicObject[] dynamicObjects = queryTeamRole(qFilter);
		if (dynamicObjects != null && dynamicObjects.length > 0) {
			Long roleId = dynamicObjects[0].getLong("id");
			// 查询负责人
			QFilter memberFilter = new QFilter("team_role", "=", roleId);
			DynamicObject member = teamRoleMemberService.queryOne("id, person", memberFilter);
			if (member == null) {
				return teamLeaderDto;
			}
			DynamicObject person = member.getDynamicObject("person");
			if (person == null) {
				return teamLeaderDto;
			}
			teamLeaderDto.setId(person.getString("id"));
			teamLeaderDto.setName(person.getString("name"));
			String avatar = person.getString("avatar");
			if (HRStringUtils.isNotBlank(avatar)) {
				// The current global session id is appended as access_token to the URL built by
				// CommonUtils.
				String imageFullUrl = CommonUtils.getImageFullUrl(avatar) + "?access_token=" + RequestContext.get()
						.getGlobalSessionId();
				teamLeaderDto.setAvatarUrl(imageFullUrl);
			}
		}
		return teamLeaderDto;
	}

	/**
	 * 根据角色成员id删除团队成员
	 */
	public void deleteTeamRoleMember(long teamRoleMemberId) {
		teamRoleMemberService.deleteOne(teamRoleMemberId);
	}

	/**
	 * 查询团队下全部成员
	 */
	public DynamicObject[] queryTeamMember(Long teamId) {
		QFilter qFilter = new QFilter("team", "=", teamId);
		return teamRoleMemberService.query("id, team, team_role, person, createtime", qFilter.toArray());
	}

	/**
	 * 批量更新团队角色
	 */
	public void updateTeamRole(DynamicObject[] dynamicObjects) {
		teamRoleService.update(dynamicObjects);
	}

}
