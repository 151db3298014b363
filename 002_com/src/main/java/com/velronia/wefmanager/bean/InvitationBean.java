/*
 * Result of sending one invitation email: an address plus a status code that maps to a text label
 * and an icon image.
 */
package com.velronia.wefmanager.bean;

public class InvitationBean {
	/**
	 * Status codes; only 1 to 3 have their own label and icon.
	 */
	public static final int UNKNOWN = 0;
	public static final int INVALID_EMAIL = 1;
	public static final int EMAIL_SENT = 2;
	public static final int ERROR_SENDING_EMAIL = 3;
	
	private String email = "";
	private int status;
	
	public InvitationBean(String email, int status) {
		this.email = email;
		this.status = status;
	}
	
	public String getEmail() {
		return email;
	}
	public int getStatus() {
		return status;
	}
	
	/**
	 * Picks the icon by status and uses getStatusStr as its tooltip; UNKNOWN and any unlisted code
	 * fall to unknown.png, so status 7 shows Unknown.
	 */
	public String getStatusImage(){
		if( status == INVALID_EMAIL){
			return "<img src='images/invalid.png' title='" + getStatusStr() + "'>";
		} else if ( status == EMAIL_SENT){
			return "<img src='images/success.png' title='" + getStatusStr() + "'>";
		} else if( status == ERROR_SENDING_EMAIL){
			return "<img src='images/error.png' title='" + getStatusStr() + "'>";
		} else {
			return "<img src='images/unknown.png' title='" + getStatusStr() + "'>";
		}
	}
	
	public String getStatusStr(){
		if( status == INVALID_EMAIL){
			return "Invalid Email";
		} else if ( status == EMAIL_SENT){
			return "Email sent";
		} else if( status == ERROR_SENDING_EMAIL){
			return "Error sending email";
		} else {
			return "Unknown";
		}
	}
	 
	public void setEmail(String email) {
		this.email = email;
	}
	public void setStatus(int status) {
		this.status = status;
	}
}
