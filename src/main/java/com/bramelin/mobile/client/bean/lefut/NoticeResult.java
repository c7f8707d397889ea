/*
 * Wraps a list of NoticeVO entries; the list is null until assigned.
 */
package com.bramelin.mobile.client.bean.lefut;

import java.util.List;

public class NoticeResult {

	public List<NoticeVO> noticeList;
}
