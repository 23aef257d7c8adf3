/*
 * Event that carries either a changed flag or a UserInfo. Each constructor sets only one of them,
 * leaving the other false or null.
 */
package jy.DangMaLa.account;

public class UserInfoChangeEvent {
	
	private boolean mIsChanged;
	
	
	public UserInfoChangeEvent(boolean isChanged) {
		super();
		mIsChanged = isChanged;
	}
	public boolean getIsChanged(){
		return mIsChanged;
	
	
	}
	
	
	
	private UserInfo userInfo;
	public UserInfoChangeEvent(UserInfo userInfo) {
		this.userInfo = userInfo;
	}
	
	public UserInfo getUserInfo(){
    	return userInfo;
	}

}
