/*
 * One entry in FeedDetail.agreelist, holding an id, a username and an avatar number.
 */
package jy.DangMaLa.details;

public class FeedDetailAgreelistData {
    public int id;
    public String username;
    public int avatar; 
}
