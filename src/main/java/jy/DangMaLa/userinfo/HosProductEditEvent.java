/*
 * Event carrying the edit-mode flag that the fragment's onEvent applies.
 */
package jy.DangMaLa.userinfo;

public class HosProductEditEvent {
	Boolean isEdit ;
	
	public HosProductEditEvent(boolean b) {
		isEdit = b;
	} 
	
	public Boolean getisEdit(){
		return isEdit;
	}
}
