package com.gartavio.naoban.bean;

/**
 * 换手机号页面声明的字段类型，没有读写任何属性。
 */
public class ChangeNumberBean {
}
