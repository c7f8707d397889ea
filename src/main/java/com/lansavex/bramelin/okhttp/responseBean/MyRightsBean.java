/*
 * Holds a serializable user name and a list of MyRights entries, each describing one power with
 * label, content, edition and sale contact fields. Because the entries are an inner, non-static
 * class, creating one outside the bean needs an enclosing instance, written as bean.new
 * MyRights(...). All fields are private and are reached through plain getters and setters with no
 * checks.
 */
package com.lansavex.bramelin.okhttp.responseBean;

import java.io.Serializable;
import java.util.List;

public class MyRightsBean implements Serializable {
	private String userName;
	private List<MyRights> userPowerList;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public List<MyRights> getUserPowerList() {
		return userPowerList;
	}

	/**
	 * Keeps the list it is given rather than a copy, so later changes made by the caller show
	 * through getUserPowerList.
	 */
	public void setUserPowerList(List<MyRights> userPowerList) {
		this.userPowerList = userPowerList;
	}

	/**
	 * Because this is an inner class, each entry holds a reference to its outer bean, and Java
	 * serialization writes that bean out along with the entry.
	 */
	public class MyRights implements Serializable {
		/** 备注 */
		private String label;
		/** 内容 */
		private String content;
		/** 版本类型 */
		private String edition;
		/** 版本状态 */
		private String editionStatus;
		/** 营销手机号 */
		private String saleMobile;
		/** 营销姓名 */
		private String saleName;
		/** 商户手续费 */
		private String amount;

		/** 构造函数1 */
		public MyRights() {
		}

		/** 构造函数2 */
		public MyRights(String label, String content) {
			// Only label and content are set here; the other five fields stay null until their
			// setters run.
			this.label = label;
			this.content = content;
		}

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public String getEdition() {
			return edition;
		}

		public void setEdition(String edition) {
			this.edition = edition;
		}

		public String getEditionStatus() {
			return editionStatus;
		}

		public void setEditionStatus(String editionStatus) {
			this.editionStatus = editionStatus;
		}

		public String getSaleMobile() {
			return saleMobile;
		}

		public void setSaleMobile(String saleMobile) {
			this.saleMobile = saleMobile;
		}

		public String getSaleName() {
			return saleName;
		}

		public void setSaleName(String saleName) {
			this.saleName = saleName;
		}

		public String getAmount() {
			return amount;
		}

		public void setAmount(String amount) {
			// Amount is stored as a string, so any numeric check or formatting is left to the
			// caller.
			this.amount = amount;
		}
	}
}
