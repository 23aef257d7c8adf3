/*
 * Holds one recommended combination read from JSON: its id, name, description and a list of child
 * entries.
 */
package jy.DangMaLa.userinfo;

import java.util.List;

/**
 * 此对象内的成员变量名称必须得和接口返回的json对应字段名称一致
 */
public class PackageInfo {

    public int id;// 推荐组合ID

    public String classname;// 组合的名称

    public String intro;// 描述

    public List<PackageChildInfo> childclasses;
}
