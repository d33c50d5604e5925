/*
 * Central list of server addresses, each built by concatenating a path onto BASE when the class is
 * initialised. BASE is read once per process, so changing the property afterwards changes none of
 * these fields. Three paths sit directly under BASE (files, the main-screen ad page and upload),
 * and the rest are endpoints under api/.
 */
package com.gartavio.naoban;

/**
 * 服务器地址。BASE 来自系统属性 naoban.server（默认本机），各接口为 BASE + "api/" + 小写名称。
 */
public class URL {

    /**
     * Read through System.getProperty, so BASE is not a compile-time constant and neither is any
     * field built from it. Other classes therefore read these values at run time rather than
     * copying the text in. The value must end with a slash, because every field below appends its
     * path directly: a base of .../app would give .../appapi/login.
     */
    public static final String BASE = System.getProperty("naoban.server", "http://127.0.0.1:8080/");

    /**
     * Ends in a slash, so a relative name appended to it lands under files/.
     */
    public static final String URL_FILE_PATH = BASE + "files/";

    /**
     * A page address rather than an api/ endpoint, placed directly under BASE.
     */
    public static final String URL_AD_IN_MAIN = BASE + "ad/main.html";

    /**
     * Unlike the api/ endpoints, this path sits directly under BASE and has no trailing slash.
     */
    public static final String URL_UPLOAD_FILE = BASE + "upload";

    /**
     * The URL_GET_ prefix is only part of each constant's name. Nothing in this class chooses how
     * a request is sent.
     */
    public static final String URL_GET_ACCEPT_ADD_REQUEST = BASE + "api/accept_add_request";
    public static final String URL_GET_ACCEPT_LOGIN = BASE + "api/accept_login";
    public static final String URL_GET_ADD_CONTACT = BASE + "api/add_contact";
    public static final String URL_GET_ADD_CONTACTS_GROUP_LIST = BASE + "api/add_contacts_group_list";
    public static final String URL_GET_ADD_FEEDBACK = BASE + "api/add_feedback";
    public static final String URL_GET_ADD_GROUP = BASE + "api/add_group";
    public static final String URL_GET_ADD_GROUP_SCHEDULE = BASE + "api/add_group_schedule";
    public static final String URL_GET_ADD_GROUP_USER = BASE + "api/add_group_user";
    public static final String URL_GET_ADD_ORGANIZATION = BASE + "api/add_organization";
    public static final String URL_GET_ADD_PAYMENT = BASE + "api/add_payment";
    public static final String URL_GET_ADD_SCHEDULE = BASE + "api/add_schedule";
    public static final String URL_GET_ADD_TASK_INFO = BASE + "api/add_task_info";
    public static final String URL_GET_APPLY_ORGANIZATION = BASE + "api/apply_organization";
    public static final String URL_GET_DELETE_GROUP_USER = BASE + "api/delete_group_user";
    public static final String URL_GET_ENSURE_TASK_ACCEPTANCE = BASE + "api/ensure_task_acceptance";
    public static final String URL_GET_ENSURE_UPDATE_TASK_STATUS = BASE + "api/ensure_update_task_status";
    public static final String URL_GET_ENSURE_UPDATE_TICKET = BASE + "api/ensure_update_ticket";
    public static final String URL_GET_GROUP_MEMBER = BASE + "api/group_member";
    public static final String URL_GET_LIST_CHENGYUAN = BASE + "api/list_chengyuan";
    public static final String URL_GET_LIST_MEMBER_TASK = BASE + "api/list_member_task";
    /**
     * Resolves to BASE followed by api/login; every endpoint below follows the same shape with its
     * own name.
     */
    public static final String URL_GET_LOGIN = BASE + "api/login";
    public static final String URL_GET_MANAGER_ORGANIZATION = BASE + "api/manager_organization";
    public static final String URL_GET_ORGANIZATION_WORKTICKET = BASE + "api/organization_workticket";
    public static final String URL_GET_QUERY_CONTACTS_LIST = BASE + "api/query_contacts_list";
    public static final String URL_GET_QUERY_CONTACT_EXIST = BASE + "api/query_contact_exist";
    public static final String URL_GET_QUERY_DEPARTMENT_LIST = BASE + "api/query_department_list";
    public static final String URL_GET_QUERY_EMPLOYEE_LIST = BASE + "api/query_employee_list";
    public static final String URL_GET_QUERY_FRIEND_INFO = BASE + "api/query_friend_info";
    public static final String URL_GET_QUERY_GROUP_LIST = BASE + "api/query_group_list";
    public static final String URL_GET_QUERY_NOTICE_MESSAGE = BASE + "api/query_notice_message";
    public static final String URL_GET_QUERY_ORGANIZATION_INFO = BASE + "api/query_organization_info";
    public static final String URL_GET_QUERY_ROOT_ORGANIZATION_LIST = BASE + "api/query_root_organization_list";
    public static final String URL_GET_QUERY_TASK_LIST = BASE + "api/query_task_list";
    public static final String URL_GET_QUERY_TICKET_INFO = BASE + "api/query_ticket_info";
    public static final String URL_GET_QUERY_USER_CENTER_INFO = BASE + "api/query_user_center_info";
    public static final String URL_GET_REFUSE_ADD_REQUEST = BASE + "api/refuse_add_request";
    public static final String URL_GET_REMOVE_GROUP_ORGANIZATION = BASE + "api/remove_group_organization";
    public static final String URL_GET_REMOVE_INFO = BASE + "api/remove_info";
    public static final String URL_GET_REMOVE_MESSAGE = BASE + "api/remove_message";
    public static final String URL_GET_REQUEST_TASK_ACCEPTANCE = BASE + "api/request_task_acceptance";
    public static final String URL_GET_REQUEST_TASK_STATUS = BASE + "api/request_task_status";
    public static final String URL_GET_REQUEST_TICKET = BASE + "api/request_ticket";
    public static final String URL_GET_SCHEDULE_LIST = BASE + "api/schedule_list";
    public static final String URL_GET_UPDATE_ORGANIZATION_OPPOINTMENT = BASE + "api/update_organization_oppointment";
    public static final String URL_GET_UPDATE_PHONE = BASE + "api/update_phone";
    public static final String URL_GET_UPDATE_TICKET_INFO = BASE + "api/update_ticket_info";
    public static final String URL_GET_UPDATE_USER_INFO = BASE + "api/update_user_info";
    public static final String URL_GET_VERIFY_VERIFICATION_CODE = BASE + "api/verify_verification_code";
}
