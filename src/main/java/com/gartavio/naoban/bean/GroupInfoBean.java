/*
 * Holds a group's details with the owner's fields stored flat beside the id and name. The
 * administrator and member lists stay as unparsed JSON text here, so a reader must parse them to
 * get individual members.
 */
package com.gartavio.naoban.bean;

/**
 * 群信息。administrator 和 member 是成员（MemberBean）数组的 JSON 文本。
 */
public class GroupInfoBean {

    private int id;
    private String name;
    private String owner;
    private String owner_name;
    private String owner_portrait;
    /**
     * Null until set. Being text, it yields no MemberBean until a caller parses it.
     */
    private String administrator;
    private String member;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getOwner_name() {
        return owner_name;
    }

    public void setOwner_name(String owner_name) {
        this.owner_name = owner_name;
    }

    public String getOwner_portrait() {
        return owner_portrait;
    }

    public void setOwner_portrait(String owner_portrait) {
        this.owner_portrait = owner_portrait;
    }

    public String getAdministrator() {
        return administrator;
    }

    public void setAdministrator(String administrator) {
        this.administrator = administrator;
    }

    public String getMember() {
        return member;
    }

    public void setMember(String member) {
        this.member = member;
    }
}
