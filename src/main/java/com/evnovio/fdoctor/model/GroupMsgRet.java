package com.evnovio.fdoctor.model;

/**
 * A group message the doctor sent to several members, as listed by the server.
 */
public class GroupMsgRet {
}
