/*
 * Empty marker posted once the quiz lists are saved and the profile refreshed.
 */
package jy.DangMaLa.userinfo;

public class StoctTestComEvent{

    public StoctTestComEvent() {
    }
}
