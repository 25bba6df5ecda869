/*
 * Links a person to a role within a team, as passed to batchUpdateTeamMember.
 */
package kd.odc.tf.common.dto;

/**
 * 团队角色成员：团队、角色与人员的id
 */
public class TeamRoleMemberDto {

    /**
     * All three ids are decimal text: the tests build them as "" + a long id.
     */
    private String teamId;
    private String teamRoleId;
    private String personId;

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public String getTeamRoleId() {
        return teamRoleId;
    }

    public void setTeamRoleId(String teamRoleId) {
        this.teamRoleId = teamRoleId;
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }
}
