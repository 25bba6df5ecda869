/*
 * One row of the team page: the team's fields, two counts and the leader. The page is sorted
 * newest first by creation time, and the tests sleep between creations so the times differ.
 */
package kd.odc.tf.common.dto;

import java.util.Date;

/**
 * 团队分页查询的一行：团队信息、角色数、成员数与负责人
 */
public class TeamStatisticDto {

    /**
     * The id is text equal to the "id" that composeTeam returns, so the two can be compared
     * directly.
     */
    private String id;
    private String name;
    private String target;
    private Integer minSize;
    private Integer maxSize;
    private Date startDate;
    private Date createTime;
    /**
     * roleCount counts the team's roles; a team composed with Lead and Dev gives 2.
     */
    private Integer roleCount;
    /**
     * memberCount counts role-member links, not distinct people: Alice on Lead and Bob on both Dev
     * and QA gives 3.
     */
    private Integer memberCount;
    /**
     * The leader is the person on the responsible role: with Lead responsible and held by Alice,
     * the leader's name is Alice.
     */
    private TeamLeaderDto leader;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public Integer getMinSize() {
        return minSize;
    }

    public void setMinSize(Integer minSize) {
        this.minSize = minSize;
    }

    public Integer getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(Integer maxSize) {
        this.maxSize = maxSize;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Integer getRoleCount() {
        return roleCount;
    }

    public void setRoleCount(Integer roleCount) {
        this.roleCount = roleCount;
    }

    public Integer getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(Integer memberCount) {
        this.memberCount = memberCount;
    }

    public TeamLeaderDto getLeader() {
        return leader;
    }

    public void setLeader(TeamLeaderDto leader) {
        this.leader = leader;
    }
}
