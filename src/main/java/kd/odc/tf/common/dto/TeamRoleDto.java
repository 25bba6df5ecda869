/*
 * A team role passed to the add and update role jobs. Each camel-case key becomes the underscore
 * field name, so estimatedSize is stored as estimated_size.
 */
package kd.odc.tf.common.dto;

/**
 * 团队角色：各键经驼峰转下划线后即 tf_team_role 的字段，teamId 对应 team_id
 */
public class TeamRoleDto {

    /**
     * The ids are decimal text; the tests fill them with "" + a long id, and leave id null for a
     * role that is not yet saved.
     */
    private String id;
    private String teamId;
    private String name;
    private String responsibility;
    private String requirement;
    private Integer estimatedSize;
    /**
     * The tests show that adding a responsible role clears the flag on the old responsible role
     * and makes it the parent of the non-responsible roles added with it.
     */
    private Boolean responsible;
    /**
     * parent holds the parent role's id; a role with no parent exports with an empty parent cell.
     */
    private String parent;
    private Boolean sendRecruit;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getResponsibility() {
        return responsibility;
    }

    public void setResponsibility(String responsibility) {
        this.responsibility = responsibility;
    }

    public String getRequirement() {
        return requirement;
    }

    public void setRequirement(String requirement) {
        this.requirement = requirement;
    }

    public Integer getEstimatedSize() {
        return estimatedSize;
    }

    public void setEstimatedSize(Integer estimatedSize) {
        this.estimatedSize = estimatedSize;
    }

    public Boolean getResponsible() {
        return responsible;
    }

    public void setResponsible(Boolean responsible) {
        this.responsible = responsible;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public Boolean getSendRecruit() {
        return sendRecruit;
    }

    public void setSendRecruit(Boolean sendRecruit) {
        this.sendRecruit = sendRecruit;
    }
}
