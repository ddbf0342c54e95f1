/*
 * Holds one scheduled notification: a delay, title, message, class name and icon resource name.
 * The notification manager stores lists of these with Java serialization, while toString and
 * setData convert to and from a JSON object keyed time, title, message, unityClassName and
 * iconResource.
 */
package com.evvenor.notification;

import java.io.Serializable;

import org.json.JSONObject;

public class Notif implements Serializable {	
	
	public double NotificationTime;
	public String Title;
	public String Message;
	public String unityClassName;
	public String iconResource;
	/**
	 * Kept fixed so that lists serialized by earlier builds still deserialize.
	 */
	private static final long	serialVersionUID	= 1L;
	
	public Notif(double notificationTime, String title, String message,
			     String className, String iconResource) {
		this.NotificationTime = notificationTime;
		this.Title = title;
		this.Message = message;
		this.unityClassName = className;
		this.iconResource = iconResource;
	}
	
	@Override
	public String toString() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("time", NotificationTime);
			jsonObject.put("title", Title);
			jsonObject.put("message", Message);
			jsonObject.put("unityClassName", unityClassName);
			jsonObject.put("iconResource", iconResource);
			return jsonObject.toString();
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		return super.toString();
	}
	
	/**
	 * Reads the keys that toString writes. A missing or mistyped key stops the read there, so
	 * fields read before it are updated and the rest keep their old values.
	 */
	public void setData(String data) {
		try {
			JSONObject jsonObject = new JSONObject(data);
			NotificationTime = jsonObject.getDouble("time");
			Title = jsonObject.getString("title");
			Message = jsonObject.getString("message");
			unityClassName = jsonObject.getString("unityClassName");
			iconResource = jsonObject.getString("iconResource");
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
}
