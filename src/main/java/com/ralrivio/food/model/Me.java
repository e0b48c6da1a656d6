package com.ralrivio.food.model;

/**
 * Represents the user of this handset.
 */
public class Me extends User {
	
	/**
	 * These fields are not transient, so they are serialized along with User's fields, the access
	 * and social tokens included.
	 */
	private String accessToken;
	private String socialToken;
	/**
	 * An int flag rather than a boolean.
	 */
	private int canPush;
	private String preferredLang;
	/**
	 * A Boolean object, null until set; unboxing it into a boolean while null throws. It is
	 * separate from User's int isVisitor.
	 */
	private Boolean isVistor;
	
	/**
	 * @return The access token used to access the API.
	 */
	public String getAccessToken() {
		return this.accessToken;
	}
	
	/**
	 * Sets the access token used to access the API.
	 * 
	 * @param token The access token.
	 */
	public void setAccessToken(String token) {
		this.accessToken = token;
	}
	
	/**
	 * @return The token associated with the social media account.
	 */
	public String getSocialToken() {
		return this.socialToken;
	}
	
	/**
	 * Sets the token associated with the social media account.
	 * 
	 * @param token The social media token.
	 */
	public void setSocialToken(String token) {
		this.socialToken = token;
	}

	/**
	 * @return Whether notifications can be sent to this handset.
	 */
	public int getCanPush() {
		return this.canPush;
	}

	/**
	 * Sets whether notifications can be sent to this handset.
	 * 
	 * @param canPush Can push notifications.
	 */
	public void setCanPush(int canPush) {
		this.canPush = canPush;
	}

	/**
	 * @return The language code that this user prefers.
	 */
	public String getPreferredLang() {
		return this.preferredLang;
	}
	
	/**
	 * Sets the language code that this user prefers.
	 * @param lang The language code
	 */
	public void setPreferredLang(String lang) {
		this.preferredLang = lang;
	}

    public Boolean getIsVistor() {
        return isVistor;
    }

    public void setIsVistor(Boolean val) {
        this.isVistor = val;
    }
}
