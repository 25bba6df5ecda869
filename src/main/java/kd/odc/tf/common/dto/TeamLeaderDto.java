/*
 * The leader of a team, as shown on a team page row.
 */
package kd.odc.tf.common.dto;

/**
 * 团队负责人：人员id、姓名与头像地址
 */
public class TeamLeaderDto {

    private String id;
    private String name;
    /**
     * The team page test expects the person's avatar path turned into a full URL that ends with
     * access_token= and the bound session id.
     */
    private String avatarUrl;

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

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
